/*
 * Persists the server's SDK response into preferences and keeps typed copies in memory:
 * saveSdkDataUpdate validates and writes, then loadSettings rereads and notifies. The access data
 * is stored as received and decrypted through KeyStoreHelper on each load, then parsed with Gson
 * according to the stored format version. Each DAO getter looks the database up on every call.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnetro.smartaccesssdk.storage.RenviniaAccessControlDatabase;

import app.access2.AccessPointUserScheduleDao;
import app.access2.AccessScheduleDao;
import app.access2.EventLogDao;
import app.access2.NextChangeoverStateDao;
import app.access2.BleAccessDataDao;
import app.access2.BleAccessUpdateDao;
import app.access2.TimeSlotDao;
import app.accessconfig.AccessDeniedDescription;
import app.accessconfig.AccessorData;
import app.accessconfig.DebugSettings;
import app.accessconfig.NetworkTimeSettings;
import app.accessconfig.NfcSettings;
import app.accessconfig.SdkResponse;
import app.accessconfig.TimeoutSettings;
import app.util.ObservableValue;

import java.util.List;
import java.util.Observable;

import com.google.gson.Gson;

/**
 * Holds SDK configuration from the private preference file "com.pelnetro.smartaccesssdk.dataStorage"
 * and caches it in fields. Every load ends by notifying observers, so anything that depends on
 * this store rebuilds from the new fields.
 */
final class SdkDataStore {
    /**
     * Used on every call to reach the preference file and the database.
     */
    private Context context;
    /**
     * Null when no access data is stored; replaced only when loadSettings is asked to reload it.
     */
    private AccessorData sdkData;
    private DebugSettings debugSettings;
    private TimeoutSettings errorParameters;
    private NfcSettings nfcSettings;

    private List<AccessDeniedDescription> deviceAccessDeniedDescriptions;
    private NetworkTimeSettings ntpSettings;
    /**
     * Notified at the end of every loadSettings, including the one run by the constructor.
     */
    private Observable observers = new ObservableValue();

    SdkDataStore(Context context) {
        this.context = context;
        // Loads everything, including the access data, so a stored payload that cannot be read
        // throws from the constructor.
        loadSettings(true);
    }

    /**
     * The payload is the stored encrypted form; decryption errors, parse errors and an unlisted
     * format version all surface as RuntimeException "Invalid data" with the cause attached.
     */
    private AccessorData parseSdkData(String payload, int sdkFormatVersion) {
        try {
            String plaintext = KeyStoreHelper.decryptPayload(payload);
            Gson jsonMapper = new Gson();
            AccessorData data;
            // The listed versions share one JSON layout for AccessorData; any other version is
            // rejected.
            switch (sdkFormatVersion) {
                case 2:
                case 3:
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                    data = jsonMapper.fromJson(plaintext, AccessorData.class);
                    break;
                default:
                    throw new IllegalArgumentException("Message Version Unknown");
            }
            return data;
        } catch (Exception e) {
            throw new RuntimeException("Invalid data", e);
        }
    }

    /**
     * With loadSdkData false the cached sdkData is kept and not decrypted again; every other
     * setting is reread, and a missing key resets its field to null.
     */
    private void loadSettings(boolean loadSdkData) {
        String sdkDataJson = this.context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).getString("sdkData", null);
        // 0 when never saved, which parseSdkData rejects, so stored access data needs a stored
        // version.
        int sdkFormatVersion = this.getSdkFormatVersion();
        if (loadSdkData) {
            if (sdkDataJson != null) {
                this.sdkData = parseSdkData(sdkDataJson, sdkFormatVersion);
            } else {
                this.sdkData = null;
            }
        }

