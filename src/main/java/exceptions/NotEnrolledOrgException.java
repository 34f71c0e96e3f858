package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class NotEnrolledOrgException extends Exception {
    public NotEnrolledOrgException(String message) {
        super(message);
    }
}
