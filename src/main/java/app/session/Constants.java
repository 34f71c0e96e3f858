/*
 * Holds CODE, a public static int that is not final, so any class can read or reassign it.
 */
package app.session;

public class Constants {
    public static int CODE = 4220;
}
