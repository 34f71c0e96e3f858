/*
 * Displays one visitor request and lets the viewer approve, reject, cancel or reschedule it, or
 * edit the host's additional note. onCreateView wires the views and resolves the organisation,
 * account and ids, either from a deep-link URI's query parameters or from the session and intent
 * extras. bindVisitor then shows or hides each section from the organisation's VisitorSettings and
 * the visit's status. Each action builds a JSON body that one of three senders PUTs to the same
 * updateRequest path, and the matching handler shows a snackbar, offers a retry when no response
 * arrives, and informs the VisitorUpdateListener. onDestroyView closes the Realm opened in
 * onCreateView and drops pending handler work.
 */
package app.visitor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.pelnetro.smartaccess.R;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;
import app.main.AppUtils;
import app.main.IntervalTimePickerDialog;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;
import app.model.Notification2;
import app.model.User;
import app.model.UserAccount;
import app.model.VisitorRequest;
import app.model.VisitorSettings;
import app.session.SessionManager;

/**
 * Keeps all state for a single visit in fields, because click handlers, pickers, dialogs and
 * network callbacks all read and write the same values.
 */
public class VisitorInformationFragment extends Fragment {

    /**
     * Value views and their labels. Some labels and values get the medium typeface, values receive
     * text from bindVisitor, and the value texts turn grey while the form is in edit mode.
     */
    private TextView
            visitorPhoneText, visitorEmailText, visitingOnLabel, emailLabel, phoneLabel,
            toMeetLabel, toMeetText, checkedOutByText, checkedInLabel,
            checkedInText, checkedOutLabel, checkedOutText, durationLabel,
            meetingDurationText, purposeLabel, purposeText, checkedOutByLabel,
            rejectionCommentLabel, rejectionCommentText, approvedByText,
            approvedByLabel, rejectedByText, rejectedByLabel, visitorAdditionalInfoText;
    /**
     * Row containers whose visibility onCreateView and bindVisitor switch per setting and status.
     * Several start GONE in onCreateView and are only made visible when a setting or status calls
     * for them.
     */
    private LinearLayout phoneLayout, emailLayout, checkedInTimeLayout, checkedOutTimeLayout,
            toMeetLayout, durationLayout, purposeLayout, approvedByLayout,
            checkedOutByLayout, rejectedByLayout, govtIdLayout, visitorAdditionalInfoLayout;
    /**
     * callSectionLayout and commentSectionLayout belong to the approval dialog and are fetched
     * again each time it opens. editButtonLayout holds the button that starts editing the host
     * note.
     */
    private LinearLayout callSectionLayout, commentSectionLayout, editButtonLayout, additionalInfoLayout;
    /**
     * dialogCancelButton, approvalDialog_ApproveBtn and dialogOkButton point into the latest
     * approval dialog and are replaced on each showApprovalDialog call; the rest come from the
     * fragment layout.
     */
    private MaterialButton  editButton, cancelEditButton, approveButton, rejectButton,
            editVisitorButton, cancelVisitButton, dialogCancelButton, approvalDialog_ApproveBtn,
            dialogOkButton, saveVisitorButton;
    private Button viewGovtIdButton;
    /**
     * Shows the visit date label. Clicking it opens the date picker and then the time picker, and
     * onSaveVisitorClicked compares its text with the visitor's own label to detect a change.
     */
    private EditText visitingOnEditText;
    /**
     * Deep-link data of the hosting activity's intent, kept so a successful approval can find
     * notifications whose intentUrl matches it. Stays null when the activity was not opened with a
     * URI.
     */
    private Uri intentUri;

    private ImageView commentImageView;
    /**
     * Visit being shown, set by newInstance or restored from the arguments and read by nearly
     * every handler. Success handlers pass this same object to the listener.
     */
    private VisitorRequest visitor;
    private VisitorUpdateListener updateListener;
    /**
     * Account whose VisitorSettings and org user id decide what is shown. It comes from Realm on
     * the deep-link path and from SessionManager otherwise.
     */
    private UserAccount meeting;
    private VisitorSettings visitorSettings;
    /**
     * Records the last button pressed, true for approve and false for reject.
     * handleApprovalResponse uses it only to pick the success message.
     */
    private boolean approved;

    /**
     * Path segment of every update request. Both branches of onCreateView reassign it, so the
     * value from newInstance only holds until the view is created.
     */
    private int organisationId;
    private int visitorId;

    private int userId;
    /**
     * Identifies the visit in the request path. It is 0 when the intent carries no meetingId
     * extra.
     */
    private int meetingId;
    /**
     * Org user id of the current account. When it equals visitor.getToMeet().getId(), the viewer
     * is the person being visited, which allows direct approval, the scheduled-visit buttons and
     * the approval row.
     */
    private int hostId;
    /**
     * Compared against "Frontdesk view" to show approve and reject to viewers who are not the
     * host. The deep-link path forces it to "User view".
     */
    private String viewMode;

    private LinearLayout buttonContainer, visitingOnLayout;
    private LinearLayout approvalLayout, rejectionCommentSection, saveButtonContainer;

    /**
     * Snapshot of the moment the view was created. showTimePicker compares the picked date with it
     * to decide whether to set a minimum time.
     */
    private Calendar calendar;

    /**
     * Picker state shared by showDatePicker, showTimePicker and onSaveVisitorClicked. The month is
     * zero-based as Calendar returns it and the hour runs 0 to 23. All of it is seeded with the
     * view-creation time.
     */
    private int pickedDay, pickedMonth, pickedYear;
    private int pickedHour, pickedMinute;
    private EditText additionalInfoText;
    private TextView hostAddInfoCountText;
    /**
     * Set by setFormEditable to the requested state; null until the first call.
     */
    public Boolean editEnabled;

    /**
     * Rebuilt on every showApprovalDialog call. The dismiss listener and the button handlers refer
     * to this field.
     */
    private Dialog approvalDialog;
    private TextView approvalDialog_Title, approvalDialog_ShowError, approvalDialog_ApprovalMsg;
    private EditText approvalDialog_Edittext;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment. Used to defer the notification cleanup after an approval.
     */
    private Handler handler = new Handler();
    /**
     * Notifications matched by intentUrl in handleApprovalResponse and deleted later by
     * reloadVisitResults.
     */
    private RealmResults<Notification2> visitResults;

    /**
     * Default Realm opened in onCreateView and closed in onDestroyView. handleApprovalResponse and
     * the posted cleanup need it open.
     */
    private Realm realm;
    private final String dateFormatPattern = "dd MMM YYYY, hh:mm a";

