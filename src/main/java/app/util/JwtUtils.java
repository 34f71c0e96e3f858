package app.util;

import android.util.Base64;

import org.json.JSONObject;

public class JwtUtils {

    /**
     * Get a claim value from the JWT payload and turn it into a string.
     * @param token the JSON Web Token to look at
     * @param claimName the claimed name to check for.
     * @return a string representation of the claim value, or null if claim was not found.
     * @throws IllegalArgumentException if token is not valid
     */
    public static String getClaim(String token, String claimName)  {
        try {
            JSONObject payload = decodePayload(token);
            if (! payload.isNull(claimName)) {
                return payload.opt(claimName).toString();
            } else {
                return null;
            }
        } catch(Exception ex) {
            throw new IllegalArgumentException("invalid token");
        }
    }

    /**
     * Decode the payload of the given JSON Web Token (JWT)
     * @param token token string
     * @return JSONObject representation of the JWT payload
     * @throws IllegalArgumentException if the token is not well formed
     */
    public static JSONObject decodePayload(String token) {
        try {
            validateFormat(token);

            String[] parts = token.split("\\.");
            byte[] decoded = Base64.decode(parts[1], Base64.URL_SAFE);
            String json = new String(decoded, "UTF-8");
            return new JSONObject(json);
        } catch(Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Verifies that the token looks like a JWT-ish.
     */
    public static void validateFormat(String token)  {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("not a JSON Web Token");
        }

        // decoding throws if a part is not valid Base64
        for (String s : parts) {
            Base64.decode(s, Base64.URL_SAFE);
        }
    }

}
