package callback;

/**
 * Outcome of one asynchronous step of the location SDK: a value, or the error that stopped it.
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(Throwable error);
}
