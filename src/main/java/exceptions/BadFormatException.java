package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class BadFormatException extends Exception {
    public BadFormatException(String message) {
        super(message);
    }
}
