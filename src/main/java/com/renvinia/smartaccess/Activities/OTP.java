/*
 * Runs the screen where a user types or auto-fills a one-time passcode, asks the server to send
 * codes and checks them there. onCreate reads the phone number, country code and the email and
 * WhatsApp flags from the intent, starts a 60-second resend countdown and starts SMS retrieval. A
 * six-digit code found in an incoming SMS, a full entry, a long-press paste or a button tap all
 * lead to verifyOtp. A successful verify opens Signup and closes this screen. Server failures
 * either reach the shared config service as result code 20 or show a dialog. The activity also
 * observes that service and closes when code 5 reports a successful OTP response.
 */
package com.renvinia.smartaccess.Activities;

import app.access.ApiClient;
import app.access.ConfigStore;
import app.access.ResultNotifier;
import app.model.LoginResult;
import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.common.api.Status;
import com.pelnetro.smartaccess.R;
import com.mukesh.OtpView;

import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.tasks.Task;

import com.google.gson.Gson;

/**
 * Implements Observer so that AppUtils.configService can push results; update only reacts to
 * notifier code 5.
 */
public class OTP extends androidx.appcompat.app.AppCompatActivity implements Observer {
    private TextView verifyText, verifyMessage, phoneNumberText, resendText, tryAgainText, timerText;
    private TextView emailOptionText, whatsappOptionText;
    private OtpView otpView;
    private CoordinatorLayout rootLayout;
    private  View progressSpinner;
    private Button verifyButton;
    private LinearLayout optionLayout;
    /**
     * Holds the running 60-second countdown so a restart or onDestroy can cancel it before a new
     * one replaces it.
     */
    private CountDownTimer countDownTimer;
    static final String TAG = OTP.class.getSimpleName();
    /**
     * Read from the intent in onCreate; verifyOtp reads the same extra again rather than using
     * this field.
     */
    private String countryCode;
    private int resendDelay = 3000; // Hide "resending OTP" after 3 seconds
    private int deliveryMode; //0 for default option,1 for email,2 for WhatsApp
    /**
     * The Enabled flags come from intent extras and decide which alternative links appear, while
     * the Selected flags track which channel the user has switched to and drive the toggle
     * branches.
     */
    private boolean emailEnabled = false, whatsappEnabled = false,emailSelected = false, whatsappSelected = false;
    /**
     * Guards the one-time creation of resendHandler and the first posting of optionsUpdater.
     */
    private boolean timerStarted = false;
    /**
     * Set by optionsUpdater when it runs so that onResume stops posting it again.
     */
    private boolean optionsShown = false;
    /**
     * Created on the first startResendTimer call, which onCreate makes, so it is non-null by the
     * time resendOTP, onPause and onResume use it.
     */
    private Handler resendHandler;