    /**
     * Visitor and viewMode go into the arguments so a recreated fragment can restore them, while
     * organisationId is only set on the field. The fields are also set directly, so they hold
     * values before onCreateView runs.
     */
    public static VisitorInformationFragment newInstance(
            int organisationId,
            VisitorRequest visitor,
            String viewMode
    ) {
        Bundle args = new Bundle();
        // putSerializable requires VisitorRequest to be Serializable.
        args.putSerializable("visitor", visitor);
        args.putString("viewMode", viewMode);

        VisitorInformationFragment fragment = new VisitorInformationFragment();
        fragment.setArguments(args);
        fragment.organisationId = organisationId;
        fragment.visitor = visitor;
        fragment.viewMode = viewMode;
        return fragment;
    }

    /**
     * Switches the date row and the save buttons between view mode and edit mode, greying the
     * value texts while editing. Leaving edit mode does not restore buttonContainer; bindVisitor
     * sets it from the status.
     */
    private void setFormEditable(boolean editable) {
        editEnabled = editable;

        if (editable) {
            visitingOnLayout.setVisibility(View.VISIBLE);
            visitingOnEditText.setEnabled(true);
            // The colour filter tints the EditText underline. The read-only branch and
            // onCreateView use a transparent filter, so the field looks like plain text.
            visitingOnEditText.getBackground().setColorFilter(getResources().getColor(R.color.colorGreyLight), PorterDuff.Mode.SRC_IN);
            saveButtonContainer.setVisibility(View.VISIBLE);

            // The edit and cancel-visit buttons are hidden while editing, so only save and
            // cancel-edit are offered.
            buttonContainer.setVisibility(View.GONE);
            visitorEmailText.setTextColor(getResources().getColor(R.color.colorGrey));
            toMeetText.setTextColor(getResources().getColor(R.color.colorGrey));
            purposeText.setTextColor(getResources().getColor(R.color.colorGrey));
            visitorPhoneText.setTextColor(getResources().getColor(R.color.colorGrey));
            meetingDurationText.setTextColor(getResources().getColor(R.color.colorGrey));
            Log.d("Information", "toggleFormEdit: " + viewMode);
            setAdditionalInfoEditable(true);

        } else {
            Log.d("Information", "onCreateView: toggleFormEdit false");

            // A disabled view receives no clicks, so in view mode the date field cannot open the
            // pickers.
            visitingOnLayout.setVisibility(View.GONE);
            visitingOnEditText.setEnabled(false);
            visitingOnEditText.getBackground().setColorFilter(getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);
            saveButtonContainer.setVisibility(View.GONE);

            visitorEmailText.setTextColor(getResources().getColor(R.color.colorBlack));
            toMeetText.setTextColor(getResources().getColor(R.color.colorBlack));
            purposeText.setTextColor(getResources().getColor(R.color.colorBlack));
            visitorPhoneText.setTextColor(getResources().getColor(R.color.colorBlack));
            meetingDurationText.setTextColor(getResources().getColor(R.color.colorBlack));
            setAdditionalInfoEditable(false);
        }
    }



    /**
     * A null check-in time hides both time rows. Otherwise both rows are shown, and the check-out
     * row shows "-" until a check-out time exists.
     */
    private void showCheckTimes(String checkInTime, String checkOutTime) {
        if (checkInTime == null) {
            checkedInTimeLayout.setVisibility(View.GONE);
            checkedOutTimeLayout.setVisibility(View.GONE);
            return;
        }

        checkedInTimeLayout.setVisibility(View.VISIBLE);
        checkedOutTimeLayout.setVisibility(View.VISIBLE);

        // The texts are read from the visitor field, not from the parameters; bindVisitor passes
        // that same visitor's values.
        checkedInText.setText(formatCheckTime(visitor.getCheckInTime()));
        checkedOutText.setText(checkOutTime != null ? formatCheckTime(visitor.getCheckOutTime()) : "-");
    }

    /**
     * Makes the purpose row visible even when no purpose is set, and shows "-" in that case.
     * bindVisitor only calls it when the purpose setting is on.
     */
    private void showPurpose(String purpose) {
        purposeLayout.setVisibility(View.VISIBLE);
        if(purpose==null)
        {
            purposeText.setText("-");
        }else {
            purposeText.setText(purpose);
        }
    }

    /**
     * Only the null check uses visitDate; the text shown is the visitor's preformatted label.
     */
    private void showVisitingOn(String visitDate) {
        if (visitDate != null) {
            visitingOnEditText.setText(visitor.getVisitDateLabel());
        }
    }





