/*
 * Connects a BLE fingerprint reader with a remote API for enrolling and identifying accessors.
 * syncDeviceList stores the API's access points. A scan started by startScanning feeds onResult,
 * which matches BLE hits to those access points by MAC address and records each match in
 * scanResults under its serial number. selectDevice can therefore only choose devices already seen
 * in a scan. enroll and identify need a selected device and use busy so only one reader operation
 * runs at a time, and the serial prefix picks Camabio or Suprema reader commands along with the
 * plain or V1 API calls.
 */
package app.fingerprint.sync;

import android.content.Context;
import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.BleDevice;
import app.ble.MacAddress;
import androidx.collection.ArraySet;

import mifare.reader.TokenRequester;
import device.errors.DeviceException;
import fingerprint.DeviceType;
import fingerprint.EnrollmentCallback;
import fingerprint.EnrollmentOperation;
import fingerprint.ReadStepCallback;
import fingerprint.ResponseCallback;
import fingerprint.ConnectionListener;
import fingerprint.FingerprintReader;
import fingerprint.ReadCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class FingerprintDevice2 implements ResponseCallback {
    private static final String LOG_TAG = "r";
    FingerprintApiClient client;
    private Context context;
    private @Nullable AccessPointsCallback listener;
    /**
     * Access points last returned by fetchAccessPoints, not BLE results; syncDeviceList replaces
     * the whole list, and onResult and refreshDevices use it as the set of known devices.
     */
    private List<FingerprintDevice> scannedDevices = new ArrayList<>();
    /**
     * Known devices seen during the current scan; cleared when a scan starts or stops, so each
     * device is reported once per scan.
     */
    private Set<FingerprintDevice> foundDevices = new ArraySet<>();
    @Nullable FingerprintDevice selectedDevice;
    /**
     * Keeps enroll and identify from overlapping; the disconnect listener also reads it to tell an
     * unexpected drop from a normal end.
     */
    boolean busy;
    FingerprintReader device;
    /**
     * Maps serial number to BLE scan result; stopping a scan does not clear it, so a device found
     * earlier stays selectable.
     */
    private HashMap<String, BleDevice> scanResults;

    @SuppressWarnings("WeakerAccess")
    public FingerprintDevice2(Context c, String token, String environment, String region, int organisationId) {
        this.context = c;
        this.client = new FingerprintApiClient(c, environment, region, organisationId, new TokenRequester(c, token));
        this.device = new FingerprintReader(c);
        this.scanResults = new HashMap<>();
    }

    /**
     * Writes a captured template to the reader, then acknowledges the write to the API. The
     * reported result carries the template id, as the path without a write does.
     */
    final void sendCapture(final DeviceType deviceType, final int template_id, final int template_version, final byte[] data,
                     @NonNull final SyncCallback callback) {
        // Picks the write command for the reader type; any other type fails at once without
        // touching the reader.
        ReadCommand op;
        switch (deviceType) {
            case CAMABIO:
                op = device.createCamabioWrite(template_version, template_id, data);
                break;
            case SUPREMA:
                op = device.createSupremaWrite(template_version, template_id, data);
                break;
            default:
                callback.onFailure(new UnsupportedOperationException("This device is not supported"));
                return;
        }
        op.withCallback(new ReadStepCallback() {
                @Override
                public void onResult(int total, int step, byte result)
                {
                    // The reader is released before the API acknowledgement, so if the
                    // acknowledgement fails no connection is left open and busy is already false.
                    busy = false;
                    device.setConnectionListener(null);
                    device.disconnect();
                    ResultCallback successCallback = new ResultCallback<Void>() {
                        @Override
                        public void onError(Throwable t) {
                            callback.onFailure((Exception) t);
                        }

                        @Override
                        public void onSuccess(Void aVoid) {
                            // true marks that the template was written to the reader, unlike the
                            // no-write path in enroll, which reports false.
                            callback.onResult(new EnrollmentResult(template_id, selectedDevice.getSerialNumber(), true));
                        }
                    };
                    // Camabio uses acknowledgeSync; Suprema uses acknowledgeSyncV1, which also
                    // forwards the result byte from the reader.
                    switch(deviceType) {
                        case CAMABIO: client.acknowledgeSync(selectedDevice.getSerialNumber(), total, step, successCallback); break;
                        case SUPREMA: client.acknowledgeSyncV1(selectedDevice.getSerialNumber(), total, step, result, successCallback); break;
                    }
                }

                @Override
                public void onError(Exception e) {
                    busy = false;
                    device.setConnectionListener(null);
                    device.disconnect();
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }
            }).execute();
    }

    @Override
    @MainThread
    public void onResult(BleDevice scannedDev) {
        // Weak signals are dropped: an RSSI of -70 returns here, while -55 goes on to matching
        // against the address built from the scan record.
        if (scannedDev.getRssi() < -60) return;
        MacAddress address = new MacAddress(scannedDev.getScanRecord());
        Log.d(LOG_TAG, address.toHexString());
        for (FingerprintDevice dev : scannedDevices) {
            if (!new MacAddress(dev.getMacAddress()).equals(address)) continue;

            // add returns false for a device already in the set, so the map entry and the listener
            // call happen only on its first sighting in this scan; the listener gets a read-only
            // view of the live set.
            if (foundDevices.add(dev)) {
                scanResults.put(dev.getSerialNumber(), scannedDev);
                if (listener != null)
                    listener.onResult(Collections.unmodifiableSet(foundDevices));
            }
            // Stops at the first known device with this address.
            break;
        }
    }

    @MainThread
    public boolean hasScannedDevices()
    {
        return !scannedDevices.isEmpty();
    }

    @MainThread
    public void reset()
    {
        // Clears the selection and busy flag and disconnects, but keeps scanResults and the API
        // device list.
        stopScanning();
        selectedDevice = null;
        busy = false;
        device.disconnect();
    }

    @MainThread
    public void getTemplates(int accessorId, ResultCallback<List<FingerprintRecord>> cb)
    {
        client.fetchAccessorTemplates(accessorId, cb);
    }

    @MainThread
    public void refreshDevices(@NonNull final ResultCallback<List<FingerprintDevice>> callback)
    {
        // Refreshes the access point list first, then asks the API for pending serials; an error
        // at either step goes straight to callback.onError.
        syncDeviceList(new ResultCallback<Void>() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }

            @Override
            public void onSuccess(Void v) {
                client.fetchPendingDevices(new ResultCallback<List<String>>() {
                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                    }

                    @Override
                    public void onSuccess(List<String> result) {
                        // Keeps known devices whose serial is pending, in pending-list order:
                        // pending [B, A] with known [A, B] yields [B, A], and pending serials with
                        // no known device are skipped.
                        List<FingerprintDevice> filteredScanned = new ArrayList<>();
                        for (String dev : result) {
                            for (FingerprintDevice d : scannedDevices) {
                                if (d.getSerialNumber().equals(dev))
                                    filteredScanned.add(d);
                            }
                        }
                        callback.onSuccess(filteredScanned);
                    }
                });
            }
        });
    }

    /**
     * {@see FingerprintApiClient#fetchAccessPoints()}
     */
    @MainThread
    public void syncDeviceList(final @NonNull ResultCallback<Void> callback)
    {
        client.fetchAccessPoints(new ResultCallback<List<FingerprintDevice>>() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }

            @Override
            public void onSuccess(List<FingerprintDevice> result) {
                // Devices missing from the new response are no longer matched by onResult.
                scannedDevices = result;
                callback.onSuccess(null);
            }
        });
    }

    @MainThread
    public void enroll(final int id, final String name, @NonNull final SyncCallback callback) {
        if (selectedDevice == null) {
            callback.onFailure(new IllegalStateException());
            return;
        }

        if (busy) {
            callback.onFailure(new IllegalStateException("Device occupied with another operation."));
            return;
        }

        // Set before connecting, so a second call fails with the message above until a handler
        // clears the flag.
        busy = true;
        // Re-targets the reader at the device's BLE scan result; this throws if the serial has no
        // scan result.
        selectDevice(selectedDevice);
        ConnectionListener listener = new ConnectionListener() {
            @Override
            public void onConnected(BleDevice device) {
                callback.onStateChanged(ScanState.CONNECTED);
            }

            @Override
            public void onDisconnected(BleDevice bleDevice) {
                // Handlers that end an operation clear busy before disconnecting, so only a drop
                // during a running operation is reported as a failure.
                if (busy) {
                    device.setConnectionListener(null);
                    device.disconnect();
                    callback.onFailure(new RuntimeException("Device disconnected unexpectedly. Please try again."));
                }
            }
        };

        device.setConnectionListener(listener);

        callback.onStateChanged(ScanState.CONNECTING);

        final DeviceType deviceType;
        // Serials starting with 1015 use Camabio commands and the plain API calls; those starting
        // with 1023 use Suprema and the V1 calls.
        if (selectedDevice.getSerialNumber().startsWith("1015")) {
            deviceType = DeviceType.CAMABIO;
        } else
        if (selectedDevice.getSerialNumber().startsWith("1023")) {
            deviceType = DeviceType.SUPREMA;
        } else {
            // Nothing has run on the reader yet, so the flag and listener are undone before
            // reporting.
            busy = false;
            device.setConnectionListener(null);
            callback.onFailure(new UnsupportedOperationException("Device not supported"));
            return;
        }

        EnrollmentOperation op;
        switch (deviceType) {
            case CAMABIO: op = device.createCamabioEnrollment(); break;
            case SUPREMA: op = device.createSupremaEnrollment(); break;
            default: {
                callback.onFailure(new UnsupportedOperationException("Device not supported"));
                return;
            }
        }

        op.setCallback(new EnrollmentCallback() {
            @Override
            public void onState(ScanState state) {
                callback.onStateChanged(state);
            }

            @Override
            public void onComplete() {
                // Only reports READING_IMAGE; the captured template is handled in onTemplate.
                callback.onStateChanged(ScanState.READING_IMAGE);
            }

            @Override
            public void onTemplate(final byte[] data) {
                // The API's answer decides whether the template must also be written to the
                // reader.
                ResultCallback<TemplateEnrollment> r = new ResultCallback<TemplateEnrollment>() {
                    @Override
                    public void onError(Throwable t) {
                        busy = false;
                        device.setConnectionListener(null);
                        device.disconnect();
                        callback.onFailure((Exception) t);
                    }

                    @Override
                    public void onSuccess(TemplateEnrollment prompt) {
                        // On the write path busy stays true and the reader stays connected until
                        // sendCapture's handlers release them.
                        if (prompt.shouldWrite()) {
                            callback.onStateChanged(ScanState.WRITING_IMAGE);
                            sendCapture(deviceType, prompt.getTemplateId(), prompt.getTemplateVersion(), data, callback);
                        }
                        else {
                            busy = false;
                            device.setConnectionListener(null);
                            device.disconnect();
                            // false tells the caller the template was registered without a write
                            // to the reader.
                            callback.onResult(new EnrollmentResult(prompt.getTemplateId(), selectedDevice.getSerialNumber(), false));
                        }
                    }
                };
                switch(deviceType) {
                    case CAMABIO: client.enrollTemplate(id, selectedDevice.getSerialNumber(), data, name, r); break;
                    case SUPREMA: client.enrollTemplateV1(id, selectedDevice.getSerialNumber(), data, name, r); break;
                }
            }

            @Override
            public void onError(Exception e) {
                // Code 4130 becomes BAD_QUALITY_AWAITING_RETRY and keeps busy and the connection,
                // so the enrollment continues; any other error ends it.
                if (e instanceof DeviceException && ((DeviceException) e).getErrorCode() == 4130) {
                    callback.onStateChanged(ScanState.BAD_QUALITY_AWAITING_RETRY);
                } else {
                    busy = false;
                    device.setConnectionListener(null);
                    device.disconnect();
                    callback.onFailure(e);
                }
            }
        }).start();
    }

    @MainThread
    public void selectDevice(@NonNull FingerprintDevice d) {
        BleDevice dev = scanResults.get(d.getSerialNumber());
        if (dev == null) {
            throw new IllegalArgumentException("The selected device wasn't scanned yet");
        }

        selectedDevice = d;
        device.setTargetDevice(dev);
    }

    @MainThread
    public void startScanning(@NonNull AccessPointsCallback cb) {
        // While a listener is set, a second call is ignored and its callback never receives
        // results.
        if (listener != null) return;

        listener = cb;

        foundDevices.clear();
        device.setScanCallback(this);
        device.startScan();
    }

    @MainThread
    public void stopScanning() {
        // After this, onResult still records matches in the set and map but notifies no listener.
        listener = null;

        device.stopScan();
        foundDevices.clear();
    }

    /**
     * Downloads templates from the API, synchronises the biometric sensor and identifies the accessor
     *
     * @param  callback       an object to receive the Identify event
     */
    @MainThread
    public void identify(@NonNull final IdentifyCallback callback)
    {
        if (selectedDevice == null) {
            callback.onError(new IllegalStateException ("Device not selected"));
            return;
        }

        final DeviceType type;
        if (selectedDevice.getSerialNumber().startsWith("1015")) {
            type = DeviceType.CAMABIO;
        } else
        if (selectedDevice.getSerialNumber().startsWith("1023")) {
            type = DeviceType.SUPREMA;
        } else {
            RuntimeException e = new UnsupportedOperationException("Device not supported");
            callback.onError(e);
            return;
        }

        ResultCallback<List<SyncTemplate>> getResult = new ResultCallback<List<SyncTemplate>>() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }

            @Override
            public void onSuccess(List<SyncTemplate> templates) {
                // An empty template list ends with onEmpty without connecting; the busy check
                // happens only after the fetch succeeds.
                if (templates.isEmpty()) {
                    callback.onEmpty();
                } else {
                    if (busy) {
                        callback.onError(new IllegalStateException("Device occupied with another operation."));
                        return;
                    }

                    busy = true;
                    selectDevice(selectedDevice);
                    // TemplateSyncer drives the reader; this Transport acknowledges each step with
                    // the same Camabio/Suprema split and, in finish, clears busy and disconnects.
                    new TemplateSyncer(type, templates, callback, device, new TemplateSyncer.Transport() {
                        @Override
                        public void sendTemplate(int total, final int next, byte result, ResultCallback<Void> cb) {
                            switch(type) {
                                case CAMABIO:
                                    client.acknowledgeSync(selectedDevice.getSerialNumber(), total, next, cb);
                                    break;
                                case SUPREMA:
                                    client.acknowledgeSyncV1(selectedDevice.getSerialNumber(), total, next, result, cb);
                                    break;
                            }
                        }

                        @Override
                        public void finish() {
                            busy = false;
                            device.disconnect();
                        }
                    }).start();
                }
            }
        };

        switch(type) {
            case CAMABIO:
                client.fetchTemplates(selectedDevice.getSerialNumber(), getResult);
                break;
            case SUPREMA:
                client.fetchTemplatesV1(selectedDevice.getSerialNumber(), getResult);
                break;
        }
    }
}
