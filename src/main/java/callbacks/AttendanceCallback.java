package callbacks;

public interface AttendanceCallback {
    void onAccessGranted(String accessPointId, String deviceType, byte reason);

    void onDeviceFound(String accessPointId, String deviceType);

    void onFailure(Exception exception);
}