    /**
     * Order matters: the views must be bound before setFormEditable and bindVisitor touch them,
     * and meeting and visitorSettings must be resolved before bindVisitor reads the settings.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_visitor_information, container, false);

        // Restores the visit when the system recreated the fragment, which keeps the arguments but
        // not the fields set in newInstance.
        if (visitor == null && getArguments() != null) {
            visitor = (VisitorRequest) getArguments().getSerializable("visitor");
            viewMode = getArguments().getString("viewMode");
        }

        visitorPhoneText = view.findViewById(R.id.visitorPhone);
        visitorEmailText = view.findViewById(R.id.visitorEmail);
        visitingOnLabel = view.findViewById(R.id.tvVisitingOnLabel);
        visitingOnEditText = view.findViewById(R.id.tvVisitingOn);
        emailLabel = view.findViewById(R.id.tvEmailLabel);
        checkedInLabel = view.findViewById(R.id.tvCheckedInLabel);
        checkedInText = view.findViewById(R.id.tvCheckedIn);
        checkedOutLabel = view.findViewById(R.id.tvCheckedOutLabel);
        checkedOutText = view.findViewById(R.id.tvCheckedOut);
        phoneLabel = view.findViewById(R.id.tvPhoneLabel);
        toMeetLabel = view.findViewById(R.id.tvToMeetLabel);
        toMeetText = view.findViewById(R.id.tvToMeet);
        purposeLabel = view.findViewById(R.id.tvPurposeLabel);
        purposeText = view.findViewById(R.id.tvPurpose);
        durationLabel = view.findViewById(R.id.tvDurationLabel);
        meetingDurationText = view.findViewById(R.id.tvMeetingDuration);
        rejectionCommentText = view.findViewById(R.id.tvRejectionComment);
        rejectionCommentLabel = view.findViewById(R.id.tvRejectionCommentLabel);
        checkedOutByLabel = view.findViewById(R.id.tvCheckedOutByLabel);
        approvedByLayout = view.findViewById(R.id.llApprovedBy);
        checkedOutByLayout = view.findViewById(R.id.llCheckedOutBy);
        rejectedByLayout = view.findViewById(R.id.llRejectedBy);
        approvedByLabel = view.findViewById(R.id.tvApprovedByLabel);
        rejectedByLabel = view.findViewById(R.id.tvRejectedByLabel);
        approvedByText = view.findViewById(R.id.tvApprovedBy);
        checkedOutByText = view.findViewById(R.id.tvCheckedOutBy);
        rejectedByText = view.findViewById(R.id.tvRejectedBy);
        viewGovtIdButton = view.findViewById(R.id.viewGovtId);
        approveButton = view.findViewById(R.id.approveBtn);
        rejectButton = view.findViewById(R.id.rejectBtn);
        editVisitorButton = view.findViewById(R.id.editVisitor);
        cancelVisitButton = view.findViewById(R.id.cancelVisitBtn);
        saveVisitorButton = view.findViewById(R.id.saveVisitorBtn);
        cancelEditButton = view.findViewById(R.id.cancelVisitorEditBtn);
        editButtonLayout = view.findViewById(R.id.llEditBtn);
        emailLayout = view.findViewById(R.id.llEmail);
        phoneLayout = view.findViewById(R.id.llPhone);
        checkedInTimeLayout = view.findViewById(R.id.llCheckedInTime);
        checkedOutTimeLayout = view.findViewById(R.id.llCheckedOutTime);
        toMeetLayout = view.findViewById(R.id.llToMeet);
        durationLayout = view.findViewById(R.id.llDuration);
        purposeLayout = view.findViewById(R.id.llPurpose);
        buttonContainer = view.findViewById(R.id.llButtonContainer);
        visitingOnLayout = view.findViewById(R.id.llVisitingOn);
        saveButtonContainer = view.findViewById(R.id.llSaveButtonContainer);
        approvalLayout = view.findViewById(R.id.llVisitorApproval);
        rejectionCommentSection = view.findViewById(R.id.llRejectionComment);
        govtIdLayout = view.findViewById(R.id.llGovtId);
        additionalInfoText = view.findViewById(R.id.tvAdditionalInfo);
        hostAddInfoCountText = view.findViewById(R.id.hostAddInfoCount);
        commentImageView = view.findViewById(R.id.commentImageView);
        additionalInfoLayout = view.findViewById(R.id.additionalInfoLayout);
        visitorAdditionalInfoLayout = view.findViewById(R.id.visitorAdditionalInfoLayout);
        visitorAdditionalInfoText = view.findViewById(R.id.tvVisitorAdditionalInfo);
        editButton = view.findViewById(R.id.editBtn);

        emailLabel.setTypeface(AppUtils.mediumTypeface);
        phoneLabel.setTypeface(AppUtils.mediumTypeface);
        visitorPhoneText.setTypeface(AppUtils.mediumTypeface);
        visitorEmailText.setTypeface(AppUtils.mediumTypeface);
        visitingOnLabel.setTypeface(AppUtils.mediumTypeface);
        visitingOnEditText.setTypeface(AppUtils.mediumTypeface);
        checkedInLabel.setTypeface(AppUtils.mediumTypeface);
        checkedInText.setTypeface(AppUtils.mediumTypeface);
        checkedOutText.setTypeface(AppUtils.mediumTypeface);
        toMeetLabel.setTypeface(AppUtils.mediumTypeface);
        toMeetText.setTypeface(AppUtils.mediumTypeface);
        durationLabel.setTypeface(AppUtils.mediumTypeface);
        meetingDurationText.setTypeface(AppUtils.mediumTypeface);
        purposeLabel.setTypeface(AppUtils.mediumTypeface);
        purposeText.setTypeface(AppUtils.mediumTypeface);
        rejectionCommentText.setTypeface(AppUtils.mediumTypeface);
        rejectionCommentLabel.setTypeface(AppUtils.mediumTypeface);
        approvedByLabel.setTypeface(AppUtils.mediumTypeface);
        checkedOutLabel.setTypeface(AppUtils.mediumTypeface);
        rejectedByLabel.setTypeface(AppUtils.mediumTypeface);
        checkedOutByLabel.setTypeface(AppUtils.mediumTypeface);

        // The form opens read-only, so the underline starts transparent. The optional rows below
        // stay hidden until bindVisitor shows them per setting and status.
        visitingOnEditText.getBackground().setColorFilter(getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);
        rejectionCommentSection.setVisibility(View.GONE);
        purposeLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);
        toMeetLayout.setVisibility(View.GONE);
        durationLayout.setVisibility(View.GONE);
        approvedByLayout.setVisibility(View.GONE);
        checkedOutByLayout.setVisibility(View.GONE);
        rejectedByLayout.setVisibility(View.GONE);


        // Pick date time
        calendar = Calendar.getInstance();
        // Seeds the pickers with the current date and time, so the first picker opens on now.
        pickedYear = calendar.get(Calendar.YEAR);
        pickedMonth = calendar.get(Calendar.MONTH);
        pickedDay = calendar.get(Calendar.DAY_OF_MONTH);
        pickedHour = calendar.get(Calendar.HOUR_OF_DAY);
        pickedMinute = calendar.get(Calendar.MINUTE);


        // Counts the remaining characters of the host note and strips newlines so the note stays
        // on one line.
        TextWatcher hostAdditionalInfoWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With 120 as the base, 30 typed characters show 90 remaining.
                int max = 120;
                hostAddInfoCountText.setText(String.valueOf(max - s.length()));
                String str = s.toString();
                if (str.contains("\n")) {
                    str = str.replace("\n", "");
                    // Setting the text again fires this watcher once more; that pass finds no
                    // newline and stops.
                    additionalInfoText.setText(str);
                    // setText resets the cursor, so it is moved back to the end.
                    additionalInfoText.setSelection(str.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        additionalInfoText.addTextChangedListener(hostAdditionalInfoWatcher);

        // Each button forwards to a handler method below; those handlers read fields that are
        // resolved later in this method.
        approveButton.setOnClickListener(this::onApproveClicked);

        rejectButton.setOnClickListener(this::onRejectClicked);

        editVisitorButton.setOnClickListener(this::onEditClicked);

        cancelVisitButton.setOnClickListener(this::onCancelVisitClicked);

        saveVisitorButton.setOnClickListener(this::onSaveVisitorClicked);

        cancelEditButton.setOnClickListener(this::onCancelEditClicked);

        visitingOnEditText.setOnClickListener(this::onVisitingOnClicked);

        // Realm
        realm = Realm.getDefaultInstance();

        // A data URI means the activity was opened from a notification link. In that case the ids
        // come from its query parameters and the account is looked up in Realm by organisation id.
        if (getActivity().getIntent().getData() != null) {

            Log.d("Information", "NOTIFICATION MESSAGE: NOTIFICATION VISITOR DETAILS ^^^^^^^^^^^^^^^^^^^^^^^^^^");
            intentUri = getActivity().getIntent().getData();
            // Integer.valueOf throws NumberFormatException when a parameter is absent or not
            // numeric, so the link must carry organisationId, meetingId, visitorId and userId.
            organisationId = Integer.valueOf(getActivity().getIntent().getData().getQueryParameter("organisationId"));
            // Requires a stored UserAccount with this orgId, because meeting is dereferenced
            // below.
            meeting = realm.where(UserAccount.class).equalTo("orgId", organisationId).findFirst();
            meetingId = Integer.valueOf(getActivity().getIntent().getData().getQueryParameter("meetingId"));
            visitorId= Integer.valueOf(getActivity().getIntent().getData().getQueryParameter("visitorId"));
            userId= Integer.valueOf(getActivity().getIntent().getData().getQueryParameter("userId"));
            // Links always open the user view, so the front-desk branch of the approval row does
            // not apply here.
            viewMode="User view";
            Log.d("Information", "updateData NOTIFICATION MESSAGE :"+viewMode);

        } else{
            Log.d("Information", "NOTIFICATION MESSAGE: NOTIFICATION VISITOR DETAILS ELSE BLOCK"+getActivity().getIntent().getData());
            // Without a link, the signed-in account from SessionManager is used, and the ids come
            // from intent extras, which default to 0 when absent.
            meeting = SessionManager.getInstance().getUserAccount().getValue();
            organisationId = SessionManager.getInstance().getUserAccount().getValue().getOrgId();
            visitorId = getActivity().getIntent().getIntExtra("visitorId", 0);
            meetingId = getActivity().getIntent().getIntExtra("meetingId", 0);
            // Assumes at least one User is stored in Realm.
            userId= realm.where(User.class).findFirst().getId();
        }

        // hostId is the current account's org user id and is compared later with the visitor's
        // toMeet id.
        visitorSettings = meeting.getVisitorSettings();
        hostId = meeting.getUserInfo().getOrgUserId();

        // Resets the form to read-only and hides the check times before bindVisitor fills in
        // whatever the visit has.
        setFormEditable(false);
        showCheckTimes(null, null);
        showVisitingOn(null);
        bindVisitor(visitor);
        editButton.setOnClickListener(this::onEditBtnClicked);

        // bindVisitor already applies this same rule; it is repeated here after binding.
        if (visitorSettings.isAdditionalInfoEnabled()) {
            if (visitorSettings.isHostAdditionalInfoEnabled()) {
                additionalInfoLayout.setVisibility(View.VISIBLE);
            } else {
                additionalInfoLayout.setVisibility(View.GONE);
            }
            Log.d("Information", "onCreateView: visitorasstionalInfo: " + visitorSettings.isVisitorAdditionalInfoEnabled());
        }

        // Hide government id layout if there is no id proof photo
        if (visitor.getPhotoIdProof() == null) {
            // With no photo proof the government id row is hidden. showGovtIdDialog still falls
            // back to a placeholder image if it is called.
            govtIdLayout.setVisibility(View.GONE);
        }

        viewGovtIdButton.setOnClickListener(this::onGovtIdClicked);

        return view;
    }

    private void onGovtIdClicked(View view) {
        showGovtIdDialog();
    }

    /**
     * Starts editing the host note only: it unlocks the note, shows save and cancel, and hides the
     * edit button. The date row stays hidden unless setFormEditable(true) runs.
     */
    private void onEditBtnClicked(View view) {
        setAdditionalInfoEditable(true);
        saveButtonContainer.setVisibility(View.VISIBLE);
        editButtonLayout.setVisibility(View.GONE);

        // While a visit awaits approval, the approve/reject row is hidden during editing.
        // handleUpdateResponse shows it again after a successful save.
        if (visitor.getStatus().equals("waiting for approval")) {

            approvalLayout.setVisibility(View.GONE);

        }
    }

