/*
 * Reports progress as a percentage, or an error that ends the operation.
 */
package fingerprint;

public interface ProgressCallback {
    void onProgress(short percent);

    void onError(Exception exception);
}
