/*
 * Runs a phone-number sign-in screen that moves through four input steps: username, password,
 * custom-auth OTP and forgot-password. All four steps share one set of views, which setInputStep
 * shows or hides. Submitting a number asks the backend whether the user exists and has signed up,
 * saves the returned pool config and builds the user pool, then either requests an OTP or shows
 * the password step. Password login and OTP login both call getSessionInBackground with the shared
 * authenticationHandler. OTP answers, resends and post-reset logins are published as
 * AppUtils.configService result codes, which this activity also receives in update. onCreate must
 * register that observer, and onDestroy must release it along with the SMS receiver.
 */
package com.renvinia.smartaccess.Activities;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ResultNotifier;
import app.access.ConfigStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.google.android.gms.common.api.Status;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.pelnetro.smartaccess.R;
import com.mukesh.OtpView;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.renvinia.smartaccess.Shared.CognitoConfig;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.tasks.Task;

import app.model.AppConfig;

import com.google.gson.Gson;

import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SessionStateManager;
import app.main.SnackbarFactory;

/**
 * Observes AppUtils.configService, so codes published by this screen or by other screens come back
 * through update on the same instance.
 */
public class Login extends BaseActivity implements Observer {

    public boolean usernameProvided = false;
    public CoordinatorLayout rootLayout;
    public LinearLayout phoneLayout;
    public CountryCodePicker countryCodePicker;
    public EditText phoneInput;
    public EditText passwordInput;
    public EditText confirmPasswordInput;
    public TextInputLayout passwordInputLayout;
    public TextInputLayout confirmPasswordInputLayout;
    public TextInputLayout phoneInputLayout;
    public OtpView otpView;
    public LinearLayout loginButtonLayout;
    public View progressSpinner;
    public TextView loginButtonText;
    public TextView forgotPasswordView;
    public MaterialButton signUpButton;
    public TextView otpMessageView;
    public MaterialButton resendButton;
    public TextView otpTimerView;
    public MaterialButton otpLoginButton;
    public TextView otpByEmailView;
    public TextView otpByWhatsappView;
    /**
     * Null until onCheckUserExistResponse builds it. Password login, OTP login and code 1 in
     * update all call getUser on it, so those paths depend on a successful existence check having
     * run first.
     */
    public CognitoUserPool userPool;
    /**
     * Set afresh by password login, OTP login and code 1. Code 2 in update reuses whichever user
     * was set last to restart the custom-auth challenge.
     */
    public CognitoUser cognitoUser;
    public AuthenticationDetails authenticationDetails;

    /**
     * Changed only through setInputStep. onCreate sets USERNAME_INPUT before onStart, submit or
     * onBackPressed can read it, so those switches never see null.
     */
    private InputStep inputStep;

    static final String TAG3 = Login.class.getSimpleName();

    /**
     * Taken from the code 1 bundle. Only the value "signup" makes onSuccess post the signup
     * activity and publish code 21.
     */
    private String activityName;
    /**
     * Selects the authentication form: null means a password-less challenge login in
     * getAuthenticationDetails, and non-null means a username/password login. OTP login and resend
     * clear it; password submit and code 1 set it.
     */
    private String password;
    /**
     * Reset to false just before each backend post and passed to ApiClient with that post; it is
     * also forwarded to the OTP activity.
     */
    private boolean authorizeFlag = false;
    /**
     * Saved by authenticationChallenge and answered later in update code 4. It stays null until a
     * challenge has arrived.
     */
    ChallengeContinuation challengeContinuation;
    /**
     * Created on the first startResendTimer of a round. The null checks before removeCallbacks
     * cover screens where no OTP timer has started yet.
     */
    private Handler handler;
    /**
     * Filled from the OTP verify response and sent with the password-reset request; it is null if
     * verify has not succeeded.
     */
    private String sessionToken;
    /**
     * Kept so that a new countdown can cancel the previous one; otherwise two timers would write
     * to otpTimerView at the same time.
     */
    private CountDownTimer countDownTimer;
    /**
     * True only when the user both exists and has signed up, which is also the only path to the
     * password step. With it set, OTPs are shown inline instead of in the OTP activity.
     */
    private boolean customAuthFlow = false;
    /**
     * Separates forgot-password OTPs, which are checked by the backend verify call, from login
     * OTPs, which answer the challenge, when customAuthFlow is true.
     */
    private boolean forgotPasswordRequested = false;
    /**
     * True for an existing user who has not signed up. It is sent in the verify body and passed to
     * the OTP activity.
     */
    private boolean userDetailsRequired = false;
    private LinearLayout otpOptionLayout;
    private boolean emailOtpAvailable = false;
    private boolean whatsappOtpAvailable = false;
    /**
     * Defaults to true, and onCheckUserExistResponse resets it to true when the option is absent,
     * so the OTP-login button stays visible unless the backend sets it off.
     */
    private boolean loginWithOtpAllowed = true;
    /**
     * True while the email link offers the phone number instead of email, meaning an email OTP was
     * the last one requested. The toggle methods read it to decide what the next tap requests.
     */
    private boolean phoneOtpRequested = false;
    private boolean whatsappOtpRequested = false;
    /**
     * 0 means SMS, 1 means email and 2 means WhatsApp, matching the requestOtp flags that the
     * toggles send. The resend dialog repeats the last channel chosen.
     */
    private int otpDeliveryMode = 0;
    /**
     * Stops resendTimerRunnable being posted again on each resend. The forgot-password click
     * clears it so a new OTP round schedules the runnable again.
     */
    private boolean resendTimerStarted = false;
    /**
     * Tracks registration because unregisterReceiver throws for a receiver that is not registered;
     * the SMS handler and onDestroy both test it.
     */
    private boolean smsReceiverRegistered = false;