    /**
     * The date picker always chains into the time picker.
     */
    private void onVisitingOnClicked(View view) {
        showDatePicker(true);
    }

    /**
     * Leaves edit mode step by step rather than through setFormEditable, then rebinds the visitor
     * so the date and the host note revert to its stored values. bindVisitor also locks the note
     * again.
     */
    private void onCancelEditClicked(View view) {
        Log.d("Information", "onCreateView: cancelVisitorEditBtn");
        saveButtonContainer.setVisibility(View.GONE);
        visitingOnLayout.setVisibility(View.GONE);
        visitorEmailText.setTextColor(getResources().getColor(R.color.colorBlack));
        toMeetText.setTextColor(getResources().getColor(R.color.colorBlack));
        purposeText.setTextColor(getResources().getColor(R.color.colorBlack));
        visitorPhoneText.setTextColor(getResources().getColor(R.color.colorBlack));
        meetingDurationText.setTextColor(getResources().getColor(R.color.colorBlack));
        bindVisitor(visitor);
    }

    /**
     * Builds a partial update: visitDate is added only when the shown label differs from the
     * visitor's label, and hostAdditionalInfo whenever additional info is enabled. The request is
     * still sent when neither applies, with an empty body.
     */
    private void onSaveVisitorClicked(View view) {
        Log.d("Information", "onCreateView: saveVisitorBtn");
        JSONObject requestBody = new JSONObject();
        // Pattern Z writes a numeric offset such as +0530, and the date is formatted in the
        // device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        // A fresh Calendar keeps the current seconds and milliseconds; only the year through the
        // minute come from the picked fields.
        Calendar calendar = Calendar.getInstance();
        calendar.set(pickedYear, pickedMonth, pickedDay, pickedHour, pickedMinute);
        Date visitDate = calendar.getTime();
        Log.d("Information", "onCreateView:visitDate  " + visitor.getVisitDateLabel() + dateFormat.format(visitDate) + " " + visitingOnEditText.getText());

        try {
            // Change detection is a text comparison: the date is sent only when the field no
            // longer shows the visitor's label, which happens once a picker has written its own
            // text there.
            if (!visitor.getVisitDateLabel().equals(visitingOnEditText.getText().toString())) {
                requestBody.put("visitDate", dateFormat.format(visitDate));
            }
            if (visitorSettings.isAdditionalInfoEnabled()) {
                requestBody.put("hostAdditionalInfo", additionalInfoText.getText().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("Information", "onCreateView:additionalInfo  " + requestBody);

        updateVisitor(requestBody);
    }

    /**
     * Enters full edit mode, which shows the date row and the save buttons and greys the value
     * texts.
     */
    private void onEditClicked(View view) {
        setFormEditable(true);
    }

    /**
     * The request body is prepared first and sent only if the user confirms; choosing no leaves
     * the visit untouched.
     */
    private void onCancelVisitClicked(View view) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("status", "cancelled");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(getContext())
                .setTitle("Cancel visit?")
                .setMessage("Are you sure you want to cancel this scheduled meeting with " + visitor.getVisitorName() + "?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    sendCancelRequest(requestData);
                })
                .show();

    }

    /**
     * Reject always goes through the dialog, which asks for a comment. The edit button is hidden
     * while the user decides, and the dialog's dismiss listener may show it again.
     */
    private void onRejectClicked(View view) {
        approved = false;
        if (editButtonLayout.getVisibility() == View.VISIBLE) {
            editButtonLayout.setVisibility(View.GONE);
        }
        showApprovalDialog("reject");
    }

    /**
     * The person being visited approves in one step with no comment. Anyone else gets the dialog
     * that asks them to call the host and write a comment.
     */
    private void onApproveClicked(View view) {
        approved = true;
        if (hostId == this.visitor.getToMeet().getId()) {
            JSONObject requestData = new JSONObject();
            try {
                requestData.put("status", "approved");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendApprovalRequest(requestData);
        } else {
            showApprovalDialog("approve");
        }
        if (editButtonLayout.getVisibility() == View.VISIBLE) {
            editButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a 24-hour hour and minute into a 12-hour label. For example, 14 and 5 become "14:5"
     * under H:m, then 02:05 PM under hh:mm a.
     */
    public String formatTimeOfDay(int hourOfDay, int minute) {
        Date time = AppUtils.parseDate(hourOfDay + ":" + minute, "H:m");
        String formatted = AppUtils.formatDate(time, "hh:mm a");
        return formatted;
    }

    /**
     * The counter is made INVISIBLE rather than GONE, so it keeps its space and the layout does
     * not shift when editing is toggled.
     */
    public void setAdditionalInfoEditable(boolean toggle) {
        if (toggle) {
            additionalInfoText.setEnabled(true);
            hostAddInfoCountText.setVisibility(View.VISIBLE);
        } else {
            additionalInfoText.setEnabled(false);
            hostAddInfoCountText.setVisibility(View.INVISIBLE);
        }


    }

    // Approve reject dialog
    public void showApprovalDialog(String visitorStatus) {

        // Builds a new approval or rejection dialog on each call, replacing the dialog fields, and
        // prepares the request body before any comment is typed. When the person being visited
        // rejects, the dialog goes straight to the comment box. When anyone else rejects, it first
        // shows a call reminder with an OK button that reveals the comment box.
        approvalDialog = new Dialog(
                getContext());
        approvalDialog.setContentView(R.layout.dialog_approval_rejection);

        callSectionLayout = approvalDialog.findViewById(R.id.callSection);
        commentSectionLayout = approvalDialog.findViewById(R.id.commentSection);
        approvalDialog_Title = approvalDialog.findViewById(R.id.title);
        approvalDialog_Edittext = approvalDialog.findViewById(R.id.comment);
        approvalDialog_ShowError = approvalDialog.findViewById(R.id.showError);
        approvalDialog_ApprovalMsg = approvalDialog.findViewById(R.id.approvalMessage);
        approvalDialog_ApproveBtn = approvalDialog.findViewById(R.id.approveRejectBtn);
        dialogCancelButton = approvalDialog.findViewById(R.id.cancelBtn);
        dialogOkButton = approvalDialog.findViewById(R.id.okBtn);

        // The button handler below refers to this object, so the body sent is the one built for
        // this dialog.
        JSONObject requestData = new JSONObject();


        if (visitorStatus.equals("approve")) {

            approvalDialog_ApproveBtn.setText("Approve");
            approvalDialog_Title.setText("Approval Comment");
            approvalDialog_ApprovalMsg.setText("Make sure you call the Host before Approving visitor.");

            try {
                requestData.put("status", "approved");
                // The EditText's Editable is stored rather than a String, so what the request
                // carries depends on that object's text when the body is turned into JSON text.
                requestData.put("comment", approvalDialog_Edittext.getText());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            if (hostId == this.visitor.getToMeet().getId()) {
                approvalDialog_ApproveBtn.setVisibility(View.VISIBLE);
                approvalDialog_ApproveBtn.setText("Reject");
                callSectionLayout.setVisibility(View.GONE);
                commentSectionLayout.setVisibility(View.VISIBLE);

                approvalDialog_ApprovalMsg.setVisibility(View.GONE);
                dialogOkButton.setVisibility(View.GONE);


            } else {
                // Two-step reject: the call prompt and the OK button come first, and the Reject
                // button stays hidden until OK swaps in the comment section.
                approvalDialog_ApproveBtn.setVisibility(View.GONE);


                dialogOkButton.setVisibility(View.VISIBLE);
                callSectionLayout.setVisibility(View.VISIBLE);
                commentSectionLayout.setVisibility(View.GONE);


                approvalDialog_ApprovalMsg.setVisibility(View.VISIBLE);
                approvalDialog_ApproveBtn.setText("Reject");
                approvalDialog_Title.setText("Rejection Comment");
                approvalDialog_ApprovalMsg.setText("Make sure you call the Host before Rejecting visitor.");
            }
            try {
                requestData.put("status", "rejected");
                requestData.put("comment", approvalDialog_Edittext.getText());
            } catch (JSONException e) {
                e.printStackTrace();

            }

        }

        // The error line starts hidden. It appears only when the comment is edited down to blank
        // or submitted blank.
        approvalDialog_ShowError.setVisibility(View.GONE);

        approvalDialog_Edittext.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means a comment made only of spaces counts as empty.
                if (approvalDialog_Edittext.getText().toString().trim().length() > 0) {
                    approvalDialog_ShowError.setVisibility(View.GONE);

                } else {
                    approvalDialog_ShowError.setVisibility(View.VISIBLE);
                }

            }
        });

        // Dismissing fires the dismiss listener below, so cancelling also restores the edit button
        // where the rules allow.
        dialogCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                approvalDialog.dismiss();
            }
        });

