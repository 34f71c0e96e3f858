/*
 * Callback for a data step reporting lengths and a user id, or an error.
 */
package fingerprint;

public interface ReadStepCallback {
    void onResult(int actualLength, int recvBytes, byte userId);

    void onError(Exception e);
}
