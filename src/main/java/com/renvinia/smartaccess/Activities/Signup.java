/*
 * Collects phone, name, email and password for a new account, checks them locally, then posts them
 * to the sign-up endpoint and passes the result to the shared configuration observable. A text
 * watcher enables the button only while the email, name and both password fields hold non-blank
 * text. The click handler runs validateInputs before any request is sent. On success the phone
 * number and password are packed into a bundle and published through AppUtils.configService with
 * code 1. The activity finishes itself only when that same observable later reports code 21 with
 * CLOSE_SIGNUP_ACTIVITY set. It subscribes in onCreate and unsubscribes in onDestroy, so it
 * receives notifications only between those two calls.
 */
package com.renvinia.smartaccess.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.pelnetro.smartaccess.R;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;
import app.access.ResultNotifier;
import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

/**
 * Implements Observer so that update receives every notification from AppUtils.configService,
 * which it casts to ResultNotifier.
 */
public class Signup extends BaseActivity implements java.util.Observer {

    private static final String TAG5 = Signup.class.getSimpleName();
    private TextInputLayout phoneLayout;
    private TextInputLayout nameLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout cpasswordLayout;
    private EditText phoneEditText;
    public CountryCodePicker countryCodePicker;
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText cpasswordEditText;
    private LinearLayout signupButton;
    private TextView signupButtonText;
    private TextView termsTextView;
    private RelativeLayout mainLayout;
    private View progressSpinner;
    String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.+[a-z]+";
    /**
     * Set at click time; callSignUpApi reads the field again into its own local and hands that
     * copy to the response handler.
     */
    private String password;

    /**
     * A validation message goes to a warning snackbar and nothing is sent. Otherwise setLoading
     * disables the button before the request, so a second tap cannot start a parallel sign-up.
     */
    private void onSignupClick(View v) {

        String errorMessageToastOrNull = validateInputs();
        if (errorMessageToastOrNull != null) {
            new SnackbarFactory().createWarningSnackbar(this,mainLayout,errorMessageToastOrNull).show();
        } else {
            // show indeterminate progress
            setLoading(true);

            password = passwordEditText.getText().toString();
            callSignUpApi();

        }

    }