        approvalDialog_ApproveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request goes out only with a non-blank comment, and the dialog closes at
                // once without waiting for the response.
                if (approvalDialog_Edittext.getText().toString().trim().length() > 0) {
                    approvalDialog_ShowError.setVisibility(View.GONE);
                    sendApprovalRequest(requestData);
                    approvalDialog.dismiss();

                } else {
                    approvalDialog_ShowError.setVisibility(View.VISIBLE);

                }
            }
        });

        // Second step of the two-step reject: OK is hidden, and the comment box appears together
        // with the Reject button.
        dialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogOkButton.setVisibility(View.GONE);
                approvalDialog_ApproveBtn.setVisibility(View.VISIBLE);
                callSectionLayout.setVisibility(View.GONE);
                commentSectionLayout.setVisibility(View.VISIBLE);
            }
        });

        approvalDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Uses the same rule bindVisitor uses for the edit button, so closing the dialog
                // undoes the hiding done by onApproveClicked and onRejectClicked.
                if (visitorSettings.isAdditionalInfoEnabled() && !visitor.getStatus().equals("scheduled")) {
                    editButtonLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        approvalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.WHITE));
        approvalDialog.show();

        approvalDialog.getWindow().setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // show Date picker
    public void showDatePicker(boolean includeTime) {
        // Month from the picker is zero-based, hence month + 1 in the string; day 3 of month 0
        // becomes "3-1-" followed by the year. The field shows the new date with the previously
        // picked time at once, then the time picker opens. includeTime is only passed on.
        DatePickerDialog dialog = new DatePickerDialog(getContext(), (datePicker, year, month, day) -> {
            pickedDay = day;
            pickedMonth = month;
            pickedYear = year;

            String dateString = day + "-" + (month + 1) + "-" + year;
            Date date = AppUtils.parseDate(dateString, "d-M-yyyy");
            String formattedDate = AppUtils.formatDate(date, "EEEE, dd MMMM, yyyy");

            visitingOnEditText.setText(formattedDate + ", " + formatTimeOfDay(pickedHour, pickedMinute));

            showTimePicker(includeTime, formattedDate);

        }, pickedYear, pickedMonth, pickedDay);

        // Past days cannot be picked, but today remains selectable.
        dialog.getDatePicker().setMinDate(new Date().getTime());
        dialog.show();
    }

    public void showTimePicker(boolean includeTime, String dateString) {
        // Opens on the last picked time in 12-hour mode. Choosing a time rewrites the field using
        // the date text passed in.
        IntervalTimePickerDialog dialog = new IntervalTimePickerDialog(getContext(), (view, hourOfDay, minute) -> {
            pickedHour = hourOfDay;
            pickedMinute = minute;

            visitingOnEditText.setText(dateString + ", " + formatTimeOfDay(hourOfDay, minute));

        }, pickedHour, pickedMinute, false, 1);
        // The earliest time is limited to the current hour and minute only when the picked date
        // equals the day the view was created. Later days allow any time.
        if(pickedDay == calendar.get(Calendar.DAY_OF_MONTH) && pickedMonth == calendar.get(Calendar.MONTH)
                && pickedYear == calendar.get(Calendar.YEAR)  )
        {
            // The floor is the current time.
            Calendar now = Calendar.getInstance();
            dialog.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        }
        dialog.show();
    }

    /**
     * Parses server timestamps that include milliseconds. A trailing Z is rewritten to +0000
     * because pattern Z expects a numeric offset. If parsing fails, the current time is returned,
     * so a bad value shows as now.
     */
    public Date parseTimestamp(String timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
        Date date = new Date();

        try {
            date = format.parse(timestamp.replaceAll("Z$", "+0000"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Shows only the hour and minute in the device's default time zone. For example, a UTC instant
     * at 09:30 appears as 03:00 PM on a device five and a half hours ahead.
     */
    public String formatCheckTime(String timestamp) {
        return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(parseTimestamp(timestamp));
    }

    /**
     * Returns this so the call can be chained after newInstance. The listener is not kept in the
     * arguments, so a recreated fragment has none until it is set again.
     */
    public VisitorInformationFragment setUpdateListener(VisitorUpdateListener listener) {
        this.updateListener = listener;
        return this;
    }

    /**
     * Decodes the Base64 photo proof into a bitmap. BitmapFactory returns null for bytes it cannot
     * decode, which leaves the image empty. Without a proof, the profile drawable is shown.
     */
    public void showGovtIdDialog() {
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_visitor_image);

        ImageView govtIdImageView = dialog.findViewById(R.id.visitorProfile_imageView);
        TextView title = dialog.findViewById(R.id.tvSelectDate);
        title.setText("Government Id");
        if (visitor.getPhotoIdProof() != null) {
            byte[] govtIdByteArray = Base64.decode(visitor.getPhotoIdProof(), Base64.DEFAULT);
            govtIdImageView.setImageBitmap(BitmapFactory.decodeByteArray(govtIdByteArray, 0, govtIdByteArray.length));
        } else {

            govtIdImageView.setImageDrawable(
                    govtIdImageView.getContext().getResources().getDrawable(R.drawable.profile));
        }

        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT

        );
        dialog.show();
    }

    /**
     * Applies the visit to the views. Setting flags first decide which rows appear, values are
     * then filled in, and the status finally picks which action rows and history rows are visible.
     * It can be called again, as cancel-edit does, but it never hides a row it showed earlier for
     * a setting.
     */
    public void bindVisitor(VisitorRequest visitor) {
        Log.d("Information", "onCreateView: updateData" + visitor);
        // Visibility of both note rows is decided only when additional info is enabled; otherwise
        // they keep their current visibility.
        if (visitorSettings.isAdditionalInfoEnabled()) {
            if (visitorSettings.isHostAdditionalInfoEnabled()) {
                additionalInfoLayout.setVisibility(View.VISIBLE);
            } else {
                additionalInfoLayout.setVisibility(View.GONE);
            }

            if (visitorSettings.isVisitorAdditionalInfoEnabled()) {
                Log.d("Information", "updateData: set visible here");
                visitorAdditionalInfoLayout.setVisibility(View.VISIBLE);
            } else {
                visitorAdditionalInfoLayout.setVisibility(View.GONE);
            }

        }

        if (visitorSettings.isVisitorEmailEnabled()) {
            emailLayout.setVisibility(View.VISIBLE);
            visitorEmailText.setText(visitor.getEmail());
        }
        if (visitorSettings.isVisitorPhoneEnabled()) {
            phoneLayout.setVisibility(View.VISIBLE);
            String formattedPhnNum = AppUtils.formatPhoneNumber(visitor.getPhone());
            visitorPhoneText.setText(formattedPhnNum);
        }

        // Durations are in minutes. A value of 0 shows "-" and values up to 60 show as minutes, so
        // 60 gives "60 Mins". Values above 60 use integer division by 60, so 90 gives "1 Hrs" and
        // 150 gives "2 Hrs".
        if (visitorSettings.isMeetingDurationEnabled()) {
            durationLayout.setVisibility(View.VISIBLE);
            String meetingDuration = String.valueOf(visitor.getMeetingDuration());
            if (visitor.getMeetingDuration() != 0) {
                if (visitor.getMeetingDuration() > 60) {
                    meetingDuration = String.valueOf(Integer.valueOf(visitor.getMeetingDuration() / 60));
                    meetingDurationText.setText(meetingDuration + " Hrs");
                } else {
                    meetingDurationText.setText(meetingDuration + " Mins");
                }
            } else {
                meetingDurationText.setText("-");
            }

        }

        // These values are written even for rows the settings hide, so the rows are filled if they
        // are shown later.
        visitingOnEditText.setText(visitor.getVisitDateLabel());
        additionalInfoText.setText(visitor.getHostAdditionalInfo());
        Log.d("Information", "updateData: visitorAdditionalInfo: " + visitor.getVisitorAdditionalInfo());
        visitorAdditionalInfoText.setText(visitor.getVisitorAdditionalInfo());
        // Each rebind locks the host note again, which is how cancel-edit undoes onEditBtnClicked.
        setAdditionalInfoEditable(false);
        showVisitingOn(visitor.getVisitDateTime());
        showCheckTimes(visitor.getCheckInTime(), visitor.getCheckOutTime());

        if (visitorSettings.isPurposeOfMeetingEnabled()) {
            showPurpose(visitor.getMeetingPurpose());
        }

        if (visitorSettings.isPersonToMeetEnabled()) {
            toMeetLayout.setVisibility(View.VISIBLE);
            toMeetText.setText(visitor.getToMeet() != null ? visitor.getToMeet().getName() : "-");
        }

        String status = visitor.getStatus();
        if (status != null) {
            Log.d("Information", "updateData: " + status + " " + viewMode);
            // Only checked-in and waiting-for-approval visits get the edit button; scheduled is in
            // the list but the inner check excludes it.
            if (Arrays.asList("checked-in", "waiting for approval", "scheduled").contains(visitor.getStatus())) {
                if (visitorSettings.isAdditionalInfoEnabled())
                    if (!visitor.getStatus().equals("scheduled")) {
                        editButtonLayout.setVisibility(View.VISIBLE);
                    }
            }
            Log.d("Information", "updateData: status: " + visitor.getStatus());
            // default runs only when no case matches, whatever its position, so an unknown status
            // hides both action rows.
            switch (visitor.getStatus()) {
                default:
                    buttonContainer.setVisibility(View.GONE);
                    approvalLayout.setVisibility(View.GONE);
                    break;

                // Approval history: the comment row reuses the rejection section with a check
                // icon. The approver is shown as "Name (Role)", or just the name when the role is
                // null. processedRequestData and its approvedBy must be present.
                case "checked-in":
                    rejectionCommentText.setText(visitor.getComment());
                    buttonContainer.setVisibility(View.GONE);
                    approvalLayout.setVisibility(View.GONE);
                    rejectedByLayout.setVisibility(View.GONE);
                    checkedOutByLayout.setVisibility(View.GONE);

                    rejectionCommentSection.setVisibility(View.VISIBLE);
                    rejectionCommentText.setText(visitor.getComment());
                    approvedByLayout.setVisibility(View.VISIBLE);
                    commentImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_circle_black_24dp));
                    String processedBy = visitor.getProcessedRequestData().getApprovedBy().getRole() == null ? visitor.getProcessedRequestData().getApprovedBy().getName() : visitor.getProcessedRequestData().getApprovedBy().getName() + " (" + visitor.getProcessedRequestData().getApprovedBy().getRole() + ")";
                    approvedByText.setText(processedBy);
                    break;

                // Same as checked-in, plus the checked-out-by row, which is built the same way
                // from checkedOutBy.
                case "checked-out":
                    buttonContainer.setVisibility(View.GONE);
                    approvalLayout.setVisibility(View.GONE);
                    rejectedByLayout.setVisibility(View.GONE);
                    rejectionCommentSection.setVisibility(View.VISIBLE);
                    rejectionCommentText.setText(visitor.getComment());
                    approvedByLayout.setVisibility(View.VISIBLE);
                    commentImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_circle_black_24dp));
                    String approvedByName = visitor.getProcessedRequestData().getApprovedBy().getRole() == null ? visitor.getProcessedRequestData().getApprovedBy().getName() : visitor.getProcessedRequestData().getApprovedBy().getName() + " (" + visitor.getProcessedRequestData().getApprovedBy().getRole() + ")";
                    approvedByText.setText(approvedByName);
                    checkedOutByLayout.setVisibility(View.VISIBLE);
                    String checkedOutByName = visitor.getProcessedRequestData().getCheckedOutBy().getRole() == null ? visitor.getProcessedRequestData().getCheckedOutBy().getName() : visitor.getProcessedRequestData().getCheckedOutBy().getName() + " (" + visitor.getProcessedRequestData().getCheckedOutBy().getRole() + ")";
                    checkedOutByText.setText(checkedOutByName);
                    break;
                // Shows the rejection comment with a cross icon and the name of whoever rejected
                // the visit; the approver and checked-out rows are hidden.
                case "rejected":
                    rejectionCommentText.setText(visitor.getComment());
                    buttonContainer.setVisibility(View.GONE);
                    approvalLayout.setVisibility(View.GONE);
                    rejectionCommentSection.setVisibility(View.VISIBLE);
                    approvedByLayout.setVisibility(View.GONE);
                    checkedOutByLayout.setVisibility(View.GONE);
                    rejectedByLayout.setVisibility(View.VISIBLE);
                    commentImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_highlight_off_black_24dp));
                    String processedBy1 = visitor.getProcessedRequestData().getRejectedBy().getRole() == null ? visitor.getProcessedRequestData().getRejectedBy().getName() : visitor.getProcessedRequestData().getRejectedBy().getName() + " (" + visitor.getProcessedRequestData().getRejectedBy().getRole() + ")";
                    rejectedByText.setText(processedBy1);
                    break;
                // Only the person being visited may edit or cancel a scheduled visit. The
                // visitor's own note is hidden for scheduled visits.
                case "scheduled":
                    if (hostId == this.visitor.getToMeet().getId()) {
                        buttonContainer.setVisibility(View.VISIBLE);
                    } else {
                        buttonContainer.setVisibility(View.GONE);
                    }
                    approvalLayout.setVisibility(View.GONE);
                    visitorAdditionalInfoLayout.setVisibility(View.GONE);

                    break;
                // Approve and reject appear for the person being visited or in the front-desk
                // view. As the last case, it needs no break.
                case "waiting for approval":
                    buttonContainer.setVisibility(View.GONE);
                    if (hostId == this.visitor.getToMeet().getId() || viewMode.equals("Frontdesk view")) {
                        approvalLayout.setVisibility(View.VISIBLE);
                    } else {
                        approvalLayout.setVisibility(View.GONE);
                    }
            }
        }
    }

    /**
     * Pending posted cleanup is removed before the Realm it uses is closed. Closing here pairs
     * with getDefaultInstance in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        if (realm != null) {
            realm.close();
        }
    }

    public interface VisitorUpdateListener {
        void onVisitorUpdated(VisitorRequest visitor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 4 with RESULT_OK notifies the listener, which receives the visit
        // object this fragment holds.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            if (updateListener != null) {
                updateListener.onVisitorUpdated(visitor);
            }
        }
    }
    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    /**
     * The three senders PUT JSON to one updateRequest path built from organisationId, hostId and
     * meetingId, in that order; only the body and the response handler differ. The body is handed
     * to the handler so that a retry resends the same content.
     */
    private void sendApprovalRequest(JSONObject requestData) {
        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl()
                + "/v2/visitorManagement/organisations/" + organisationId + "/users/" + hostId + "/visitors/" + meetingId + "/updateRequest";
        ApiClient.getInstance(getContext()).putJson(url, requestData, result -> handleApprovalResponse(requestData, result));

    }

    private void sendCancelRequest(JSONObject requestData) {
        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl()
                + "/v2/visitorManagement/organisations/" + organisationId + "/users/" + hostId + "/visitors/" + meetingId + "/updateRequest";
        ApiClient.getInstance(getContext()).putJson(url, requestData, result -> handleCancelResponse(requestData, result));
    }

    private void updateVisitor(JSONObject requestData) {
        Log.d("Information", "onCreateView: updateVisitor");

        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl()
                + "/v2/visitorManagement/organisations/" + organisationId + "/users/" + hostId + "/visitors/" + meetingId + "/updateRequest";
        ApiClient.getInstance(getContext()).putJson(url, requestData, result -> handleUpdateResponse(requestData, result));

    }

    /**
     * On success, and only while the view is attached, it deletes notifications linked to the
     * launching URI, informs the listener and shows a message chosen by approved. A null JSON
     * result is treated as no connectivity and offers a retry. Otherwise the server's message
     * field is shown.
     */
    private void handleApprovalResponse(JSONObject matchData, ApiResult result) {
        if (result.isSuccess()) {
            if (getContext() != null && getView() != null) {

                // String.valueOf turns a null intentUri into the text "null", so without a link
                // only notifications stored with that exact intentUrl match.
                visitResults = realm.where(Notification2.class).equalTo("intentUrl", String.valueOf(intentUri)).findAll();
                // The deletion is posted rather than run inline, so it runs after this callback
                // returns, on the handler's looper.
                handler.post(() -> refreshVisitAsync());

                try {
                    if (updateListener != null) {
                        updateListener.onVisitorUpdated(visitor);
                    }
                    // The message follows the approved flag set by the last approve or reject
                    // click.
                    if (approved) {
                        new SnackbarFactory().createCheckedSnackbar(getContext(), getView(), "Successfully approved").show();

                    } else {
                        new SnackbarFactory().createCheckedSnackbar(getContext(), getView(), "Successfully rejected").show();
                    }
                } catch (IllegalArgumentException e) {
                    // Snackbar could not be shown
                }
            }

        } else if (result.getJson() == null) {
            // No connectivity
            NoConnectivityDialogs.showInFragment(this, () -> retryApprovalRequest(matchData));

        } else {
            // Error reported by the server
            Exception ex = new Exception(result.getJson().optString("message"));
            // Nothing is shown if the fragment was detached while the request was in flight.
            if (getContext() != null && getView() != null) {
                new SnackbarFactory().createWarningSnackbar(getContext(), getView(), ex.getMessage()).show();
            }
        }
    }

    /**
     * Unlike the approval handler, this one calls the listener even when the view is gone, and it
     * shows the retry prompt as a dialog on the context.
     */
    private void handleCancelResponse(JSONObject matchData, ApiResult result) {
        if (result.isSuccess()) {
            if (updateListener != null) {
                updateListener.onVisitorUpdated(visitor);
            }

            if (getContext() != null && getView() != null) {
                try {
                    new SnackbarFactory().createCheckedSnackbar(getContext(), getView(), "Successfully cancelled").show();
                } catch (IllegalArgumentException e) {
                    // Snackbar could not be shown
                }
            }

        } else if (result.getJson() == null) {
            // No connectivity
            NoConnectivityDialogs.showInDialog(getContext(), () -> retryCancelRequest(matchData));

        } else {
            // Error reported by the server
            Exception ex = new Exception(result.getJson().optString("message"));
            if (getContext() != null && getView() != null) {
                new SnackbarFactory().createWarningSnackbar(getContext(), getView(), ex.getMessage()).show();
            }
        }
    }



    /**
     * On success, the listener is told first. The form then returns to read-only, and the rows
     * hidden when editing began are shown again under the same status rules bindVisitor uses.
     */
    private void handleUpdateResponse(JSONObject requestData, ApiResult result) {
        if (result.isSuccess()) {
            if (updateListener != null) {
                updateListener.onVisitorUpdated(visitor);
            }

            if (getContext() != null && getView() != null) {
                try {
                    new SnackbarFactory().createCheckedSnackbar(getContext(), getView(), "Visitor successfully updated").show();
                    // This call sits inside the try, so it is skipped if creating or showing the
                    // snackbar throws.
                    setFormEditable(false);
                    if (visitorSettings.isAdditionalInfoEnabled()
                            && Arrays.asList("checked-in", "waiting for approval").contains(visitor.getStatus())) {
                        editButtonLayout.setVisibility(View.VISIBLE);
                    }
                    // Restores the approve/reject row that onEditBtnClicked hid.
                    if ("waiting for approval".equals(visitor.getStatus())
                            && (hostId == visitor.getToMeet().getId() || "Frontdesk view".equals(viewMode))) {
                        approvalLayout.setVisibility(View.VISIBLE);
                    }
                } catch (IllegalArgumentException e) {
                    // Snackbar could not be shown
                }
            }

        } else if (result.getJson() == null) {
            // No connectivity
            NoConnectivityDialogs.showInDialog(getContext(), () -> retryUpdateVisitor(requestData));

        } else {
            // Error reported by the server
            Exception ex = new Exception(result.getJson().optString("message"));
            if (getContext() != null && getView() != null) {
                new SnackbarFactory().createWarningSnackbar(getContext(), getView(), ex.getMessage()).show();
            }
        }
    }

    /**
     * Retries reuse the original body, so visitDate is not recomputed from the pickers.
     */
    private void retryApprovalRequest(JSONObject requestData) {
        sendApprovalRequest(requestData);
    }

    private void retryCancelRequest(JSONObject requestData) {
        sendCancelRequest(requestData);
    }

    private void retryUpdateVisitor(JSONObject requestData) {
        updateVisitor(requestData);
    }

    /**
     * executeTransaction runs the block synchronously on the calling thread and commits it, or
     * cancels it if the block throws.
     */
    private void refreshVisitAsync() {
        this.realm.executeTransaction(r -> reloadVisitResults(r));
    }

    /**
     * Deletes every notification matched in handleApprovalResponse. The results belong to this
     * fragment's Realm, which is still open here because onDestroyView removes pending posts
     * before closing it.
     */
    private void reloadVisitResults(Realm realm) {
        visitResults.deleteAllFromRealm();
    }
}
