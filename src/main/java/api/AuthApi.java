package api;

import callbacks.ResultCallback;
import callbacks.TokenRefresher;

/** The SDK's session: login with the app's token, logout, and who is logged in. */
public interface AuthApi {
    void login(String accessToken, ResultCallback<Void> callback);

    void logout();

    boolean isLoggedIn();

    String getSubject();

    int getMobileId();

    void setTokenRefresher(TokenRefresher refresher);
}
