/*
 * Named feature constants for the SMS retriever API, each pairing a name with a long number.
 */
package sms.retriever;

import features.Feature;

public final class SmsRetrieverFeatures
{
    public static final Feature SMS_CODE_AUTOFILL = new Feature("sms_code_autofill", 2L);
    public static final Feature SMS_CODE_BROWSER = new Feature("sms_code_browser", 2L);
    public static final Feature SMS_RETRIEVE = new Feature("sms_retrieve", 1L);
    public static final Feature USER_CONSENT = new Feature("user_consent", 3L);
    /**
     * Collects all four constants above into one array.
     */
    public static final Feature[] FEATURES = {
            SMS_CODE_AUTOFILL,
            SMS_CODE_BROWSER,
            SMS_RETRIEVE,
            USER_CONSENT,
    };
}
