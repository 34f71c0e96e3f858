package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class CardLockedException extends Exception {
    public CardLockedException(String message) {
        super(message);
    }
}
