/*
 * Lets a host schedule a visitor. onCreate reads the organisation id, host id and visitor settings
 * from SessionManager, binds the views and shows only the fields those settings enable. It then
 * calls loadFormData, which fetches meeting purposes and access points. Picking a contact, once
 * the contacts permission is granted, can prefill name, phone and email. With access assignment
 * enabled, Proceed validates the form and opens a second step of QR and card checkboxes plus an
 * access-point list; otherwise it validates and submits at once. submitSchedule posts the form as
 * JSON, and onScheduleResponse finishes with RESULT_OK on success.
 */
package com.renvinia.smartaccess.Activities;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.pelnetro.smartaccess.R;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.tiper.MaterialSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.adapter.ScheduleAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import app.model.AccessPoint;
import app.model.User;
import app.model.UserAccount;
import app.model.VisitorSettings;

import app.session.SessionManager;

import app.main.AppUtils;
import app.main.EmailValidator;
import app.main.IntervalTimePickerDialog;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

/**
 * onCheckedChanged collects the tag of each checked button into permissionsToAdd. The activity is
 * passed to ScheduleAdapter as its third constructor argument as well as its context.
 */
public class AddVisitor extends BaseActivity implements CompoundButton.OnCheckedChangeListener{

    /**
     * onRequestPermissionsResult acts only on this request code and hands every other code to the
     * superclass.
     */
    private static final int PERMISSION_REQUEST_CONTACT = 1;

    /**
     * Organisation id from the session account, placed in both the form-data URL and the schedule
     * URL.
     */
    private int organisationId;
    /**
     * Id of the first User row in the default Realm store, read once in onCreate.
     */
    private int userId;
    /**
     * The host's organisation user id, which forms the users segment of the schedule URL.
     */
    private int hostUserId;
    /**
     * Minutes taken from durationMinutes. It stays 0 until a duration is picked, and validateForm
     * rejects 0 when meeting duration is enabled.
     */
    private int meetingDuration;

    //Linear Layout
    private LinearLayout loadingLayout;
    private LinearLayout accessPointListLayout;
    private LinearLayout scheduleButtonLayout;
    private LinearLayout emptyView;
    private LinearLayout meetingWithLayout;
    private LinearLayout durationLayout;
    private RelativeLayout buttonContainer;
    private LinearLayout dateLayout;
    private LinearLayout timeLayout;
    private LinearLayout proceedButton;
    private LinearLayout phoneLayout;
    private LinearLayout nameLayout;
    private LinearLayout emailLayout;
    private LinearLayout purposeLayout;
    private LinearLayout visitorDetailLayout;
    private LinearLayout grantAccessLayout;

    //Coordinator Layout
    private CoordinatorLayout coordinatorLayout;

    //Toolbar
    private Toolbar toolbar;
    private TextView toolbarTitle;

    //Text View

    private TextView addVisitorText;
    /**
     * The contact picker is started with this code in onRequestPermissionsResult, and
     * onActivityResult only reads results that carry it.
     */
    public final int REQUEST_CODE_PICK_CONTACT = 2021;
    private TextView proceedButtonText;
    private TextView visitingLabel;
    private TextView visitingText;
    private TextView timeText;
    /**
     * Backing list of purposeAdapter. setPurposes refills it in place, and submitSchedule indexes
     * it by the spinner's selection.
     */
    ArrayList<String> purposes=new ArrayList<>();

    private View progressOverlay;
    private MaterialSpinner meetingWithSpinner;
    private MaterialSpinner purposeSpinner;
    private MaterialSpinner durationSpinner;
    private ArrayAdapter purposeAdapter;
    /**
     * The chosen visit date and time, seeded with the current moment in onCreate. Month is
     * zero-based as in Calendar and hour uses 0 to 23; both pickers and the visitDate sent to the
     * server read these.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private int selectedHour;
    private int selectedMinute;
    private MaterialButton prevButton;
    private String logTag="AddVisitor";
    /**
     * Copied from isAccessAssignmentEnabled. It picks between the two-step Proceed flow and direct
     * scheduling, and decides whether accessModes and permissionsToAdd go into the request body.
     */
    private Boolean isProceedFlow = false;
    /**
     * Mirror the QR and card checkboxes; updateAccessPointList and the accessModes object read
     * them.
     */
    private boolean qrAccess = false;
    private boolean cardAccess = false;