    /**
     * GONE rather than INVISIBLE, so the spinner takes no layout space while hidden.
     */
    private void setProgressVisible(boolean visible) {
        progressSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reveals the email and WhatsApp links, underlined, for whichever channels the intent enabled.
     * It is posted 10 seconds after the first timer start. When neither channel is enabled it
     * still marks optionsShown, but nothing becomes visible.
     */
    private Runnable optionsUpdater = new Runnable() {
        @Override
        public void run() {
            optionsShown = true;
            if (emailEnabled && whatsappEnabled) {
                optionLayout.setVisibility(View.VISIBLE);
                emailOptionText.setVisibility(View.VISIBLE);
                whatsappOptionText.setVisibility(View.VISIBLE);
                emailOptionText.setText(getString(R.string.receive_email));
                emailOptionText.setPaintFlags(emailOptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                whatsappOptionText.setText(getString(R.string.receive_whatsapp));
                whatsappOptionText.setPaintFlags(whatsappOptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            } else if (emailEnabled) {
                optionLayout.setVisibility(View.VISIBLE);
                emailOptionText.setVisibility(View.VISIBLE);
                whatsappOptionText.setVisibility(View.GONE);
                emailOptionText.setText(getString(R.string.receive_email));
                emailOptionText.setPaintFlags(emailOptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            } else if (whatsappEnabled) {
                optionLayout.setVisibility(View.VISIBLE);
                emailOptionText.setVisibility(View.GONE);
                whatsappOptionText.setVisibility(View.VISIBLE);
                whatsappOptionText.setText(getString(R.string.receive_whatsapp));
                whatsappOptionText.setPaintFlags(whatsappOptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        rootLayout = findViewById(R.id.main);
        verifyText = findViewById(R.id.verifyText);
        verifyMessage = findViewById(R.id.verifyMessage);
        phoneNumberText = findViewById(R.id.phoneNumber);
        otpView = findViewById(R.id.otp_view);
        resendText = findViewById(R.id.resendText);
        tryAgainText = findViewById(R.id.tryAgain);
        timerText = findViewById(R.id.timer);
        verifyButton = findViewById(R.id.verifyButton);
        optionLayout = findViewById(R.id.otpOptionLayout);
        emailOptionText = findViewById(R.id.otpByEmail);
        whatsappOptionText = findViewById(R.id.otpByWhatsApp);
        progressSpinner = findViewById(R.id.progressSpinner);

        verifyText.setTypeface(AppUtils.mediumTypeface);
        verifyMessage.setTypeface(AppUtils.regularTypeface);
        phoneNumberText.setTypeface(AppUtils.boldTypeface);
        resendText.setTypeface(AppUtils.mediumTypeface);
        tryAgainText.setTypeface(AppUtils.regularTypeface);
        timerText.setTypeface(AppUtils.regularTypeface);
        verifyButton.setTypeface(AppUtils.mediumTypeface);
        Log.d(TAG, "verify: OTP.java created");

        // Get country code from intent extras
        countryCode = getIntent().getStringExtra("EXTRA_COUNTRY_CODE");
        // Both flags default to false when the extras are missing, which leaves the alternative
        // delivery links hidden.
        emailEnabled = getIntent().getBooleanExtra("EXTRA_EMAIL", false);
        whatsappEnabled = getIntent().getBooleanExtra("EXTRA_WHATSAPP", false);
        Log.d(TAG, "11onCreate: Email: " + emailEnabled);
        Log.d(TAG, "11onCreate: isWhatsApp: " + whatsappEnabled);
        setProgressVisible(false);
        // With the button hidden, verification starts from the OTP view's completion listener, a
        // paste or an auto-filled SMS code.
        verifyButton.setVisibility(View.GONE);

        emailOptionText.setOnClickListener(view -> {
            toggleEmailOption();
        });

        whatsappOptionText.setOnClickListener(view -> {
            toggleWhatsappOption();
        });


        // Get phone number from intent extras
        if (getIntent() != null) {
            // The formatted number is only for display; generateOtp and verifyOtp read the raw
            // EXTRA_PHONE_NUMBER extra again for the request bodies.
            String phoneNumber = getIntent().getExtras().getString("EXTRA_PHONE_NUMBER");
            // Display phone number in OTP layout
            phoneNumber = AppUtils.formatPhoneNumber(phoneNumber);
            phoneNumberText.setText(phoneNumber);
        }

        // Verify button click listener
        verifyButton.setOnClickListener(this::onVerifyClick);

        // Long click listener for OTP view to paste OTP from clipboard
        otpView.setOnLongClickListener(this::onOtpLongClick);

        // OTP view completion listener to verify OTP once it is fully entered
        otpView.setOtpCompletionListener(this::onOtpComplete);

        // enableResend first hides the try-again text, then startResendTimer greys the resend link
        // out and starts the countdown, so resend stays locked for the first 60 seconds.
        enableResend();
        startResendTimer();
        // Paired with deleteObserver in onDestroy, so update only runs while this activity exists.
        AppUtils.configService.addObserver(this);

        startSmsRetriever();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaching the completion listener keeps a late entry from starting a verify request
        // after the screen is torn down.
        otpView.setOtpCompletionListener(null);
        Log.d(TAG, "verify: OTP.java finish");
        AppUtils.configService.deleteObserver(this);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (resendHandler != null) {
            // Passing null removes every pending runnable on this handler, including
            // optionsUpdater and the delayed hide of the resending text.
            resendHandler.removeCallbacksAndMessages(null);
        }
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, which happens when retrieval failed or the receiver already removed
            // itself after a match.
            unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered, or already unregistered after a match
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (resendHandler != null) {
            // Only optionsUpdater is removed, so the delayed hide of the resending text can still
            // run.
            resendHandler.removeCallbacks(optionsUpdater); // Remove callback when not visible
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-posts the full 10-second delay on each resume until the options have been shown once,
        // so time spent paused does not count toward the delay.
        if (resendHandler != null && !optionsShown) {
            resendHandler.removeCallbacks(optionsUpdater);
            resendHandler.postDelayed(optionsUpdater, 10000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Its View parameter is unused. It shows a resending note for resendDelay (3000 ms), requests
     * a new code on the current channel and restarts both the countdown and SMS retrieval.
     */
    public void resendOTP(View view) {
        tryAgainText.setText("resending OTP...");
        tryAgainText.setVisibility(View.VISIBLE);
        resendHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tryAgainText.setVisibility(View.GONE);
            }
        }, resendDelay);
        // Routes on deliveryMode, so a resend goes to whichever channel the toggles last chose;
        // any value other than 1 or 2 falls back to SMS.
        if (deliveryMode == 1) { // 1. Check email mode
             generateOtp(true, false); // Resend OTP via email

        } else if (deliveryMode == 2) { // 2. Check WhatsApp mode

            generateOtp(false, true); // Resend OTP via WhatsApp

        } else { // 3. Default mode (phone number)

            generateOtp(false, false); // Resend OTP to the phone number
        }
        startResendTimer();
        // The spinner must be shown after startResendTimer, because that method hides it; the
        // generate callback hides it again when the server answers.
        setProgressVisible(true);
        startSmsRetriever();
    }
    /**
     * Disables resend and starts a fresh 60-second countdown, cancelling any earlier one so that
     * only one timer updates the text.
     */
    public void startResendTimer() {
        setProgressVisible(false);
        timerText.setVisibility(View.VISIBLE);
        resendText.setClickable(false);
        resendText.setTextColor(getResources().getColor(R.color.colorGrey));

        // Show the alternative delivery options after 10 seconds, once
        if (!timerStarted) {
            // The no-argument Handler constructor binds to the calling thread's Looper, which is
            // the UI thread here because onCreate makes the first call.
            resendHandler = new Handler();
            resendHandler.postDelayed(optionsUpdater, 10000);
            // timerStarted is never reset, so timer restarts do not post optionsUpdater again;
            // onResume reposts it only while it has not run.
            timerStarted = true;
        }
        // Cancel any existing timer
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }


        // Ticks once per second for 60000 ms. Integer division truncates, so a tick at 59999 ms
        // left shows "59 seconds remaining".
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Update the timer text view with the time left in seconds
                timerText.setText((millisUntilFinished / 1000) + " seconds remaining");
            }

            @Override
            public void onFinish() {
                // Enable the resend TextView and change its text color to the accent color
                enableResend();
                // Hide the timer text view
                timerText.setVisibility(View.GONE);
            }
        }.start();
    }


    /* Verify OTP*/
    private void verifyOtp(String otp) {
        // The spinner is hidden again as soon as the server callback runs, whatever the result.
        setProgressVisible(true);
        AppUtils.hideKeyboard(this);
        boolean authorize = getIntent().getBooleanExtra("Authorize", false);
        String otpDeliveredTo = getIntent().getStringExtra("EXTRA_PHONE_NUMBER");
        // Despite the variable name, this holds the EXTRA_COUNTRY_CODE extra, which is passed on
        // to Signup under the same key.
        String currentUserPhoneNumber = getIntent().getStringExtra("EXTRA_COUNTRY_CODE");
        String phoneNumber = getIntent().getStringExtra("PHONE_NUMBER");
        boolean accessControlEnabled = getIntent().getBooleanExtra("userDetailsRequired", false);


        // A JSONException from put is only printed, so the request is still sent with whatever
        // fields were added before it.
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("otpDeliveredTo", otpDeliveredTo);
            dataJson.put("otp", otp);
            dataJson.put("userDetailsRequired", accessControlEnabled);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The Authorize extra is passed through as the auth flag. The result lambda is what hides
        // the spinner and decides whether to navigate, show a dialog or close.
        ApiClient.getInstance(getApplicationContext()).postUrlWithAuthFlag(ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl() + "/userManagement/v1/otp/verify", authorize, dataJson, result -> {
            setProgressVisible(false);
            if (result.isSuccess()) {
                Log.d(TAG, "verifyOTPApi: Success Response");
                try {
                    // The success body carries the login data as a JSON object under "message",
                    // which Gson maps onto LoginResult.
                    JSONObject json = result.getJson().getJSONObject("message");
                    LoginResult response = new Gson().fromJson(json.toString(), LoginResult.class);
                    // When the returned phone contains the number the code went to, for example a
                    // prefixed form of it, it is replaced by the PHONE_NUMBER extra before being
                    // handed to Signup.
                    if (response.getUser().getPhone().contains(otpDeliveredTo)) {
                        response.getUser().setPhone(phoneNumber);
                    }
                    Intent signupIntent = new Intent(this, Signup.class);
                    signupIntent.putExtra("PHONE_NUMBER", response.getUser().getPhone());
                    signupIntent.putExtra("EXTRA_COUNTRY_CODE", currentUserPhoneNumber);
                    signupIntent.putExtra("name", response.getUser().getName());
                    signupIntent.putExtra("email", response.getUser().getEmail());
                    signupIntent.putExtra("sessionToken", response.getSessionToken());
                    signupIntent.putExtra("authorize", authorize);
                    startActivity(signupIntent);
                    // Finishing removes this screen from the back stack, so going back from Signup
                    // does not return to code entry.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Clearing the entry lets the user type a fresh code after any failure.
                otpView.setText("");
                if (result.getJson() == null) {
                    // A failure with no JSON body is treated as a connectivity problem; the
                    // dialog's retry action re-sends the same code.
                    NoConnectivityDialogs.showInDialog(this, () -> retryVerifyOtp(otp));
                } else {
                    Log.d(TAG, "verifyOTPApi: Failure Response: " + result.getJson().toString());
                    String errorMessage = "";
                    try {
                        errorMessage = result.getJson().getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only the exact message "Incorrect OTP" keeps the user on this screen. Any
                    // other message, including an empty one when the body has no "message" field,
                    // goes to the result-20 path below and closes the screen.
                    if(errorMessage.equals("Incorrect OTP")) {
                        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                                .setTitle("Error")
                                .setMessage(errorMessage)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        // Change the typeface of the alert dialog title to bold
                        TextView textView = (TextView) alertDialog.findViewById(R.id.alertTitle);
                        // The title is looked up by the appcompat alertTitle id, because the
                        // dialog exposes no typeface setter.
                        textView.setTypeface(AppUtils.boldTypeface);
                        // Change the typeface of the alert dialog message to medium
                        TextView textView1 = (TextView) alertDialog.findViewById(android.R.id.message);
                        textView1.setTypeface(AppUtils.mediumTypeface);
                    }
                    else {
                        // The error message travels in a Bundle under ERROR_MESSAGE, and
                        // setResultAndNotify publishes it with code 20 to whoever observes the
                        // config service before this screen closes.
                        Bundle b = new Bundle();
                        b.putString("ERROR_MESSAGE", errorMessage);
                        AppUtils.configService.setResultAndNotify(20, b);
                        finish();
                    }
                }
            }

        });
    }

    /**
     * Gives the connectivity dialog a simple callback that repeats the verify call with the same
     * code.
     */
    private void retryVerifyOtp(String otp) {
        verifyOtp(otp);
    }

    private void onOtpComplete(String enteredOtp) {
        Log.d(TAG, "verify: 22222");
        verifyOtp(enteredOtp);
    }

    private boolean onOtpLongClick(View view) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        // Nothing to paste when the clipboard is empty
        if (clip != null && clip.getItemCount() > 0) {
            // Only the first clip item is used, and its text is pasted as-is without checking for
            // digits or length.
            ClipData.Item item = clip.getItemAt(0);
            otpView.setText(item.getText());
        }
        // Returning false leaves the long click unconsumed, so the view's own long-press handling
        // can still run after the paste.
        return false;
    }

    private void onVerifyClick(View view) {
        // Sends whatever the view currently holds, even if fewer digits than a full code have been
        // typed.
        String enteredOtp = otpView.getText().toString();
        verifyOtp(enteredOtp);
    }

    /**
     * Builds a body like {"deliverOtpTo": number, "deliverViaEmail": true} for email; when both
     * flags are false no channel field is added, which is the default SMS request.
     */
    private void generateOtp(boolean isEmail, boolean isWhatsApp) {
        setProgressVisible(true);
        AppUtils.hideKeyboard(this);
        boolean authorize = getIntent().getBooleanExtra("Authorize", false);
        String phoneNumber = getIntent().getStringExtra("EXTRA_PHONE_NUMBER");
        JSONObject sendData = new JSONObject();
        try {
            sendData.put("deliverOtpTo", phoneNumber);
            if (isEmail) {
                sendData.put("deliverViaEmail", true);
            }
            if (isWhatsApp) {
                sendData.put("deliverViaWhatsapp", true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance(getApplicationContext()).postUrlWithAuthFlag(ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl() + "/userManagement/v1/otp/generate", authorize, sendData, result -> {
            setProgressVisible(false);
            // A successful generate only logs; the screen waits for the user or the SMS receiver
            // to supply the code.
            if (result.isSuccess()) {
                Log.d(TAG, "generateOTPApi: Success Response: " + result.getJson().toString());
            } else {
                if (result.getJson() == null) {
                    NoConnectivityDialogs.showInDialog(this, () -> retryGenerateOtp(isEmail, isWhatsApp));
                } else {
                    Log.d(TAG, "generateOTPApi: Failure Response: " + result.getJson().toString());
                    String errorMessage = "";
                    try {
                        errorMessage = result.getJson().getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Unlike verifyOtp, any generate error with a body closes the screen through
                    // result code 20.
                    Bundle b = new Bundle();
                    b.putString("ERROR_MESSAGE", errorMessage);
                    AppUtils.configService.setResultAndNotify(20, b);
                    finish();
                }
            }

        });

    }
    private void retryGenerateOtp(boolean isEmail, boolean isWhatsApp) {
            generateOtp(isEmail, isWhatsApp);
        }


    /**
     * Re-enables the resend link after the countdown ends, and is also called once in onCreate
     * before the first timer starts.
     */
    public void enableResend() {
        tryAgainText.setVisibility(View.GONE);
        resendText.setClickable(true);
        resendText.setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * Switches between email and SMS delivery and requests a new code on the chosen channel.
     * Switching back to SMS also clears any WhatsApp selection, so both links show their original
     * labels.
     */
    private void toggleEmailOption() {
        if (emailSelected) { // Email is currently enabled, toggle to phone
            emailSelected = false; // Set email disabled
            emailOptionText.setText(getString(R.string.receive_email));
            emailOptionText.setPaintFlags(emailOptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); // Underline "Email"

            if (whatsappEnabled) {
                // If WhatsApp enabled, switch options:
                whatsappOptionText.setText(getString(R.string.receive_whatsapp));
                whatsappOptionText.setPaintFlags(whatsappOptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); // Underline "WhatsApp"
                whatsappSelected = false; // Set WhatsApp disabled
            }

            verifyMessage.setText(getString(R.string.sent_phoneNumber));
            phoneNumberText.setVisibility(View.VISIBLE);
            deliveryMode = 0; // Deliver OTP via SMS

            generateOtp(false, false);

        } else { // Email is currently disabled, toggle to email
            emailSelected = true; // Set email enabled
            // While email is selected, the link offers the phone option, so the next tap takes the
            // branch above and returns to SMS.
            emailOptionText.setText(getString(R.string.receive_phoneNumber));
            emailOptionText.setPaintFlags(emailOptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); // Underline "Phone"

            verifyMessage.setText(getString(R.string.sent_email));
            phoneNumberText.setVisibility(View.GONE);
            deliveryMode = 1; // Deliver OTP via Email
            generateOtp(true, false);

        }
        // The timer restart hides the spinner, so it is shown afterwards and stays up until the
        // generate callback hides it.
        startResendTimer(); // Start timer for the selected method
        setProgressVisible(true);
    }

    /**
     * Switching to WhatsApp sets mode 2 and also marks email as selected when email is enabled,
     * relabelling both links to offer leaving WhatsApp. For example, with both channels enabled, a
     * WhatsApp tap followed by an email tap runs the emailSelected branch of toggleEmailOption and
     * lands on SMS with both labels reset.
     */
    private void toggleWhatsappOption() {
        // Leaving WhatsApp switches to email (mode 1) when email is enabled, otherwise back to SMS.
        if (whatsappSelected) { // WhatsApp is currently enabled, toggle to email
            whatsappSelected = false; // Set WhatsApp disabled
            whatsappOptionText.setText(getString(R.string.receive_whatsapp));
            whatsappOptionText.setPaintFlags(whatsappOptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); // Underline "WhatsApp"

            if (emailEnabled) {
                // Update layout and generate OTP for email
                verifyMessage.setText(getString(R.string.sent_email));
                phoneNumberText.setVisibility(View.GONE);
                deliveryMode = 1; // Deliver OTP via Email

                generateOtp(true, false);
            } else {
                verifyMessage.setText(getString(R.string.sent_phoneNumber));
                phoneNumberText.setVisibility(View.VISIBLE);
                deliveryMode = 0; // Deliver OTP via SMS

                generateOtp(false, false);
            }

        } else { // WhatsApp is currently disabled, toggle to WhatsApp
            whatsappSelected = true; // Set WhatsApp enabled
            // The label names the channel a second tap would switch to: email when enabled,
            // otherwise the phone.
            whatsappOptionText.setText(getString(emailEnabled ? R.string.receive_email : R.string.receive_phoneNumber));
            whatsappOptionText.setPaintFlags(whatsappOptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); // Underline "Email" or "Phone"

            if (emailEnabled) {
                // If email enabled, switch options (if applicable):
                emailOptionText.setText(getString(R.string.receive_phoneNumber));
                emailOptionText.setPaintFlags(emailOptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); // Underline "Phone"
                emailSelected = true; // Set email enabled
            }

            // Update layout and  OTP for WhatsApp
            verifyMessage.setText(getString(R.string.sent_whatsapp));
            // The phone number stays visible for WhatsApp, because that code goes to the same
            // number.
            phoneNumberText.setVisibility(View.VISIBLE);
            deliveryMode = 2; // Deliver OTP via WhatsApp

            generateOtp(false, true);

        }
        startResendTimer(); // Start timer for the selected method
        setProgressVisible(true);
    }


    /**
     * Registers smsReceiver only after the retriever starts successfully.
     * SmsRetriever.SEND_PERMISSION restricts which senders may deliver the broadcast to the
     * receiver; on failure the user must type or paste the code.
     */
    private void startSmsRetriever() {
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();

        task.addOnSuccessListener(aVoid -> {
            Log.d(TAG, "startSmsRetrieverApi: Success");
            Log.d(TAG, "startSmsRetrieverApi: aVoid: " + aVoid);
            Log.d(TAG, "startSmsRetrieverApi: smsReceiver: " + smsReceiver.getResultData());
            registerReceiver(smsReceiver, new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"), SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
            Log.d(TAG, "startSmsRetrieverApi: sms: " + smsReceiver.getResultData());
        });

        task.addOnFailureListener(e -> {
            Log.d(TAG, "startSmsRetrieverApi: Failure");
            Log.e(TAG, "OTP=================>start sms retriever failed");
            e.printStackTrace();
        });
    }
    /**
     * Pulls the first standalone six-digit number from a retrieved SMS and writes it into the OTP
     * view, which feeds the same entry path as typing.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: Called");

            if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
                Log.d(TAG, "nReceive: com.google.android.gms.auth.api.phone.EXTRA_STATUS");
                Log.d(TAG, "nReceive: Status: " + status.getStatusMessage());

                // Status code 0 means the SMS was retrieved successfully
                if (status.getStatusCode() == 0) {
                    String receivedSMS = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                    Log.d(TAG, "nReceive: Message received");

                    // The word boundaries reject longer digit runs: "Your code is 482913." yields
                    // 482913, while "1234567" gives no match.
                    Pattern pattern = Pattern.compile("\\b\\d{6}\\b");
                    Matcher matcher = pattern.matcher(receivedSMS);

                    if (matcher.find()) {
                        String otp = matcher.group(0);
                        Log.d(TAG, "nReceive: OTP found");
                        otpView.setText(otp);
                        // The receiver is unregistered here after a match; an SMS without a
                        // six-digit code leaves it registered until the activity is destroyed.
                        unregisterReceiver(smsReceiver);
                    }
                }
            }
        }
    };

    @Override
    public void update(Observable o, Object arg) {
        // The cast assumes the only observable this activity registers with is
        // AppUtils.configService, which yields ResultNotifier instances.
        ResultNotifier notifier = (ResultNotifier) o;
        if (notifier.getCode() == 5) {
            setProgressVisible(false);
            // A true OTP_RESPONSE_RESULT closes the screen. Otherwise a warning snackbar shows
            // CAUSE, or "OTP Verification Failed" when the bundle has no cause.
            if (notifier.getBundle().getBoolean("OTP_RESPONSE_RESULT")) {
                finish();
            } else {
                Log.i(TAG, "OTP failure");
                String cause = notifier.getBundle().getString("CAUSE","OTP Verification Failed");
                new SnackbarFactory().createWarningSnackbar(getApplicationContext(),rootLayout,cause).show();
            }
        }
    }
}
