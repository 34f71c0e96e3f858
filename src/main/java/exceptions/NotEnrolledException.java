package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class NotEnrolledException extends Exception {
    public NotEnrolledException(String message) {
        super(message);
    }
}
