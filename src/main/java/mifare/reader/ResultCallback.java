package mifare.reader;

/**
 * Callback that receives either a result of type T or an exception.
 */
public interface ResultCallback<T> {
    void onSuccess(T result);
    void onError(Exception error);
}
