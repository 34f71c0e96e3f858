package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class InvalidMadException extends Exception {
    public InvalidMadException(String message) {
        super(message);
    }
}