    /**
     * Shared callback for every getSessionInBackground call here: password login, OTP login,
     * resend (code 2) and login after reset (code 1).
     */
    AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            // A custom-auth challenge arrived, meaning the server has sent an OTP. The
            // continuation is stored so that update code 4 can answer it once the user enters the
            // code.
            Log.i(TAG3, "Entered authenticationChallenge: " + continuation.getParameters());
            challengeContinuation = continuation;
            setInputStep(InputStep.CUSTOM_AUTH_OTP_INPUT);
            otpMessageView.setText("An OTP has been sent to \n" + AppUtils.formatPhoneNumber(getPhoneNumber()) + ".");
            // The timer and SMS listener start again on every challenge, so a resend that triggers
            // a new challenge also restarts the countdown.
            startResendTimer();
            startSmsRetriever();
        }

        @Override
        public void onSuccess(final CognitoUserSession userSession, CognitoDevice newDevice) {
            // Publishes code 5 with a true result, stores the user on the application object and
            // marks the session as logged in before leaving.
            Bundle bundle = new Bundle();
            bundle.putBoolean("OTP_RESPONSE_RESULT", true);
            AppUtils.configService.setResultAndNotify(5, bundle);
            CognitoConfig parent = (CognitoConfig) Login.this.getApplicationContext();
            parent.currentUser = cognitoUser;
            SessionStateManager
                    .getInstance(getApplicationContext())
                    .markLoggedIn();
            // The same bundle is reused, so code 21 carries both OTP_RESPONSE_RESULT and
            // CLOSE_SIGNUP_ACTIVITY.
            if ("signup".equals(activityName)) {
                postSignupActivity();
                bundle.putBoolean("CLOSE_SIGNUP_ACTIVITY", true);
                AppUtils.configService.setResultAndNotify(21, bundle);
            } else {
                Log.d(TAG3, "onSuccess: login or resetPassword");
            }
            // Every successful login finishes this screen and opens Splash.
            Intent intent = new Intent(Login.this.getApplicationContext(), Splash.class);
            startActivity(intent);
            finish();
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String username) {
            // With no password, builds the parameter-map form containing only USERNAME. The server
            // answers that form with authenticationChallenge. Otherwise the stored password is
            // used for a normal login.
            if (password == null) {
                HashMap<String, String> userDetails = new HashMap<>();
                Log.d(TAG3, getPhoneNumber());
                String phoneNumber = getPhoneNumber();
                userDetails.put("USERNAME", phoneNumber);
                authenticationDetails = new AuthenticationDetails(phoneNumber, userDetails, null);
            } else {
                Log.d(TAG3, "getAuthenticationDetails: " + username);
                authenticationDetails = new AuthenticationDetails(username, password, null);
            }
            authenticationContinuation.setAuthenticationDetails(authenticationDetails);
            authenticationContinuation.continueTask();
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
            // Continues without setting any MFA code.
            continuation.continueTask();
        }

        @Override
        public void onFailure(Exception e) {
            // Clears the spinner, re-enables the button and publishes code 5 with a false result
            // before choosing a message.
            setLoading(false);
            e.printStackTrace();
            loginButtonLayout.setEnabled(true);

            Bundle bundle = new Bundle();
            bundle.putBoolean("OTP_RESPONSE_RESULT", false);
            AppUtils.configService.setResultAndNotify(5, bundle);

            Log.e(TAG3, "onFailure: ", e);
            String message;
            message = "Unknown error : " + e.getMessage();

            // AmazonServiceException is tested first because it extends AmazonClientException.
            // Example: NotAuthorizedException on the OTP step gives "Incorrect OTP" and on the
            // password step "Invalid Password". A plain AmazonClientException gives the
            // no-internet text. Anything else keeps "Unknown error : " plus the exception message.
            if (e instanceof AmazonServiceException) {
                message = ((AmazonServiceException) e).getErrorMessage();
                if (e instanceof NotAuthorizedException) {
                    message = inputStep == InputStep.CUSTOM_AUTH_OTP_INPUT ? "Incorrect OTP" : "Invalid Password";
                }
            } else if (e instanceof AmazonClientException) {
                message = getString(R.string.no_internet_message);
            }

            // The no-internet text opens the connectivity dialog, whose retry runs submit again;
            // any other text opens a plain error dialog.
            if (message.equals(getString(R.string.no_internet_message))) {
                NoConnectivityDialogs.showInDialog(Login.this, Login.this::submit);
            } else {
                AlertDialog d = new AlertDialog.Builder(Login.this).setTitle("Error").setMessage(message).setPositiveButton(android.R.string.ok, null).show();
                ((TextView) d.findViewById(R.id.alertTitle)).setTypeface(AppUtils.boldTypeface);
                ((TextView) d.findViewById(android.R.id.message)).setTypeface(AppUtils.mediumTypeface);
            }

            // A failed OTP challenge returns the user to the password step through onBackPressed,
            // which also cancels the pending options runnable.
            if (inputStep == InputStep.CUSTOM_AUTH_OTP_INPUT) {
                onBackPressed();
            }
        }
    };

    /**
     * Posted 10 seconds after the first countdown of a round. It shows only the alternative
     * delivery links whose channels the backend enabled; with neither enabled, the options row is
     * left as it is.
     */
    private Runnable resendTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (emailOtpAvailable && whatsappOtpAvailable) {
                otpOptionLayout.setVisibility(View.VISIBLE);
                otpByEmailView.setVisibility(View.VISIBLE);
                otpByWhatsappView.setVisibility(View.VISIBLE);
                otpByEmailView.setText(getString(R.string.receive_email_reset_password));
                otpByEmailView.setPaintFlags(otpByEmailView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                otpByWhatsappView.setText(getString(R.string.receive_whatsapp_reset_password));
                otpByWhatsappView.setPaintFlags(otpByWhatsappView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                return;
            }

            if (emailOtpAvailable) {
                otpOptionLayout.setVisibility(View.VISIBLE);
                otpByEmailView.setVisibility(View.VISIBLE);
                otpByWhatsappView.setVisibility(View.GONE);
                otpByEmailView.setText(getString(R.string.receive_email_reset_password));
                otpByEmailView.setPaintFlags(otpByEmailView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                return;
            }

            if (whatsappOtpAvailable) {
                otpOptionLayout.setVisibility(View.VISIBLE);
                otpByEmailView.setVisibility(View.GONE);
                otpByWhatsappView.setVisibility(View.VISIBLE);
                otpByWhatsappView.setText(getString(R.string.receive_whatsapp_reset_password));
                otpByWhatsappView.setPaintFlags(otpByWhatsappView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        }

    };

    /**
     * Reports a signup to the backend with the device's ANDROID_ID. The response is only logged.
     */
    private void postSignupActivity() {
        String url = ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl() + "/userManagement/v1/app/activity";
        JSONObject obj = new JSONObject();
        try {
            obj.put("deviceUUID", Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            obj.put("activity", "signup");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ApiClient.getInstance(getApplicationContext())
                .postJson(url, obj, Login::onActivityApiResponse);
    }

    /**
     * The full number built by the country picker from phoneInput, which onCreate registers with
     * it. This one value is the username for every request.
     */
    public String getPhoneNumber() {
        return countryCodePicker.getNumber();
    }

    /**
     * Posts {"user": phone} with no authorization. The result arrives in onCheckUserExistResponse,
     * which saves the config that later calls read through getBaseApiUrl.
     */
    private void checkUserExist() {
        Log.d(TAG3, "checkUserExistApiAndSetConfiguration: Called");
        setLoading(true);
        AppUtils.hideKeyboard(this);

        Log.d(TAG3, "checkUserExistApiAndSetConfiguration: countryCodeValue: " + getApplicationContext().getResources().getConfiguration().locale.getCountry());

        // The URL comes from withHostOverride(AppUtils.stage) because the base API URL is saved
        // only from this call's response.
        authorizeFlag = false;
        String postURL = ConfigStore.getInstance(getApplicationContext()).withHostOverride(AppUtils.stage);
        Log.d(TAG3, "checkUserExistApiAndSetConfiguration: postURL: " + postURL);
        JSONObject obj = new JSONObject();
        try {
            obj.put("user", getPhoneNumber());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ApiClient.getInstance(getApplicationContext())
                .postUrlWithAuthFlag(postURL, authorizeFlag, obj, this::onCheckUserExistResponse);
    }

    /**
     * Starts OTP login from the password step. password is cleared so getAuthenticationDetails
     * takes the challenge path. forgotPasswordRequested is cleared so the OTP entered later goes
     * to the challenge (code 4) rather than the verify endpoint.
     */
    public void startPhoneSignIn() {
        AppUtils.hideKeyboard(this);
        setLoading(true);

        try {
            validatePhoneNumber();
        } catch (RuntimeException e) {
            setLoading(false);
            new SnackbarFactory()
                    .createWarningSnackbar(getApplicationContext(), rootLayout, e.getMessage())
                    .show();
            return;
        }

        // Relies on userPool built by the existence check, which is the only path to the button
        // that calls this method.
        cognitoUser = userPool.getUser(getPhoneNumber());
        forgotPasswordRequested = false;
        password = null;
        cognitoUser.getSessionInBackground(authenticationHandler);
    }

    /**
     * Throws with a message for the snackbar if the field is empty or differs from passwordInput.
     */
    private void validateConfirmPassword() {
        String confirmPassword = confirmPasswordInput.getText().toString();
        if (confirmPassword.length() == 0) {
            throw new RuntimeException("Confirm Password not entered");
        } else if (!passwordInput.getText().toString().equals(confirmPassword)) {
            throw new RuntimeException("Password does not match");
        }
    }

    /**
     * Requires exactly six characters. For example "12345" gives "Invalid OTP length", and an
     * empty field gives "OTP not entered".
     */
    private void validateOtp() {
        String otp = otpView.getText().toString();
        if (otp.length() == 0) {
            throw new RuntimeException("OTP not entered");
        } else if (otp.length() != 6) {
            throw new RuntimeException("Invalid OTP length");
        }
    }

    /**
     * Requires at least eight characters; for example "abc1234" (seven characters) is rejected
     * with the length message.
     */
    private void validatePassword() {
        String password = passwordInput.getText().toString();
        if (password.length() == 0) {
            throw new RuntimeException("Password not entered");
        } else if (password.length() < 8) {
            throw new RuntimeException("Password must be atleast 8 characters long");
        }
    }

    /**
     * Checks the raw field, not getPhoneNumber. A "+" typed into the field is rejected even if the
     * picker accepts the number, because the country code comes from the picker.
     */
    private void validatePhoneNumber() {
        String phoneNumber = phoneInput.getText().toString();
        Log.d(TAG3, "ensurePhoneNumber: phoneNumber: " + phoneNumber);
        if (phoneNumber.length() == 0) {
            throw new RuntimeException("Phone number not entered");
        } else if (!countryCodePicker.isValid()) {
            throw new RuntimeException("Invalid Phone number");
        } else if (phoneNumber.contains("+")) {
            throw new RuntimeException("Invalid Phone number");
        }
    }

    /**
     * Asks the backend to send an OTP to the phone number. The email and WhatsApp keys are added
     * only when true, so an SMS request carries only deliverOtpTo.
     */
    private void requestOtp(boolean preferEmail, boolean preferWhatsapp) {
        setLoading(true);
        AppUtils.hideKeyboard(this);

        JSONObject json = new JSONObject();
        try {
            json.put("deliverOtpTo", getPhoneNumber());
            if (preferEmail) {
                json.put("deliverViaEmail", true);
            }
            if (preferWhatsapp) {
                json.put("deliverViaWhatsapp", true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        authorizeFlag = false;
        String url = ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl() + "/userManagement/v1/otp/generate";

        // The flags are captured in the callback so that onGenerateOtpResponse can decide the
        // screen change and retry with the same channel.
        ApiClient.getInstance(getApplicationContext())
                .postUrlWithAuthFlag(url, authorizeFlag, json, response -> onGenerateOtpResponse(preferEmail, preferWhatsapp, response));
    }

    /**
     * Static because it only logs a successful response; failures are ignored.
     */
    private static void onActivityApiResponse(ApiResult response) {
        if (response.isSuccess()) {
            Log.d(TAG3, "callActivityApi: Success Response: " + response.getJson().toString());
        }
    }

    private void onCheckUserExistResponse(ApiResult response) {
        setLoading(false);
        Log.d(TAG3, "checkUserExistApiAndSetConfiguration: Response: " + response.getJson());
        if (response.isSuccess()) {
            try {
                // The "message" object is mapped to AppConfig; everything below reads its fields.
                AppConfig res = new Gson().fromJson(response.getJson().getJSONObject("message").toString(), AppConfig.class);

                if (res.getOtpOptions() != null) {
                    JSONObject otpOptionsJson = response.getJson()
                            .getJSONObject("message")
                            .getJSONObject("otpOptions");

                    // The raw JSON is checked for each key so that a missing key gets a fixed
                    // default: false for email and WhatsApp, true for loginWithOtp.
                    if (otpOptionsJson.has("email")) {
                        emailOtpAvailable = res.getOtpOptions().getEmail();
                    } else {
                        emailOtpAvailable = false;
                    }

                    if (otpOptionsJson.has("whatsapp")) {
                        whatsappOtpAvailable = res.getOtpOptions().getWhatsapp();
                    } else {
                        whatsappOtpAvailable = false;
                    }

                    if (otpOptionsJson.has("loginWithOtp")) {
                        loginWithOtpAllowed = res.getOtpOptions().getLoginWithOtp();
                    } else {
                        loginWithOtpAllowed = true;
                    }
                } else {
                    emailOtpAvailable = false;
                    whatsappOtpAvailable = false;
                    loginWithOtpAllowed = true;
                }

                String identityPoolId = res.getIdentityPoolId();
                String userPoolId = res.getUserPoolId();
                String androidPushId = res.getAndroidSNSClient();
                String appClientId = res.getAppClientId();
                String baseApiUrl = res.getBaseUrl();
                String region = res.getRegion();
                String clientId = res.getClientId();
                String appId = res.getProviderId();
                String cloudRegion = res.getCloudRegion();
                String sdkEnvNumberStr = res.getSdkEnv();

                // The config is saved and the pool built before branching, because the password
                // step and later logins call userPool.getUser.
                ConfigStore.getInstance(getApplicationContext())
                        .saveConfig(identityPoolId, userPoolId, androidPushId, appClientId, baseApiUrl, region, clientId, appId, cloudRegion, sdkEnvNumberStr);
                userPool = ((CognitoConfig) getApplicationContext())
                        .initUserPool(userPoolId, identityPoolId, appClientId, clientId, appId, cloudRegion, sdkEnvNumberStr, region);

                // Exists but not signed up: requests an SMS OTP with customAuthFlow off, so
                // onGenerateOtpResponse opens the OTP activity. Exists and signed up: shows the
                // password step. The other two combinations only show a toast and stay on the
                // username step.
                if (res.isExists() && !res.isSignedUp()) {
                    customAuthFlow = false;
                    userDetailsRequired = true;
                    requestOtp(false, false);
                } else if (res.isExists() && res.isSignedUp()) {
                    customAuthFlow = true;
                    userDetailsRequired = false;
                    setInputStep(InputStep.PASSWORD_INPUT);
                } else if (!res.isExists() && res.isSignedUp()) {
                    Toast.makeText(getApplicationContext(), "Invalid Condition", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
                Log.d(TAG3, "33checkUserExistApi: " + e2.getLocalizedMessage());
            }
        } else {
            // A failed response with no JSON body is treated as a connectivity failure; the
            // dialog's retry runs the existence check again.
            if (response.getJson() == null) {
                NoConnectivityDialogs.showInDialog(Login.this, Login.this::checkUserExist);
            } else {
                Log.d(TAG3, "checkUserExistApiAndSetConfiguration: Error: " + response.getJson().toString());

                int errorCode = 0;
                String errorMessage = "";
                try {
                    // The error "message" is either a plain string or an object holding errorCode
                    // and its own message; both shapes are read here.
                    if (response.getJson().get("message") instanceof String) {
                        errorMessage = response.getJson().getString("message");
                    } else {
                        errorCode = response.getJson().getJSONObject("message").getInt("errorCode");
                        errorMessage = response.getJson().getJSONObject("message").getString("message");
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }

                // The phone field shows the error whenever there is a message or that error code.
                // For example, a string message alone is enough.
                if (errorCode == 400001 || !errorMessage.equals("")) {
                    phoneInputLayout.setErrorEnabled(true);
                    phoneInputLayout.setError(errorMessage);
                    phoneInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // The error stays visible only while the trimmed text is 15 characters
                            // or longer; shorter input hides it.
                            if (phoneInput.getText().toString().trim().length() < 15) {
                                phoneInputLayout.setErrorEnabled(false);
                            } else {
                                phoneInputLayout.setErrorEnabled(true);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Only an SMS request, with both flags false, changes the screen. Email and WhatsApp requests
     * come from the toggles, which are already on the OTP screen.
     */
    private void onGenerateOtpResponse(boolean preferEmail, boolean preferWhatsapp, ApiResult response) {
        setLoading(false);
        if (response.isSuccess()) {
            Log.d(TAG3, "generateOTPApi: Success Response: " + response.getJson().toString());

            if (!preferEmail && !preferWhatsapp) {
                // customAuthFlow is true only when coming from the password step (forgot
                // password), so the OTP is entered inline here. Otherwise the OTP activity takes
                // over, receiving the number, the country and the channel availability.
                if (customAuthFlow) {
                    setInputStep(InputStep.CUSTOM_AUTH_OTP_INPUT);

                    otpMessageView.setText("An OTP has been sent to \n" + AppUtils.formatPhoneNumber(getPhoneNumber()) + ".");
                    startResendTimer();
                    startSmsRetriever();
                } else {
                    Intent otp = new Intent(this, OTP.class);

                    otp.putExtra("Authorize", authorizeFlag);
                    otp.putExtra("EXTRA_PHONE_NUMBER", getPhoneNumber());
                    otp.putExtra("userDetailsRequired", userDetailsRequired);
                    otp.putExtra("PHONE_NUMBER", phoneInput.getText().toString());
                    otp.putExtra("EXTRA_COUNTRY_CODE", countryCodePicker.getSelectedCountryNameCode());
                    otp.putExtra("EXTRA_EMAIL", emailOtpAvailable);
                    otp.putExtra("EXTRA_WHATSAPP", whatsappOtpAvailable);

                    startActivity(otp);
                }
            }
        } else {
            // No body means no connection; the retry repeats the same channel.
            if (response.getJson() == null) {
                NoConnectivityDialogs.showInDialog(Login.this, () -> retryRequestOtp(preferEmail, preferWhatsapp));
            } else {
                Log.d(TAG3, "generateOTPApi: Failure Response: " + response.getJson().toString());
                // A failed forgot-password OTP request drops back to the password step and cancels
                // the pending delivery-options runnable.
                if (customAuthFlow && forgotPasswordRequested) {
                    setInputStep(InputStep.PASSWORD_INPUT);
                    if (handler != null) {
                        handler.removeCallbacks(resendTimerRunnable);
                    }
                }
                String errorMessage = "";
                try {
                    errorMessage = response.getJson().getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AlertDialog d = new AlertDialog.Builder(Login.this).setTitle("Error").setMessage(errorMessage).setPositiveButton(android.R.string.ok, Login::onDialogDismiss).show();
                ((TextView) d.findViewById(R.id.alertTitle)).setTypeface(AppUtils.boldTypeface);
                ((TextView) d.findViewById(android.R.id.message)).setTypeface(AppUtils.mediumTypeface);
            }
        }
    }

    /**
     * On success, publishes code 1 with the new password and "resetPassword". update then logs in
     * with that password, and because activityName is not "signup", onSuccess skips the signup
     * steps.
     */
    private void onResetPasswordResponse(String newPassword, ApiResult response) {
        setLoading(false);
        if (response.isSuccess()) {
            Log.d(TAG3, "resetPasswordApi: Response: " + response.getJson().toString());

            Bundle bundle1 = new Bundle();
            bundle1.putString("EXTRA_USERNAME", getPhoneNumber());
            bundle1.putString("EXTRA_PASSWORD", newPassword);
            bundle1.putString("ACTIVITY_NAME", "resetPassword");
            AppUtils.configService.setResultAndNotify(1, bundle1);
        } else {
            if (response.getJson() == null) {
                // On a connectivity failure, the retry calls resetPassword, which reads the
                // password and OTP fields again.
                NoConnectivityDialogs.showInDialog(Login.this, Login.this::resetPassword);
            } else {
                Toast.makeText(Login.this, "Reset Password Failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Registers the receiver only after the retriever has started. The SmsRetriever send
     * permission restricts who can deliver the broadcast, and the flag lets later code unregister
     * it.
     */
    private void onSmsRetrieverStarted(Void aVoid) {
        Log.d(TAG3, "startSmsRetrieverApi: Success");
        registerReceiver(smsReceiver, new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"), SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        smsReceiverRegistered = true;
    }

    /**
     * A failure is only logged; the user can still type or paste the OTP.
     */
    private static void onSmsRetrieverFailed(Exception e) {
        Log.d(TAG3, "startSmsRetrieverApi: Failure");
        Log.e(TAG3, "OTP=================>start sms retriever failed");
        e.printStackTrace();
    }

    private void retryVerifyOtp(String otpValue) {
        verifyOtpApi(otpValue);
    }

    /**
     * On success, keeps the session token for the reset call, cancels the options runnable and
     * moves on to entering the new password.
     */
    private void onVerifyOtpResponse(String otpValue, ApiResult response) {
        setLoading(false);
        if (response.isSuccess()) {
            Log.d(TAG3, "verifyOTPApi: Success Response: " + response.getJson().toString());

            try {
                sessionToken = response.getJson().getJSONObject("message").getString("sessionToken");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (handler != null) {
                handler.removeCallbacks(resendTimerRunnable);
            }
            setInputStep(InputStep.FORGOT_PASSWORD_INPUT);
        } else {
            // The OTP box is cleared on every failure so that a new code can be entered.
            otpView.setText("");
            if (response.getJson() == null) {
                NoConnectivityDialogs.showInDialog(Login.this, () -> retryVerifyOtp(otpValue));
            } else {
                Log.d(TAG3, "verifyOTPApi: Failure Response: " + response.getJson().toString());
                String errorMessage = "";
                try {
                    errorMessage = response.getJson().getString("message");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                AlertDialog d;
                // "Incorrect OTP" keeps the OTP screen open for another try. Any other message
                // sends the user back to the password step.
                if (errorMessage.equals("Incorrect OTP")) {
                    Log.d(TAG3, "verifyOTPApi: statusCode: " + response.getCount());

                    d = new AlertDialog.Builder(Login.this).setTitle("Error").setMessage(errorMessage).setPositiveButton(android.R.string.ok, null).show();
                } else {
                    Log.d(TAG3, "verifyOTPApi: statusCode: " + response.getCount());
                    setInputStep(InputStep.PASSWORD_INPUT);

                    d = new AlertDialog.Builder(Login.this).setTitle("Error").setMessage(errorMessage).setPositiveButton(android.R.string.ok, null).show();
                }
                ((TextView) d.findViewById(R.id.alertTitle)).setTypeface(AppUtils.boldTypeface);
                ((TextView) d.findViewById(android.R.id.message)).setTypeface(AppUtils.mediumTypeface);
            }
        }
    }

    /**
     * Confirms the resend before calling onResendOptionSelected, since a new OTP replaces the
     * previous one.
     */
    private void showResendOtpDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Resend OTP?")
                .setMessage("Note: Previously sent otp would be invalidated.")
                .setPositiveButton("RESEND", (dialog, which) -> onResendOptionSelected(dialog, which))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Sends the new password together with the OTP still held by the hidden otpView, the session
     * token from the verify step and the saved user pool id.
     */
    private void resetPassword() {
        AppUtils.hideKeyboard(this);

        String newPassword = passwordInput.getText().toString();
        String otp = otpView.getText().toString();

        String userPoolId = ConfigStore.getInstance(getApplicationContext()).getUserPoolId();
        JSONObject jsonPassword = new JSONObject();
        try {
            jsonPassword.put("password", newPassword);
            jsonPassword.put("otp", otp);
            jsonPassword.put("userName", getPhoneNumber());
            jsonPassword.put("sessionToken", sessionToken);
            jsonPassword.put("userPoolId", userPoolId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        authorizeFlag = false;
        String resetPasswordURL = ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl() + "/userManagement/v1/password/reset";

        ApiClient.getInstance(getApplicationContext())
                .postUrlWithAuthFlag(resetPasswordURL, authorizeFlag, jsonPassword, response -> onResetPasswordResponse(newPassword, response));
    }

    /**
     * Single place that sets the visibility of every view for a step and clears the spinner. It is
     * called after each backend response, so the spinner does not stay on after a step change.
     */
    private void setInputStep(InputStep step) {
        setLoading(false);
        inputStep = step;
        switch (step) {
            case USERNAME_INPUT:
                phoneLayout.setVisibility(View.VISIBLE);
                passwordInputLayout.setVisibility(View.GONE);
                confirmPasswordInputLayout.setVisibility(View.GONE);
                otpMessageView.setVisibility(View.GONE);
                otpView.setVisibility(View.GONE);
                otpTimerView.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                forgotPasswordView.setVisibility(View.GONE);
                otpLoginButton.setVisibility(View.GONE);
                // otpOptionLayout is hidden for every step except the OTP step. On the OTP step it
                // is left for resendTimerRunnable to show.
                otpOptionLayout.setVisibility(View.GONE);
                loginButtonText.setText(getString(R.string.next));
                loginButtonLayout.setVisibility(View.VISIBLE);
                break;

            case PASSWORD_INPUT:
                phoneLayout.setVisibility(View.GONE);
                passwordInputLayout.setVisibility(View.VISIBLE);
                confirmPasswordInputLayout.setVisibility(View.GONE);
                otpMessageView.setVisibility(View.GONE);
                otpView.setVisibility(View.GONE);
                otpTimerView.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                forgotPasswordView.setVisibility(View.VISIBLE);
                // The OTP-login button appears only if the backend allowed login with OTP.
                if (loginWithOtpAllowed) {
                    otpLoginButton.setVisibility(View.VISIBLE);
                } else {
                    otpLoginButton.setVisibility(View.GONE);
                }
                otpOptionLayout.setVisibility(View.GONE);
                loginButtonText.setText(getString(R.string.login));
                loginButtonLayout.setVisibility(View.VISIBLE);
                passwordInput.clearFocus();

                break;
            case FORGOT_PASSWORD_INPUT:
                phoneLayout.setVisibility(View.GONE);
                passwordInputLayout.setVisibility(View.VISIBLE);
                confirmPasswordInputLayout.setVisibility(View.VISIBLE);
                otpMessageView.setVisibility(View.GONE);
                otpView.setVisibility(View.GONE);
                otpTimerView.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                forgotPasswordView.setVisibility(View.GONE);
                otpLoginButton.setVisibility(View.GONE);
                otpOptionLayout.setVisibility(View.GONE);
                loginButtonText.setText(getString(R.string.next));
                // Both password fields are emptied so that the old login password is not kept as
                // the new one.
                passwordInput.setText("");
                confirmPasswordInput.setText("");
                loginButtonLayout.setVisibility(View.VISIBLE);

                passwordInput.requestFocus();
                break;

            case CUSTOM_AUTH_OTP_INPUT:
                phoneLayout.setVisibility(View.GONE);
                passwordInputLayout.setVisibility(View.GONE);
                confirmPasswordInputLayout.setVisibility(View.GONE);
                otpMessageView.setVisibility(View.VISIBLE);
                otpView.setVisibility(View.VISIBLE);
                otpTimerView.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.VISIBLE);
                forgotPasswordView.setVisibility(View.GONE);
                otpLoginButton.setVisibility(View.GONE);
                // The login button is hidden on the OTP step because filling the OTP box submits
                // the code through onOtpComplete; the label set below is not visible here.
                loginButtonLayout.setVisibility(View.GONE);
                loginButtonText.setText(getString(R.string.verify_otp));

                otpView.setText("");
        }
    }

    /**
     * Asks Play services to listen for one incoming SMS. The receiver is registered only from the
     * success listener.
     */
    private void startSmsRetriever() {
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(this::onSmsRetrieverStarted);
        task.addOnFailureListener(Login::onSmsRetrieverFailed);
    }

    /**
     * Fills the OTP box from the retrieved SMS. Status code 0 is success; other statuses are
     * ignored.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
                Log.d(TAG3, "onReceive: status: " + status.getStatusCode());

                if (status.getStatusCode() == 0) {
                    String message = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                    Log.d(TAG3, "onReceive: Message received");
                    // Extract the six-digit one-time code from the SMS text
                    Pattern p = Pattern.compile("\\b\\d{6}\\b");
                    // For example, "Your code is 482913." yields "482913", while a seven-digit run
                    // does not match because of the word boundaries.
                    Matcher m = p.matcher(message);
                    if (m.find()) {
                        String otp = m.group(0);
                        otpView.setText(otp);
                        // Unregisters after the first match, so later messages cannot overwrite
                        // the code; the flag keeps onDestroy from unregistering a second time.
                        unregisterReceiver(smsReceiver);
                        smsReceiverRegistered = false;
                        Log.d(TAG3, "onReceive: Otp received");
                    }
                }
            }
        }
    };

    /**
     * Disables resend for 60 seconds and shows the remaining seconds each tick. For example,
     * 42,500 ms left shows "42 seconds remaining" because of integer division. The
     * delivery-options runnable is posted only once per round.
     */
    public void startResendTimer() {
        setLoading(false);
        resendButton.setEnabled(false);
        otpTimerView.setVisibility(View.VISIBLE);
        if (!resendTimerStarted) {
            handler = new Handler();
            handler.postDelayed(resendTimerRunnable, 10000);
            resendTimerStarted = true;
        }
        // Cancels any running countdown so that repeated resends do not leave several timers
        // updating the label.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                otpTimerView.setText((millisUntilFinished / 1000) + " seconds remaining");
            }

            public void onFinish() {
                otpTimerView.setVisibility(View.GONE);
                resendButton.setEnabled(true);
            }
        }.start();


    }

    /**
     * The email link flips between offering email and offering SMS. The first tap requests email
     * (mode 1) and relabels the link to offer the phone number. The next tap requests SMS (mode 0)
     * and also resets the WhatsApp link if that channel exists. Either way the countdown restarts.
     */
    private void toggleEmailOtpOptionInternal() {
        if (phoneOtpRequested) {
            phoneOtpRequested = false;
            otpByEmailView.setText(getString(R.string.receive_email_reset_password));
            otpByEmailView.setPaintFlags(otpByEmailView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            if (whatsappOtpAvailable) {
                otpByWhatsappView.setText(getString(R.string.receive_whatsapp_reset_password));
                otpByWhatsappView.setPaintFlags(otpByWhatsappView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                whatsappOtpRequested = false;
            }
            otpMessageView.setText("An OTP has been sent to " + getPhoneNumber() + ".");
            otpDeliveryMode = 0;
            requestOtp(false, false);
        } else {
            phoneOtpRequested = true;
            otpByEmailView.setText(getString(R.string.receive_phoneNumber_reset_password));
            otpByEmailView.setPaintFlags(otpByEmailView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            otpMessageView.setText(getString(R.string.sent_email));
            otpDeliveryMode = 1;
            requestOtp(true, false);
        }
        startResendTimer();
    }

    /**
     * Choosing WhatsApp relabels its link to offer email, and the email link to offer the phone
     * number. Tapping it again switches to email (mode 1), or back to SMS when email is unavailable.
     */
    private void toggleWhatsappOtpOptionInternal() {
        if (whatsappOtpRequested) {
            whatsappOtpRequested = false;
            otpByWhatsappView.setText(getString(R.string.receive_whatsapp_reset_password));
            otpByWhatsappView.setPaintFlags(otpByWhatsappView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            if (emailOtpAvailable) {
                otpMessageView.setText(getString(R.string.sent_email));
                otpDeliveryMode = 1;
                requestOtp(true, false);
            } else {
                otpMessageView.setText("An OTP has been sent to " + getPhoneNumber() + ".");
                otpDeliveryMode = 0;
                requestOtp(false, false);
            }
        } else {
            whatsappOtpRequested = true;
            otpByWhatsappView.setText(getString(emailOtpAvailable ? R.string.receive_email_reset_password : R.string.receive_phoneNumber_reset_password));
            otpByWhatsappView.setPaintFlags(otpByWhatsappView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            if (emailOtpAvailable) {
                otpByEmailView.setText(getString(R.string.receive_phoneNumber_reset_password));
                otpByEmailView.setPaintFlags(otpByEmailView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                // Marking phoneOtpRequested makes the relabelled email link send an SMS on its
                // next tap, as toggleEmailOtpOptionInternal reads that flag.
                phoneOtpRequested = true;
            }
            otpMessageView.setText(getString(R.string.sent_whatsapp) + " " + getPhoneNumber());
            otpDeliveryMode = 2;
            requestOtp(false, true);
        }
        startResendTimer();
    }

    /**
     * Validates the phone number on every step, since all later requests use it, and then
     * dispatches on the current step. The OTP step has no case because it has no visible login
     * button.
     */
    public void submit() {
        AppUtils.hideKeyboard(this);
        try {
            validatePhoneNumber();
        } catch (RuntimeException e) {
            new SnackbarFactory()
                    .createWarningSnackbar(getApplicationContext(), rootLayout, e.getMessage())
                    .show();
            return;
        }

        setLoading(true);

        switch (inputStep) {
            case USERNAME_INPUT:
                checkUserExist();
                break;

            case PASSWORD_INPUT:
                try {
                    validatePassword();
                    // The password is stored before getSessionInBackground because
                    // getAuthenticationDetails reads this field when the SDK asks for credentials.
                    password = passwordInput.getText().toString();
                } catch (RuntimeException e) {
                    setLoading(false);
                    new SnackbarFactory()
                            .createWarningSnackbar(getApplicationContext(), rootLayout, e.getMessage())
                            .show();
                    return;
                }
                cognitoUser = userPool.getUser(getPhoneNumber());
                cognitoUser.getSessionInBackground(authenticationHandler);
                break;

            case FORGOT_PASSWORD_INPUT:
                try {
                    validatePassword();
                    validateConfirmPassword();
                } catch (RuntimeException e) {
                    setLoading(false);
                    new SnackbarFactory()
                            .createWarningSnackbar(getApplicationContext(), rootLayout, e.getMessage())
                            .show();
                    return;
                }

                // Posts the reset directly; the OTP was already verified and a session token saved
                // when this step was reached.
                resetPassword();
                break;
        }
    }

    public void setLoading(boolean isLoading) {
        progressSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Steps back one screen: OTP and forgot-password go to the password step, and password goes to
     * username. Only the username step leaves the activity.
     */
    @Override
    public void onBackPressed() {
        switch (inputStep) {
            case PASSWORD_INPUT:
                passwordInput.setText("");
                setInputStep(InputStep.USERNAME_INPUT);
                break;

            case FORGOT_PASSWORD_INPUT:
                phoneOtpRequested = false;
                whatsappOtpRequested = false;
                otpDeliveryMode = 0;
                passwordInput.setText("");
                setInputStep(InputStep.PASSWORD_INPUT);
                break;

            // Cancels the pending delivery-options runnable and resets the channel state, so the
            // next OTP round starts from SMS.
            case CUSTOM_AUTH_OTP_INPUT:
                phoneOtpRequested = false;
                whatsappOtpRequested = false;
                otpDeliveryMode = 0;
                if (handler != null) {
                    handler.removeCallbacks(resendTimerRunnable);
                }
                phoneOtpRequested = false;
                whatsappOtpRequested = false;
                otpDeliveryMode = 0;
                passwordInput.setText("");
                setInputStep(InputStep.PASSWORD_INPUT);
                break;

            default:
                super.onBackPressed();
                break;
        }
    }

    /**
     * Binds the views, links the picker to the phone field and applies fonts. It then sets the
     * first step before registering the observer and listeners, so that any callback finds
     * inputStep set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        rootLayout = findViewById(R.id.main);
        phoneLayout = findViewById(R.id.phoneLayout);
        countryCodePicker = findViewById(R.id.ccp);
        phoneInput = findViewById(R.id.input_phone);
        passwordInput = findViewById(R.id.input_password);
        confirmPasswordInput = findViewById(R.id.input_cpassword);
        otpView = findViewById(R.id.otpView);
        progressSpinner = findViewById(R.id.progressSpinner);
        loginButtonLayout = findViewById(R.id.loginButton);
        loginButtonText = findViewById(R.id.loginBtnText);
        forgotPasswordView = findViewById(R.id.forgotPassword);
        signUpButton = findViewById(R.id.signUpButton);
        otpMessageView = findViewById(R.id.otpMessage);
        resendButton = findViewById(R.id.resendButton);
        otpTimerView = findViewById(R.id.otpTimer);
        otpLoginButton = findViewById(R.id.otpLoginButton);
        phoneInputLayout = findViewById(R.id.input_layout_phone);
        passwordInputLayout = findViewById(R.id.input_layout_password);
        confirmPasswordInputLayout = findViewById(R.id.input_layout_cpassword);
        otpOptionLayout = findViewById(R.id.otpOptionLayout);
        otpByEmailView = findViewById(R.id.otpByEmail);
        otpByWhatsappView = findViewById(R.id.otpByWhatsapp);

        // After this link, getPhoneNumber and the picker's isValid both reflect what is typed into
        // phoneInput.
        countryCodePicker.registerPhoneNumberTextView(phoneInput);
        AppUtils.switchCountryCode(countryCodePicker);
        countryCodePicker.setTypeFace(AppUtils.regularTypeface);

        phoneInput.setTypeface(AppUtils.regularTypeface);
        passwordInput.setTypeface(AppUtils.regularTypeface);
        confirmPasswordInput.setTypeface(AppUtils.regularTypeface);
        otpView.setTypeface(AppUtils.mediumTypeface);
        loginButtonText.setTypeface(AppUtils.mediumTypeface);
        otpLoginButton.setTypeface(AppUtils.mediumTypeface);
        forgotPasswordView.setTypeface(AppUtils.mediumTypeface);
        signUpButton.setTypeface(AppUtils.mediumTypeface);
        otpMessageView.setTypeface(AppUtils.mediumTypeface);
        resendButton.setTypeface(AppUtils.mediumTypeface);
        otpTimerView.setTypeface(AppUtils.mediumTypeface);
        passwordInputLayout.setTypeface(AppUtils.regularTypeface);
        confirmPasswordInputLayout.setTypeface(AppUtils.regularTypeface);

        signUpButton.setVisibility(View.GONE);

        setInputStep(InputStep.USERNAME_INPUT);

        // Paired with deleteObserver in onDestroy; without that, the service would keep calling
        // update on a destroyed activity.
        AppUtils.configService.addObserver(this);

        forgotPasswordView.setOnClickListener(this::onForgotPasswordClick);

        loginButtonLayout.setOnClickListener(this::onLoginClick);

        signUpButton.setOnClickListener(this::onSignUpClick);

        otpView.setOtpCompletionListener(this::onOtpComplete);

        otpView.setOnLongClickListener(this::onOtpLongClick);

        otpLoginButton.setOnClickListener(this::onOtpLoginClick);

        resendButton.setOnClickListener(this::onResendClick);

        otpByEmailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEmailOtpOptionInternal();
            }
        });

        otpByWhatsappView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleWhatsappOtpOptionInternal();
            }
        });
    }

    /**
     * Starts forgot-password by requesting an SMS OTP. resendTimerStarted is cleared so that this
     * round schedules the delivery-options runnable again.
     */
    private void onForgotPasswordClick(View view) {
        forgotPasswordRequested = true;
        resendTimerStarted = false;
        requestOtp(false, false);
    }

    private void onLoginClick(View view) {
        submit();
    }

    private void onSignUpClick(View view) {
        Intent signup = new Intent(this, Signup.class);
        startActivity(signup);
    }

    /**
     * Called when the OTP box is full, whether typed, pasted or filled from the SMS.
     */
    private void onOtpComplete(String otpResponse) {
        Log.d(TAG3, "onCreate: otp received");
        verifyOtp(otpResponse);
    }

    /**
     * Pastes the clipboard into the OTP box on long press. Returning false leaves the long click
     * unconsumed, so other long-click handling still runs.
     */
    private boolean onOtpLongClick(View view) {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        otpView.setText(clipboard.getText());
        return false;
    }

    private void onOtpLoginClick(View view) {
        startPhoneSignIn();
    }

    private void onResendClick(View view) {
        showResendOtpDialog();
    }

    /**
     * The completion listener is cleared before the receiver and observer are released, so no late
     * OTP callback reaches this screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        otpView.setOtpCompletionListener(null);
        if (smsReceiverRegistered) {
            unregisterReceiver(smsReceiver);
            smsReceiverRegistered = false;
        }
        AppUtils.configService.deleteObserver(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Hides the login button again when the screen returns to the foreground on the OTP step.
        switch (inputStep) {
            case CUSTOM_AUTH_OTP_INPUT:
                loginButtonLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private static void onDialogDismiss(DialogInterface dialog, int which) {

    }

    /**
     * For a challenge login, publishes code 2; update handles it by restarting the session, which
     * brings a new challenge and a new countdown. Otherwise it requests again on the channel
     * stored in otpDeliveryMode and restarts the countdown here.
     */
    private void onResendOptionSelected(DialogInterface dialog, int which) {
        if (customAuthFlow && !forgotPasswordRequested) {
            setLoading(true);

            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_CALLING_ACTIVITY", TAG3);
            AppUtils.configService.setResultAndNotify(2, bundle);
        } else {
            if (otpDeliveryMode == 1) {
                requestOtp(true, false);
            } else if (otpDeliveryMode == 2) {
                requestOtp(false, true);
            } else {
                requestOtp(false, false);
            }
            startResendTimer();
        }
    }

    /**
     * Used as the retry in the connectivity dialog so that the same channel is requested again.
     */
    private void retryRequestOtp(boolean preferEmail, boolean preferWhatsapp) {
        requestOtp(preferEmail, preferWhatsapp);
    }

    /**
     * A challenge-login OTP is published as code 4 for update to answer. A forgot-password OTP, or
     * one on any other flow, is length-checked and sent to the verify endpoint.
     */
    private void verifyOtp(String otp) {
        Log.d("Operations", "verifying");
        Bundle bundle = new Bundle();
        if (customAuthFlow && !forgotPasswordRequested) {
            bundle.putString("EXTRA_OTP_CODE", otp);
            bundle.putString("EXTRA_CALLING_ACTIVITY", TAG3);
            AppUtils.configService.setResultAndNotify(4, bundle);
        } else {
            try {
                validateOtp();
            } catch (RuntimeException e) {
                setLoading(false);
                new SnackbarFactory()
                        .createWarningSnackbar(getApplicationContext(), rootLayout, e.getMessage())
                        .show();
                return;
            }

            verifyOtpApi(otp);
        }
    }

    /**
     * Posts the phone number, the OTP and userDetailsRequired without authorization. The callback
     * keeps the OTP so that a connectivity retry can resend it.
     */
    private void verifyOtpApi(String otp) {
        setLoading(true);
        AppUtils.hideKeyboard(this);

        JSONObject json = new JSONObject();
        try {
            json.put("otpDeliveredTo", getPhoneNumber());
            json.put("otp", otp);
            json.put("userDetailsRequired", userDetailsRequired);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        authorizeFlag = false;

        String url = ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl() + "/userManagement/v1/otp/verify";

        ApiClient.getInstance(getApplicationContext())
                .postUrlWithAuthFlag(url, authorizeFlag, json, response -> onVerifyOtpResponse(otp, response));
    }

    /**
     * Dispatches on the notifier's code. Only codes 20, 1, 2 and 4 are handled; other codes,
     * including the 5 and 21 that this screen publishes, fall through.
     */
    @Override
    public void update(Observable o, Object arg) {
        ResultNotifier obs = (ResultNotifier) o;

        switch (obs.getCode()) {
            case 20:
                final String message = obs.getBundle().getString("ERROR_MESSAGE");
                AlertDialog d = new AlertDialog.Builder(this).setTitle("Error")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                ((TextView) d.findViewById(R.id.alertTitle)).setTypeface(AppUtils.boldTypeface);
                ((TextView) d.findViewById(android.R.id.message)).setTypeface(AppUtils.mediumTypeface);
                break;

            // Logs in with the username and password from the bundle; onResetPasswordResponse
            // publishes this code after a password reset.
            case 1:
                usernameProvided = true;

                Bundle bundle1 = obs.getBundle();
                String username = bundle1.getString("EXTRA_USERNAME");
                password = bundle1.getString("EXTRA_PASSWORD");
                activityName = bundle1.getString("ACTIVITY_NAME");

                cognitoUser = userPool.getUser(username);
                cognitoUser.getSessionInBackground(authenticationHandler);
                break;

            case 2:
                // Acts only when this activity started the request, identified by TAG3 in the
                // bundle. It clears the password so the session restarts as a challenge login.
                if (obs.getBundle().getString("EXTRA_CALLING_ACTIVITY").equals(TAG3)) {
                    password = null;
                    cognitoUser.getSessionInBackground(authenticationHandler);
                }
                break;

            case 4:
                // Answers the stored challenge with the OTP under the "ANSWER" key. onSuccess or
                // onFailure then reports the result.
                if (obs.getBundle().getString("EXTRA_CALLING_ACTIVITY").equals(TAG3)) {
                    setLoading(true);
                    AppUtils.hideKeyboard(this);

                    String otpCode = obs.getBundle().getString("EXTRA_OTP_CODE");
                    challengeContinuation.setChallengeResponse("ANSWER", otpCode);
                    challengeContinuation.continueTask();
                }
                break;
        }
    }

    /**
     * The screens that setInputStep can show; the order of the constants has no effect in the
     * shown code.
     */
    private enum InputStep {
        USERNAME_INPUT,
        PASSWORD_INPUT,
        CUSTOM_AUTH_OTP_INPUT,
        FORGOT_PASSWORD_INPUT
    }
}
