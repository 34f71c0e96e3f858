/*
 * Shows a help and support screen. From it the signed-in user can send a subject and message to
 * the help-and-support API, call one of two support numbers, open an email client, or open the
 * terms and privacy pages from links in a text. onCreateView binds the views, hides the name,
 * email, phone and country inputs, and reads the stored User and the session's organisation id. A
 * submit click builds a JSON body from that user plus the two visible inputs and hands it to
 * postHelpRequest, which validates, disables the inputs and posts asynchronously.
 * onHelpSubmitResponse then re-enables the inputs and shows a success dialog, a connectivity
 * dialog with retry, or the server's message.
 */
package app.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.pelnetro.smartaccess.R;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;
import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;
import app.model.User;
import app.model.UserAccount;

import app.session.SessionManager;

public class HelpSupportFragment extends Fragment {

    private static final String TAG = HelpSupportFragment.class.getSimpleName();
    /**
     * Opened when the fragment object is constructed and closed in onDestroy. currentUser is a
     * live object from this instance, so its fields can be read only while it is open.
     */
    private Realm realm = Realm.getDefaultInstance();
    public TextView phoneText;
    public TextView emailText;

    public TextView emailValueText;
    public TextView helpFormTitle;
    public TextView termsPolicyText;
    public EditText nameInput;
    public EditText emailInput;
    public EditText phoneInput;
    public EditText subjectInput;
    public EditText messageInput;
    public Button submitButton;
    public Button mailButton;

    public CountryCodePicker countryCodePicker;
    private CoordinatorLayout mainLayout;
    private User currentUser;
    /**
     * Organisation id from the session account. It stays 0 if no account was available when the
     * view was created, and it is sent as organisationId in every request.
     */
    private int organisationId;

    LinearLayout usPhoneLayout;
    LinearLayout indiaPhoneLayout;

    LinearLayout usLayout;
    LinearLayout indiaLayout;