    //Card
    CardView grantAccessCardView;
    //Checkbox
    private CheckBox qrCodeCheckBox;
    private CheckBox cardCheckBox;
    /**
     * Parallel arrays: spinner position i shows durationLabels[i] and stores durationMinutes[i],
     * so "2 Hrs" at index 3 gives 120 minutes.
     */
    String[] durationLabels = {"15 Mins", "30 Mins", "60 Mins", "2 Hrs", "4 Hrs", "8 Hrs"};
    Integer[] durationMinutes = {15, 30, 60, 120, 240, 480};
    //Recycle View
    private RecyclerView barrierRecyclerView;

    /**
     * Filled by onFormDataResponse and shared with accessPointAdapter. Its size drives the empty
     * view and card height in updateAccessPointList.
     */
    private List<AccessPoint> accessPointList;

    //Custom Adapter
    private ScheduleAdapter accessPointAdapter;

    //Image view
    private ImageView contactButton;

    //EditText
    private EditText phoneInput;
    private EditText emailInput;
    private EditText nameInput;
    private EditText additionalInfoInput;

    //Country Code Picker
    private CountryCodePicker countryCodePicker;
    private TextView cardNote;

    //Host additional Info
    private TextView additionalInfoCount;
    private LinearLayout additionalInfoLayout;

    /**
     * Visitor settings from the session. They decide which fields are shown, validated and sent,
     * and which access modes can be offered.
     */
    private VisitorSettings featureSettings;
    private UserAccount userSession;
    /**
     * Snapshot of the moment onCreate ran. It seeds the selected date and time and serves as the
     * "today" that showTimePicker compares against.
     */
    private Calendar calendar;
    /**
     * Tags of the access-point buttons currently checked, sent as permissionsToAdd only in the
     * proceed flow.
     */
    JSONArray permissionsToAdd;

    private void onTimeClick(View view) {
        showTimePicker();
    }

    /**
     * In the proceed flow with access modes configured, a valid form swaps the visitor-detail step
     * for the grant-access step and shows only the enabled checkboxes; the schedule button there
     * submits. If access assignment is on but getAccessModes is null, the else branch submits at
     * once, and submitSchedule still adds accessModes with false values because isProceedFlow
     * stays true. A validation failure shows its message as a warning snackbar and changes nothing
     * else.
     */
    private void onProceedClick(View view) {
        if(isProceedFlow && featureSettings.getAccessModes() != null){
            try {
                validateForm();
                buttonContainer.setVisibility(View.VISIBLE);
                visitorDetailLayout.setVisibility(View.GONE);
                grantAccessLayout.setVisibility(View.VISIBLE);
                contactButton.setVisibility(View.GONE);
                if(featureSettings.getAccessModes().getCardEnabled())
                    cardCheckBox.setVisibility(View.VISIBLE);
                else
                    cardCheckBox.setVisibility(View.GONE);
                if(featureSettings.getAccessModes().getQrEnabled())
                    qrCodeCheckBox.setVisibility(View.VISIBLE);
                else
                    qrCodeCheckBox.setVisibility(View.GONE);
            } catch (Exception e) {
                new SnackbarFactory().createWarningSnackbar(this, coordinatorLayout, e.getMessage()).show();
            }
        }
        else{
            try {
                validateForm();
                submitSchedule();
            } catch (Exception e) {
                new SnackbarFactory().createWarningSnackbar(this, coordinatorLayout, e.getMessage()).show();
            }
        }
    }

    /**
     * No validation here: this button sits in buttonContainer, which becomes visible only after
     * onProceedClick has validated the form, and the previous button hides it again.
     */
    private void onScheduleClick(View view) {
        submitSchedule();
    }