    /**
     * Clears loading first on every outcome, so the button is usable again after a failure.
     */
    private void onSignUpResponse(String password, ApiResult result) {
        boolean success = result.isSuccess();
        setLoading(false);
        if (success) {
            Log.d(TAG5, "signUpApi: Success Response: " + result.getJson().toString());

            Bundle bundle = new Bundle();
            // The number from the country code picker, not the raw phone field text, is used as
            // the username.
            bundle.putString("EXTRA_USERNAME", getPhoneNumber());
            bundle.putString("EXTRA_PASSWORD", password);
            bundle.putString("ACTIVITY_NAME", "signup");
            Log.i(TAG5,"PHONE:"+getPhoneNumber());
            // setLoading just re-enabled the button; this stops taps from reaching the click
            // listener after a successful sign-up.
            signupButton.setClickable(false);
            // Code 1 is for other observers of configService; this activity reacts only to code 21
            // in update.
            AppUtils.configService.setResultAndNotify(1, bundle);
        } else {

            // show failure toast
            if (result.getJson() == null) {
                Signup signup = this;
                // A null JSON body is treated as no connectivity. The retry reruns callSignUpApi,
                // which rereads the fields but skips validation and does not show the spinner
                // again.
                NoConnectivityDialogs.showInDialog(Signup.this, () -> signup.callSignUpApi());
            } else {
                // Any other failure shows the response body as its raw JSON string.
                Toast.makeText(this, result.getJson().toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }




    /**
     * Builds the request from the current field values plus the intent extras sessionToken and
     * authorize (default false). authorize is passed as the flag to postUrlWithAuthFlag. The email
     * is trimmed; the name and password are sent as typed.
     */
    private void callSignUpApi() {
        Log.d(TAG5,"signUpApi: Called");

        String userName = nameEditText.getText().toString();
        String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        String sessionToken = getIntent().getStringExtra("sessionToken");
        boolean authorize = getIntent().getBooleanExtra("authorize", false);
        String userPool = ConfigStore.getInstance(getApplicationContext()).getUserPoolId();
        Log.d(TAG5,"signUpApi: userName: " + userName);
        Log.d(TAG5,"signUpApi: email: " + email);
        Log.d(TAG5,"signUpApi: phone: " + getPhoneNumber());

        // If the sessionToken extra is missing it is null, and org.json's put with a null value
        // removes the key, so the body then has no sessionToken field.
        JSONObject dbObject = new JSONObject();
        try {

            dbObject.put("name", userName);
            dbObject.put("phoneNumber", getPhoneNumber());
            dbObject.put("email", email);
            dbObject.put("password", password);
            dbObject.put("userPoolId", userPool);
            dbObject.put("sessionToken", sessionToken);

        } catch (JSONException e) {
        }
        String url = ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl()+"/userManagement/v1/signUp";
        Signup signup = this;
        // The callback captures the local password, so the response handler receives the value
        // that was actually sent.
        ApiClient.getInstance(getApplicationContext()).postUrlWithAuthFlag(url, authorize, dbObject, result -> {
            signup.onSignUpResponse(password, result);
        });
    }

    /**
     * Reads from the picker rather than phoneEditText; onCreate links the two with
     * registerPhoneNumberTextView.
     */
    public String getPhoneNumber() {
        return countryCodePicker.getNumber();
    }

    /**
     * Switches the button and spinner together; the text watcher also changes the button's enabled
     * state, independently of this.
     */
    public void setLoading(boolean isLoading) {
        signupButton.setEnabled(!isLoading);
        progressSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks fields in a fixed order (phone, name, email, password, confirmation) and returns at
     * the first failure, so one inline error shows per attempt; each field that passes has its
     * error cleared. Returns null when all pass, otherwise a snackbar message that differs from
     * the inline text: an empty name gives inline "Enter full name" and snackbar "Name is empty".
     */
    String validateInputs(){


        if(phoneEditText.getText() == null || phoneEditText.getText().toString().equals("")) {
            phoneLayout.setErrorEnabled(true);
            phoneLayout.setError("Enter phone number");
            return "Phone is empty";
        } else {
            phoneLayout.setErrorEnabled(false);
            // Emptiness is checked on the field itself, but validity comes from the picker, which
            // reads that field through the link set up in onCreate.
            if(!countryCodePicker.isValid()) {
                phoneLayout.setErrorEnabled(true);
                phoneLayout.setError("Invalid phone number");
                return "Invalid phone number";
            }
        }
        phoneLayout.setErrorEnabled(false);
        if(nameEditText.getText() == null || nameEditText.getText().toString().equals("")){
            nameLayout.setErrorEnabled(true);
            nameLayout.setError("Enter full name");
            return "Name is empty";
        }
        nameLayout.setErrorEnabled(false);

        if(emailEditText.getText() == null || emailEditText.getText().toString().equals("")){
            emailLayout.setErrorEnabled(true);
            emailLayout.setError("Enter email address");
            return "Email is empty";
        }
        emailLayout.setErrorEnabled(false);

        // Matching uses the trimmed text, so surrounding spaces pass; callSignUpApi also sends the
        // trimmed email.
        if(emailEditText.getText().toString().trim().matches(emailPattern)){
            emailLayout.setErrorEnabled(false);

        }else{
            emailLayout.setErrorEnabled(true);
            emailLayout.setError("Invalid Email");
            return "Invalid Email";
        }

        if(passwordEditText.getText() == null || passwordEditText.getText().toString().equals("")) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError("Enter password");
            return "Password is empty";
        } else {
            passwordLayout.setErrorEnabled(false);

            // Counts the untrimmed text: a 7-letter password with a trailing space has length 8
            // and passes.
            if(passwordEditText.getText().toString().length()<8){
                passwordLayout.setErrorEnabled(true);
                passwordLayout.setError("Minimum 8 characters");
                return "Password must be of at least 8 characters";
            }

        }
        cpasswordLayout.setErrorEnabled(false);

        if(cpasswordEditText.getText() == null || cpasswordEditText.getText().toString().equals("")) {
            cpasswordLayout.setErrorEnabled(true);
            cpasswordLayout.setError("Re-enter the password");
            return "Confirm Password is empty";

        } else {
            cpasswordLayout.setErrorEnabled(false);

            // Exact comparison with no trimming, so a trailing space in only one of the two fields
            // fails.
            if(!passwordEditText.getText().toString().equals(cpasswordEditText.getText().toString())) {
                cpasswordLayout.setErrorEnabled(true);
                cpasswordLayout.setError("Passwords do not match");
                return "Passwords do not match";
            }
            cpasswordLayout.setErrorEnabled(false);
        }
        return null;

    }

    /**
     * Applied in onCreate to the terms label; a tap opens the terms page through any app that
     * handles ACTION_VIEW.
     */
    private ClickableSpan termsSpan = new ClickableSpan() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://legal.example/terms_conditions.html"));
            startActivity(intent);

        }
    };
    /**
     * Same behaviour as termsSpan, for the privacy policy label.
     */
    private ClickableSpan privacySpan = new ClickableSpan() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://legal.example/privacy_policy.html"));
            startActivity(intent);

        }
    };

    /**
     * setLoading(false) early on hides the spinner and enables the button before the text watcher
     * has run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        mainLayout = findViewById(R.id.main);
        countryCodePicker = findViewById(R.id.ccp);
        phoneEditText = findViewById(R.id.input_phone);
        nameEditText = findViewById(R.id.input_name);
        emailEditText = findViewById(R.id.input_email);
        passwordEditText = findViewById(R.id.input_password);
        cpasswordEditText = findViewById(R.id.input_cpassword);
        termsTextView = findViewById(R.id.termsConditions);
        signupButton = findViewById(R.id.signupButton);
        signupButtonText = findViewById(R.id.signupBtnText);
        progressSpinner = findViewById(R.id.progressSpinner);

        phoneLayout = findViewById(R.id.input_layout_phone);
        nameLayout = findViewById(R.id.input_layout_name);
        emailLayout = findViewById(R.id.input_layout_email);
        passwordLayout = findViewById(R.id.input_layout_password);
        cpasswordLayout = findViewById(R.id.input_layout_cpassword);



        // Must come before any getPhoneNumber or isValid call, since the picker reads the number
        // from this field.
        countryCodePicker.registerPhoneNumberTextView(phoneEditText);

        phoneEditText.setTypeface(AppUtils.regularTypeface);
        nameEditText.setTypeface(AppUtils.regularTypeface);
        emailEditText.setTypeface(AppUtils.regularTypeface);
        termsTextView.setTypeface(AppUtils.mediumTypeface);
        signupButtonText.setTypeface(AppUtils.mediumTypeface);

        setLoading(false);

        phoneLayout.setTypeface(AppUtils.regularTypeface);
        nameLayout.setTypeface(AppUtils.regularTypeface);
        emailLayout.setTypeface(AppUtils.regularTypeface);
        passwordLayout.setTypeface(AppUtils.regularTypeface);
        cpasswordLayout.setTypeface(AppUtils.regularTypeface);

        // setup links
        termsTextView.setText(String.format(getString(R.string.signup_agreement_notif), getString(R.string.terms_and_conditions), getString(R.string.privacy_policy)));
        termsTextView.setLinkTextColor(Color.BLUE);
        // Labels and spans are passed as parallel arrays: index 0 pairs the terms label with
        // termsSpan, and index 1 pairs the privacy label with privacySpan.
        AppUtils.setClickableSpans(termsTextView, new String[] {getString(R.string.terms_and_conditions), getString(R.string.privacy_policy)}, new ClickableSpan[] {termsSpan, privacySpan});

        Signup signup = this;
        signupButton.setOnClickListener(v -> {
           signup.onSignupClick(v);
        });

        // Matched by deleteObserver in onDestroy; without this, update would never see code 21.
        AppUtils.configService.addObserver(this);

        /**
         * enabling and disabling signup button
         */

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Only email, name and the two passwords are checked. The phone field has no
                // watcher, so an empty phone is caught only by validateInputs on click.
                if(emailEditText.getText().toString().trim().length() > 0 &&
                        nameEditText.getText().toString().trim().length() > 0 &&
                        passwordEditText.getText().toString().trim().length() > 0 &&
                        cpasswordEditText.getText().toString().trim().length() > 0
                ) {
                    signupButton.setBackground(getResources().getDrawable(R.drawable.button_rounded));
                    signupButton.setEnabled(true);
                    // Based on the trimmed password length: fewer than eight characters turns
                    // error display on for both password layouts; eight or more turns it off,
                    // which also hides errors left by validateInputs.
                    cpasswordLayout.setErrorEnabled(!(passwordEditText.getText().toString().trim().length() >= 8));
                    passwordLayout.setErrorEnabled(!(passwordEditText.getText().toString().trim().length() >= 8));

                } else {
                    signupButton.setBackground(getResources().getDrawable(R.drawable.button_rounded_grey));
                    signupButton.setEnabled(false);
                }

            }
        };


        emailEditText.addTextChangedListener(textWatcher);
        nameEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);
        cpasswordEditText.addTextChangedListener(textWatcher);

        /**
         * prefill the fields from the intent extras
         */
        if (getIntent() != null) {
            String phoneNumber = getIntent().getStringExtra("PHONE_NUMBER");
            String countryCode = getIntent().getStringExtra("EXTRA_COUNTRY_CODE");
            String name = getIntent().getStringExtra("name");
            String email = getIntent().getStringExtra("email");
            Log.d(TAG5,"onCreate: COUNTRY CODE + countryCode::::::::::::   " + countryCode );
            if (phoneNumber != null) {

                phoneEditText.setText(phoneNumber);
                // A phone number passed in is locked; a passed country code likewise makes the
                // picker unclickable.
                phoneEditText.setEnabled(false);
            }
            if(countryCode != null){
                countryCodePicker.setCountryForNameCode(countryCode);
                countryCodePicker.setClickable(false);
            }
            if (name != null){
                nameEditText.setText(name);
                nameEditText.setEnabled(true);
            }
            if (email != null){
                emailEditText.setText(email);
            }else{
                // Setting the email, even to an empty string, fires the text watcher. The button
                // state therefore reflects the prefilled fields by the end of onCreate.
                emailEditText.setText("");
            }

            emailEditText.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from configService's observer list, so the observable no longer
        // refers to it.
        AppUtils.configService.deleteObserver(this);
    }

    @Override
    public void update(Observable obs, Object arg) {
        ResultNotifier configService = (ResultNotifier) obs;

        switch (configService.getCode()) {
            case 21:
                setLoading(false);
                Bundle signupB = configService.getBundle();
                boolean closeSignupActivity = signupB.getBoolean("CLOSE_SIGNUP_ACTIVITY");
                if (closeSignupActivity) {
                    Log.d(TAG5, "000update: Called");
                    Signup.this.finish();
                }
                break;

            default:
                break;
        }

    }

}
