/*
 * Builds a snapshot of the phone for Gson serialization: collect reads identity strings from
 * android.os.Build and asks the PackageManager of the given Context about NFC, biometric and
 * sensor features. A fresh object is filled on each call, the format number is fixed at 2, and
 * feature flags above the device's API level are left false.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PhoneData {
    @SerializedName("version")
    private int version;
    @SerializedName("manufacturer")
    private String manufacturer;
    @SerializedName("brand")
    private String brand;
    @SerializedName("model")
    private String model;
    @SerializedName("device")
    private String device;
    @SerializedName("product")
    private String product;
    @SerializedName("hardware")
    private String hardware;
    @SerializedName("androidRelease")
    private String androidRelease;
    /**
     * Sent under the key androidSDKVersion as a decimal string, not a number; for example API 29
     * becomes "29".
     */
    @SerializedName("androidSDKVersion")
    private String androidSdkVersion;
    @SerializedName("hasFeatureNfc")
    private boolean hasFeatureNfc;
    @SerializedName("hasFeatureNfcHce")
    private boolean hasFeatureNfcHce;
    @SerializedName("hasFeatureNfcHceNfcF")
    private boolean hasFeatureNfcHceNfcF;
    @SerializedName("hasFeatureNfcOffHostCeEse")
    private boolean hasFeatureNfcOffHostCeEse;
    @SerializedName("hasFeatureNfcOffHostCeUicc")
    private boolean hasFeatureNfcOffHostCeUicc;
    @SerializedName("hasFeatureFace")
    private boolean hasFeatureFace;
    @SerializedName("hasFeatureIris")
    private boolean hasFeatureIris;
    @SerializedName("hasFeatureFingerprint")
    private boolean hasFeatureFingerprint;
    @SerializedName("hasFeatureSensorGyroscope")
    private boolean hasFeatureSensorGyroscope;
    @SerializedName("hasFeatureSensorAccelerometer")
    private boolean hasFeatureSensorAccelerometer;
    @SerializedName("hasFeatureSensorCompass")
    private boolean hasFeatureSensorCompass;

    /**
     * context must be non-null, since its PackageManager is fetched before any field is set;
     * nothing is cached, so each call queries the system again.
     */
    public static PhoneData collect(Context context) {
        PhoneData phoneData = new PhoneData();

        PackageManager packageManager = context.getPackageManager();

        // Fixed at 2 for every snapshot, whatever the device.
        phoneData.version = 2;
        phoneData.manufacturer = Build.MANUFACTURER;
        phoneData.brand = Build.BRAND;
        phoneData.model = Build.MODEL;
        phoneData.device = Build.DEVICE;
        phoneData.product = Build.PRODUCT;
        phoneData.hardware = Build.HARDWARE;
        phoneData.androidRelease = Build.VERSION.RELEASE;
        // Read once as an int so the version gates below compare numerically, while the field
        // keeps the string form.
        int androidSdkVersion = Build.VERSION.SDK_INT;
        phoneData.androidSdkVersion = String.valueOf(androidSdkVersion);

        phoneData.hasFeatureNfc = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC);
        phoneData.hasFeatureNfcHce = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);

        // Each guarded block leaves its flags at false below its API level. For example on API 26
        // the NFC-F and fingerprint checks run, while the eSE, UICC, face and iris flags stay
        // false whether or not the hardware exists.
        if (androidSdkVersion >= Build.VERSION_CODES.N) {
            phoneData.hasFeatureNfcHceNfcF = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION_NFCF);
        }

        if (androidSdkVersion >= Build.VERSION_CODES.Q) {
            phoneData.hasFeatureNfcOffHostCeEse = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_OFF_HOST_CARD_EMULATION_ESE);
            phoneData.hasFeatureNfcOffHostCeUicc = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_OFF_HOST_CARD_EMULATION_UICC);
            phoneData.hasFeatureFace = packageManager.hasSystemFeature(PackageManager.FEATURE_FACE);
            phoneData.hasFeatureIris = packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS);
        }

        if (androidSdkVersion >= Build.VERSION_CODES.M) {
            phoneData.hasFeatureFingerprint = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        }

        // The sensor checks run on every API level, with no version gate.
        phoneData.hasFeatureSensorGyroscope = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        phoneData.hasFeatureSensorAccelerometer = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        phoneData.hasFeatureSensorCompass = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

        return phoneData;
    }
}