        String debugJson = this.context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).getString("debug", null);
        if (debugJson != null) {
            this.debugSettings = new Gson().fromJson(debugJson, DebugSettings.class);
        } else {
            this.debugSettings = null;
        }

        String errorParametersJson = this.context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).getString("errorParameters", null);
        if (errorParametersJson != null) {
            this.errorParameters = new Gson().fromJson(errorParametersJson, TimeoutSettings.class);
        } else {
            this.errorParameters = null;
        }

        String nfcSettingsJson = this.context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).getString("nfcSettings", null);
        if (nfcSettingsJson != null) {
            this.nfcSettings = new Gson().fromJson(nfcSettingsJson, NfcSettings.class);
        } else {
            this.nfcSettings = null;
        }

        String ntpSettingsJson = this.context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).getString("ntpSettings", null);
        if (ntpSettingsJson != null) {
            this.ntpSettings = new Gson().fromJson(ntpSettingsJson, NetworkTimeSettings.class);
        } else {
            this.ntpSettings = null;
        }

        String deviceAccessDeniedDescriptionsJson = this.context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).getString("deviceAccessDeniedDescriptions", null);
        if (deviceAccessDeniedDescriptionsJson != null) {
            this.deviceAccessDeniedDescriptions = new Gson().fromJson(deviceAccessDeniedDescriptionsJson, new com.google.gson.reflect.TypeToken<List<AccessDeniedDescription>>() {
            }.getType());
        } else {
            this.deviceAccessDeniedDescriptions = null;
        }

        // Runs last so observers read fully updated fields.
        observers.notifyObservers();
    }

    private int getSdkFormatVersion() {
        return this.context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).getInt("sdkFormatVersion", 0);
    }

    AccessPointUserScheduleDao getAccessPointDao() {
        // Looked up from the database on every call.
        return RenviniaAccessControlDatabase.getInstance(context).getBleAccessDataDao();
    }


    void saveMobileId(int mobileId) {
        context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit().putInt("mobileId", mobileId).apply();
    }

    /**
     * A null envelope clears the whole preference file, mobile id and info included, and reloads
     * with no access data; otherwise the key pair id must match this device's before anything is
     * written.
     */
    void saveSdkDataUpdate(SdkResponse responseEnvelope) {
        boolean loadSdkData = true;
        SharedPreferences.Editor editor;
        if (responseEnvelope != null) {
            String keyPairId = KeyStoreHelper.getKeyPairId(context);
            // Thrown before any write, so a mismatched response leaves stored settings as they
            // were.
            if (!keyPairId.equals(responseEnvelope.getKeyPairId())) {
                throw new RuntimeException("Invalid data", new IllegalArgumentException("Key pair Id mismatch"));
            }
            String sdkDataJson = responseEnvelope.getSdkData();
            if (sdkDataJson != null) {
                responseEnvelope.toString();
                // sanity check
                parseSdkData(sdkDataJson, responseEnvelope.getSdkFormatVersion());
                context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                        .edit()
                        .putString("sdkData", sdkDataJson)
                        .apply();
            } else {
                // With no data in the envelope, the same data id means the stored data is current,
                // so it is kept and not decrypted again; a different id removes it.
                if (responseEnvelope.getSdkDataId() == this.getSdkDataId()) {
                    loadSdkData = false;
                } else {
                    context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE)
                            .edit()
                            .remove("sdkData")
                            .apply();
                }
            }
            // Each apply updates the in-memory preferences at once, so loadSettings below already
            // sees these values while the disk writes finish in the background.
            context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit().putInt("sdkFormatVersion", responseEnvelope.getSdkFormatVersion())
                    .apply();
            context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit().putInt("sdkDataId", responseEnvelope.getSdkDataId()).apply();
            context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit().putBoolean("debugAdditionalInfoWithAccessHistory", responseEnvelope.isDebugAdditionalInfoWithAccessHistory()).apply();
            // Each optional section is saved as Gson JSON when present and removed when absent, so
            // a response that omits one also drops the old value.
            if (responseEnvelope.getDebug() != null) {
                 editor = context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit()
                        .putString("debug", new Gson().toJson(responseEnvelope.getDebug()));
            } else {
                 editor = context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit()
                         .remove("debug");
            }
            editor.apply();

            if (responseEnvelope.getError() != null) {
                 editor = context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit()
                        .putString("errorParameters", new Gson().toJson(responseEnvelope.getError()));
            } else {
                editor = context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit()
                        .remove("errorParameters");
            }
            editor.apply();

            if (responseEnvelope.getNfcSettings() != null) {
                 editor = context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit()
                        .putString("nfcSettings", new Gson().toJson(responseEnvelope.getNfcSettings()));
            } else {
                 editor = context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit()
                        .remove("nfcSettings");
            }
            editor.apply();

            if (responseEnvelope.getNetworkTimeSettings() != null) {
                 editor = context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit()
                        .putString("ntpSettings", new Gson().toJson(responseEnvelope.getNetworkTimeSettings()));
            } else {
                 editor = context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit()
                        .remove("ntpSettings");
            }
            editor.apply();

            if (responseEnvelope.getDeviceAccessDeniedDescriptions() != null) {
                 editor = context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit()
                        .putString("deviceAccessDeniedDescriptions", new Gson().toJson(responseEnvelope.getDeviceAccessDeniedDescriptions(), new com.google.gson.reflect.TypeToken<List<AccessDeniedDescription>>() {
                        }.getType()));
            } else {
                 editor = context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit()
                         .remove("deviceAccessDeniedDescriptions");
            }
        } else {
             editor = context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit().clear();
        }
        // Applies the last editor built above: the access-denied descriptions edit, or the full
        // clear.
        editor.apply();

        // Rebuilds the fields from what was just written and notifies observers.
        this.loadSettings(loadSdkData);
    }

    void saveMobileInfo(String info) {
        SharedPreferences.Editor editor;
        if (info != null) {
             editor = context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit().putString("mobileInfo", info);
        } else {
             editor = context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).edit().remove("mobileInfo");
        }
        editor.apply();
    }

    BleAccessDataDao getScheduleDao() {
        return RenviniaAccessControlDatabase.getInstance(context).getEventLogDao();
    }

    int getSdkDataId() {
        return this.context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).getInt("sdkDataId", 0);
    }

    public Observable getObservers() {
        return this.observers;
    }

    DebugSettings getDebugSettings() {
        return this.debugSettings;
    }

    List<AccessDeniedDescription> getDeviceAccessDeniedDescriptions() {
        return this.deviceAccessDeniedDescriptions;
    }


    TimeoutSettings getErrorParameters() {
        return errorParameters;
    }

    EventLogDao getDeviceAccessDao() { return RenviniaAccessControlDatabase.getInstance(context).getUserScheduleDao(); }

    /**
     * Prefers the id in the loaded access data; without data it falls back to the saved value, 0
     * if none.
     */
    int getMobileId() { return this.sdkData != null ? this.sdkData.getMobileId() : context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).getInt("mobileId", 0); }

    String getMobileInfo() {
        return this.context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).getString("mobileInfo", null);
    }

    NextChangeoverStateDao getChangeoverStateDao() {
        return RenviniaAccessControlDatabase.getInstance(context).getAccessPointScheduleDao();
    }

    /**
     * Never returns null: a default NetworkTimeSettings is created and kept until the next load
     * sets or clears the field.
     */
    public NetworkTimeSettings getNtpSettings() {
        if (this.ntpSettings == null) {
            this.ntpSettings = new NetworkTimeSettings();
        }

        return this.ntpSettings;
    }

    AccessorData getSdkData() {
        return sdkData;
    }

    BleAccessUpdateDao getAccessPointGroupDao() {
        return RenviniaAccessControlDatabase.getInstance(context).getDoorStateEventDao();
    }

    AccessScheduleDao getScheduleAccessDao() {
        return RenviniaAccessControlDatabase.getInstance(context).getNextChangeoverStateDao();
    }

    TimeSlotDao getTimeSlotDao() {
        return RenviniaAccessControlDatabase.getInstance(context).getTriggerPointDao();
    }

    boolean isDebugAdditionalInfoWithAccessHistory() {
        // False when the flag has never been saved.
        return this.context.getSharedPreferences("com.pelnetro.smartaccesssdk.dataStorage", Context.MODE_PRIVATE).getBoolean("debugAdditionalInfoWithAccessHistory", false);
    }
}
