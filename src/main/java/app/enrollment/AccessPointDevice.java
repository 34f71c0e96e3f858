package app.enrollment;

/**
 * One device of an access point from the API, matched to scans by its MAC address.
 */
public class AccessPointDevice {
    private String name;
    private String macAddress;

    public AccessPointDevice(String name, String category, String macAddress) {
        this.name = name;
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        return name;
    }
}
