package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class UpdatePasswordFailedException extends Exception {
    public UpdatePasswordFailedException(String message) {
        super(message);
    }
}
