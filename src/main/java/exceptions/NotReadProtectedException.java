package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class NotReadProtectedException extends Exception {
    public NotReadProtectedException(String message) {
        super(message);
    }
}
