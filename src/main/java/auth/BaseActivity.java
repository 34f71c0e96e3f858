package auth;

import callback.Callback;

/**
 * The location SDK's token refresh handler (TokenStorage.setRefreshHandler): asked for a new token
 * when the stored one has expired.
 */
public interface BaseActivity {
    void refresh(Callback<String> callback);
}
