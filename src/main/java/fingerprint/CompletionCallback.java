/*
 * Callback for an operation that either succeeds or fails with an exception.
 */
package fingerprint;

public interface CompletionCallback {
    void onError(Exception e);

    void onSuccess();
}
