package app.fingerprint.sync;

import java.util.Objects;

/**
 * A fingerprint reader as the access points API lists it; one reader per serial number.
 */
public class FingerprintDevice {
    private final String accessPointId;
    private final String name;
    private final String deviceType;
    private final String serialNo;
    private final String macId;

    public FingerprintDevice(String accessPointId, String name, String deviceType, String serialNo, String macId) {
        this.accessPointId = accessPointId;
        this.name = name;
        this.deviceType = deviceType;
        this.serialNo = serialNo;
        this.macId = macId;
    }

    /** The access point the reader belongs to. */
    public String getDeviceId() {
        return accessPointId;
    }

    /** The access point's name. */
    public String getName() {
        return name;
    }

    /** The serial number, shown after the name. */
    public String getIdentifier() {
        return serialNo;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getSerialNumber() {
        return serialNo;
    }

    public String getMacAddress() {
        return macId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FingerprintDevice && Objects.equals(serialNo, ((FingerprintDevice) o).serialNo);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(serialNo);
    }

    @Override
    public String toString() {
        return name + "-" + serialNo;
    }
}
