/*
 * Token whose string is a JWT, exposing the raw string and an expiry date taken from its exp
 * claim.
 */
package app.token;

import app.errors.TokenException;
import app.util.JwtUtils;
import java.util.Date;

public class JwtToken extends Token {

    public JwtToken(String s) {
        super(s);
    }

    /**
     * Treats exp as seconds, so "1700000000" becomes 1700000000000 ms. A missing claim gives null;
     * any failure, such as a non-numeric claim, is rethrown as an unchecked TokenException
     * carrying only the message.
     */
    public Date getExpiryDate() {
        try {
            String s = JwtUtils.getClaim(getToken(), "exp");
            if (s == null)
                return null;
            long l = Long.parseLong(s) * 1000L;
            return (new Date(l));
        } catch (Exception ex) {
            throw new TokenException(ex.getMessage());
        }
    }

    public String getRawToken() {
        return getToken();
    }
}
