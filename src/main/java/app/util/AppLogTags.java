package app.util;

/**
 * The log tag the screens share.
 */
public class AppLogTags {
    public static final String TAG = "SmartAccess";
}
