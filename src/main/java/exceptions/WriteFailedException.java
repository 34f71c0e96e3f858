package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class WriteFailedException extends Exception {
    public WriteFailedException(String message) {
        super(message);
    }
}
