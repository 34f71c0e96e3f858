package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class UnsupportedMsgVersionException extends Exception {
    public UnsupportedMsgVersionException(String message) {
        super(message);
    }
}
