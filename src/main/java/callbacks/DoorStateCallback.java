package callbacks;

public interface DoorStateCallback {
    void onDoorStateChanged(String accessPointId, byte newState, byte oldState);

    void onFailure(Exception exception);
}
