package callbacks;

public interface UnlockCallback {
    void onSuccess(String accessPointId);

    void onFailure(Exception exception);
}
