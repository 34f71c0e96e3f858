/*
 * Checks a string against Android's built-in email address pattern, requiring a whole-string
 * match.
 */
package app.main;

import android.util.Patterns;

public final class EmailValidator {

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
