package com.pelnetro.smartaccesssdk.errors;

/**
 * Enum representing the different error codes.
 */
public enum ErrorCodes {

    /**
     * Each constant is identified by its domain and code together. Codes restart at 1 in every
     * domain, so a code alone is ambiguous.
     */
    UNSUPPORTED_DEVICE("AccessControlServiceError", 1),

    UNLOCK_TIMEOUT("AccessControlServiceError", 2),

    DEVICE_NOT_FOUND("AccessControlServiceError", 3),

    NO_DEVICES_NEARBY("AccessControlServiceError", 4),

    CALIBRATION_REQUIRED("AccessControlServiceError", 5),

    CALIBRATION_TIMEOUT("AccessControlServiceError", 6),

    DEVICE_TOO_FAR("AccessControlServiceError", 7),

    NOT_LOGGED_IN("UnauthorisedError", 1),

    MFA_VERIFICATION_FAILED("UnauthorisedError", 2),

    MFA_NOT_SETUP("UnauthorisedError", 3),

    DEVICE_DENIED_ACCESS("UnauthorisedError", 4),
    
    REMOTE_PERMISSION_DENIED("UnauthorisedError", 5),

    TAP_PERMISSION_DENIED("UnauthorisedError", 6),

    ACCESS_POINT_MISSING("UnauthorisedError", 7),

    DEVICE_MISSING("UnauthorisedError", 8),

    CLICK_TO_ACCESS_DENIED("UnauthorisedError", 9),

    USER_SCHEDULE_ACCESS_DENIED("UnauthorisedError", 10),

    BLUETOOTH_OFF("BluetoothError", 1),

    LOCATION_PERMISSION_DENIED("BluetoothError", 2),

    LOCATION_SERVICE_OFF("BluetoothError", 3),

    BLUETOOTH_NEARBY_PERMISSION_DENIED("BluetoothError", 4),

    NFC_UNEXPECTED_STATE("NfcHceError", 1),

    NFC_UNKNOWN_FRAME("NfcHceError", 2),

    NFC_AUTH_FAIL("NfcHceError", 3),

    NFC_UNAUTHENTICATED_READ_BINARY("NfcHceError", 4);

    private final int code;

    private final String domain;

    /**
     * Domain and code are fixed at declaration. find relies on no two constants sharing both
     * values.
     */
    ErrorCodes(String domain, int code) {
        this.domain = domain;
        this.code = code;
    }

    /**
     * Finds the error code based on the domain and code.
     *
     * @param domain The domain of the error.
     * @param code   The code of the error.
     * @return The ErrorCodes enum representing the error code, or null if not found.
     */
    public static ErrorCodes find(String domain, int code) {
        // This is a linear scan over all constants. An unknown pair or a null domain yields null
        // rather than an exception.
        for (ErrorCodes value : values()) {
            if (value.getDomain().equals(domain) && value.getCode() == code)
                return value;
        }
        return null;
    }

    /**
     * Gets the code of the error.
     *
     * @return The code of the error.
     */
    public int getCode() {
        return code;
    }

    /**
     * Gets the domain of the error.
     *
     * @return The domain of the error.
     */
    public String getDomain() {
        return domain;
    }
}
