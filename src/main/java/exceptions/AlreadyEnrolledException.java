package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class AlreadyEnrolledException extends Exception {
    public AlreadyEnrolledException(String message) {
        super(message);
    }
}
