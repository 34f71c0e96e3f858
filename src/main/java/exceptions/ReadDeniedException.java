package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class ReadDeniedException extends Exception {
    public ReadDeniedException(String message) {
        super(message);
    }
}
