package app.main;

/**
 * Receives the result of a finished call; used with lambdas.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
