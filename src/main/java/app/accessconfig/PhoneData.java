package app.accessconfig;

import a6.c_2;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Snapshot of device build and feature data for registration.
 */
public class PhoneData {
    @c_2("version")
    private int version;
    @c_2("manufacturer")
    private String manufacturer;
    @c_2("brand")
    private String brand;
    @c_2("model")
    private String model;
    @c_2("device")
    private String device;
    @c_2("product")
    private String product;
    @c_2("hardware")
    private String hardware;
    @c_2("androidRelease")
    private String androidRelease;
    @c_2("androidSDKVersion")
    private String androidSdkVersion;
    @c_2("hasFeatureNfc")
    private boolean hasFeatureNfc;
    @c_2("hasFeatureNfcHce")
    private boolean hasFeatureNfcHce;
    @c_2("hasFeatureNfcHceNfcF")
    private boolean hasFeatureNfcHceNfcF;
    @c_2("hasFeatureNfcOffHostCeEse")
    private boolean hasFeatureNfcOffHostCeEse;
    @c_2("hasFeatureNfcOffHostCeUicc")
    private boolean hasFeatureNfcOffHostCeUicc;
    @c_2("hasFeatureFace")
    private boolean hasFeatureFace;
    @c_2("hasFeatureIris")
    private boolean hasFeatureIris;
    @c_2("hasFeatureFingerprint")
    private boolean hasFeatureFingerprint;
    @c_2("hasFeatureSensorGyroscope")
    private boolean hasFeatureSensorGyroscope;
    @c_2("hasFeatureSensorAccelerometer")
    private boolean hasFeatureSensorAccelerometer;
    @c_2("hasFeatureSensorCompass")
    private boolean hasFeatureSensorCompass;

    /**
     * Builds a new snapshot on each call. Every feature flag comes from hasSystemFeature, and
     * flags that are never queried stay false.
     */
    public static PhoneData collect(Context context) {
        PhoneData phoneData = new PhoneData();

        PackageManager packageManager = context.getPackageManager();

        // The fixed value 2 is sent with every snapshot.
        phoneData.version = 2;
        phoneData.manufacturer = Build.MANUFACTURER;
        phoneData.brand = Build.BRAND;
        phoneData.model = Build.MODEL;
        phoneData.device = Build.DEVICE;
        phoneData.product = Build.PRODUCT;
        phoneData.hardware = Build.HARDWARE;
        phoneData.androidRelease = Build.VERSION.RELEASE;
        int androidSdkVersion = Build.VERSION.SDK_INT;
        // Stored as a String, so API level 29 becomes "29".
        phoneData.androidSdkVersion = String.valueOf(androidSdkVersion);

        phoneData.hasFeatureNfc = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC);
        phoneData.hasFeatureNfcHce = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);

        // FEATURE_NFC_HOST_CARD_EMULATION_NFCF exists from API 24 (N). On older releases this flag
        // stays false.
        if (androidSdkVersion >= Build.VERSION_CODES.N) {
            phoneData.hasFeatureNfcHceNfcF = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION_NFCF);
        }

        // The off-host eSE/UICC, face and iris features exist from API 29 (Q). On older releases
        // these flags stay false.
        if (androidSdkVersion >= Build.VERSION_CODES.Q) {
            phoneData.hasFeatureNfcOffHostCeEse = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_OFF_HOST_CARD_EMULATION_ESE);
            phoneData.hasFeatureNfcOffHostCeUicc = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_OFF_HOST_CARD_EMULATION_UICC);
            phoneData.hasFeatureFace = packageManager.hasSystemFeature(PackageManager.FEATURE_FACE);
            phoneData.hasFeatureIris = packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS);
        }

        // FEATURE_FINGERPRINT exists from API 23 (M).
        if (androidSdkVersion >= Build.VERSION_CODES.M) {
            phoneData.hasFeatureFingerprint = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        }

        phoneData.hasFeatureSensorGyroscope = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        phoneData.hasFeatureSensorAccelerometer = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        phoneData.hasFeatureSensorCompass = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

        return phoneData;
    }
}
