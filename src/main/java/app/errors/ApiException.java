package app.errors;

/**
 * Unchecked, so callers need not declare it; the cause is kept.
 */
public class ApiException extends RuntimeException {
    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
