package callbacks;

public interface SuccessCallback {
    void onSuccess();

    void onFailure(Exception exception);
}
