package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class UuidMismatchException extends Exception {
    public UuidMismatchException(String message) {
        super(message);
    }
}