    /**
     * The picker gives a zero-based month, so one is added before parsing with "d-M-yyyy". Day 5
     * and month 2 become "5-3-" plus the year, which is shown as a March date with its weekday
     * name.
     */
    private void onDateSet(android.widget.DatePicker datePicker, int year, int month, int day) {
        selectedDay = day;
        selectedMonth = month;
        selectedYear = year;
        Date date = AppUtils.parseDate(day + "-" + (month + 1) + "-" + year, "d-M-yyyy");
        visitingText.setText(AppUtils.formatDate(date, "EEEE, dd MMMM, yyyy"));
    }

    /**
     * Stores the 24-hour values for visitDate and shows them through formatTime in 12-hour form.
     */
    private void onTimeSet(android.widget.TimePicker timePicker, int hour, int minute) {
        selectedHour = hour;
        selectedMinute = minute;
        timeText.setText(formatTime(hour, minute));
    }

    /**
     * Hides the progress overlay first in every case. On success it returns RESULT_OK and finishes
     * after 1000 ms, so the confirmation snackbar can be seen. A result without JSON is treated as
     * lost connectivity, and the dialog can run submitSchedule again. Otherwise the server's
     * "message" text is shown.
     */
    private void onScheduleResponse(ApiResult result) {
        setProgressVisible(false);
        if (result.isSuccess()) {
            Log.d("Add visitor", "Response" + result.getJson());
            new SnackbarFactory().createCheckedSnackbar(this, coordinatorLayout, "Visitor is added.").show();
            setResult(Activity.RESULT_OK, new Intent());
            new Handler().postDelayed(this::finish, 1000);
        } else if (result.getJson() == null) {
            NoConnectivityDialogs.showInDialog(this, this::submitSchedule);
        } else {
            Exception error = new Exception(result.getJson().optString("message"));
            new SnackbarFactory().createWarningSnackbar(this, coordinatorLayout, error.getMessage()).show();
        }
    }

