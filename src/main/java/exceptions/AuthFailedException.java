package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class AuthFailedException extends Exception {
    public AuthFailedException(String message) {
        super(message);
    }
}
