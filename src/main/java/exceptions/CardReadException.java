package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class CardReadException extends Exception {
    public CardReadException(String message) {
        super(message);
    }
}
