package exceptions;

/**
 * The server answered a request with an error; the message is the one it sent.
 */
public class ApiException extends Exception {
    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
