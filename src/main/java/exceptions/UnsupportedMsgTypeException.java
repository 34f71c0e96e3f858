package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class UnsupportedMsgTypeException extends Exception {
    public UnsupportedMsgTypeException(String message) {
        super(message);
    }
}