    /**
     * Checks rules in a fixed order and throws on the first failure, with a message that callers
     * show to the user as it is. Phone validity comes from countryCodePicker, which reads
     * phoneInput through the registration made in onCreate.
     */
    private void validateForm() throws Exception {
        if (featureSettings.isVisitorPhoneEnabled()){
            if (phoneInput.getText() == null || phoneInput.getText().toString().equals(""))
                throw new Exception("Phone field is empty");
            if(!countryCodePicker.isValid())
                throw new Exception("Phone number is invalid");
        }
        if(featureSettings.isVisitorNameEnabled()){
            if (nameInput.getText() == null || nameInput.getText().toString().equals(""))
                throw new Exception("Name field is empty");
        }
        // Emptiness is checked only when required. submitSchedule sends the email whenever it is
        // enabled and not empty, so its format is checked in that case too.
        if(featureSettings.isVisitorEmailRequired()){
            if (emailInput.getText() == null || emailInput.getText().toString().equals(""))
                throw new Exception("Email field is empty");
            if(emailInput.getText() != null && !EmailValidator.isValidEmail(emailInput.getText().toString()))
                throw new Exception("Email is invalid");
        }
        if(featureSettings.isVisitorEmailEnabled() && emailInput.getText() != null && !emailInput.getText().toString().equals("")
                && !EmailValidator.isValidEmail(emailInput.getText().toString()))
            throw new Exception("Email is invalid");
        if(featureSettings.isPurposeOfMeetingEnabled()){
            if (purposeSpinner.getSelection() < 0)
                throw new Exception("Purpose not specified");
        }
        // Not gated by any setting. timeText is filled in onCreate and again by onTimeSet.
        if (timeText.getText().toString().trim().isEmpty())
            throw new Exception("Visiting time not selected");
        // meetingDuration holds its initial 0 until the duration spinner reports a selection.
        if(featureSettings.isMeetingDurationEnabled()){
            if(meetingDuration==0)
                throw new Exception("Meeting duration not selected");
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onContactClick(View view) {
        AppUtils.requestContactsPermission(this);
    }

    private void onDateClick(View view) {
        showDatePicker();
    }

    /**
     * Opens on the current selection and sets the minimum date to now, so days before today cannot
     * be chosen.
     */
    public void showDatePicker(){
        android.app.DatePickerDialog datePickerDialog = new android.app.DatePickerDialog(this, (view, year, month, day)
                -> onDateSet(view, year, month, day), selectedYear, selectedMonth, selectedDay);

        datePickerDialog.getDatePicker().setMinDate(new Date().getTime());
        datePickerDialog.show();
    }
    /**
     * Opens on the selected hour and minute and reports the choice through onTimeSet.
     */
    public void showTimePicker(){

        IntervalTimePickerDialog timePickerDialog = new IntervalTimePickerDialog(this, (view, hour, minute)
                -> onTimeSet(view, hour, minute), selectedHour, selectedMinute, false, 1);
        // The minimum time applies only when the chosen date is the day held in calendar, which is
        // captured once in onCreate. The floor is the current time.
        if (selectedDay == calendar.get(Calendar.DATE) && selectedMonth == calendar.get(Calendar.MONTH) && selectedYear == calendar.get(Calendar.YEAR)) {
            Calendar now = Calendar.getInstance();
            timePickerDialog.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        }

        timePickerDialog.show();
    }

    /**
     * Shows the progress overlay, which stays up until onScheduleResponse. Each optional field is
     * added only when its setting is enabled. A JSONException is only printed, and the request is
     * still sent with whatever the body holds by then.
     */
    public void submitSchedule() {
        setProgressVisible(true);
        JSONObject body = new JSONObject();
        JSONObject accessMode = new JSONObject();

        try {
            if(featureSettings.isVisitorNameEnabled())
                body.put("visitorName", nameInput.getText().toString());
            if(featureSettings.isVisitorEmailEnabled()){
                if (emailInput.getText() != null && !emailInput.getText().toString().equals(""))
                    body.put("email", emailInput.getText().toString());
            }
            if(featureSettings.isVisitorPhoneEnabled())
                body.put("phone", countryCodePicker.getNumber());
            if(featureSettings.isPurposeOfMeetingEnabled())
                body.put("meetingPurpose", purposes.get(purposeSpinner.getSelection()));
            if(featureSettings.isMeetingDurationEnabled())
                body.put("meetingDuration",meetingDuration);
            if(isProceedFlow) {
                accessMode.put("qr", qrAccess);
                accessMode.put("card", cardAccess);
                body.put("accessModes",accessMode);
                body.put("permissionsToAdd",permissionsToAdd);
            }
            // Sent whether or not the additional-info layout is shown, so a hidden field sends its
            // current text, which may be empty.
            body.put("hostAdditionalInfo", additionalInfoInput.getText().toString());
            // Calendar.set leaves seconds and time zone as they are. Hour 14 and minute 30
            // therefore format as the date followed by "14:30:", the current seconds, and the
            // device's numeric offset such as "+0100".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            Calendar visitDate = Calendar.getInstance();
            visitDate.set(selectedYear, selectedMonth, selectedDay, selectedHour, selectedMinute);
            body.put("visitDate", sdf.format(visitDate.getTime()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("Add visitor", "Schedule body request" + body);
        // The path carries the organisation id and the host's organisation user id, and the
        // response goes back to onScheduleResponse.
        String url = ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl() + "/v2/visitorManagement/organisations/" + organisationId + "/users/" + hostUserId + "/visitors/schedule";
        ApiClient.getInstance(getApplicationContext()).postJson(url, body, result -> onScheduleResponse(result));
    }

    /**
     * Casts to LinearLayout.LayoutParams, so grantAccessCardView's parent must be a LinearLayout.
     * The height is in pixels or a LayoutParams constant, and the width is always set to
     * MATCH_PARENT.
     */
    public void setGrantAccessHeight(int h){
        ViewGroup.LayoutParams params= grantAccessCardView.getLayoutParams();
        LinearLayout.LayoutParams lparams= (LinearLayout.LayoutParams) params;
        lparams.height=h;
        lparams.width= ViewGroup.LayoutParams.MATCH_PARENT;
        grantAccessCardView.setLayoutParams(lparams);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
     */
    public void setProgressVisible(boolean isVisible){
        if(isVisible)
            progressOverlay.setVisibility(View.VISIBLE);
        else
            progressOverlay.setVisibility(View.GONE);
    }

    /**
     * Refills the same list object that purposeAdapter was built on, then notifies it. The adapter
     * must already exist, which loadFormData ensures before any response can arrive.
     */
    public void setPurposes(ArrayList<String> purposeList) {
        purposes.clear();
        purposes.addAll(purposeList);
        purposeAdapter.notifyDataSetChanged();
    }
    /**
     * Reads the picked phone row and keeps only digits. Fewer than 10 digits is rejected with a
     * snackbar. The last 10 digits go into phoneInput, and any leading digits become the country
     * calling code: "+44 1234 567890" gives "441234567890", phone "1234567890" and code 44.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_CONTACT) {

                Cursor cursor = null;
                try {
                    String email = null;
                    Uri uri = data.getData();
                    cursor = getContentResolver().query(uri, null, null, null, null);
                    cursor.moveToFirst();
                    String contact = cursor.getString(cursor.getColumnIndex(Phone.NUMBER)).replaceAll("[\\D]", "");
                    if(contact.length()<10){
                        new SnackbarFactory().createWarningSnackbar(this, coordinatorLayout, "Please choose a valid contact!").show();
                        return;
                    }
                    // The contact id links the phone row to the contact's email rows, queried
                    // next.
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                    nameInput.setText(name);
                    phoneInput.setText(contact.substring(contact.length() - 10));
                    if (contact.length() > 10)
                        countryCodePicker.setCountryForPhoneCode(Integer.parseInt(contact.substring(0, contact.length() - 10)));

                    // Only the first email row found for the contact is used to fill emailInput.
                    Cursor emailCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    if (emailCursor != null && emailCursor.moveToFirst()) {
                        Log.d(logTag, "onActivityResult: INSIDE" + email);
                        email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        emailInput.setText(email);
                        emailCursor.close();
                    }
                    Log.d(logTag, "onActivityResult: OUTSIDE" + email);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
    }

    /**
     * A checked button appends its tag. An unchecked button walks the array and removes each entry
     * that is the same object as its tag, compared with ==.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked)
            permissionsToAdd.put(buttonView.getTag());
        else{
            for(int i=0;i<permissionsToAdd.length();i++){
                try {
                    if(permissionsToAdd.get(i) == buttonView.getTag())
                        permissionsToAdd.remove(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Order matters here. The session settings must be read before the views are configured.
     * permissionsToAdd must exist before the adapter is built, and setupFormFields, through
     * loadFormData, creates purposeAdapter before any form-data response can call setPurposes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_visitor);

        // The account, its user info and the visitor settings are dereferenced without null
        // checks, so this screen needs a signed-in session account.
        userSession = SessionManager.getInstance().getUserAccount().getValue();
        organisationId = userSession.getOrgId();
        hostUserId = userSession.getUserInfo().getOrgUserId();
        featureSettings = userSession.getVisitorSettings();
        isProceedFlow = featureSettings.isAccessAssignmentEnabled();
        // The Realm instance is closed in finally even when the lookup throws.
        io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
        try {
            User user=realm.where(User.class).findFirst();
            userId = user.getId();
        } finally {
            realm.close();
        }

        coordinatorLayout = findViewById(R.id.main);

        loadingLayout = findViewById(R.id.loading);

        //Toolbar
        toolbar = findViewById(R.id.toolbar);

        //Add Visitor Text
        addVisitorText = findViewById(R.id.addVisitorText);

        //Phone Input
        countryCodePicker = findViewById(R.id.ccp);
        phoneInput = findViewById(R.id.input_phone);
        nameInput = findViewById(R.id.input_name);
        emailInput = findViewById(R.id.input_email);

        //Proceed Button And Text
        proceedButton = findViewById(R.id.proceedBtn);
        proceedButtonText = findViewById(R.id.proceedBtnText);

        //Progress Overlay
        progressOverlay = findViewById(R.id.progressSpinner);

        //Spinners
        meetingWithSpinner = findViewById(R.id.spinnerMeetingWith);
        purposeSpinner = findViewById(R.id.spinnerPurpose);

        //Meeting With And Duration Layouts
        meetingWithLayout = findViewById(R.id.llMeetingWith);
        durationLayout=findViewById(R.id.llDuration);

        //Title Visiting And Time Views
        visitingLabel = findViewById(R.id.tvVisitingLabel);
        visitingText = findViewById(R.id.tvVisiting);
        timeText = findViewById(R.id.tvTime);

        //Date Picker And Time Picker Inputs
        dateLayout = findViewById(R.id.llDate);
        timeLayout = findViewById(R.id.llTime);

        //Linear layuout for Phone
        phoneLayout = findViewById(R.id.phoneLinearLayout);

        //Linear layuout for Name
        nameLayout = findViewById(R.id.nameLinearLayout);

        //Linear layuout for Email
        emailLayout = findViewById(R.id.emailLinearLayout);

        //Linear layuout for Purposes
        purposeLayout = findViewById(R.id.llPurpose);

        //Visitor details LinearLayout
        visitorDetailLayout = findViewById(R.id.llVisitorDetail);

        //GrantAccess LinearLayout
        grantAccessLayout = findViewById(R.id.llGrantAccess);

        //setup button container
        buttonContainer=findViewById(R.id.buttonContainer);

        //setup schedule button
        scheduleButtonLayout=findViewById(R.id.scheduleButton);

        //setup previous button
        prevButton=findViewById(R.id.btnPrev);

        //setup checkbox QRcode and card
        qrCodeCheckBox = findViewById(R.id.cbQRcode);
        cardCheckBox = findViewById(R.id.cbCard);

        //setup Access List
        barrierRecyclerView = findViewById(R.id.barrierList);

        //NoteSetup
        cardNote = findViewById(R.id.tvCardNote);

        //Meeting Duration Spinner
        durationSpinner = findViewById(R.id.spinnerDuration);


        accessPointListLayout=findViewById(R.id.llAccessPointList);
        emptyView=findViewById(R.id.empty);

        //CardView
        grantAccessCardView=findViewById(R.id.grantAccessCardView);

        //Contact Button
        contactButton = findViewById(R.id.contactButton);

        //Additional Info Views
        additionalInfoInput = findViewById(R.id.tvAdditionalInfo);
        additionalInfoCount = findViewById(R.id.hostAddInfoCount);
        additionalInfoLayout = findViewById(R.id.additionalInfoLayout);

        //Font Setup
        addVisitorText.setTypeface(AppUtils.boldTypeface);
        countryCodePicker.setTypeFace(AppUtils.mediumTypeface);
        phoneInput.setTypeface(AppUtils.mediumTypeface);
        nameInput.setTypeface(AppUtils.mediumTypeface);
        emailInput.setTypeface(AppUtils.mediumTypeface);
        proceedButtonText.setTypeface(AppUtils.mediumTypeface);
        meetingWithSpinner.setTypeface(AppUtils.mediumTypeface);
        purposeSpinner.setTypeface(AppUtils.mediumTypeface);
        visitingText.setTypeface(AppUtils.mediumTypeface);
        qrCodeCheckBox.setTypeface(AppUtils.mediumTypeface);
        cardCheckBox.setTypeface(AppUtils.mediumTypeface);
        timeText.setTypeface(AppUtils.mediumTypeface);

         //Make layout Visible & Invisible as per the requirements
        phoneLayout.setVisibility(View.GONE);
        nameLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.GONE);
        purposeLayout.setVisibility(View.GONE);
        durationLayout.setVisibility(View.GONE);
        contactButton.setVisibility(View.VISIBLE);

        // Links the picker to phoneInput, so isValid and getNumber in validateForm and
        // submitSchedule read this field.
        countryCodePicker.registerPhoneNumberTextView(phoneInput);

        AppUtils.switchCountryCode(countryCodePicker);

        accessPointList = new ArrayList<>();
        // Created before the adapter, since the adapter receives this activity and its checkbox
        // callbacks add to this array.
        permissionsToAdd = new org.json.JSONArray();
        accessPointAdapter = new ScheduleAdapter(this, accessPointList, this);

        barrierRecyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        barrierRecyclerView.setItemAnimator(new DefaultItemAnimator());
        barrierRecyclerView.setAdapter(accessPointAdapter);

        setProgressVisible(false);
        setSupportActionBar(toolbar);
        try{
            getSupportActionBar().setTitle("");}
        catch (NullPointerException e){
            e.printStackTrace();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbarTitle=findViewById(R.id.toolTitle);
        toolbarTitle.setText(getString(R.string.new_visitor));

        //Calender
        calendar = Calendar.getInstance();
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedDay = calendar.get(Calendar.DATE);
        selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
        selectedMinute = calendar.get(Calendar.MINUTE);

        // Only visibility depends on this setting; submitSchedule sends hostAdditionalInfo either
        // way.
        if(featureSettings.isAdditionalInfoEnabled())
            additionalInfoLayout.setVisibility(View.VISIBLE);
        else
            additionalInfoLayout.setVisibility(View.GONE);

        //hostAdditionalInfo
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows how many of 120 characters are left: 20 typed leaves "100". Pasted or
                // typed newlines are stripped. The setText call fires this listener again, but the
                // new text has no newline, so it stops there, and the cursor is moved to the end.
                additionalInfoCount.setText(String.valueOf(120 - s.length()));
                String text = s.toString();
                if(text.contains("\n")) {
                    temp = text.replace("\n", "");
                    additionalInfoInput.setText(temp);
                    additionalInfoInput.setSelection(temp.length());
                }
            }
            String temp;
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        additionalInfoInput.addTextChangedListener(textWatcher);

        // Built on durationLabels, so spinner positions line up with durationMinutes.
        ArrayAdapter<String> durationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, durationLabels);
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(durationAdapter);
        durationSpinner.setTypeface(AppUtils.regularTypeface);
        durationSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner spinner, View view, int position, long id) {
                // Maps the spinner position to minutes: position 0 gives 15 and position 5 gives
                // 480.
                meetingDuration = durationMinutes[position];
            }

            @Override
            public void onNothingSelected(MaterialSpinner spinner) {
            }
        });

        // Reveals the enabled fields and starts the form-data request. The labels are then filled
        // from the seeded date and time, using the same formats as onDateSet and onTimeSet.
        setupFormFields();
        Date date = AppUtils.parseDate(selectedDay + "-" + (selectedMonth + 1) + "-" + selectedYear, "d-M-yyyy");
        visitingText.setText(AppUtils.formatDate(date, "EEEE, dd MMMM, yyyy"));
        timeText.setText(formatTime(selectedHour, selectedMinute));

        toolbarTitle.setTypeface(AppUtils.mediumTypeface);
        toolbar.setNavigationOnClickListener(this::onBackClick);
        contactButton.setOnClickListener(this::onContactClick);
        // The button label matches what onProceedClick will do: switch steps in the proceed flow,
        // or submit at once otherwise.
        String btnText=isProceedFlow?"Proceed":"Schedule";
        proceedButtonText.setText(btnText);
        dateLayout.setOnClickListener(this::onDateClick);
        timeLayout.setOnClickListener(this::onTimeClick);

        //checkBox Listener
        qrCodeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                qrAccess = b;
                updateAccessPointList();
            }
        });

        cardCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                cardAccess = b;
                updateAccessPointList();
                // The card note is shown only while card access is checked.
                cardNote.setVisibility(cardAccess? View.VISIBLE : View.GONE);
            }
        });

        // Returns to the visitor-detail step and hides the schedule button, so scheduling needs a
        // fresh, validated Proceed.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonContainer.setVisibility(View.GONE);
                visitorDetailLayout.setVisibility(View.VISIBLE);
                grantAccessLayout.setVisibility(View.GONE);
                contactButton.setVisibility(View.VISIBLE);
            }
        });
        proceedButton.setOnClickListener(this::onProceedClick);
        scheduleButtonLayout.setOnClickListener(this::onScheduleClick);
    }

    /**
     * On a grant, opens the phone contact picker. On a denial, or an empty result array, it shows
     * a warning and the contact fields stay as they were.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CONTACT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
                    // onActivityResult reads the picked row under REQUEST_CODE_PICK_CONTACT.
                    startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
                } else {
                    new SnackbarFactory().createWarningSnackbar(this, coordinatorLayout, "Contacts permission was denied!").show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The list shows while either access mode is checked. With no access points it shows the empty
     * view and returns without changing the card height. More than 7 points fixes the card at 1300
     * pixels, so 8 points give 1300 and 7 give WRAP_CONTENT. With both modes unchecked the list
     * hides and the card wraps its content.
     */
    public void updateAccessPointList(){
        if(qrAccess || cardAccess){
            accessPointListLayout.setVisibility(View.VISIBLE);
            if(accessPointList.size() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
                return;
            }
            else{
                emptyView.setVisibility(View.GONE);
                if(accessPointList.size()>7){
                    setGrantAccessHeight(1300);
                    return;
                }
            }
            setGrantAccessHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        else{
            accessPointListLayout.setVisibility(View.GONE);
            setGrantAccessHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Starts the form-data request first, then shows each field its setting enables. Fields hidden
     * in onCreate stay hidden when disabled.
     */
    public void setupFormFields(){

        loadFormData();

        if(featureSettings.isVisitorNameEnabled())
            nameLayout.setVisibility(View.VISIBLE);

        if(featureSettings.isVisitorPhoneEnabled())
            phoneLayout.setVisibility(View.VISIBLE);

        if(featureSettings.isPurposeOfMeetingEnabled())
            purposeLayout.setVisibility(View.VISIBLE);

        if(featureSettings.isVisitorEmailEnabled())
            emailLayout.setVisibility(View.VISIBLE);
        Log.d(logTag,"addVisitorFormSetup: "+featureSettings.isMeetingDurationEnabled());
        if(featureSettings.isMeetingDurationEnabled())
            durationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Parses "H:m" and reformats as "hh:mm a": hour 14 and minute 5 become "14:5" and then "02:05"
     * with the locale's PM marker.
     */
    public String formatTime(int hour, int minute) {
        Date time = AppUtils.parseDate(hour + ":" + minute, "H:m");
        return AppUtils.formatDate(time, "hh:mm a");
    }


    /**
     * The request is sent before the adapter is attached, but the response is handled later
     * through its callback, by which point purposeAdapter and the spinner adapter are in place.
     */
    public void loadFormData() {
        String url = ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl() + "/v2/visitorManagement/organisations/" + organisationId + "/visitors/schedule/formData";
        ApiClient.getInstance(getApplicationContext()).getUrl(url,result -> onFormDataResponse(result));

        purposeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, purposes);
        purposeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        purposeSpinner.setAdapter(purposeAdapter);
    }

    /**
     * On success, the loading layout slides up by its own height and fades over 300 ms, then
     * becomes GONE. The "message" object supplies purpose strings and access points; each access
     * point is mapped to AccessPoint with Gson and appended to the shared list. A JSONException
     * stops parsing silently, and items already added stay.
     */
    private void onFormDataResponse(ApiResult result) {
        if (result.isSuccess()) {
            loadingLayout.animate()
                    .translationY(-loadingLayout.getHeight())
                    .alpha(0)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });
            try {
                JSONObject jsonObject = result.getJson().getJSONObject("message");
                ArrayList<String> purposeList = new ArrayList<>();

                JSONArray meetingPurposesArray = jsonObject.getJSONArray("meetingPurposes");
                for (int i = 0; i < meetingPurposesArray.length(); i++)
                    purposeList.add(meetingPurposesArray.get(i).toString());

                setPurposes(purposeList);
                Gson jsonMapper = new Gson();

                JSONArray barriersArray = jsonObject.getJSONArray("accessPoints");
                for (int i = 0; i < barriersArray.length(); i++)
                    accessPointList.add(jsonMapper.fromJson(barriersArray.get(i).toString(), AccessPoint.class));
                accessPointAdapter.notifyDataSetChanged();

            } catch (JSONException e) {

            }
        } else {
            // No JSON means no connectivity. The activity-level dialog can rerun loadFormData,
            // which sends the request again and builds a new purpose adapter over the same list.
            if (result.getJson() == null)
                NoConnectivityDialogs.showInActivity(this, this::loadFormData);
            else {
                Exception error = new Exception(result.getJson().optString("message"));
                new SnackbarFactory().createWarningSnackbar(this, coordinatorLayout, error.getMessage()).show();
            }
        }
    }
}
