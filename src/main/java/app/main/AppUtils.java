package app.main;

import app.access.ResultNotifier;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.pelnetro.smartaccess.R;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple class for functions that might otherwise crowd a more relevant class.
 */

public class AppUtils {
    private static final String TAG = "e";
    public static Vibrator vibrator;
    /**
     * Looks up the vibrator service again on every call and keeps the latest one in the static
     * field.
     */
    public static void vibrate2(Context context)
    {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50); // 50 is time in ms
    }
    /**
     * These constants are set once, in declaration order, when the class loads.
     */
    public static final String userPoolId = getUserPoolId();


    public static final String userPoolClientId = getUserPoolClientId();

    /**
     * The user pool's app client has no secret.
     */
    public static final String COGNITO_CLIENT_SECRET = null;

    public static final String identityPool = getIdentityPoolId();

    public static final String snsTopicArn = getSnsArn();


    public static final String appConfigId = getAppConfigId();

    public static final String clientKey = getClientKey();

    public static final String stageName = getStage();

    public static final String identityPoolId = getApiBaseUrl();

    public static final String regionCode = getRegionCode();

    public static final String awsRegion = getAwsRegion();

    public static final String configBaseUrl = getConfigBaseUrl();


    public static final String environment = getSnsTopicArn();

    /**
     * configBaseUrl must stay declared above this line. Static fields initialise in order, so a
     * later declaration would still be null here and give "null/multiCloud/v1/config".
     */
    public static final String stage = configBaseUrl+"/multiCloud/v1/config";

    /**
     * The organisation URLs build on identityPoolId and need it declared above them. v2 puts the
     * version before the path segment; the others put it after.
     */
    public static final String organisationV1Url = identityPoolId + "/organisationManagement/v1";

    public static final String organisationV2Url = identityPoolId + "/v2/organisationManagement";

    public static final String organisationV3Url = identityPoolId + "/organisationManagement/v3";

    public static final String organisationV10Url = identityPoolId + "/organisationManagement/v10";

    public static final String organisationV4Url = identityPoolId + "/organisationManagement/v4";

    /**
     * One shared ResultNotifier, created when the class loads.
     */
    public static ResultNotifier configService = new ResultNotifier();



    private static String getRegionCode() {
        return "in";
    }

    private static String getAwsRegion() {
        return "ap-south-1";
    }

    private static String getIdentityPoolId() {
        return "YOUR_IDENTITY_POOL_ID";
    }

    private static String getConfigBaseUrl() {
        return "https://config.api.service.example";
    }

    private static String getUserPoolId() {
        return "YOUR_USER_POOL_ID";
    }

    private static String getSnsTopicArn() {
        return "prod";
    }

    private static String getStage() {
        return "production";
    }

    private static String getUserPoolClientId() {
        return "YOUR_USER_POOL_CLIENT_ID";
    }

    private static String getAppConfigId() {
        return "YOUR_APP_CONFIG_ID";
    }

    private static String getSnsArn() {
        return "YOUR_SNS_PLATFORM_APPLICATION_ARN";
    }

    private static String getApiBaseUrl() {
        return "https://api.service.example";
    }

    private static String getClientKey() {
        return "YOUR_CLIENT_KEY";
    }

    /**
     * Generates and returns formatted date and time as a String.
     *
     * @param dateReadyToFormat Date in java.util.Date format to be formatted.
     * @return Formatted date and time as a String.
     */
    public static String formatDate(Date dateReadyToFormat, String format) {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe. English locale keeps month and day names the same on every device language.
        return new SimpleDateFormat(format, Locale.ENGLISH).format(dateReadyToFormat);
    }

    /** Midnight at the start of the date's day, so that differences count calendar days. */
    public static long startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }


    /**
     * Call this before anything reads the typeface fields; they stay null until then.
     * createFromAsset throws if a font file is missing from assets.
     */
    public static void loadTypefaces(Context context) {
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GoogleSans-Regular.ttf");
        mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GoogleSans-Medium.ttf");
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GoogleSans-Bold.ttf");
    }


    //Google Sans Typefaces
    public static Typeface regularTypeface;
    public static Typeface mediumTypeface;
    public static Typeface boldTypeface;


    /**
     * Converts dp to whole pixels by truncation, so 10 dp at density 2.0 gives 20 px.
     */
    public static int dipToPixels(Resources resources, int dip) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
    }

    /**
     * Scales by densityDpi/160 without rounding, so 10 at 480 dpi gives 30.0.
     */
    public static float scaleByDensity(float dIp, Context context) {
        return dIp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null)
            view = new View(activity);

        try {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 1 identifies this request in the activity's permission result callback.
     */
    public static void requestContactsPermission(Activity activity) {
        //Requesting permission for reading contacts
        androidx.core.app.ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_CONTACTS},
                1);
    }


    /**
     * The two arrays are matched by index, so clickableSpans needs at least as many entries as
     * stringsToSetClickable.
     */
    public static void setClickableSpans(TextView textView, final String[] stringsToSetClickable, final ClickableSpan[] clickableSpans) {
        //Text to be set to TextView
        SpannableString textToSet = new SpannableString(textView.getText());

        for (int i = 0; i < stringsToSetClickable.length; i++) {
            //Iterating over the required strings to set individual properties
            ClickableSpan thisSpan = clickableSpans[i];
            String thisString = stringsToSetClickable[i];

            //Getting index of required string in the TextView's text
            int spanStartIndex = textView.getText().toString().indexOf(thisString);

            //Setting the clickable span
            textToSet.setSpan(thisSpan, spanStartIndex, spanStartIndex + thisString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            //Setting the color of the string to the primary color
            textToSet.setSpan(
                    new ForegroundColorSpan(
                            textView.getContext()
                                    .getResources()
                                    .getColor(R.color.colorPrimary)),
                    spanStartIndex,
                    spanStartIndex + thisString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        //Removing the color highlight when clicked on the Clickable span
        textView.setHighlightColor(Color.TRANSPARENT);

        //Marking the TextView as clickable
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        //Setting the Spannablestring as the TextView's text
        textView.setText(textToSet, TextView.BufferType.SPANNABLE);
    }

    public static void switchCountryCode(CountryCodePicker picker) {
        String selectedCountryNameCode = picker.getSelectedCountryNameCode();
        Log.d(TAG, "countryCodeSwitching: " + selectedCountryNameCode);
        //Switching to another country and back so the picker refreshes its selection
        picker.setCountryForNameCode("US".equals(selectedCountryNameCode) ? "IN" : "US");
        picker.setCountryForNameCode(selectedCountryNameCode);
    }

    /**
     * Formats US phone numbers as +1 (ddd) ddd-dddd,
     * other valid numbers are returned unchanged
     *
     * @param phoneNumberText
     * @return formatted phone number
     */
    public static String formatPhoneNumber(String phoneNumberText) {

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        try {

            // The first region, in iteration order, where the number is both possible and valid
            // decides the result.
            for (String thisCountryName : phoneNumberUtil.getSupportedRegions()) {
                if (phoneNumberUtil.isPossibleNumber(phoneNumberText, thisCountryName)) {
                    PhoneNumber phoneNumber = phoneNumberUtil.parse(phoneNumberText, thisCountryName);
                    if (phoneNumberUtil.isValidNumberForRegion(phoneNumber, thisCountryName)) {
                        if ("US".equals(thisCountryName)) {
                            // A 10-digit national number such as 2025550123 becomes "+1 (202)
                            // 555-0123". Shorter numbers stay as bare digits with no prefix.
                            return String.valueOf(phoneNumber.getNationalNumber())
                                    .replaceFirst("(\\d{3})(\\d{3})(\\d{4})", "+1 ($1) $2-$3");
                        } else {
                            return phoneNumberText;
                        }
                    }
                }
            }

        } catch (NumberParseException e) {
            // A parse failure ends the search for every region, not just the current one, and the
            // input is returned unchanged.
            e.printStackTrace();
        }

        return phoneNumberText;
    }

    /**
     * Parses date string to Date
     *
     * @param dateToParse
     * @return Parsed Date object
     */
    public static Date parseDate(String dateToParse, String format) {
        // parse is overridden so that the dateFormat.parse call below goes through the offset
        // cleanup.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH) {
            @Override
            public Date parse(String string) throws ParseException {
                Date parsedDated;

                // Matches an offset plus one trailing character at the end of the string. For
                // "...10:00:00+05:30" the match is "+05:30", which becomes "+0530", a form an RFC
                // 822 Z pattern can parse.
                String regex = "(Z|[+-](?:2[0-3]|[01]?[0-9])(?::?(?:[0-5]?[0-9]))?).$";

                Pattern pattern = Pattern.compile(regex);

                //Searching for : in the end of time zone
                Matcher matcher = pattern.matcher(string);

                //If this pattern matches then remove :
                if (matcher.find())
                    string = string.replaceAll("(Z|[+-](?:2[0-3]|[01]?[0-9])(?::?(?:[0-5]?[0-9]))?).$", matcher.group(0).replaceAll(":", ""));

                //Sending the string to parent for parsing
                parsedDated = super.parse(string);
                return parsedDated;
            }
        };
        try {
            return dateFormat.parse(dateToParse);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A string that fails to parse yields the current time, so callers cannot tell bad input
        // from now.
        return new Date();
    }

    /**
     * Returns JSONObject with device info for current device
     *
     * @param context
     * @return JSONObject with device info for current device
     */
    public static JSONObject buildDeviceInfo(Context context) {
        JSONObject deviceInfo = new JSONObject();

        try {
            deviceInfo.put("deviceUUID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            // The build fields are literals, so they change only when edited here.
            deviceInfo.put("appVersion", "5.7.4");
            deviceInfo.put("releaseCandidate", "4");
            deviceInfo.put("commitId", "7ffd340");
            deviceInfo.put("platform", "android");
            deviceInfo.put("phoneOsVersion", Build.VERSION.RELEASE);
            deviceInfo.put("phoneSDKVersion", Build.VERSION.SDK_INT);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);

            deviceInfo.put("model", Build.MODEL);
        } catch (JSONException e) {
            // On failure, the object is returned with only the keys added before the error.
            e.printStackTrace();
        }

        return deviceInfo;
    }

    /**
     * Build and return pagination json
     *
     * @param pageNumber
     * @param perPage
     * @return JSONObject with page number and per page
     */
    public static JSONObject createPaginationJson(int pageNumber, int perPage) {
        JSONObject paginationJson = new JSONObject();

        try {
            paginationJson.put("page", pageNumber);
            paginationJson.put("perPage", perPage);
        } catch (JSONException e) {
            // On failure, the object is returned with only the keys added before the error.
            e.printStackTrace();
        }

        return paginationJson;
    }

    /**
     * Model class for Attachment (Name, value, file)
     */
    public static class Attachment {
        private String label;
        private String value;
        private File file;

        public Attachment(String label, String value, File file) {
            this.label = label;
            this.value = value;
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }
}
