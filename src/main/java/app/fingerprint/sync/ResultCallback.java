package app.fingerprint.sync;

/** Callback delivering a typed result or an error. */
public interface ResultCallback<V> {
    /**
     * Void results arrive as null, and some parsers also pass null for absent data.
     */
    void onSuccess(V result);
    void onError(Throwable t);
}
