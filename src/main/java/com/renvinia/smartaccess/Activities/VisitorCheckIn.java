/*
 * Runs a visitor check-in flow on a single screen: phone entry, OTP verification and visitor
 * details come first, then optional profile photo, terms, government ID and health declaration
 * steps, and finally a multipart submission. The step is tracked both by the currentStep title
 * string, which goToNextStep branches on, and by currentStepIndex, which the previous button walks
 * back through. The OTP verification response fills the purpose and host spinners and the health
 * answers, and it supplies the visitor and meeting ids used in the submit URL; for invited
 * visitors it also prefills and locks the meeting fields. Camera, gallery and signature images are
 * scaled, JPEG-compressed and written to files in app storage, then collected in attachments,
 * which submitCheckIn posts with the requestBody map.
 */
package com.renvinia.smartaccess.Activities;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.google.gson.internal.bind.SqlDateTypeAdapter;

import app.main.AppUtils;
import app.main.EmailValidator;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

import app.model.CovidSymptoms;
import app.model.User;
import app.model.UserAccount;
import app.model.VisitorTypes;
import app.model.VisitorRequest;
import app.model.VisitorSettings;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.kyanogen.signatureview.SignatureView;
import com.pelnetro.smartaccess.R;
import com.mukesh.OtpView;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.tiper.MaterialSpinner;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import app.session.SessionManager;

/**
 * One activity holds every step; each show*Step method swaps which layout is visible and sets the
 * step fields. Which optional steps appear is decided at each transition by the VisitorSettings
 * flags read in onCreate.
 */
public class VisitorCheckIn extends BaseActivity {
    private CoordinatorLayout mainLayout;
    private Toolbar toolbar;
    private TextView toolTitle;
    private LinearLayout phoneStepLayout;
    private LinearLayout otpStepLayout;
    private LinearLayout detailProceedButton;
    private Button resendButton;
    private LinearLayout loadingLayout;
    private View progressSpinner;
    private TextView stepTitle;

    private LinearLayout visitorDetailLayout;
    private LinearLayout phoneLayout;
    private LinearLayout nameLayout;
    private LinearLayout emailLayout;
    private LinearLayout purposeLayout;
    private LinearLayout personToMeetLayout;
    private LinearLayout profilePictureLayout;
    ArrayList<String> purposeOptions = new ArrayList<>();
    ArrayList<User> personOptions = new ArrayList<>();

    private LinearLayout timeLayout;
    private TextView timeText;

    private LinearLayout durationLayout;
    private MaterialSpinner durationSpinner;
    private LinearLayout dateLayout;
    private TextView dateText;
    private LinearLayout termsLayout;
    private LinearLayout govtIdLayout;
    private LinearLayout covidLayout;
    private ImageView signatureImageView;
    private TextView visitingText;
    private RelativeLayout buttonContainer;
    private LinearLayout profileButton;
    private LinearLayout termsButton;
    private LinearLayout govtProofButton;
    private LinearLayout covidFormButton;
    private MaterialButton prevButton;
    private RelativeLayout uploadProfileLayout;
    private CircleImageView profileImage;
    private ImageButton profileCameraButton;
    private MaterialButton retakeButton;
    private LinearLayout retakeLayout;

    private TextView termsTextView;
    private CheckBox termsCheckBox;
    private TextView termsErrorText;

    private LinearLayout browseLayout;
    private LinearLayout takePictureLayout;
    private LinearLayout selectedGovtIdLayout;
    private TextView govtIdFileName;

    private ImageView clearGovtIdButton;

    private RadioGroup feverGroup;
    private RadioGroup coughGroup;
    private RadioGroup breathGroup;
    private RadioGroup soreThroatGroup;

    private RadioButton cameInContactYes;
    private RadioButton cameInContactNo;

    private TextView signatureLabel;
    private LinearLayout signatureLayout;

    private TextView photoErrorText;
    private TextView govtIdErrorText;
    private TextView signDocumentErrorText;
    private TextView otpErrorText;


    private EditText nameInput;
    private EditText phoneInput;
    private EditText secondPhoneInput;
    private EditText emailInput;
    private CountryCodePicker countryCodePicker;
    private CountryCodePicker detailCountryCodePicker;
    private OtpView otpView;

    private LinearLayout additionalInfoLayout;
    private EditText additionalInfoEditText;
    private TextView hostAddInfoCount;

    private MaterialSpinner personToMeetSpinner;
    private MaterialSpinner purposeSpinner;

    /**
     * Step numbers used by the previous button: 1 phone, 2 OTP, 3 details, 4 profile photo, 5
     * terms, 6 government ID, 7 health declaration.
     */
    private int currentStepIndex = 1;
    private ArrayAdapter purposeAdapter;
    private ArrayAdapter personAdapter;
    /**
     * Receives the same visitDate string as requestBody when leaving the details step; in this
     * class it is only read by a log line after a profile capture.
     */
    JSONObject visitDateBody = new JSONObject();

    /**
     * Session
     **/
    private UserAccount sessionConfig;
    private VisitorSettings formConfig;
    /**
     * Used as a path segment in every request URL built here (generateOtp, verifyOtp and the
     * check-in submission).
     */
    private int organisationId;
    private int siteId;
    /**
     * Base64 text of the terms document from the visitor settings; onCreate decodes it once into
     * termsContent.
     */
    private String termsBase64;
    private String termsContent;

    /**
     * Date and Time
     **/
    private Calendar calendar;
    /**
     * Chosen visit date and time, initialised to now in onCreate. visitMonth is zero-based like
     * Calendar and DatePicker, so it is passed to Calendar.set unchanged but gets +1 wherever it
     * is formatted as text.
     */
    private int visitYear, visitMonth, visitDay;
    private int visitHour, visitMinute;
    /**
     * Minutes taken from durationValues by the duration spinner; it stays 0 until a selection is
     * made, and validateDetails treats 0 as not selected.
     */
    private int meetingDuration;

    /**
     * Both are parsed from the OTP verification response and are needed by submitCheckIn:
     * visitorInfo supplies the visitor id and meetingInfo the meeting id, both placed in the
     * submit URL.
     */
    private VisitorRequest visitorInfo;
    private VisitorRequest meetingInfo;
    private int meetingId;

    /**
     * Mirrors the terms checkbox; it gates the terms step's proceed button and is sent as
     * tAndCFormChecked on submit.
     */
    private boolean termsAccepted = false;

    /**
     * Written by every createImageFile call, so they always describe the most recently created
     * file; each caller also keeps its own field for its file.
     */
    String currentPhotoPath;
    File currentPhotoFile;
    private Uri cameraPhotoUri;
    private File cameraPhotoFile;
    /**
     * Files sent as multipart parts on submit, each tagged with a part name: visitorPhoto, photoId
     * or signature. Each successful capture, pick or signature appends a new entry.
     */
    List<AppUtils.Attachment> attachments = new ArrayList<>();

    //Profile Picture
    private File photoFile;
    private Uri photoUri;
    private File browsedFile;

    /**
     * Filled with the five health answers just before submission and sent as a JSON string under
     * covidData.
     */
    JSONObject covidDataJson = new JSONObject();

    /**
     * JPEG of the drawn signature, created when the signature dialog's done button is pressed.
     */
    private File signatureFile;
    private MaterialButton cancelSignButton, doneSignButton;
    private Dialog signatureDialog;
    SignatureView signatureView;
    private Dialog checkInDialog;
    private TextView statusMessageView;
    private TextView messageText;
    private ImageView dialogIcon;

    private MaterialButton closeButton;


