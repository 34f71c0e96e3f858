package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class CardTimeoutException extends Exception {
    public CardTimeoutException(String message) {
        super(message);
    }
}
