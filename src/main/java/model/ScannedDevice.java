package model;

/** An access point seen by the scan recently, as the SDK publishes it. */
public class ScannedDevice {
    public final String accessPointId;
    public final String deviceId;
    public final boolean available;
    public final int rssi;

    public ScannedDevice(String accessPointId, String deviceId, boolean available, int rssi) {
        this.accessPointId = accessPointId;
        this.deviceId = deviceId;
        this.available = available;
        this.rssi = rssi;
    }
}
