/*
 * Holds one token string fixed at construction; subclasses choose how to expose it.
 */
package app.token;

public class Token {

    private final String token;

    public Token(String s) {
        token = s;
    }

    protected String getToken() {
        return token;
    }
}
