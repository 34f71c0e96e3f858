package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class UnknownErrorException extends Exception {
    public UnknownErrorException(String message) {
        super(message);
    }
}
