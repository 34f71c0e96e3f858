/*
 * Receives raw byte data, or an error, from an asynchronous source.
 */
package fingerprint;

public interface DataCallback {
    void onData(byte[] data);
    void onError(Exception e);
}
