/*
 * Token subclass that widens getToken from protected to public without changing its value.
 */
package app.token;

public class PlainToken extends Token {
    public PlainToken(String s) {
        super(s);
    }

    @Override
    public String getToken() {
        return super.getToken();
    }
}
