/*
 * Unchecked exception that carries a reason message and the underlying cause.
 */
package app.errors;

public class SmsRetrieverException extends RuntimeException {
    public SmsRetrieverException(String reason, Throwable cause) {
        super(reason, cause);
    }
}
