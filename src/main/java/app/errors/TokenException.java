package app.errors;

/**
 * Unchecked: a token that can't be read.
 */
public class TokenException extends RuntimeException {
    public TokenException(String message) {
        super(message);
    }
}
