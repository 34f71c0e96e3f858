package identity.auth;

/**
 * Receives each finished request of RequestSender, success or failure.
 */
interface ResponseCallback {
    void onResult(AuthResult result);
}