    /**
     * Checks only READ_EXTERNAL_STORAGE, whatever the Android version; the request path below
     * chooses the permission by SDK level.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Routes the two government ID image sources. BROWSE opens the gallery at once if the
     * permission check passes; otherwise it asks for permission with code 1001, and
     * onRequestPermissionsResult opens the gallery once the grant arrives. CAMERA launches the
     * capture straight away.
     */
    private void requestImageSource(String source) {
        switch (source) {
            case "BROWSE": {
                if (hasStoragePermission()) {
                    pickImageFromGallery();
                } else {
                    List<String> permissions = new ArrayList<>();

                    // Android 13 (TIRAMISU) replaced broad storage reads with per-media
                    // permissions, so images need READ_MEDIA_IMAGES there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Android 13+
                        permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
                    } else {
                        // Android 12 and below
                        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }

                    // Runtime permission requests exist only from API 23 (M); below that nothing
                    // is requested and the gallery does not open from this branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(
                                permissions.toArray(new String[0]),
                                1001
                        );
                    }
                }
                break;
            }

            // An IOException from creating the target file is only printed, so the camera is then
            // not opened and the step stays unchanged.
            case "CAMERA": {
                try {
                    launchCameraIntentForId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Tag for this class's Log calls, taken from the simple class name.
     */
    private String logTag = VisitorCheckIn.class.getSimpleName();
    /**
     * Holds the title of the current step. goToNextStep and the proceed button compare against
     * these exact strings, so the titles set in the show*Step methods must match those
     * comparisons.
     */
    String currentStep = "Phone Verification";
    // Responsible for performing an action when the cancel button is clicked
    private void onCloseClicked(View view) {
        finish();
    }

    // Responsible for performing an action when the visiting date button is clicked
    private void onVisitingDateClicked(View view) {
        showDatePicker();
    }

    // Called when the visiting time button is clicked; does nothing
    private static void onVisitingTimeClicked(View view) {
    }

    // Responsible for performing an action when the Browse file button is clicked
    private void onBrowseClicked(View view) {
        Log.d(logTag,"pickImageFromGallery On Button clicked:");
        requestImageSource("BROWSE");
    }

    // Responsible for performing an action when the Take picture button is clicked
    private void onCameraClicked(View view) {
        requestImageSource("CAMERA");
    }

    /**
     * Creates a new, uniquely named empty file under the app's private files directory in
     * Pictures/. The name is JPEG_ plus a yyyyMMdd_HHmmss timestamp, and createTempFile inserts a
     * random part so two calls in the same second still get different files. The caller writes the
     * image bytes into it later.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        String fileName = "JPEG_" + timeStamp + "_";

        File picturesDir = new File(getFilesDir(), "Pictures/");
        if (!picturesDir.exists()) {
            picturesDir.mkdirs();
        }

        // createTempFile adds a generated number between the prefix and the .JPEG suffix, so files
        // are never overwritten.
        File imgFile = File.createTempFile(
                fileName,
                ".JPEG",
                picturesDir
        );

        // Side effect shared by every caller: these two fields are replaced on each call.
        currentPhotoPath = "file://" + imgFile.getAbsolutePath();
        currentPhotoFile = imgFile;
        Log.d(logTag,"Visitor Check-in currentPhotoPath "+ currentPhotoPath+" "+ currentPhotoFile);
        return imgFile;
    }

    /**
     * Handles the generateOtp reply in three ways. On success it slides the loading banner up,
     * fading it over 300 ms, and moves to the OTP step. A reply with no JSON body is treated as a
     * connectivity failure and offers a retry through requestOtp. Any other failure shows the
     * server's message field in a warning snackbar.
     */
    private void handleOtpResponse(ApiResult response) {
        if (response.isSuccess()) {
            // Hiding the view only in onAnimationEnd lets the slide-up play fully before the
            // layout collapses.
            loadingLayout.animate().translationY(-loadingLayout.getHeight()).alpha(0.0f).setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });
            showOtpStep();
        } else if (response.getJson() == null) {
            // The retry callback re-sends the OTP request with the number currently in the phone
            // field.
            NoConnectivityDialogs.showInActivity(this, this::requestOtp);
        } else {
            // optString returns an empty string when the message key is absent, so the snackbar
            // may be blank.
            Exception error = new Exception(response.getJson().optString("message"));
            new SnackbarFactory().createWarningSnackbar(this, mainLayout, error.getMessage()).show();
        }
    }

    // Responsible for performing an action when the date is selected from the date picker
    private void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Stores the picked date for goToNextStep, which combines it with visitHour and
        // visitMinute into visitDate.
        this.visitDay = dayOfMonth;
        this.visitMonth = month;
        this.visitYear = year;
        // DatePicker months start at 0, hence month + 1 for the d-M-yyyy text; for example month 0
        // and day 5 become "5-1-" followed by the year.
        Date d = AppUtils.parseDate(dayOfMonth + "-" + (month + 1) + "-" + year, "d-M-yyyy");
        String formatteddDate = AppUtils.formatDate(d, "EEEE, dd MMMM, yyyy");
        visitingText.setText(formatteddDate);
    }

    /**
     * Handles the verifyOtp reply, which carries everything the later steps need: purposes, hosts,
     * visitor types, health answers, and visitor and meeting records. A blocked visitor is
     * refused, one already checked in is told so, and everyone else moves to the details step with
     * fields prefilled according to whether they are returning or invited. On no JSON it offers a
     * retry of verifyOtp; on another failure it shows the server message.
     */
    private void handleVerifyOtpResponse(ApiResult response) {
        if (response.isSuccess()) {
            loadingLayout.animate().translationY(-loadingLayout.getHeight()).alpha(0.0f).setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            loadingLayout.setVisibility(View.GONE);
                        }
                    });
            try {
                // This Gson instance maps the response objects to model classes: java.sql.Date
                // fields use the SQL date adapter, and other Date fields are parsed with the
                // ISO-like pattern that includes milliseconds and zone.
                SqlDateTypeAdapter dateAdapter = new SqlDateTypeAdapter();
                Gson gson = new GsonBuilder().registerTypeAdapter(java.sql.Date.class, dateAdapter)
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
                JSONObject message = response.getJson().getJSONObject("message");
                Log.d("Visitor Checkin", "VERIFY OTP RESPONSE " + message);

                ArrayList<String> purposes = new ArrayList<>();
                // meetingPurposes is optional and falls back to an empty list, whereas users,
                // visitorTypes and covidData below use the get* accessors, so a missing key throws
                // JSONException. That exception is only printed, leaving the screen on the OTP
                // step.
                JSONArray purposeArray = message.optJSONArray("meetingPurposes");
                if (purposeArray == null) {
                    purposeArray = new JSONArray();
                }
                for (int i = 0; i < purposeArray.length(); i++) {
                    purposes.add(purposeArray.get(i).toString());
                }
                setPurposes(purposes);

                ArrayList<User> users = new ArrayList<>();
                // Users are converted one at a time through Gson from each object's JSON text,
                // keeping the order the server sent. The person spinner and the submit step index
                // into that order.
                JSONArray userArray = message.getJSONArray("users");
                for (int i = 0; i < userArray.length(); i++) {
                    users.add(gson.fromJson(userArray.getJSONObject(i).toString(), User.class));
                }
                setUsers(users);

                // The health answers are applied to the radio groups right away, before deciding
                // which branch to take, so they are set even for blocked or already checked-in
                // visitors.
                VisitorTypes visitorTypes = gson.fromJson(message.getJSONObject("visitorTypes").toString(), VisitorTypes.class);
                applyCovidData(gson.fromJson(message.getJSONObject("covidData").toString(), CovidSymptoms.class));

                // The blocked check comes first, so a visitor who is both blocked and already
                // checked in sees the blocked message. Either dialog ends the activity with
                // RESULT_OK when dismissed.
                if (visitorTypes.isBlocked()) {
                    Dialog dialog = new AlertDialog.Builder(this).setTitle("").setMessage(message.getString("message"))
                            .setPositiveButton(android.R.string.ok, null).show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                } else if (!visitorTypes.isAlreadyCheckedIn()) {
                    // Only this branch parses visitorInfo and meetingInfo, and only this branch
                    // reaches the details step. submitCheckIn therefore has its ids whenever the
                    // flow gets that far.
                    visitorInfo = gson.fromJson(message.getJSONObject("visitorInfo").toString(), VisitorRequest.class);
                    meetingInfo = gson.fromJson(message.getJSONObject("meetingInfo").toString(), VisitorRequest.class);
                    meetingId = meetingInfo.getMeetingId();
                    // Returning visitors get name and email filled in but left editable; the
                    // remaining fields are chosen as for a new visitor.
                    if (visitorTypes.isReturningVisitor()) {
                        nameInput.setText(visitorInfo.getVisitorName());
                        emailInput.setText(visitorInfo.getEmail());
                    } else if (visitorTypes.isInvitedVisitor()) {
                        // Pre-fill and lock the details of the scheduled meeting
                        nameInput.setText(visitorInfo.getVisitorName());
                        emailInput.setText(visitorInfo.getEmail());
                        nameInput.setEnabled(false);
                        emailInput.setEnabled(false);
                        additionalInfoEditText.setText(meetingInfo.getHostAdditionalInfo());
                        // Selects the spinner entry whose value equals the invited meeting's
                        // duration; for example, a duration of 120 matches index 3, "2 Hrs". The
                        // selection also fires the duration listener, which sets meetingDuration.
                        // If no value matches, nothing is selected.
                        if (formConfig.isMeetingDurationEnabled()) {
                            durationSpinner.setEnabled(false);
                            // The loop does not stop at a match; with duplicate values the last
                            // matching index wins. The same holds for the purpose and host loops
                            // below.
                            for (int i = 0; i < durationValues.length; i++) {
                                if (meetingInfo.getMeetingDuration() == durationValues[i]) {
                                    durationSpinner.setSelection(i);
                                }
                            }
                        }
                        if (formConfig.isPurposeOfMeetingEnabled()) {
                            purposeSpinner.setEnabled(false);
                            for (int i = 0; i < purposes.size(); i++) {
                                if (meetingInfo.getMeetingPurpose().equals(purposes.get(i))) {
                                    purposeSpinner.setSelection(i);
                                }
                            }
                        }
                        if (formConfig.isPersonToMeetEnabled()) {
                            personToMeetSpinner.setEnabled(false);
                            for (int i = 0; i < users.size(); i++) {
                                if (meetingInfo.getToMeet().getId() == users.get(i).getId()) {
                                    personToMeetSpinner.setSelection(i);
                                }
                            }
                        }
                        // The stored photo is Base64 image data. It is decoded in two passes: the
                        // first reads only the dimensions, and the second decodes at the reduced
                        // sample size so the thumbnail does not load the full image.
                        if (formConfig.isVisitorPhotoEnabled()) {
                            if (visitorInfo.getVisitorPhoto() != null) {
                                byte[] photoBytes = Base64.decode(visitorInfo.getVisitorPhoto(), Base64.DEFAULT);
                                BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                                // Example: for a 1000x800 image the loop doubles to 2 (500 and 400
                                // both at least 80), then 4 (250 and 200), then 8 (125 and 100).
                                // It stops because 62 is below 80, so decoding at 8 yields about
                                // 125x100.
                                int sampleSize = 1;
                                boundsOptions.inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, boundsOptions);
                                // Halve the sample size while the image stays at least 80px on both sides
                                while (boundsOptions.outWidth / sampleSize / 2 >= 80 && boundsOptions.outHeight / sampleSize / 2 >= 80) {
                                    sampleSize *= 2;
                                }
                                // Tag "uploaded" lets the profile step's proceed button pass
                                // without a new capture. Tag "default" in the else branch makes it
                                // require one.
                                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                                decodeOptions.inSampleSize = sampleSize;
                                Bitmap photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, decodeOptions);
                                profileImage.setImageBitmap(photo);
                                profileImage.setTag("uploaded");
                            } else {
                                Drawable drawable = profileImage.getContext().getResources().getDrawable(R.drawable.profile);
                                profileImage.setImageDrawable(drawable);
                                profileImage.setTag("default");
                            }
                        }
                        // Invited visitors keep the scheduled date and time, so the pickers are
                        // hidden and visitYear through visitMinute keep their onCreate values,
                        // which is now.
                        dateLayout.setVisibility(View.GONE);
                        timeLayout.setVisibility(View.GONE);
                    }
                    showVisitorDetailStep();
                } else {
                    // The server's own message is preferred; a fixed explanation is used only when
                    // the message key is missing.
                    String text = message.has("message") ? message.getString("message")
                            : "This visitor has already checked-in. Please check the visitor logs for the status.";
                    Dialog dialog = new AlertDialog.Builder(this).setTitle("").setMessage(text).setPositiveButton(android.R.string.ok, null).show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (response.getJson() == null) {
            // Retrying calls verifyOtp again with the same number and OTP, which also rebuilds the
            // spinner adapters.
            NoConnectivityDialogs.showInActivity(this, this::verifyOtp);
        } else {
            Exception error = new Exception(response.getJson().optString("message"));
            new SnackbarFactory().createWarningSnackbar(this, mainLayout, error.getMessage()).show();
        }
    }

    /**
     * Handles the multipart check-in reply. Success reads the nested message.message text and
     * failure reads the top-level message; both go to the result dialog, which finishes the
     * activity. A reply with no JSON body offers a retry that re-submits. A malformed body shows
     * the parse error in a snackbar instead.
     */
    private void handleCheckInResponse(ApiResult response) {
        Log.d("Visitor Checkin", "Success response" + response.getJson() + " " + response.isSuccess());
        // Hidden before branching so the spinner stops in every outcome, including the retry path,
        // where submitCheckIn shows it again.
        setLoading(false);
        if (response.isSuccess()) {
            try {
                JSONObject message = response.getJson().getJSONObject("message");
                showCheckInResult(message.getString("message"), true);
                Log.d("Visitor Checkin", "Response" + message.getString("message"));
            } catch (JSONException e) {
                Exception error = new Exception(e.getLocalizedMessage());
                new SnackbarFactory().createWarningSnackbar(this, mainLayout, error.getMessage()).show();
                e.printStackTrace();
            }
        } else if (response.getJson() == null) {
            NoConnectivityDialogs.showInActivity(this, this::submitCheckIn);
        } else {
            try {
                showCheckInResult(response.getJson().getString("message"), false);
            } catch (JSONException e) {
                Exception error = new Exception(e.getLocalizedMessage());
                new SnackbarFactory().createWarningSnackbar(this, mainLayout, error.getMessage()).show();
                e.printStackTrace();
            }
        }
    }

    // Opens the camera for the visitor's profile picture
    private void startProfileCapture() throws IOException {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoFile = createImageFile();
        // The FileProvider URI lets the camera app write the full-size photo into this app's
        // private file. onActivityResult code 1002 then reads it back from photoUri and rewrites
        // photoFile with the compressed version.
        photoUri = FileProvider.getUriForFile(this, "com.pelnetro.smartaccess.fileprovider", photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 1002);
    }

    // Opens the camera for the government id
    private void launchCameraIntentForId() throws IOException {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraPhotoFile = createImageFile();
        // Same flow as the profile capture but with separate fields and request code 1003, so a
        // profile photo and an ID photo can be in progress without overwriting each other's file
        // reference.
        cameraPhotoUri = FileProvider.getUriForFile(this, "com.pelnetro.smartaccess.fileprovider", cameraPhotoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
        startActivityForResult(intent, 1003);
    }

    /**
     * These setters only change the checked radio button; the boolean fields that submitCheckIn
     * sends are set by applyCovidData or by the click handlers.
     */
    private void setBreathlessness(boolean enabled) {
        breathGroup.check(enabled ? R.id.breathlesnessEnabled : R.id.breathlesnessDisabled);
    }

    private void setCameInContact(boolean enabled) {
        // The contact answer uses two standalone RadioButtons rather than a RadioGroup, so one is
        // checked directly. The other is unchecked in onCameInContactRadioButtonClicked, which
        // runs only on user clicks.
        Log.d(logTag, "setCameInContactEnabled: " + enabled);
        (enabled ? cameInContactYes : cameInContactNo).setChecked(true);
    }

    private void setCough(boolean enabled) {
        coughGroup.check(enabled ? R.id.coughEnabled : R.id.coughsDisabled);
    }

    private void setFever(boolean enabled) {
        feverGroup.check(enabled ? R.id.feverEnabled : R.id.feverDisabled);
    }

    private void setSoreThroat(boolean enabled) {
        soreThroatGroup.check(enabled ? R.id.soreThroatEnabled : R.id.soreThroatDisabled);
    }

    /**
     * Each failed rule throws with a user-facing message, and the proceed button shows it as a
     * snackbar. The first failure wins. Email must be present only when required, and its format is
     * checked whenever it is enabled and not empty, as it is then sent; name and the spinners only
     * when enabled.
     */
    private void validateDetails() throws Exception {
        if (formConfig.isVisitorNameEnabled() && (nameInput.getText() == null || nameInput.getText().toString().equals(""))) {
            throw new Exception("Name field is empty");
        }
        if (formConfig.isVisitorEmailRequired()) {
            if (emailInput.getText() == null || emailInput.getText().toString().equals("")) {
                throw new Exception("Email field is empty");
            }
            if (emailInput.getText() != null && !EmailValidator.isValidEmail(emailInput.getText().toString())) {
                throw new Exception("Email is invalid");
            }
        }
        // This check covers the optional-email case: any non-empty address is format-checked even
        // when email is not required, because goToNextStep sends whatever is typed.
        if (formConfig.isVisitorEmailEnabled() && emailInput.getText() != null && !emailInput.getText().toString().equals("")
                && !EmailValidator.isValidEmail(emailInput.getText().toString()))
            throw new Exception("Email is invalid");
        if (formConfig.isPurposeOfMeetingEnabled() && purposeSpinner.getSelection() < 0) {
            throw new Exception("Purpose not specified");
        }
        if (formConfig.isPersonToMeetEnabled() && personToMeetSpinner.getSelection() < 0) {
            throw new Exception("Person to meet not specified");
        }
        // timeText is filled with the current time in onCreate and no picker in this class changes
        // it.
        if (timeText.getText().toString().trim().isEmpty()) {
            throw new Exception("Visiting time not selected");
        }
        // meetingDuration is 0 until the duration spinner reports a selection, including the
        // automatic selection made for invited visitors.
        if (formConfig.isMeetingDurationEnabled() && meetingDuration == 0) {
            throw new Exception("Meeting duration not selected");
        }
    }

    /**
     * Runs only on the phone step, through the proceed button. The empty check is followed by the
     * country code picker's own validation of the number in phoneInput, which onCreate registers
     * with the picker.
     */
    private void validatePhone() throws Exception {
        if (formConfig.isVisitorPhoneEnabled() && phoneInput.getText() == null || phoneInput.getText().toString().equals("")) {
            throw new Exception("Phone field is empty");
        }
        if (!countryCodePicker.isValid()) {
            throw new Exception("Phone number is invalid");
        }
    }

    /**
     * Builds the time as text and reformats it to 12-hour form; for example, hour 14 and minute 5
     * become "14:5", shown as "02:05 PM".
     */
    public String formatTime(int hour, int minute) {
        return AppUtils.formatDate(AppUtils.parseDate(hour + ":" + minute, "H:m"), "hh:mm a");
    }

    /**
     * Posts the picker's full number to the generateOtp endpoint; the response goes to
     * handleOtpResponse. It is used by the first proceed press, the resend button and the
     * connectivity retry. A JSONException while building the body is only printed, so the request
     * is still sent.
     */
    public void requestOtp() {
        JSONObject body = new JSONObject();
        try {
            // getNumber comes from the picker, which combines the selected country code with the
            // registered phoneInput text. verifyOtp sends the same value, so the two requests
            // match.
            body.put("phoneNumber", countryCodePicker.getNumber());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(logTag,"Visitor Check-in  generateOtp: "+body);
        String url = ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl() + "/v2/visitorManagement/organisations/" + organisationId + "/visitors/generateOtp/mobileApp";
        ApiClient.getInstance(getApplicationContext()).postJson(url, body, response -> handleOtpResponse(response));
    }

    // Responsible for showing the date picker dialog
    public void showDatePicker() {
        // Opens on the currently stored visit date. onDateSet records the choice and updates
        // visitingText.
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                (view, year, month, dayOfMonth) ->
                        onDateSet(view, year, month, dayOfMonth),
                visitYear,
                visitMonth,
                visitDay
        );

        // Set minimum date to Date.now()
        datePickerDialog.getDatePicker().setMinDate(new Date().getTime());

        datePickerDialog.show();
    }


    /**
     * Builds a fresh dialog on each call, so a new signature is drawn from scratch. Touching the
     * pad enables Done, and Cancel clears the pad and disables Done again. Done shows the drawing
     * on the covid step, saves a compressed JPEG and adds it as the signature attachment.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showSignatureDialog() {
        signatureDialog = new Dialog(this);
        signatureDialog.setContentView(R.layout.dialog_visitor_signature);
        signatureDialog.setCanceledOnTouchOutside(false);

        cancelSignButton = (MaterialButton) signatureDialog.findViewById(R.id.signCancelBtn);
        doneSignButton = (MaterialButton) signatureDialog.findViewById(R.id.signDoneBtn);
        signatureView = (SignatureView) signatureDialog.findViewById(R.id.signature_view);

        // The listener returns the view's own onTouchEvent result, so the pad still receives the
        // stroke. performClick keeps accessibility click handling in step with touches.
        signatureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                doneSignButton.setEnabled(true);
                v.performClick();
                // Returning what the view's handler returns keeps the drawing gestures working;
                // returning true here would consume events without drawing.
                return v.onTouchEvent(event);
            }
        });

        cancelSignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clearCanvas();
                doneSignButton.setEnabled(false);
            }
        });

        // Setting the image on signatureImageView is what the covid step's proceed check looks at:
        // a null drawable there means no signature.
        doneSignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureLabel.setText("Signature:");
                Bitmap mSignatureLayoutBitmap = signatureView.getSignatureBitmap();
                signatureImageView.setImageBitmap(mSignatureLayoutBitmap);
                signDocumentErrorText.setVisibility(View.GONE);

                try {
                    // The signature is stretched to 640x640 without filtering and written as JPEG
                    // at quality 11 on Bitmap.compress's 0–100 scale. The compressed bytes are
                    // buffered in memory and then written to the new file.
                    signatureFile = createImageFile();
                    Bitmap scaledBitmap =
                            Bitmap.createScaledBitmap(mSignatureLayoutBitmap, 640, 640, false);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 11, bos);

                    FileOutputStream fos = new FileOutputStream(signatureFile);
                    fos.write(bos.toByteArray());
                    fos.flush();
                    fos.close();
                    // Reached only if writing succeeded. On IOException the error is printed and
                    // the dialog still closes, leaving the preview set but adding no attachment.
                    attachments.add(new AppUtils.Attachment("signature", "image/jpeg", signatureFile));

                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                signatureDialog.dismiss();
            }
        });

        signatureDialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        signatureDialog.show();

        // Applied after show(), it makes the dialog as wide as the screen, with height wrapping
        // its content; the transparent window background lets the layout's own shape show.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        signatureDialog.getWindow()
                .setLayout(width, height);
    }

    /**
     * Shows the outcome of submission with a success or failure icon, title and colour, plus the
     * server's message. Dismissing it by any means ends the activity with RESULT_OK, whether or
     * not check-in succeeded.
     */
    public void showCheckInResult(String message, boolean checkedIn) {
        checkInDialog = new Dialog(this);
        checkInDialog.setContentView(R.layout.dialog_visitor_check_in);
        checkInDialog.setCanceledOnTouchOutside(false);

        closeButton = (MaterialButton) checkInDialog.findViewById(R.id.closeBtn);
        messageText = (TextView) checkInDialog.findViewById(R.id.tvMessage);
        dialogIcon = (ImageView) checkInDialog.findViewById(R.id.icon);
        statusMessageView = (TextView) checkInDialog.findViewById(R.id.tvStatusMessage);

        // checkedIn is true only from the success branch of handleCheckInResponse.
        if(checkedIn){
            dialogIcon.setImageResource(R.drawable.success);
            statusMessageView.setText("Successfully Checked-in");
            statusMessageView.setTextColor(getResources().getColor(R.color.colorGreen));
        }else{
            dialogIcon.setImageResource(R.drawable.failed);
            statusMessageView.setText("Check-in failed");
            statusMessageView.setTextColor(getResources().getColor(R.color.colorRed));
        }
        messageText.setText(message);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInDialog.dismiss();
            }
        });

        // setCanceledOnTouchOutside(false) above leaves the close button (or back) as the ways to
        // dismiss, and both reach this listener.
        checkInDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent();
                // Activity finished ok
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        checkInDialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        checkInDialog.show();

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        checkInDialog.getWindow()
                .setLayout(width, height);
    }

    /**
     * Form fields collected across steps and sent as multipart text parts. It is a field, so
     * values set on the details step survive the later steps. Going back and forward replaces keys
     * but never removes them, for example an email that was later cleared.
     */
    HashMap<String, String> requestBody = new HashMap<>();

    /**
     * Moves the flow forward from currentStep. The phone and OTP steps send their requests. The
     * details step copies enabled fields into requestBody. The steps from details onward pick the
     * next enabled optional step in the fixed order photo, terms, ID, covid, or submit when none
     * remain. Callers run the step's own validation first.
     */
    public void goToNextStep() {
        Log.d(logTag,"Visitor Check-in onClick: TOP "+ currentStep);
        if (currentStep.equals("Phone Verification")) {
            Log.d(logTag,"Visitor Check-in onClick:  GENERATE OTP CALLED");
            requestOtp();
        } else if (currentStep.equals("OTP Verification")) {
            // The OTP step has no validation in the proceed button, so the empty-code check
            // happens here and stops before any request.
            if (otpView.getText() == null || otpView.getText().toString().equals("")) {
                otpErrorText.setVisibility(View.VISIBLE);
                return;
            }else{
                otpErrorText.setVisibility(View.GONE);
            }
            verifyOtp();
        }else if (currentStep.equals("Visitor detail")){
            try {
                // The detail picker carries the number verified earlier, since
                // showVisitorDetailStep copies it and disables editing.
                if (formConfig.isVisitorPhoneEnabled()) requestBody.put("phone", detailCountryCodePicker.getNumber());

                if (formConfig.isVisitorNameEnabled()) requestBody.put("visitorName", nameInput.getText().toString());

                if (formConfig.isVisitorEmailEnabled() && (emailInput.getText() != null && !emailInput.getText().toString().equals(""))) requestBody.put("email", emailInput.getText().toString());

                // Relies on validateDetails having rejected a negative selection; the selection
                // index maps straight into purposeOptions because the adapter wraps that same
                // list.
                if (formConfig.isPurposeOfMeetingEnabled()) requestBody.put("meetingPurpose", purposeOptions.get(purposeSpinner.getSelection())); // use selected item

                if (formConfig.isMeetingDurationEnabled()) requestBody.put("meetingDuration", String.valueOf(meetingDuration));

                // The host is sent as the selected user's id, looked up in personOptions by the
                // spinner's position.
                if (formConfig.isPersonToMeetEnabled()) requestBody.put("userId", String.valueOf(personOptions.get(personToMeetSpinner.getSelection()).getId()));

                // Additional info is sent only when non-empty and is not governed by a settings
                // flag here.
                if (additionalInfoEditText.getText() != null && !additionalInfoEditText.getText().toString().equals("") && additionalInfoEditText.getText().length() > 0)
                    requestBody.put("hostAdditionalInfo", additionalInfoEditText.getText().toString());

                // The date is sent with a numeric zone offset, for example "… 14:05:37 +0530".
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                Calendar c = Calendar.getInstance();
                // Calendar.set leaves seconds and milliseconds from the moment of getInstance, so
                // the seconds in visitDate are the current ones.
                c.set(visitYear, visitMonth, visitDay, visitHour, visitMinute);
                Date visitDate = c.getTime();
                requestBody.put("visitDate", dateFormat.format(visitDate));
                visitDateBody.put("visitDate", dateFormat.format(visitDate));

                Log.d(logTag,"Visitor Check-in onClick: VISITOR Request Body "+requestBody);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Photo comes first when enabled; the later steps are reached from the "Upload Profile
            // Picture" branch below.
            if (formConfig.isVisitorPhotoEnabled()){
                showProfilePictureStep();
            }else if (!formConfig.isTAndCFormEnabled()) {
                if (formConfig.isPhotoIdEnabled()){
                    showGovtIdStep();
                }else if (formConfig.isCovidEnabled()) {
                    showCovidStep();
                }else{
                    submitCheckIn();
                }
            } else {
                showTermsStep();
            }

        }else if (currentStep.equals("Upload Profile Picture")){
            // Same forward order as the details branch, minus the photo step already done.
            if (!formConfig.isTAndCFormEnabled()) {
                if (formConfig.isPhotoIdEnabled()){
                    showGovtIdStep();
                }else if (formConfig.isCovidEnabled()) {
                    showCovidStep();
                }else{
                    submitCheckIn();
                }
            } else {
                showTermsStep();
            }
        }else if (currentStep.equals("Terms & Conditions")){
            // From terms the order continues with government ID, then covid declaration, then
            // submission.
            if (formConfig.isPhotoIdEnabled()){
                showGovtIdStep();
            }else if (formConfig.isCovidEnabled()) {
                showCovidStep();
            }else{
                submitCheckIn();
            }
        }else if (currentStep.equals("Add your Government approved Id")){
            // The ID step moves on to the covid step if enabled, otherwise it submits.
            if (formConfig.isCovidEnabled()) {
                showCovidStep();
            }else{
                submitCheckIn();
            }
        }else if (currentStep.equals("Covid Declaration")){
            // A signature is required only on the covid step, detected through the preview image
            // set by the signature dialog.
            if (signatureImageView.getDrawable() == null){
                signDocumentErrorText.setVisibility(View.VISIBLE);
            }else{
                submitCheckIn();
                signDocumentErrorText.setVisibility(View.GONE);
            }

        }
        Log.d(logTag, "onClick: " + currentStep);
    }

    /**
     * Only the progress spinner is toggled here; the loading banner is hidden separately in the
     * OTP handlers.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) progressSpinner.setVisibility(View.VISIBLE);
        else progressSpinner.setVisibility(View.GONE);
    }


    /**
     * The resend button appears only from this step, and it calls requestOtp directly.
     */
    public void showOtpStep() {
        currentStepIndex = 2;
        currentStep = "OTP Verification";
        stepTitle.setText(currentStep);
        phoneStepLayout.setVisibility(View.GONE);
        otpStepLayout.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the button container, so the previous button is unavailable from the details step;
     * that layout has its own proceed button. It copies the verified country and number into the
     * details phone field and locks it so the submitted phone matches the verified one.
     */
    public void showVisitorDetailStep() {
        currentStepIndex = 3;
        currentStep = "Visitor detail";
        stepTitle.setVisibility(View.GONE);
        resendButton.setVisibility(View.GONE);
        otpStepLayout.setVisibility(View.GONE);
        visitorDetailLayout.setVisibility(View.VISIBLE);
        buttonContainer.setVisibility(View.GONE);
        // The details picker is set from the first picker's country so the copied digits are read
        // with the same code.
        detailCountryCodePicker.setCountryForNameCode(countryCodePicker.getSelectedCountryNameCode());
        secondPhoneInput.setText(phoneInput.getText());
        secondPhoneInput.setEnabled(false);
        detailCountryCodePicker.setClickable(false);
        detailCountryCodePicker.setTextColor(getResources().getColor(R.color.colorGrey));
    }



    /**
     * Each show*Step method hides only layouts of earlier steps. When moving backwards, the
     * previous button hides the current step's layout itself before calling these.
     */
    public void showProfilePictureStep() {
        currentStepIndex = 4;
        currentStep = "Upload Profile Picture";
        stepTitle.setVisibility(View.VISIBLE);
        stepTitle.setText(currentStep);
        visitorDetailLayout.setVisibility(View.GONE);
        profilePictureLayout.setVisibility(View.VISIBLE);
        buttonContainer.setVisibility(View.VISIBLE);
    }


    /**
     * termsContent is set once in onCreate from the decoded settings file.
     */
    public void showTermsStep() {
        currentStepIndex = 5;
        currentStep = "Terms & Conditions";
        stepTitle.setVisibility(View.VISIBLE);
        stepTitle.setText(currentStep);
        visitorDetailLayout.setVisibility(View.GONE);
        profilePictureLayout.setVisibility(View.GONE);
        termsLayout.setVisibility(View.VISIBLE);
        termsTextView.setText(termsContent);
        buttonContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Receives results for three request codes: 100 gallery pick for the ID, 1002 profile photo
     * capture, and 1003 ID photo capture. Each scales the image to 640x640, compresses it as JPEG
     * at quality 11, writes it to a file, updates the step's UI and appends an attachment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed captures and picks return here, leaving files created by
        // createImageFile empty and the step's UI unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The gallery result is only a content URI, so the image is copied into a new app-private
        // file before being attached.
        if (requestCode == 100) {
            Log.d(logTag, "Visitor Check-in Upload Govt Id BROWSE INSIDE : size");
            Uri selectedImageUri = data.getData();
            try {
                browsedFile = createImageFile();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                // Non-filtered scaling to a fixed 640x640, so images that are not square are
                // stretched.
                bitmap = Bitmap.createScaledBitmap(bitmap, 640, 640, false);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 11, bos);

                FileOutputStream fos = new FileOutputStream(browsedFile);
                fos.write(bos.toByteArray());
                fos.flush();
                fos.close();

                // length() / 1024 is integer division done before the float conversion, so the KB
                // value is truncated; for example 50,000 bytes shows as 48 KB.
                float fileSize = browsedFile.length() / 1024;
                String formattedFileName = "Image.jpeg (" + Math.round(fileSize) + " KB)";
                selectedGovtIdLayout.setVisibility(View.VISIBLE);
                govtIdFileName.setText(formattedFileName);
                govtIdErrorText.setVisibility(View.GONE);
                // Part name photoId is shared with the camera path (code 1003).
                attachments.add(new AppUtils.Attachment("photoId","image/jpeg",browsedFile));

                Log.d(logTag, "Visitor Check-in Upload Govt Id size " + browsedFile + " " + fileSize + " " + Math.round(fileSize));
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (requestCode == 1002) {
            Bitmap bitmap = null;
            try {
                // The camera wrote the full image to photoUri; it is read back and the same
                // photoFile is then overwritten with the compressed version.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);

                // Scale & Compress
                bitmap = Bitmap.createScaledBitmap(bitmap, 640, 640, false);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 11, bos);

                FileOutputStream fos = new FileOutputStream(photoFile);
                fos.write(bos.toByteArray());
                fos.flush();
                fos.close();

                    profileImage.setImageBitmap(bitmap);
                    // The tag change is what lets the profile step's proceed button accept the
                    // photo.
                    profileImage.setTag("uploaded");
                    retakeLayout.setVisibility(View.VISIBLE);
                    photoErrorText.setVisibility(View.GONE);
                    // Added only after the file is fully written; on IOException no attachment is
                    // added and no preview is set.
                    attachments.add(new AppUtils.Attachment("visitorPhoto", "image/jpeg", photoFile));

            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.d(logTag,"Visitor Check-in Upload profile "+ bitmap);
            Log.d(logTag,"Visitor Check-in onClick: VISITOR Request Body after upload profile "+visitDateBody);

        }else if (requestCode == 1003) {
            // ID Camera Request
            try {
                // 1. Get the bitmap from the Uri where the camera saved the file
                Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), cameraPhotoUri);

                // 2. Scale and compress
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, 640, 640, false);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 11, bos);

                // 3. Write to your designated target file
                FileOutputStream fos = new FileOutputStream(cameraPhotoFile);
                fos.write(bos.toByteArray());
                fos.flush();
                fos.close();

                // 4. Update UI
                float fileSize = cameraPhotoFile.length() / 1024;
                String formattedFileName = "Image.jpeg (" + Math.round(fileSize) + " KB)";

                selectedGovtIdLayout.setVisibility(View.VISIBLE);
                govtIdFileName.setText(formattedFileName);
                govtIdErrorText.setVisibility(View.GONE);

                // 5. Add to attachments
                attachments.add(new AppUtils.Attachment("photoId", "image/jpeg", cameraPhotoFile));

                Log.d(logTag, "Visitor Check-in Upload Govt Id size " + cameraPhotoFile + " " + fileSize + " " + Math.round(fileSize));

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Sets the answer from the clicked button's id; submitCheckIn reads these fields when building
     * covidData.
     */
    public void onBreathlesnessRadioButtonClicked(View view) {
        switch (view.getId()) {
            case R.id.breathlesnessEnabled:
                breathlessness = true;

                break;
            case R.id.breathlesnessDisabled:
                breathlessness = false;

                break;
        }
    }

    /**
     * The two contact buttons are not in a RadioGroup, so choosing one must uncheck the other
     * explicitly.
     */
    public void onCameInContactRadioButtonClicked(View view) {
        switch (view.getId()) {
            case R.id.cameInContactEnabled:
                cameInContact = true;
                cameInContactNo.setChecked(false);
                break;
            case R.id.cameInContactDisabled:
                cameInContact = false;
                cameInContactYes.setChecked(false);
                break;
        }
    }

    /**
     * Health answers sent on submit. They start false, are overwritten by applyCovidData from the
     * OTP response, and change with each radio click.
     */
    private boolean fever, cough, breathlessness, soreThroat, cameInContact;

    /**
     * Same pattern as the other answer handlers.
     */
    public void onCoughRadioButtonClicked(View view) {
        switch (view.getId()) {
            case R.id.coughEnabled:
                cough = true;

                break;
            case R.id.coughsDisabled:
                cough = false;

                break;
        }
    }


    /**
     * Labels and values must stay aligned by index, since the spinner position picks from
     * durationValues; for example, position 4, "4 Hrs", gives 240 minutes.
     */
    String[] durationLabels = {"15 Mins", "30 Mins", "60 Mins", "2 Hrs", "4 Hrs", "8 Hrs"};
    Integer[] durationValues = {15, 30, 60, 120, 240, 480};

    /**
     * Reads the session's organisation, site and visitor settings, binds all views, and sets the
     * initial visible fields and the visit date and time to now. It then wires every button to the
     * step logic. Visitor settings must be present before the first step, since every transition
     * and validation reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor_check_in);

        // The session account must already be loaded; organisation id, home site and visitor
        // settings all come from it.
        sessionConfig = SessionManager.getInstance().getUserAccount().getValue();
        organisationId = sessionConfig.getOrgId();
        siteId = sessionConfig.getUserInfo().getHomeSiteId();
        formConfig = sessionConfig.getVisitorSettings();
        // When the settings carry no terms file, a fixed message string is used in place of the
        // Base64 text.
        termsBase64 = formConfig.getTAndCFile() != null ? formConfig.getTAndCFile() : "Terms and condition file found null";
        Log.d(logTag,"onCreate: Terms and condition file TOP "+formConfig.toString());
        // Decoded once with the platform default charset; showTermsStep only displays the result.
        byte[] text = Base64.decode(termsBase64, Base64.DEFAULT);
        termsContent = new String(text);

        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy ");
        Date date = new Date();
        Log.d(logTag,"onCreate: Terms and condition file" + termsContent);
        mainLayout = findViewById(R.id.main);
        toolbar = findViewById(R.id.toolbar); // Attaching the layout to the toolbar object
        phoneStepLayout = findViewById(R.id.llPhone);
        otpStepLayout = findViewById(R.id.llOtp);
        detailProceedButton = findViewById(R.id.visitorDetailProceedBtn);
        resendButton = findViewById(R.id.resendButton);
        loadingLayout = findViewById(R.id.loading);
        progressSpinner = findViewById(R.id.progressSpinner);
        stepTitle = findViewById(R.id.stepTitle);
        visitorDetailLayout = findViewById(R.id.llVisitorDetail);
        phoneLayout = findViewById(R.id.phoneLinearLayout);
        nameLayout = findViewById(R.id.nameLinearLayout);
        emailLayout = findViewById(R.id.emailLinearLayout);
        purposeLayout = findViewById(R.id.llPurpose);
        personToMeetLayout = findViewById(R.id.llPersonToMeet);
        profilePictureLayout = findViewById(R.id.llUploadProfilePicture);

        timeText = findViewById(R.id.tvTime);
        durationSpinner = findViewById(R.id.spinnerDuration);
        dateLayout = findViewById(R.id.llDate);
        timeLayout = findViewById(R.id.llTime);
        durationLayout = findViewById(R.id.llDuration);
        termsLayout = findViewById(R.id.llTermsCondition);
        govtIdLayout = findViewById(R.id.llGovtId);
        covidLayout = findViewById(R.id.llCovidForm);
        signatureLabel = findViewById(R.id.tvSignature);
        visitingText = findViewById(R.id.tvVisiting);
        buttonContainer = findViewById(R.id.buttonContainer);
        profileButton = findViewById(R.id.profileButton);
        termsButton = findViewById(R.id.termsConditionButton);
        govtProofButton = findViewById(R.id.govtProofButton);
        covidFormButton = findViewById(R.id.covidFormButton);
        prevButton = findViewById(R.id.btnPrev);
        uploadProfileLayout = findViewById(R.id.llUploadProfile);
        profileImage = findViewById(R.id.profile_image);
        profileCameraButton = findViewById(R.id.profileCameraButton);
        retakeButton = findViewById(R.id.retakeButton);
        retakeLayout = findViewById(R.id.llRetakeButton);

        termsTextView = findViewById(R.id.tvTermsConditions);
        termsCheckBox = findViewById(R.id.cbTermsConditions);
        termsErrorText = findViewById(R.id.tvTermsConditionsErrorMessage);

        browseLayout = findViewById(R.id.llBrowseFile);
        takePictureLayout = findViewById(R.id.llTakePicture);
        selectedGovtIdLayout = findViewById(R.id.llSelectedGovtId);
        govtIdFileName = findViewById(R.id.tvSelectedGovtId);

        clearGovtIdButton = findViewById(R.id.cancelSelectedGovtIdButton);

        signatureImageView = findViewById(R.id.signatureImageView);

        feverGroup = findViewById(R.id.radioGroupFever);
        coughGroup = findViewById(R.id.radioGroupCough);
        breathGroup = findViewById(R.id.radioGroupBreathlesness);
        soreThroatGroup = findViewById(R.id.radioGroupSoreThroat);

        cameInContactYes = findViewById(R.id.cameInContactEnabled);
        cameInContactNo = findViewById(R.id.cameInContactDisabled);

        dateText = findViewById(R.id.tvDate);
        signatureLayout = findViewById(R.id.llSignature);

        photoErrorText = findViewById(R.id.errorText);
        govtIdErrorText = findViewById(R.id.govtIdErrorText);
        signDocumentErrorText = findViewById(R.id.signDocumentErrorText);
        otpErrorText = findViewById(R.id.otpErrorText);

        nameInput = findViewById(R.id.input_name);
        phoneInput = findViewById(R.id.input_phone);
        secondPhoneInput = findViewById(R.id.input_phone2);
        emailInput = findViewById(R.id.input_email);
        countryCodePicker = findViewById(R.id.ccp);
        detailCountryCodePicker = findViewById(R.id.detailCcp);
        otpView = findViewById(R.id.otpView);

        personToMeetSpinner = findViewById(R.id.spinnerPersonToMeet);
        purposeSpinner = findViewById(R.id.spinnerPurpose);
        additionalInfoLayout = findViewById(R.id.additionalInfoLayout);
        additionalInfoEditText = findViewById(R.id.tvAdditionalInfo);
        hostAddInfoCount = findViewById(R.id.hostAddInfoCount);

        // Keeps additional info on one line and shows how many of 120 characters remain.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter is computed before newlines are stripped. For example, typing Enter
                // after "abcd" first shows 115 for the length 5, then 116 after the stripped text
                // is set.
                hostAddInfoCount.setText(String.valueOf(120 - s.length()));
                String val = s.toString();

                // Calling setText from inside the watcher triggers onTextChanged again. The second
                // pass finds no newline, so it ends there.
                if (val.contains("\n")) {
                    val = val.replace("\n", "");
                    additionalInfoEditText.setText(val);

                    // Resetting the text moves the cursor to the start, so it is placed back at
                    // the end.
                    additionalInfoEditText.setSelection(val.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        additionalInfoEditText.addTextChangedListener(textWatcher);
        // Registering the fields lets each picker's getNumber and isValid read the typed digits.
        countryCodePicker.registerPhoneNumberTextView(phoneInput);
        AppUtils.switchCountryCode(countryCodePicker);
        detailCountryCodePicker.registerPhoneNumberTextView(secondPhoneInput);
        AppUtils.switchCountryCode(detailCountryCodePicker);
        // Every optional detail row starts hidden; updateFieldVisibility below shows those enabled
        // in the settings.
        phoneLayout.setVisibility(View.GONE);
        nameLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.GONE);
        purposeLayout.setVisibility(View.GONE);
        personToMeetLayout.setVisibility(View.GONE);
        durationLayout.setVisibility(View.GONE);
        buttonContainer.setVisibility(View.GONE);
        setLoading(false);

        setSupportActionBar(toolbar); // Setting toolbar as the ActionBar
        try {
            getSupportActionBar().setTitle("");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolTitle = findViewById(R.id.toolTitle);
        toolTitle.setText(getString(R.string.visitor_management));
        toolTitle.setTypeface(AppUtils.mediumTypeface);

        toolbar.setNavigationOnClickListener(view -> onCloseClicked(view));

        // Visit date and time default to the moment the screen opens; invited visitors keep these
        // because their pickers are hidden.
        calendar = Calendar.getInstance();
        visitYear = calendar.get(Calendar.YEAR);
        visitMonth = calendar.get(Calendar.MONTH);
        visitDay = calendar.get(Calendar.DAY_OF_MONTH);
        visitHour = calendar.get(Calendar.HOUR_OF_DAY);
        visitMinute = calendar.get(Calendar.MINUTE);

        dateText.setText("Date: " + dateFormat.format(date));
        // Same d-M-yyyy to long-date formatting as onDateSet, with the zero-based month shifted by
        // one.
        Date currentDate = AppUtils.parseDate(visitDay + "-" + (visitMonth + 1) + "-" + visitYear, "d-M-yyyy");
        String formattedDate = AppUtils.formatDate(currentDate, "EEEE, dd MMMM, yyyy");
        visitingText.setText(formattedDate);
        // Pre-filled, so validateDetails' time check passes without user input.
        timeText.setText(formatTime(visitHour, visitMinute));

        updateFieldVisibility();


        // Set an OnCheckedChangeListener for the custom checkbox
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The error text follows the box live, and the terms proceed button checks
                // termsAccepted again.
                termsAccepted = isChecked;

                if (termsAccepted){
                    termsErrorText.setVisibility(View.GONE);
                }else{
                    termsErrorText.setVisibility(View.VISIBLE);
                }

            }
        });

        ArrayAdapter<String> durationAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, durationLabels );
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(durationAdapter);
        durationSpinner.setTypeface(AppUtils.regularTypeface);

        durationSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner parent, View view, int position, long id) {
                // MaterialSpinner positions index durationLabels, so the same position picks the
                // minutes from durationValues.
                meetingDuration = durationValues[position];
            }

            @Override
            public void onNothingSelected(MaterialSpinner parent) {

            }
        });//end duration spinner selected


        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVisitingDateClicked(v);
            }
        });

        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVisitingTimeClicked(v);
            }
        });
        // Shared proceed button for the phone, OTP and details steps. Validation runs only for
        // phone and details, and the first failure's message appears as a snackbar without
        // advancing.
        detailProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (currentStep.equals("Phone Verification")) validatePhone();
                    else if(currentStep.equals("Visitor detail")) validateDetails();
                    goToNextStep();
                } catch (Exception e) {
                    new SnackbarFactory().createWarningSnackbar(getApplicationContext(), mainLayout, e.getMessage()).show();
                    e.printStackTrace();
                }
            }
        });
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "default" means no photo yet, whether set by the OTP handler or by the layout.
                if (profileImage.getTag().equals("default")){
                    photoErrorText.setVisibility(View.VISIBLE);
                }else{
                    photoErrorText.setVisibility(View.GONE);
                    goToNextStep();
                }
            }
        });
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms step advances only with the box ticked.
                if (termsAccepted){
                    termsErrorText.setVisibility(View.GONE);
                    goToNextStep();
                }else{
                    termsErrorText.setVisibility(View.VISIBLE);
                }
            }
        });
        govtProofButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible selected-file row means an ID image was attached; the clear button
                // hides the row, which makes this check fail until a new image is added.
                if (selectedGovtIdLayout.getVisibility() == View.VISIBLE){
                    govtIdErrorText.setVisibility(View.GONE);
                    goToNextStep();
                }else{
                    govtIdErrorText.setVisibility(View.VISIBLE);
                }
            }
        });
        // No check here: the covid step's signature requirement is enforced inside goToNextStep.
        covidFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextStep();
            }
        });

        // Walks back to the nearest enabled earlier step. The checks run in ascending order and
        // each branch moves to a lower index, so only one branch fires per click. Step 4 reaches
        // the details step, which hides this button's container.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(logTag, "Visitor Check-in onClick Prev button: Step " + currentStepIndex);
                //Go back based on the current step
                if (currentStepIndex == 4) {
                    profilePictureLayout.setVisibility(View.GONE);
                    showVisitorDetailStep();
                }
                // Back from terms: profile photo if enabled, otherwise details.
                if (currentStepIndex == 5) {
                    termsLayout.setVisibility(View.GONE);
                    if (formConfig.isVisitorPhotoEnabled())
                        showProfilePictureStep();
                    else
                        showVisitorDetailStep();
                }
                // Back from ID: the nearest enabled of terms, profile photo, then details.
                if (currentStepIndex == 6) {
                    govtIdLayout.setVisibility(View.GONE);
                    if (formConfig.isTAndCFormEnabled())
                        showTermsStep();
                    else if (formConfig.isVisitorPhotoEnabled()) {
                        showProfilePictureStep();
                    } else
                        showVisitorDetailStep();
                }
                // Back from covid: the nearest enabled of ID, terms, profile photo, then details.
                if (currentStepIndex == 7) {
                    covidLayout.setVisibility(View.GONE);
                    if (formConfig.isPhotoIdEnabled())
                        showGovtIdStep();
                    else if (formConfig.isTAndCFormEnabled())
                        showTermsStep();
                    else if (formConfig.isVisitorPhotoEnabled()) {
                        showProfilePictureStep();
                    }else
                        showVisitorDetailStep();
                }
            }
        });



        browseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBrowseClicked(v);
            }
        });

        takePictureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCameraClicked(v);
            }
        });

        signatureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignatureDialog();
            }
        });

        // Resend posts a new generateOtp request for the number in phoneInput, which stays bound
        // while the OTP step is shown.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestOtp();
            }
        });

        // The camera button, the image itself and the retake button all start the same profile
        // capture, each time into a new file.
        profileCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startProfileCapture();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startProfileCapture();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startProfileCapture();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Only hides the selected-file row.
        clearGovtIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedGovtIdLayout.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Same pattern as the other answer handlers.
     */
    public void onFeverRadioButtonClicked(View view) {
        switch (view.getId()) {
            case R.id.feverEnabled:
                fever = true;

                break;
            case R.id.feverDisabled:
                fever = false;

                break;
        }
    }

    /**
     * Acts only on request code 1001 from the BROWSE path; a denial does nothing, and the user can
     * tap browse again.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, which matches the single permission requested.
        if (requestCode == 1001 &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            pickImageFromGallery();
        }
    }

    /**
     * The pick result returns with request code 100 to onActivityResult, which copies the chosen
     * image into app storage.
     */
    private void pickImageFromGallery() {
        Log.d(logTag, "pickImageFromGallery:");
        Intent pickPhoto = new Intent(Intent.ACTION_PICK);
        pickPhoto.setType("image/*");
        startActivityForResult(pickPhoto, 100);

    }

    /**
     * Same pattern as the other answer handlers.
     */
    public void onSoreThroatRadioButtonClicked(View view) {
        switch (view.getId()) {
            case R.id.soreThroatEnabled:
                soreThroat = true;

                break;
            case R.id.soreThroatDisabled:
                soreThroat = false;

                break;
        }
    }


    /**
     * Hides every earlier step's layout but not its own successor's; the previous button hides the
     * covid layout itself when moving back here.
     */
    public void showGovtIdStep() {
        currentStepIndex = 6;
        currentStep = "Add your Government approved Id";
        stepTitle.setVisibility(View.VISIBLE);
        stepTitle.setText(currentStep);
        visitorDetailLayout.setVisibility(View.GONE);
        profilePictureLayout.setVisibility(View.GONE);
        termsLayout.setVisibility(View.GONE);
        govtIdLayout.setVisibility(View.VISIBLE);
        buttonContainer.setVisibility(View.VISIBLE);

    }

    /**
     * Last optional step; its proceed button requires a signature before submitCheckIn runs.
     */
    public void showCovidStep() {
        currentStepIndex = 7;
        currentStep = "Covid Declaration";
        stepTitle.setVisibility(View.VISIBLE);
        stepTitle.setText(currentStep);
        visitorDetailLayout.setVisibility(View.GONE);
        profilePictureLayout.setVisibility(View.GONE);
        termsLayout.setVisibility(View.GONE);
        govtIdLayout.setVisibility(View.GONE);
        covidLayout.setVisibility(View.VISIBLE);
        buttonContainer.setVisibility(View.VISIBLE);

    }


    /**
     * Copies the server's stored answers into the fields sent on submit and checks the matching
     * radio buttons so the form shows them.
     */
    public void applyCovidData(CovidSymptoms symptoms) {
        fever = symptoms.isFever();
        cough = symptoms.isCough();
        breathlessness = symptoms.isBreathlessness();
        soreThroat = symptoms.isSoreThroat();
        cameInContact = symptoms.isCameInContact();

        setFever(fever);
        setCough(cough);
        setBreathlessness(breathlessness);
        setSoreThroat(soreThroat);
        setCameInContact(cameInContact);
    }

    /**
     * The list is cleared and refilled in place because the adapter built in verifyOtp wraps this
     * same list object. The adapter must exist before this is called, which verifyOtp arranges.
     */
    public void setPurposes(ArrayList<String> purposeOptions) {
        this.purposeOptions.clear();
        this.purposeOptions.addAll(purposeOptions);
        purposeAdapter.notifyDataSetChanged();
    }

    /**
     * Same in-place refill for hosts. The spinner position then matches personOptions indices,
     * which goToNextStep and the invited-visitor selection rely on.
     */
    public void setUsers(ArrayList<User> personOptions) {
        this.personOptions.clear();
        this.personOptions.addAll(personOptions);
        personAdapter.notifyDataSetChanged();
    }

    /**
     * Sends the number and the code to the verifyOtp endpoint; handleVerifyOtpResponse handles the
     * reply. It also creates the purpose and host adapters over the shared option lists, which the
     * handler's setPurposes and setUsers call notifyDataSetChanged on.
     */
    public void verifyOtp() {
        JSONObject body = new JSONObject();
        try {
            body.put("phoneNumber", countryCodePicker.getNumber());
            // The OtpView's text is put into the JSON as is.
            body.put("otp", otpView.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(logTag,"Visitor Check-in  verifyOtp");
        String url = ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl() + "/v2/visitorManagement/organisations/" + organisationId + "/visitors/verifyOtp/mobileApp";
        // Adapters are rebuilt on every call, including connectivity retries, so the spinners
        // start with empty lists that the response then fills.
        ApiClient.getInstance(getApplicationContext()).postJson(url, body, response -> handleVerifyOtpResponse(response));

        // Set adapter to Purpose/PersonToMeet Spinner
        purposeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, purposeOptions);
        purposeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        purposeSpinner.setAdapter(purposeAdapter);

        // The adapter wraps personOptions, so the host names shown come from each User's toString.
        personAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, personOptions);
        personAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        personToMeetSpinner.setAdapter(personAdapter);
    }

    /**
     * Sends the form to the add-meeting endpoint for this visitor and meeting. The covid answers
     * go in as a JSON string and the terms flag as "true" or "false", with every collected
     * attachment as a file part. The spinner stays visible until handleCheckInResponse hides it.
     */
    public void submitCheckIn(){
        setLoading(true);

        try {
            // All five answers are sent whether or not the covid step was shown; they hold the OTP
            // response's values or the user's clicks.
            covidDataJson.put("fever", fever);
            covidDataJson.put("cough",cough);
            covidDataJson.put("breathlesness",breathlessness);
            covidDataJson.put("soreThroat",soreThroat);
            covidDataJson.put("cameInContact",cameInContact);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sent even when the terms step is disabled, in which case it stays "false".
        requestBody.put("tAndCFormChecked", String.valueOf(termsAccepted));
        // requestBody is a String map, so the nested object is sent as its JSON text.
        requestBody.put("covidData",covidDataJson.toString());

        Log.d("Visitor Checkin","Body request"+requestBody.toString());

        // The visitor id and meeting id both come from the OTP response; submitting before
        // verification would have neither.
        String url = ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl() + "/v2/visitorManagement/organisations/" + organisationId + "/visitors/" + visitorInfo.getVisitorId() + "/meeting/" + meetingId + "/add/mobileApp";
        // The map becomes text parts and attachments file parts; the reply goes to
        // handleCheckInResponse.
        ApiClient.getInstance(getApplicationContext()).multipartRequestFor(url, requestBody, attachments,response -> handleCheckInResponse(response));

    }


    /**
     * Only reveals enabled rows; the hiding is done once in onCreate. Additional info is the
     * exception and is set both ways.
     */
    public void updateFieldVisibility() {
        if (formConfig.isVisitorPhoneEnabled()) phoneLayout.setVisibility(View.VISIBLE);
        if (formConfig.isVisitorNameEnabled()) nameLayout.setVisibility(View.VISIBLE);
        if (formConfig.isVisitorEmailEnabled()) emailLayout.setVisibility(View.VISIBLE);
        if (formConfig.isPurposeOfMeetingEnabled()) purposeLayout.setVisibility(View.VISIBLE);
        if (formConfig.isPersonToMeetEnabled()) personToMeetLayout.setVisibility(View.VISIBLE);
        if (formConfig.isMeetingDurationEnabled()) durationLayout.setVisibility(View.VISIBLE);
        // Its row is not hidden in onCreate, so its visibility is set explicitly here in both
        // directions.
        additionalInfoLayout.setVisibility(formConfig.isAdditionalInfoEnabled() ? View.VISIBLE : View.GONE);
    }
}
