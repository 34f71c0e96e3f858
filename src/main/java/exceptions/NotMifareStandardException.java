package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class NotMifareStandardException extends Exception {
    public NotMifareStandardException(String message) {
        super(message);
    }
}