    /**
     * Attached to the word "Terms" in termsPolicyText by onCreateView. A tap opens the terms page
     * in whatever app handles ACTION_VIEW for that URI.
     */
    private ClickableSpan termsSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://legal-pages.example/terms_conditions.html"));
            startActivity(browserIntent);
        }
    };

    /**
     * Attached to the word "Policy" in termsPolicyText. A tap opens the privacy page the same way
     * as termsSpan.
     */
    private ClickableSpan privacySpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://legal-pages.example/privacy_policy.html"));
            startActivity(browserIntent);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help_support, container, false);

        setHasOptionsMenu(true);

        mainLayout = (CoordinatorLayout) rootView.findViewById(R.id.main);
        phoneText = (TextView) rootView.findViewById(R.id.phoneText);
        emailText = (TextView) rootView.findViewById(R.id.emailText);
        emailValueText = (TextView) rootView.findViewById(R.id.email);

        usPhoneLayout = rootView.findViewById(R.id.us_phone_layout);
        indiaPhoneLayout = rootView.findViewById(R.id.india_phone_layout);

        usLayout = rootView.findViewById(R.id.usLayout);
        indiaLayout = rootView.findViewById(R.id.indiaLayout);

        nameInput = (EditText) rootView.findViewById(R.id.input_name);

        emailInput = (EditText) rootView.findViewById(R.id.input_email);

        countryCodePicker = (CountryCodePicker) rootView.findViewById(R.id.countryCodePicker);

        phoneInput = (EditText) rootView.findViewById(R.id.input_phone);

        subjectInput = (EditText) rootView.findViewById(R.id.input_subject);
        messageInput = (EditText) rootView.findViewById(R.id.input_message);
        helpFormTitle = (TextView) rootView.findViewById(R.id.helpFormTitle);
        submitButton = (Button) rootView.findViewById(R.id.submitButton);
        mailButton = (Button) rootView.findViewById(R.id.mailButton);

        termsPolicyText = rootView.findViewById(R.id.termsPolicy);
        termsPolicyText.setTypeface(AppUtils.mediumTypeface);

        termsPolicyText.setLinkTextColor(Color.BLUE);

        phoneText.setTypeface(AppUtils.mediumTypeface);
        emailText.setTypeface(AppUtils.mediumTypeface);
        emailValueText.setTypeface(AppUtils.regularTypeface);
        nameInput.setTypeface(AppUtils.regularTypeface);

        countryCodePicker.setTypeFace(AppUtils.mediumTypeface);
        phoneInput.setTypeface(AppUtils.regularTypeface);

        emailInput.setTypeface(AppUtils.regularTypeface);
        subjectInput.setTypeface(AppUtils.regularTypeface);
        messageInput.setTypeface(AppUtils.regularTypeface);
        helpFormTitle.setTypeface(AppUtils.mediumTypeface);
        submitButton.setTypeface(AppUtils.mediumTypeface);
        mailButton.setTypeface(AppUtils.mediumTypeface);

        // These four inputs are hidden because submitForm takes name, phone and email from the
        // stored user instead. setFormEnabled still toggles the hidden ones.
        phoneInput.setVisibility(View.GONE);
        emailInput.setVisibility(View.GONE);
        nameInput.setVisibility(View.GONE);
        countryCodePicker.setVisibility(View.GONE);

        // Takes the first stored User, or null when none is stored. submitForm reads name, phone
        // and email from it, so a stored user is a precondition for submitting.
        User user = realm.where(User.class).findAll().first(null);

        currentUser = user;

        // The account value can be null before the session has one, in which case organisationId
        // keeps its default of 0.
        UserAccount userAccount = SessionManager.getInstance().getUserAccount().getValue();

        if(userAccount != null) {
            organisationId = userAccount.getOrgId();
        }

        submitButton.setOnClickListener(view -> submitForm(view));
        usLayout.setOnClickListener(view -> callUsPhone(view));
        indiaLayout.setOnClickListener(view ->callIndiaPhone(view));
        mailButton.setOnClickListener(view -> sendEmail(view));

        // The two arrays are given in matching order: "Terms" goes with termsSpan and "Policy"
        // goes with privacySpan.
        String[] termsPolicyPrivacyKeywords = {"Terms", "Policy"};

        ClickableSpan[] termsPolicyPrivacySpanArray = {termsSpan, privacySpan};

        AppUtils.setClickableSpans(termsPolicyText, termsPolicyPrivacyKeywords,termsPolicyPrivacySpanArray);

        return rootView;
    }

    private void submitForm(View view) {

        // Name, phone and email come from the stored user; their inputs are hidden
        String name = currentUser.getName().trim();
        String phone = currentUser.getPhone().trim();
        String email = currentUser.getEmail().trim();
        String subject = subjectInput.getText().toString().trim();
        String message = messageInput.getText().toString().trim();
        // The id goes through a string and is parsed back below, so organisationId is sent as a
        // JSON number. For example, 42 becomes "42" and then 42 again.
        String receiveAlerts = String.valueOf(organisationId);

        JSONObject objPostParams = new JSONObject();
        try {
            objPostParams.put("name", name);
            objPostParams.put("email", email);
            objPostParams.put("subject", subject);
            objPostParams.put("phone", phone);
            objPostParams.put("message", message);
            objPostParams.put("organisationId", Integer.parseInt(receiveAlerts));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Validation happens inside postHelpRequest, so a blank subject or message is caught there
        // and not here.
        postHelpRequest(objPostParams);
    }

    /**
     * Without CALL_PHONE the click only requests the permission and places no call, so the user
     * must tap again after granting it. The request goes through the activity, so its result
     * reaches the activity and not this fragment. Request code 1 is shared with callIndiaPhone.
     */
    private void callUsPhone(View view){
        // Check if the call phone permission has been granted
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            String[] permissions = {Manifest.permission.CALL_PHONE};
            ActivityCompat.requestPermissions(getActivity(), permissions, 1);
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(
                    "tel:" + getString(R.string.pelnetro_us_phone)));
            startActivity(intent);
        }
    }

    /**
     * Same permission-then-call flow as callUsPhone, dialling the other phone string resource.
     */
    private void callIndiaPhone(View view){
        // Check if the call phone permission has been granted
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            String[] permissions = {Manifest.permission.CALL_PHONE};
            ActivityCompat.requestPermissions(getActivity(), permissions, 1);
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(
                    "tel:" + getString(R.string.pelnetro_indian_phone)));
            startActivity(intent);
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto links. The
     * subject is fixed and no body is set.
     */
    private void sendEmail(View view){
        String recipientList = getString(R.string.pelnetro_email);
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",recipientList, null));
        String subject = "Support | Android";
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(intent, "Choose an Email client :"));
    }

    /**
     * Only delegates to the superclass, so no call is placed here after a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the instance opened at construction. After this point currentUser can no
        // longer be read.
        realm.close();
    }

    /**
     * Handler for the OK button. Dismissing also fires the dialog's dismiss listener, which leaves
     * the screen.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Runs on any dismissal of the success dialog, including the OK button, and leaves the screen
     * through the activity's back handling.
     */
    private void closeHelpScreen(DialogInterface dialog) {
        getActivity().onBackPressed();
    }

    /**
     * Called from the connectivity dialog. It resends the same JSON body, but postHelpRequest
     * first re-validates the current subject and message inputs.
     */
    private void retrySubmit(JSONObject objPostParams) {
        postHelpRequest(objPostParams);
    }

    /**
     * Checks only the two visible inputs, subject first. When both are blank, only the subject
     * warning is shown.
     */
    public boolean validateForm() {
        if (subjectInput.getText().toString().trim().equals("")) {
            new SnackbarFactory().createWarningSnackbar(getContext(), mainLayout, "Please enter subject").show();
            return false;
        } else if (messageInput.getText().toString().trim().equals("")) {
            new SnackbarFactory().createWarningSnackbar(getContext(), mainLayout, "Please enter message").show();
            return false;
        }
        return true;
    }

    /**
     * Called with false before a post and with true when the response arrives. The buttons are not
     * touched, so submit stays clickable while a request is in flight.
     */
    public void setFormEnabled(boolean enabled) {
        nameInput.setEnabled(enabled);
        emailInput.setEnabled(enabled);
        subjectInput.setEnabled(enabled);
        phoneInput.setEnabled(enabled);
        messageInput.setEnabled(enabled);
    }

    /**
     * Returns without posting when validation fails, leaving the inputs enabled. The URL is the
     * configured base API URL followed by /v2/organisationManagement/helpAndSupport. The callback
     * captures the same body so a failure can be retried unchanged.
     */
    public void postHelpRequest(JSONObject objPostParams) {

        if (!validateForm()) {
            return;
        }

        setFormEnabled(false);

        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/"+"v2"+"/organisationManagement/helpAndSupport";

        ApiClient apiClient = ApiClient.getInstance(getContext());
        apiClient.postJson(url, objPostParams, apiResult -> onHelpSubmitResponse(objPostParams, apiResult));

    }

    /**
     * Re-enables the inputs before any other check. On success nothing is shown if the fragment
     * has lost its context. On failure, a null JSON body is treated as a connectivity problem and
     * offers a retry. Otherwise the body's "message" field is shown in a warning snackbar.
     */
    private void onHelpSubmitResponse(JSONObject objPostParams, ApiResult apiResult) {
        setFormEnabled(true);
        if(apiResult.isSuccess()) {
            if (getContext() == null) {
                return;
            }

            // show() runs before findViewById so the dialog's layout exists when the title view is
            // looked up.
            TextView alertTitle = (TextView) new AlertDialog.Builder(getContext())
                    .setTitle("Your feedback is reported")
                    .setIcon(R.drawable.checked)
                    .setPositiveButton(android.R.string.ok, (dialog, id) -> dismissDialog(dialog, id))
                    .setOnDismissListener((dialogInterface) -> closeHelpScreen(dialogInterface))
                    .show()
                    .findViewById(R.id.alertTitle);
            alertTitle.setTypeface(AppUtils.mediumTypeface);

            return;
        } else if (getContext() == null || getView() == null) {
            return;
        }

        JSONObject json = apiResult.getJson();

        if (json == null) {
            Context context = getContext();
            NoConnectivityDialogs.showInDialog(context, () -> retrySubmit(objPostParams));
        } else {
            // The message is wrapped in an Exception only to be read back with getMessage, so the
            // snackbar text is exactly the body's "message" field.
            Exception exception = new Exception(json.optString("message"));
            try {
                new SnackbarFactory().createWarningSnackbar(getContext(), getView(), exception.getMessage()).show();
            } catch (IllegalArgumentException e) {
                // the snackbar could not be attached to the view
            }
        }
    }

}
