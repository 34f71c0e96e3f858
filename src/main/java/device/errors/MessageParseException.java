package device.errors;

/**
 * A reply from the card writer that a command could not read.
 */
public class MessageParseException extends Exception {
    public MessageParseException(String message) {
        super(message);
    }
}
