package callbacks;

public interface DoorCallback {
    void onAccessGranted(String accessPointId, String deviceType);

    void onFailure(Exception exception);
}
