package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class OrgTypeNotSetException extends Exception {
    public OrgTypeNotSetException(String message) {
        super(message);
    }
}
