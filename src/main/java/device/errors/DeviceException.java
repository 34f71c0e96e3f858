package device.errors;

/**
 * errorCode is the mapped code from DeviceErrorMapper, and deviceStatus keeps the raw value it
 * came from, or 0 when there was none.
 */
public class DeviceException extends Exception {
    private final int errorCode;
    private final int deviceStatus;

    public DeviceException(int errorCode, int deviceStatus, String message) {
        super(message);
        this.errorCode = errorCode;
        this.deviceStatus = deviceStatus;
    }

    /**
     * @return the error code for this device exception
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return the raw device status code for this device exception
     */
    public int getDeviceStatus() {
        return deviceStatus;
    }
}
