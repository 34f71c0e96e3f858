package exceptions;

/**
 * A card writer error reply, made by mifare.reader.ExceptionFactory from its ErrorCode.
 */
public class ModuleBusyException extends Exception {
    public ModuleBusyException(String message) {
        super(message);
    }
}
