/*
 * Lists the fingerprint devices that have pending operations and syncs one of them over Bluetooth.
 * Once an access token arrives, onCreateView builds the FingerprintDevice2 session that the later
 * calls use, and resetView then fills the list through loadPendingDevices. Choosing a row asks for
 * permissions, opens a status dialog and scans until the chosen device id appears; identify then
 * reports progress into that dialog. When the device reports nothing left, the list reloads.
 * Dismissing the dialog stops scanning and resets the session, so a later selection starts again
 * from a cleared state.
 */
package app.ui;

import static android.content.ContentValues.TAG;

import app.access.BluetoothPermissionFlow;
import app.access.ConfigStore;
import app.access.SmartAccessSession;
import app.adapter.FingerprintDeviceAdapter;
import app.fingerprint.sync.AccessPointsCallback;
import app.fingerprint.sync.FingerprintDevice;
import app.fingerprint.sync.FingerprintDevice2;
import app.fingerprint.sync.IdentifyCallback;
import app.fingerprint.sync.ResultCallback;
import app.session.SessionManager;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;


import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeviceManagementFragment extends Fragment implements FingerprintDeviceAdapter.FingerprintDeviceListener {
    private RecyclerView deviceList;
    private View loadingView;
    private View emptyView;
    private FingerprintDevice2 syncSession;
    private FingerprintDeviceAdapter deviceAdapter;
    /**
     * Backing list for the adapter. loadPendingDevices replaces it with a fresh copy on each
     * success and hands that copy to the adapter, and resetView clears whichever copy is current.
     */
    private ArrayList<FingerprintDevice> pendingDevices = new ArrayList<>();
    private AlertDialog syncDialog;
    private boolean scanning;
    /**
     * Set to the first scanned device whose id matches the chosen one. While it is non-null, later
     * scan results are ignored, and dismissing the dialog clears it again.
     */
    private FingerprintDevice selectedDevice;
    private BluetoothPermissionFlow deviceSyncManager;
    private int orgId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate, so its launchers are registered before onDeviceSelected can call
        // requestPermissions on it.
        deviceSyncManager = new BluetoothPermissionFlow(false, requireActivity(), this);
        deviceSyncManager.registerLaunchers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_management, container, false);
        setHasOptionsMenu(true);
        deviceList = view.findViewById(R.id.deviceList);
        loadingView = view.findViewById(R.id.loading);
        emptyView = view.findViewById(R.id.empty);

        deviceList.setLayoutManager(new LinearLayoutManager(getContext()));

        deviceAdapter = new FingerprintDeviceAdapter(pendingDevices, this);
        deviceList.setAdapter(deviceAdapter);
        // Each success builds a new FingerprintDevice2 with the fresh token and reloads the list;
        // loadPendingDevices needs syncSession, so nothing loads before this runs.
        // orgId is set before the callback is registered, so a callback that runs straight away
        // still sees it.
        if (SessionManager.getInstance().getUserAccount().getValue() != null) {
            // orgId stays 0 when no account is loaded yet.
            orgId = SessionManager.getInstance().getUserAccount().getValue().getOrgId();
        }
        Log.d(TAG, "DeviceManagement orgId " + orgId);
        // The token comes as UserDetails gets it (fetchAccessToken signs in again when needed).
        SmartAccessSession.getInstance(getContext()).fetchAccessToken(result -> {
            // A null second element means the token request succeeded and the first element holds
            // the token.
            if (result.second == null) {
                syncSession = new FingerprintDevice2(getContext(), result.first,
                        ConfigStore.getInstance(getContext()).getSdkEnvironment(),
                        ConfigStore.getInstance(getContext()).getRegion(), orgId);
                resetView();
            } else {
                Toast.makeText(getContext(), result.second.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                result.second.printStackTrace();
            }
        });
        return view;
    }

    private void loadPendingDevices() {
        syncSession.refreshDevices(new ResultCallback<List<FingerprintDevice>>() {
            @Override
            public void onSuccess(List<FingerprintDevice> fingerprintDeviceList) {
                Log.d(TAG, "DeviceManagement PendingFPDevices list: " + fingerprintDeviceList);
                // The empty view was already hidden by resetView, so only the list or the empty
                // view needs changing here.
                loadingView.setVisibility(View.GONE);
                // Copies the result, so a later clear in resetView does not touch the list the
                // session returned.
                pendingDevices = new ArrayList<>(fingerprintDeviceList);
                Log.d(TAG, "DeviceManagement  PendingFPDevices size: " + pendingDevices.size());
                if (pendingDevices.size() == 0) {
                    deviceList.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    deviceList.setVisibility(View.VISIBLE);
                }
                deviceAdapter.setDevices(pendingDevices);

            }

            @Override
            public void onError(Throwable throwable) {
                Log.d(TAG, "DeviceManagement Not found PendingFPDevices: " + throwable.getLocalizedMessage());
                // An error ends in the same state as an empty result: no spinner and the empty
                // view shown, plus a toast with the message.
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                Toast.makeText(getContext(), throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                throwable.printStackTrace();
            }
        });
    }

    @Override
    public void onDeviceSelected(FingerprintDevice device) {
        // The callback gets whether permissions allow a scan; a refusal leaves the list as it is.
        deviceSyncManager.requestPermissions((canSync) -> { startSyncIfChosen(device, canSync); });
    }

    private void startSyncIfChosen(FingerprintDevice device, Boolean canStartScan) {
        if (canStartScan) startScanning(device);
    }

    /**
     * Runs however the dialog closes, whether by Cancel or Done, so this is the one place where
     * scan state is undone.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        scanning = false;
        selectedDevice = null;
        syncSession.stopScanning();
        syncSession.reset();
    }

    private void startScanning(FingerprintDevice device) {
        // Not cancelable, so back presses and outside taps don't close it; only the button does,
        // and that close routes through onDialogDismissed.
        syncDialog = new AlertDialog.Builder(getActivity())
                .setTitle("Device Sync")
                .setMessage("")
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener((dialog) -> onDialogDismissed(dialog))
                .setCancelable(false)
                .show();
        showStatus("Searching...");
        Log.d(TAG, "DeviceManagement startScanning@@@@@@@@@@@@@@@@@@@@ ");
        findTargetDevice(device);
    }

    private void findTargetDevice(FingerprintDevice targetDevice) {
        // One callback serves the whole scan and may be called many times with the devices seen so
        // far.
        AccessPointsCallback accessPointCallback = new AccessPointsCallback() {
            @Override
            public void onResult(Set<FingerprintDevice> deviceSet) {

                for (FingerprintDevice device : deviceSet) {
                    // Once a match is taken, this skips further matches in this and later result
                    // sets, so identify starts only once per dialog.
                    if (selectedDevice != null) {
                        break;
                    }
                    if (device.getDeviceId().equals(targetDevice.getDeviceId())) {
                        selectedDevice = device;
                        // Scanning is stopped before selectDevice and identify run on the session.
                        syncSession.stopScanning();
                        Log.d(TAG, "DeviceManagement FOUND TARGET DEVICE " + targetDevice.getName() + " " + device.getName());
                        showStatus("syncing...");
                        syncSession.selectDevice(targetDevice);
                        IdentifyCallback identifyCallback = new IdentifyCallback() {


                            @Override
                            public void onIdentified(int reportsReceived, int total) {
                                // Progress counts reports received out of the total; for example,
                                // 3 of 10 shows "Syncing.. (3/10 done)".
                                showStatus("Syncing.. (" + reportsReceived + "/" + total + " done)");
                            }

                            @Override
                            public void onEmpty() {
                                showStatus("Successfully synced pending operations!");
                                // The dialog stays open. The Cancel button is relabelled so the
                                // user can close it, and the list reloads behind it so the synced
                                // device drops out.
                                syncDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("Done");
                                resetView();
                            }

                            @Override
                            public void onError(Throwable throwable) {

                                // The dialog stays open showing the error; closing it resets the
                                // session.
                                showStatus("Error: " + throwable.getMessage());
                            }
                        };
                        syncSession.identify(identifyCallback);
                    } else {
                        Log.d(TAG, "DeviceManagement DOES NOT FOUND TARGET DEVICE XXXXXXXXXXXXXXXXXXX ");
                    }
                }
            }
        };
        syncSession.startScanning(accessPointCallback);
    }

    private void showStatus(String status) {
        // Only called after startScanning has created syncDialog.
        syncDialog.setMessage(status);
    }

    public void resetView() {
        // Clears the rows and shows the spinner before the async load, so stale rows are not shown
        // while it runs. It needs syncSession, so it is only called after the token callback has
        // built it.
        pendingDevices.clear();
        deviceList.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        loadPendingDevices();
    }
}
