package util;

/**
 * A value or an error, as MobileAccessFragment hands a request's outcome to its callbacks.
 */
public class Result<V, E> {
    public final V value;
    public final E error;

    private Result(V value, E error) {
        this.value = value;
        this.error = error;
    }

    public static <V, E> Result<V, E> of(V value, E error) {
        return new Result<>(value, error);
    }
}
