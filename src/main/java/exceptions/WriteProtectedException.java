package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class WriteProtectedException extends Exception {
    public WriteProtectedException(String message) {
        super(message);
    }
}
