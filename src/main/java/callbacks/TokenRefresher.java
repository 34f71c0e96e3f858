package callbacks;

/** Supplied by the app: fetches a fresh access token for the SDK. */
public interface TokenRefresher {
    void refresh(ResultCallback<String> callback);
}
