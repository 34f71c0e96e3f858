package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class ReaderUnsupportedException extends Exception {
    public ReaderUnsupportedException(String message) {
        super(message);
    }
}
