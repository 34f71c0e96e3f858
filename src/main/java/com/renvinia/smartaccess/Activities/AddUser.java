/*
 * Runs a three-step form that either adds a new user to an organisation or activates an existing
 * user passed in the launching Intent. onCreate binds the views, reads the signed-in account's
 * roles and feature flags, wires the listeners and calls fetchFormData, whose response fills the
 * reporting-manager, attribute, access point and site lists. Choosing a home site filters the
 * access points into the barrier grid and rebuilds the admin-site chips. The Next button validates
 * step 1 and moves through the cards, skipping step 2 when there are no attributes. On the last
 * step submitUser completes the shared userJson object, which the listeners have already partly
 * filled, and sends it; the response handlers then show a result dialog that finishes the
 * activity.
 */
package com.renvinia.smartaccess.Activities;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;
import com.pelnetro.smartaccess.R;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.tiper.MaterialSpinner;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.adapter.SiteSelectionAdapter;
import app.adapter.UserBarrierAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import app.model.AccessPoint;
import app.model.Attribute;
import app.model.Item;
import app.model.OrgUnit;
import app.model.User;
import app.model.UserAccount;

import com.google.gson.Gson;

import app.main.AppUtils;
import app.main.EmailValidator;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

import app.session.SessionManager;

/**
 * Implements the checkbox listener so the barrier adapter, which receives this activity as its
 * listener, can report per-access-point toggles back through onCheckedChanged.
 */
public class AddUser extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private CoordinatorLayout mainLayout;
    private LinearLayout loadingLayout;
    private Toolbar toolbar;
    private TextView toolTitle;
    private TextView addUserText;
    private EditText inputName;
    private EditText inputPhone;
    private EditText inputEmail;
    private EditText inputAccessExpiry;
    private TextView roleText;
    private CheckBox managerCheckBox;
    private CheckBox adminCheckBox;
    private CheckBox frontdeskCheckBox;
    /**
     * RecyclerView bound to R.id.barrierList; it shows barrierAdapter in a two-column grid.
     */
    private RecyclerView siteAdapter;
    /**
     * Displays selectedHomeSiteBarriers by reference, so that list is cleared and refilled in
     * place and the adapter is then notified.
     */
    private UserBarrierAdapter barrierAdapter;
    private View progressSpinner;
    /**
     * The three role flags mirror their checkboxes and are read only in submitUser to pick role
     * ids by name.
     */
    private boolean adminSelected = false;
    private boolean managerSelected = false;
    private boolean frontdeskSelected = false;
    private boolean probationEnabled = false;
    private boolean welcome = false;
    /**
     * Mirror the welcome checkboxes; they go into the request only when a new user is added, not
     * on activation.
     */
    private boolean sendWelcomeEmail = false;
    private boolean sendWelcomeText = false;
    private ImageView contactButton;
    private TextView mediumSelectText;
    private RadioGroup mediumGroup;
    private RadioButton nfcOnlyRadio;
    private RadioButton appAccessRadio;
    private LinearLayout attributesLayout;
    private TextView mobileAccessEnable;
    private TextView mobileAccessDisable;
    private MaterialButton nextButton;
    private MaterialButton prevButton;
    private CardView step1Card;
    private CardView step2Card;
    private CardView step3Card;
    private TextView step1Title;
    private TextView step2Title;
    private TextView step3Title;
    private LinearLayout welcomeMessagesLayout;
    private TextView welcomeMessageText;
    private CheckBox sendWelcomeEmailCheckBox;
    private CheckBox sendWelcomeTextCheckBox;
    private LinearLayout joiningDateLayout;
    private RadioGroup onProbationGroup;
    private RadioButton onProbationEnableRadio;
    private RadioButton onProbationDisableRadio;
    private EditText inputJoiningDate;
    private EditText inputProbationPeriod;
    private LinearLayout onProbationLayout;
    private TextView onProbationText;
    private TextView probationError;
    private TextInputLayout probationTextInputLayout;
    private MaterialSpinner reportingToSpinner;
    private MaterialSpinner homeSiteSpinner;
    /**
     * Kept one position behind reportingToSpinner, whose entry 0 is "None"; spinner position n
     * maps to reportingManagers.get(n - 1).
     */
    private List<User> reportingManagers;
    private CountryCodePicker countryCodePicker;
    /**
     * Request body built up over the whole session: the medium and probation radio groups and the
     * home-site spinner write into it before submitUser adds the rest, and validateForm checks
     * that its homeSiteId and mobile keys exist.
     */
    JSONObject userJson;
    JSONArray accessPointsJson;
    /**
     * Every access point returned by the form-data request, across all sites; the barrier grid
     * shows only the home site's subset.
     */
    private List<AccessPoint> accessPoints;
    /**
     * Access points whose siteId equals the chosen home site; their isDefault flag, toggled in
     * onCheckedChanged, decides which ids submitUser sends.
     */
    private List<AccessPoint> selectedHomeSiteBarriers;
    private List<Item> roles;
    private List<Object> pendingSites;
    private List<Attribute> attributes;
    /**
     * Wizard position, 1 to 3; onNextClick and onPrevClick branch on it and the goToStep methods
     * set it.
     */
    private int currentStep = 1;
    private int organisationId;
    /**
     * Parsed from the same site array as siteOptions but as separate objects, so the selected and
     * modified flags set here do not touch siteOptions; both keep the response order, so a spinner
     * position indexes either list.
     */
    private List<OrgUnit> homeSites;
    /**
     * Replaced wholesale by the site dialog's selection list when OK is pressed; entries flagged
     * selected become extra chips in updateSelectedSites.
     */
    private List<OrgUnit> allSites;
    public final int REQUEST_CODE_PICK_CONTACT = 2019;
    /**
     * Null means no expiry; the touch handler's clear action resets it to null.
     */
    private Date accessExpiryDate;
    private Date joiningDate;
    /**
     * Copy of siteChoices after every chip rebuild or removal; it is handed to the site dialog as
     * the current selection.
     */
    private List<OrgUnit> selectedSites;
    private Button selectSitesButton;
    private ChipGroup chipGroup;
    /**
     * Sites shown as chips; when site admin is chosen, submitUser sends each of their ids as
     * adminOfSites.
     */
    private List<OrgUnit> siteChoices;
    /**
     * Looked up by the home-site spinner's position to get the id and the homeSite object.
     */
    private List<OrgUnit> siteOptions;
    private LinearLayout adminRoleLayout;
    private LinearLayout selectedSitesLayout;
    private RadioGroup adminRadioGroup;
    private RadioButton superAdminRadio;
    private RadioButton siteAdminRadio;
    private TextView notFoundLabel;
    private TextView permissionNote;
    private LinearLayout empCodeLayout;
    /**
     * Becomes true on the first home-site selection; until then no chip is given the default
     * layout.
     */
    private boolean homeSiteSelected = false;
    /**
     * Derived from the signed-in account's role names; they decide which site field fetchFormData
     * requests and whether super admin can be granted.
     */
    private boolean isSuperAdminFlag = false, isSiteAdminFlag = false;
    /**
     * Non-null switches the screen to activation mode: fields are prefilled, the home site is
     * locked, welcome options are hidden and submitUser calls the activate endpoint.
     */
    private User activatingUser;
    private UserAccount currentOrganisation;
    private OrgUnit homeSite;
    private Dialog siteDialog;
    private List<String> roleNames = new ArrayList<>();
    /**
     * True only when the account's features exist and the attendance module is enabled; it shows
     * the manager, reporting-to and probation controls.
     */
    private boolean hasSitePermission = false;
    /**
     * True only when the visitors module is enabled; it shows the frontdesk checkbox.
     */
    private boolean hasAdminPermission = false;
    private EditText inputEmpCode;
    private RecyclerView siteList;
    private SiteSelectionAdapter siteAdapterView;
    private MaterialButton cancelButton;
    private MaterialButton okButton;

    /**
     * Parses with an empty default region, so libphonenumber accepts only numbers written in
     * international form with a leading plus; a NumberParseException is printed and null is
     * returned.
     */
    private PhoneNumber parsePhoneNumber(String phone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            PhoneNumber swissNumberProto = phoneUtil.parse(phone, "");
            return swissNumberProto;

        } catch (NumberParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds one horizontal row per attribute, an info icon followed by a spinner of its term names;
     * submitUser later finds each spinner again by view id and maps the chosen name back to a term
     * id.
     */
    private void addAttributeRow(Attribute attribute) {

        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, 0, 10);
        layout.setLayoutParams(params);

        // The row takes focus before its children, letting the row itself hold focus ahead of the
        // spinner.
        layout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);

        ImageView icon = new ImageView(this);
        // Icon width is 24 scaled by screen density into pixels, with height following the image.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) AppUtils.scaleByDensity(24f, this), LinearLayout.LayoutParams.WRAP_CONTENT);
        iconParams.setMargins(10, 10, 10, 10);
        icon.setLayoutParams(iconParams);

        icon.setImageResource(R.drawable.ic_information);
        icon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));

        MaterialSpinner spinner = new MaterialSpinner(this);
        spinner.setLayoutParams(new LinearLayout.LayoutParams((int) LinearLayout.LayoutParams.MATCH_PARENT, (int) LinearLayout.LayoutParams.WRAP_CONTENT));
        spinner.setPrompt("Select " + attribute.getAttributeName());
        spinner.setTag(attribute.getAttributeId());
        // view id is offset by 600 so the spinner can be looked up again when saving
        spinner.setId(attribute.getAttributeId() + 600);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, attribute.getTermNames());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setLayoutMode(2);
        spinner.setHint("Select " + attribute.getAttributeName());
        spinner.setTypeface(AppUtils.mediumTypeface);

        layout.addView(icon);
        layout.addView(spinner);
        attributesLayout.addView(layout);
    }

    /**
     * Rebuilds the admin-site chip list from the home-site spinner and allSites, then copies the
     * result into selectedSites; the chip section shows only while site admin is checked.
     */
    private void updateSelectedSites() {
        selectedSitesLayout.setVisibility(siteAdminRadio.isChecked() ? View.VISIBLE : View.GONE);
        chipGroup.removeAllViews();
        siteChoices.clear();
        // With a home site chosen, the list starts with that site and gains every other site in
        // allSites flagged selected; for example, home site 3 with allSites [3 selected, 5
        // selected, 8 not] yields [3, 5].
        if (homeSiteSpinner.getSelectedItem() != null) {
            siteChoices.add(homeSites.get(homeSiteSpinner.getSelection()));
            // Iterates over a copy because the loop adds to siteChoices, and iterating the live
            // list while adding to it would throw ConcurrentModificationException.
            for (OrgUnit site : new ArrayList<>(siteChoices)) {
                for (OrgUnit site1 : allSites) {
                    if (site.getId() != site1.getId()) {

                        if (site1.isSelected()) {
                            siteChoices.add(site1);
                        } else {
                            siteChoices.remove(site1);
                        }

                    }
                }
            }
        } else {
            // Without a home-site selection every site in allSites becomes a chip.
            siteChoices.addAll(allSites);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < siteChoices.size(); i++) {
            // The chip whose id matches the selected home site uses the default layout; every
            // other site uses the entry layout.
            Chip chip = (Chip) inflater.inflate(
                    ((homeSiteSelected) && homeSites.get(homeSiteSpinner.getSelection()).getId() == siteChoices.get(i).getId()) ? R.layout.layout_chip_default : R.layout.layout_chip_entry,
                    chipGroup, false);
            chip.setText(siteChoices.get(i).getName());
            // The site id is stored as the chip tag so the close handler can find the same site in
            // both lists.
            chip.setTag(siteChoices.get(i).getId());
            chip.setCheckable(false);
            chipGroup.addView(chip);
            // Closing a chip drops that site from allSites and siteChoices by id, refreshes
            // selectedSites and hides the section once no sites remain.
            chip.setOnCloseIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < allSites.size(); i++) {

                        if (chip.getTag().equals(allSites.get(i).getId())) {
                            allSites.remove(allSites.get(i));
                        }
                    }
                    for (int i = 0; i < siteChoices.size(); i++) {

                        if (chip.getTag().equals(siteChoices.get(i).getId())) {
                            siteChoices.remove(siteChoices.get(i));
                            selectedSites.clear();
                            selectedSites.addAll(siteChoices);
                            selectedSitesLayout.setVisibility(siteAdminRadio.isChecked() && siteChoices.size() > 0 ? View.VISIBLE : View.GONE);
                        }
                    }
                    ((ChipGroup) chip.getParent()).removeView(chip);
                }
            });
        }

        // selectedSites is refilled in place rather than reassigned, so holders of the list see
        // the new contents.
        selectedSites.clear();
        selectedSites.addAll(siteChoices);
    }

    /**
     * Asks the organisation data endpoint for reporting managers, roles, attributes and access
     * points, plus a site list chosen by the signed-in user's admin role; the response is handled
     * asynchronously in handleFormResponse.
     */
    private void fetchFormData() {
        JSONObject dataObject = new JSONObject();
        JSONArray fieldsArray = new JSONArray();
        fieldsArray.put("reportingManagers");
        fieldsArray.put("roles");
        fieldsArray.put("attributes");
        fieldsArray.put("accessPoints");
        // Super admins get every site under "sites", site admins only their own under
        // "adminOfSites"; with neither role no site field is requested, so the home-site list
        // stays empty.
        if (isSuperAdminFlag)
            fieldsArray.put("sites");
        else if (isSiteAdminFlag) {
            fieldsArray.put("adminOfSites");
        }
        try {
            dataObject.put("fields", fieldsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = ConfigStore.getInstance(this).getBaseApiUrl() +
                "/organisationManagement/v3/organisations/"
                + organisationId + "/data";

        ApiClient.getInstance(getApplicationContext()).postJson(url, dataObject, result -> handleFormResponse(result));

    }

    /**
     * Turns the form-data response into the screen's lists and spinners; on failure the loading
     * panel stays up and either a retry dialog or the server message is shown.
     */
    private void handleFormResponse(ApiResult result) {
        if (!result.isSuccess()) {
            // A failed result with no JSON body is treated as a connectivity problem, and the
            // dialog's retry action calls fetchFormData again.
            if (result.getJson() == null) {
                NoConnectivityDialogs.showInActivity(this,
                        () -> {
                            fetchFormData();
                        });
            } else {
                Exception e = new Exception(result.getJson().optString("message"));
                new SnackbarFactory().createWarningSnackbar(this, mainLayout, e.getMessage()).show();
            }
            return;
        }

        // Slides the loading panel up by its own height while fading it over 300 ms, then sets it
        // GONE so it no longer takes space or touches.
        loadingLayout.animate()
                .translationY(-loadingLayout.getHeight())
                .alpha(0.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        loadingLayout.setVisibility(View.GONE);
                    }
                });
        // Any missing key throws JSONException, which is ignored, so parsing stops at that point
        // and later lists stay unfilled.
        try {
            accessPoints.clear();
            roles.clear();
            selectedHomeSiteBarriers.clear();
            Gson userMapper = new Gson();
            // Every field sits inside the "message" object of the response body.
            JSONObject responseObject = result.getJson().getJSONObject("message");
            Log.d("AddUser", "fetchFormData: MESSAGE" + responseObject);
            JSONArray accessPointArray = responseObject.getJSONArray("accessPoints");
            JSONArray rolesArray = responseObject.getJSONArray("roles");
            for (int i = 0; i < accessPointArray.length(); i++) {
                JSONObject accessPointObject = accessPointArray.getJSONObject(i);
                accessPoints.add(userMapper.fromJson(accessPointObject.toString(), AccessPoint.class));
            }
            Log.d("AddUser", "fetchFormData:Barrier size " + accessPoints.size());
            // With no access points the not-found label replaces the permission note.
            if (accessPoints.size() == 0) {
                notFoundLabel.setVisibility(View.VISIBLE);
                permissionNote.setVisibility(View.GONE);
            } else {
                notFoundLabel.setVisibility(View.GONE);
                permissionNote.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < rolesArray.length(); i++) {
                roles.add(userMapper.fromJson(rolesArray.get(i).toString(), Item.class));
            }

            JSONArray managersArray = responseObject.getJSONArray("reportingManagers");
            List<String> managerNames = new ArrayList<>();
            // "None" is inserted first so spinner position 0 means no reporting manager.
            managerNames.add("None");
            for (int i = 0; i < managersArray.length(); i++) {
                User user = userMapper.fromJson(managersArray.get(i).toString(), User.class);
                reportingManagers.add(user);
                managerNames.add(user.getName());
            }

            ArrayAdapter<String> adap = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, managerNames);
            adap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            reportingToSpinner.setAdapter(adap);

            JSONArray attributeArray = responseObject.getJSONArray("attributes");
            for (int i = 0; i < attributeArray.length(); i++) {
                Attribute attribute = userMapper.fromJson(attributeArray.get(i).toString(), Attribute.class);
                attributes.add(attribute);
                // Each attribute gets its spinner row as soon as it is parsed, in response order.
                addAttributeRow(attribute);
            }


            homeSites.clear();
            siteOptions.clear();
            JSONArray siteArray = new JSONArray();

            // The key read here matches the field requested in fetchFormData; each list arrives
            // nested under an object of the same name.
            if (isSuperAdminFlag)
                siteArray = responseObject.getJSONObject("sites").getJSONArray("sites");
            else if (isSiteAdminFlag) {
                siteArray = responseObject.getJSONObject("adminOfSites").getJSONArray("adminOfSites");
            }
            for (int i = 0; i < siteArray.length(); i++) {
                OrgUnit site = userMapper.fromJson(siteArray.get(i).toString(), OrgUnit.class);
                // Home sites start unselected and unmodified; the spinner listener later marks the
                // chosen one as modified.
                site.setModified(false);
                site.setSelected(false);
                homeSites.add(site);
            }
            for (int i = 0; i < siteArray.length(); i++) {
                OrgUnit site1 = userMapper.fromJson(siteArray.get(i).toString(), OrgUnit.class);
                siteOptions.add(site1);
            }

            ArrayAdapter<OrgUnit> homeSiteAdapter = new ArrayAdapter<OrgUnit>(this, R.layout.item_site_spinner, homeSites);
            homeSiteAdapter.setDropDownViewResource(R.layout.item_site_spinner);
            homeSiteSpinner.setAdapter(homeSiteAdapter);
            // In activation mode the spinner is preset to the user's current home site, if it is
            // in the list; the spinner itself was disabled in onCreate.
            if (activatingUser != null)
                for (int i = 0; i < homeSites.size(); i++) {
                    if (activatingUser.getHomeSite() != null && homeSites.get(i).getId() == activatingUser.getHomeSite().getId()) {
                        homeSiteSpinner.setSelection(i);
                    }
                }

        } catch (JSONException ignored) {
        }
    }

    private void onNavigationClick(View v) {
        finish();
    }

    /**
     * Writes the medium choice into userJson: false for NFC only, true for any other button;
     * validateForm requires the key to exist.
     */
    private void onMediumChecked(RadioGroup group, int id) {

        RadioButton radioButton = (RadioButton) group.findViewById(id);
        // findViewById returns null when the group is cleared and the id is NO_ID, so nothing is
        // written then.
        if (radioButton != null) {
            try {
                if (radioButton.getId() == nfcOnlyRadio.getId()) {
                    userJson.put("mobile", false);
                } else {
                    userJson.put("mobile", true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shows or hides the probation period field by radio choice and keeps userJson's
     * probationPeriod in step; validateForm reads the field's visibility and the error label.
     */
    private void onProbationChecked(RadioGroup group, int id) {
        RadioButton radioButton = (RadioButton) group.findViewById(id);
        if (radioButton != null) {
            try {
                if (radioButton.getId() == onProbationDisableRadio.getId()) {
                    probationTextInputLayout.setVisibility(View.GONE);
                    probationError.setVisibility(View.GONE);
                    // Turning probation off sends 0 and hides any pending over-365 error so it
                    // cannot block validation.
                    userJson.put("probationPeriod", 0);
                } else {
                    probationTextInputLayout.setVisibility(View.VISIBLE);
                    userJson.put("probationPeriod", inputProbationPeriod.getText());
                    // Re-runs the 365-day limit check on text typed before the field was shown;
                    // for example, 400 shows the error and 90 hides it.
                    if (inputProbationPeriod.getText().length() != 0) {
                        if (Integer.parseInt(String.valueOf(inputProbationPeriod.getText())) > 365)
                            probationError.setVisibility(View.VISIBLE);
                        else
                            probationError.setVisibility(View.GONE);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only asks for the contacts permission here; the picker is launched from
     * onRequestPermissionsResult once it is granted.
     */
    private void onContactPickClick(View v) {
        AppUtils.requestContactsPermission(this);
    }

    /**
     * Step 1 must pass validateForm before moving on; the first failure's message is shown in a
     * snackbar and the step stays put.
     */
    private void onNextClick(View v) {
        if (currentStep == 1) {
            try {
                validateForm();

            } catch (Exception e) {
                new SnackbarFactory().createWarningSnackbar(this, mainLayout, e.getMessage()).show();
                return;
            }
            // Step 2 holds only the attribute spinners, so it is skipped when the organisation
            // defines no attributes.
            if (attributes != null && attributes.size() != 0) {
                goToStep2();
            } else {
                goToStep3();
            }
        } else if (currentStep == 2)
            goToStep3();
        else if (currentStep == 3) {
            // On step 3 the Next button acts as Save.
            submitUser();
        }
    }

    /**
     * Mirrors onNextClick: going back from step 3 skips step 2 when there are no attributes, and
     * step 1 has no previous step.
     */
    private void onPrevClick(View v) {
        if (currentStep == 3) {
            if (attributes != null && attributes.size() != 0) {
                goToStep2();
            } else {
                goToStep1();
            }
        } else if (currentStep == 2) {
            goToStep1();
        }
    }

    /**
     * Builds the picked day at 23:59:59 so the stored date covers the whole day; the tag decides
     * which field and Date receive it.
     */
    private void onDatePicked(String editText, DatePicker view, int year, int month, int dayOfMonth) {
        Date date;
        Log.d("AddUser", "saveData: FORM DAT openDatePicker: editText" + editText);

        if (editText.equals("input_joining_date")) {
            // DatePicker months are zero-based, so picker month 0 is written as 1 to match the "M"
            // pattern.
            date = AppUtils.parseDate(year + ":" + (month + 1) + ":" + dayOfMonth + " 23:59:59", "yyyy:M:d H:m:s");
            joiningDate = date;
            inputJoiningDate.setText(AppUtils.formatDate(date, "yyyy-MM-dd"));
        } else {
            date = AppUtils.parseDate(year + ":" + (month + 1) + ":" + dayOfMonth + " 23:59:59", "yyyy:M:d H:m:s");
            accessExpiryDate = date;
            inputAccessExpiry.setText(AppUtils.formatDate(date, "EEEE, dd MMM `yy"));
        }
    }

    /**
     * Turns the add-user response into a result dialog; only the server's showName flag decides
     * whether the returned user name is passed on.
     */
    private void handleAddUserResponse(ApiResult result) {
        String message;
        boolean showName = false;
        String tmpUsername = null;
        JSONArray skippedAccessPointsJSONArray = new JSONArray();
        String title;

        if (result.isSuccess()) {
            skippedAccessPointsJSONArray = result.getJson().optJSONObject("message").optJSONArray("skippedAccessPoints");
            title = "User Added";
            boolean nameFlag = result.getJson().optJSONObject("message").optBoolean("showName");
            message = result.getJson().optJSONObject("message").optString("displayMessage");
            String userName = result.getJson().optJSONObject("message").optString("userName");
            if (nameFlag) {
                tmpUsername = userName;
            }
            // The dialog's name flag is always true on success, so the chip appears whenever
            // tmpUsername was set above.
            showName = true;
        } else {
            // The spinner is hidden only on failure; on success the result dialog finishes the
            // activity.
            setLoading(false);
            if (result.getJson() == null) {
                // With no JSON body the retry action resends the whole form through submitUser.
                NoConnectivityDialogs.showInActivity(this, this::submitUser);
                return;
            }
            // A plain-string message goes to a snackbar; any IllegalArgumentException thrown while
            // building it is swallowed and no dialog is shown.
            if (result.getJson().optJSONObject("message") == null) {
                Exception e = new Exception(result.getJson().optString("message"));
                try {
                    new SnackbarFactory().createWarningSnackbar(this, mainLayout, e.getMessage()).show();
                    return;
                } catch (IllegalArgumentException ignored) {
                    return;
                }
            }
            // A structured failure still reports which access points were skipped, under the
            // "Access Not Assigned" title.
            message = result.getJson().optJSONObject("message").optString("displayMessage");
            skippedAccessPointsJSONArray = result.getJson().optJSONObject("message").optJSONArray("skippedAccessPoints");
            title = "Access Not Assigned";
        }
        showResultDialog(title, message, skippedAccessPointsJSONArray, showName, tmpUsername);
    }

    /**
     * Same handling as handleAddUserResponse, with activation titles; its retry also calls
     * submitUser, which sends the PUT again because activatingUser is still set.
     */
    private void handleActivateUserResponse(ApiResult result) {
        String message;
        String username = null;
        boolean nameFlag = false;
        JSONArray skippedAccessPointsJSONArray = new JSONArray();
        String title;
        if (result.isSuccess()) {
            skippedAccessPointsJSONArray = result.getJson().optJSONObject("message").optJSONArray("skippedAccessPoints");
            title = "User Activated";
            boolean showName = result.getJson().optJSONObject("message").optBoolean("showName");
            message = result.getJson().optJSONObject("message").optString("displayMessage");
            String userName = result.getJson().optJSONObject("message").optString("userName");
            if (showName) {
                username = userName;
            }
            nameFlag = true;
        } else {
            setLoading(false);
            if (result.getJson() == null) {
                NoConnectivityDialogs.showInActivity(this, this::submitUser);
                return;
            }

            if (result.getJson().optJSONObject("message") == null) {
                Exception e = new Exception(result.getJson().optString("message"));
                try {
                    new SnackbarFactory().createWarningSnackbar(this, mainLayout, e.getMessage()).show();
                    return;
                } catch (IllegalArgumentException ignored) {
                    return;
                }

            }
            message = result.getJson().optJSONObject("message").optString("displayMessage");
            skippedAccessPointsJSONArray = result.getJson().optJSONObject("message").optJSONArray("skippedAccessPoints");
            title = "Access not Assigned";
        }
        showResultDialog(title, message, skippedAccessPointsJSONArray, nameFlag, username);
    }

    /**
     * The SMS option is usable only with a non-empty phone number that the country picker judges
     * valid; each change that leaves the number valid ticks the box again.
     */
    private void updateWelcomeTextState() {
        if (inputPhone.getText() != null && !inputPhone.getText().toString().equals("") && countryCodePicker.isValid()) {
            sendWelcomeTextCheckBox.setEnabled(true);
            sendWelcomeTextCheckBox.setChecked(true);
            sendWelcomeTextCheckBox.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        } else {

            sendWelcomeTextCheckBox.setEnabled(false);
            sendWelcomeTextCheckBox.setTextColor(getResources().getColor(R.color.colorGreyDisabled));
            if (sendWelcomeTextCheckBox.isChecked()) {
                sendWelcomeTextCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Opens a date picker preset to today; the tag is passed through to onDatePicked to pick the
     * target field.
     */
    private void showDatePickerDialog(String editText) {
        Calendar calendar = Calendar.getInstance();

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (DatePicker view, int year, int month, int dayOfMonth) -> {
            onDatePicked(editText, view, year, month, dayOfMonth);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Access expiry cannot be set to a day before now; joining date has no lower bound.
        if (editText.equals("access_expiry"))
            datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis());

        datePickerDialog.show();

    }

    /**
     * Builds a new site dialog on each call; the adapter receives the home sites, the current
     * selection and the home site, and only OK applies its result.
     */
    private void showSiteSelectionDialog(List<OrgUnit> selectedSites) {
        siteDialog = new Dialog(this);
        siteDialog.setContentView(R.layout.dialog_site_selection);
        siteDialog.setCanceledOnTouchOutside(false);
        siteList = siteDialog.findViewById(R.id.siteList);
        cancelButton = siteDialog.findViewById(R.id.cancel_button);
        okButton = siteDialog.findViewById(R.id.ok_button);

        Log.i("AddUser", "onItemSelected openSiteSelectionDialog: " + homeSites);
        Log.i("AddUser", "onItemSelected openSiteSelectionDialog selected homesite: " + homeSite);

        siteAdapterView = new SiteSelectionAdapter(this, homeSites, selectedSites, homeSite);
        GridLayoutManager manager = new GridLayoutManager(this, 1);
        siteList.setLayoutManager(manager);
        siteList.setItemAnimator(new DefaultItemAnimator());
        siteList.setAdapter(siteAdapterView);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("AddUser", "onClick: btnOk");
                // allSites takes the adapter's selection list itself, and updateSelectedSites then
                // rebuilds the chips from it.
                allSites = siteAdapterView.selectedSites;

                updateSelectedSites();
                siteAdapterView.notifyDataSetChanged();
                siteDialog.dismiss();
            }
        });

        // Cancel only dismisses, leaving allSites and the chips unchanged.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                siteDialog.dismiss();
            }
        });

        // A transparent window background leaves only the dialog layout's own background visible.
        siteDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));


        siteDialog.show();
        // The window is stretched to full width once shown; the height follows the content.
        siteDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Used for non-residential accounts: the employee code is always shown, and the manager,
     * reporting-to and probation controls depend on hasSitePermission.
     */
    private void updateProbationVisibility() {
        empCodeLayout.setVisibility(View.VISIBLE);
        managerCheckBox.setVisibility(hasSitePermission ? View.VISIBLE : View.GONE);
        reportingToSpinner.setVisibility(hasSitePermission ? View.VISIBLE : View.GONE);
        onProbationLayout.setVisibility(hasSitePermission ? View.VISIBLE : View.GONE);

    }

    /**
     * Checks step 1 in a fixed order and throws at the first failure, whose message onNextClick
     * shows; phone and name are required and email is checked only when present.
     */
    private void validateForm() throws Exception {
        if (inputPhone.getText() == null || inputPhone.getText().toString().equals("")) {
            throw new Exception("Phone field is empty");
        }
        // The picker validates the number in inputPhone against the selected country because
        // onCreate registered that field with it.
        if (!countryCodePicker.isValid()) {
            throw new Exception("Phone number is invalid");
        }
        if (inputName.getText() == null || inputName.getText().toString().equals("")) {
            throw new Exception("Name field is empty");
        }
        if (inputEmail.getText() != null && !inputEmail.getText().toString().equals(""))
            if (!EmailValidator.isValidEmail(inputEmail.getText().toString())) {
                throw new Exception("Email is invalid");
            }
        try {
            // JSONObject.get throws when the key is missing, and homeSiteId is put only by the
            // home-site spinner listener, so this fails until a site is picked.
            userJson.get("homeSiteId");
        } catch (JSONException e) {
            throw new Exception("HomeSite must be selected");
        }
        try {
            // mobile is put only by onMediumChecked, so one of the medium radios must have been
            // checked.
            userJson.get("mobile");
        } catch (JSONException e) {
            throw new Exception("Medium must be selected");
        }
        // The probation field is visible only with probation on; it must then be non-empty and not
        // over 365, which the error label's visibility reports.
        if (probationTextInputLayout.getVisibility() == View.VISIBLE && (inputProbationPeriod.getText() == null || inputProbationPeriod.getText().toString().equals("")))
            throw new Exception("Please enter probation period ");
        if (probationError.getVisibility() == View.VISIBLE)
            throw new Exception("Probation period should not exceed 365 days ");

    }

    /**
     * Shows a clear icon at the end of the expiry field whenever it holds text; removing the icon
     * is left to the touch handler.
     */
    public  void updateExpiryIcon() {
        if (inputAccessExpiry.getText().toString().trim().length() != 0) {
            inputAccessExpiry.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear_black_24dp, 0);
        }
    }

    /**
     * Shows the outcome of an add or activate call and lists the skipped access points as chips;
     * its OK button returns RESULT_OK and closes the activity.
     */
    public void showResultDialog(String title, String description, JSONArray skippedAccessPointsJSONArray, boolean showName, String userName) {

        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_fr_device_add_user);
        dialog.setCanceledOnTouchOutside(false);
        TextView titleTV = dialog.findViewById(R.id.title);
        TextView errorMessageTV = dialog.findViewById(R.id.errorMessage);
        Button okBtn = dialog.findViewById(R.id.okBtn);
        ChipGroup siteChipGroup = dialog.findViewById(R.id.frChipGroup);
        Chip userNameChip = dialog.findViewById(R.id.userNameChip);
        errorMessageTV.setText(description);
        // The name chip appears only when the caller allows it and a name was actually returned.
        if (showName && userName != null) {
            userNameChip.setVisibility(View.VISIBLE);
            userNameChip.setText(userName);
        } else {
            userNameChip.setVisibility(View.GONE);
        }
        titleTV.setText(title);

        Log.d("AddUser", "openAddUserDialogForFRDevice: " + skippedAccessPointsJSONArray);

        // The names are read into a list first, so a JSONException while reading leaves no
        // skipped-site chips at all.
        if (skippedAccessPointsJSONArray != null) {
            try {
                List<String> skipedSites = new ArrayList<>();

                for (int i = 0; i < skippedAccessPointsJSONArray.length(); i++) {
                    skipedSites.add(skippedAccessPointsJSONArray.getString(i));
                }
                siteChipGroup.removeAllViews();

                LayoutInflater inflater = LayoutInflater.from(this);
                for (int i = 0; i < skipedSites.size(); i++) {
                    Chip chip = (Chip) inflater.inflate(R.layout.layout_chip_default, siteChipGroup, false);
                    chip.setText(skipedSites.get(i));
                    chip.setCheckable(false);
                    siteChipGroup.addView(chip);
                }
            } catch (JSONException e) {
                Log.d("AddUser", "openAddUserDialogForFRDevice: CATCH BLOCK");
            }
        }

        // Touching outside does not close the dialog, so OK is the only way out and always
        // finishes the activity.
        okBtn.setOnClickListener(v -> {
            setResult(RESULT_OK);
            dialog.dismiss();
            finish();
        });

        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Fills name, phone and country code from a picked phone contact.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PICK_CONTACT:
                    Cursor cursor = null;
                    try {
                        Uri contactData = data.getData();
                        cursor = getContentResolver().query(contactData, null, null, null, null);
                        // The picker returns a single phone row, so only the first row is read.
                        cursor.moveToFirst();

                        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Strips every non-digit, so spaces, dashes and a leading plus are removed
                        // before counting.
                        number = number.replaceAll("[\\D]", "");

                        // Fewer than 10 digits is rejected; otherwise the last 10 digits become
                        // the phone field and any leading digits are parsed as the calling code.
                        if (number.length() < 10)
                            new SnackbarFactory().createWarningSnackbar(this, mainLayout, "Please choose a valid contact!").show();
                        else {
                            inputName.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                            inputPhone.setText(number.substring(number.length() - 10));
                            // For example, 12 digits give a 10-digit local number and a two-digit
                            // code; exactly 10 digits leave an empty prefix, whose parseInt throws
                            // and is caught below after name and phone were already filled.
                            countryCodePicker.setCountryForPhoneCode(Integer.parseInt(number.substring(0, number.length() - 10)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The cursor is closed in every case, including failed parses.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
            }
        }
    }

    /**
     * Called by the barrier adapter; it sets isDefault on the access point whose id equals the
     * toggled view's tag, and submitUser sends only those with isDefault set.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        for (AccessPoint accessPoint : selectedHomeSiteBarriers) {
            Log.d("AddUser", "selectedHomeSiteBarriers onCheckedChanged : " + b + " " + compoundButton.getTag());
            if (compoundButton.getTag().equals(accessPoint.getAccessPointId())) {
                accessPoint.setDefault(b);
            }
        }
    }


    /**
     * Binds views, derives permission flags, creates the shared lists before any adapter or
     * request uses them, wires every listener, prefills activation data and finally requests the
     * form data.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);

        mainLayout = findViewById(R.id.main);
        toolbar = findViewById(R.id.toolbar);
        addUserText = findViewById(R.id.addUserText);
        inputName = findViewById(R.id.input_name);
        inputPhone = findViewById(R.id.input_phone);
        countryCodePicker = findViewById(R.id.ccp);
        inputEmail = findViewById(R.id.input_email);
        inputAccessExpiry = findViewById(R.id.input_access_expiry);
        roleText = findViewById(R.id.roleText);
        managerCheckBox = findViewById(R.id.cbManager);
        adminCheckBox = findViewById(R.id.cbAdmin);
        frontdeskCheckBox = findViewById(R.id.cbFrontdesk);
        siteAdapter = findViewById(R.id.barrierList);
        progressSpinner = findViewById(R.id.progressSpinner);
        loadingLayout = findViewById(R.id.loading);
        contactButton = findViewById(R.id.contactButton);
        mediumSelectText = findViewById(R.id.mediumSelectText);
        mediumGroup = findViewById(R.id.medium);
        nfcOnlyRadio = findViewById(R.id.nfc_only);
        appAccessRadio = findViewById(R.id.app_access);
        attributesLayout = findViewById(R.id.attributesLayout);
        mobileAccessEnable = findViewById(R.id.mobileAccessEnable);
        mobileAccessDisable = findViewById(R.id.mobileAccessDisable);
        nextButton = findViewById(R.id.btnNext);
        prevButton = findViewById(R.id.btnPrev);
        step1Card = findViewById(R.id.step1);
        step2Card = findViewById(R.id.step2);
        step3Card = findViewById(R.id.step3);
        step1Title = findViewById(R.id.step1Title);
        step2Title = findViewById(R.id.step2Title);
        step3Title = findViewById(R.id.step3Title);
        reportingToSpinner = findViewById(R.id.spReportingTo);
        inputJoiningDate = findViewById(R.id.input_joining_date);
        onProbationGroup = findViewById(R.id.onProbation);
        onProbationEnableRadio = findViewById(R.id.onProbationEnable);
        onProbationDisableRadio = findViewById(R.id.onProbationDisable);
        inputProbationPeriod = findViewById(R.id.input_probation_period);
        onProbationText = findViewById(R.id.onProbationText);
        welcomeMessagesLayout = findViewById(R.id.welcomeMessagesLayout);
        welcomeMessageText = findViewById(R.id.welcomeMessageText);
        sendWelcomeEmailCheckBox = findViewById(R.id.sendWelcomeEmail);
        sendWelcomeTextCheckBox = findViewById(R.id.sendWelcomeText);
        joiningDateLayout = findViewById(R.id.llJoiningDate);
        probationError = findViewById(R.id.probationError);
        notFoundLabel = findViewById(R.id.notFoundLabel);
        probationTextInputLayout = findViewById(R.id.probationTextInputLayout);
        inputEmpCode = findViewById(R.id.input_empCode);
        empCodeLayout = findViewById(R.id.empCodeLayout);

        homeSiteSpinner = findViewById(R.id.spHomesite);
        selectSitesButton = findViewById(R.id.btnSelectSites);
        chipGroup = findViewById(R.id.chipGroup);
        selectedSitesLayout = findViewById(R.id.llSelectedSites);

        adminRadioGroup = findViewById(R.id.adminRadioGroup);
        superAdminRadio = findViewById(R.id.superAdmin);
        siteAdminRadio = findViewById(R.id.siteAdmin);
        adminRoleLayout = findViewById(R.id.llAdminRole);
        onProbationLayout = findViewById(R.id.llOnProbation);
        permissionNote = findViewById(R.id.permissionNote);


        // Falls back to the signed-in account's organisation when the Intent carries no
        // organisationId.
        organisationId = getIntent().getIntExtra("organisationId",
                SessionManager.getInstance().getUserAccount().getValue().getOrgId());
        activatingUser = (User) getIntent().getSerializableExtra("activateUser");

        currentOrganisation = SessionManager.getInstance().getUserAccount().getValue();
        Log.i("AddUser", "onCreate: currentOrganisation" + currentOrganisation.getUserInfo().getRoles());
        // An activated user keeps their existing home site, so the spinner is locked.
        if (activatingUser != null) {
            homeSiteSpinner.setEnabled(false);
        }

        for (int i = 0; i < currentOrganisation.getUserInfo().getRoles().size(); i++) {

            Log.i("AddUser", "Add User onCreateView: ROLES " + currentOrganisation.getUserInfo().getRoles().get(i).getName());
            roleNames.add(currentOrganisation.getUserInfo().getRoles().get(i).getName());
        }

        // Role names of the signed-in user decide which admin roles can be granted and which site
        // list is requested.
        isSuperAdminFlag = roleNames.contains("super_admin");
        isSiteAdminFlag = roleNames.contains("site_admin");

        hasSitePermission = currentOrganisation.getFeatures() != null ? currentOrganisation.getFeatures().getAttendanceModule().getEnabledState() : false;
        hasAdminPermission = currentOrganisation.getFeatures() != null ? currentOrganisation.getFeatures().getVisitorsModule().getEnabledState() : false;

        // All lists are created before barrierAdapter and fetchFormData use them; later code
        // clears and refills them in place.
        accessPoints = new ArrayList<>();
        pendingSites = new ArrayList<>();
        attributes = new ArrayList<>();
        reportingManagers = new ArrayList<>();
        roles = new ArrayList<>();
        homeSites = new ArrayList<>();
        selectedSites = new ArrayList<>();
        allSites = new ArrayList<>();
        siteChoices = new ArrayList<>();
        siteOptions = new ArrayList<>();
        selectedHomeSiteBarriers = new ArrayList<>();
        chipGroup.removeAllViews();

        // The adapter shares selectedHomeSiteBarriers and gets this activity as its checked-change
        // listener.
        barrierAdapter = new UserBarrierAdapter(this, selectedHomeSiteBarriers, this);
        RecyclerView.LayoutManager layoutManager
                = new GridLayoutManager(this, 2);
        siteAdapter.setLayoutManager(layoutManager);
        siteAdapter.setItemAnimator(new DefaultItemAnimator());
        siteAdapter.setAdapter(barrierAdapter);

        setSupportActionBar(toolbar);
        try {
            // setTitle is guarded because getSupportActionBar may return null.
            getSupportActionBar().setTitle("");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolTitle = findViewById(R.id.toolTitle);
        toolTitle.setText(getString(R.string.user_management));

        // Fresh request body for this screen; the listeners wired below write into it.
        userJson = new JSONObject();
        accessPointsJson = new JSONArray();
        toolTitle.setTypeface(AppUtils.mediumTypeface);

        addUserText.setTypeface(AppUtils.boldTypeface);
        inputName.setTypeface(AppUtils.regularTypeface);
        inputPhone.setTypeface(AppUtils.regularTypeface);
        countryCodePicker.setTypeFace(AppUtils.regularTypeface);
        inputEmail.setTypeface(AppUtils.regularTypeface);
        roleText.setTypeface(AppUtils.mediumTypeface);
        managerCheckBox.setTypeface(AppUtils.mediumTypeface);
        adminCheckBox.setTypeface(AppUtils.mediumTypeface);
        frontdeskCheckBox.setTypeface(AppUtils.mediumTypeface);
        mediumSelectText.setTypeface(AppUtils.mediumTypeface);
        nfcOnlyRadio.setTypeface(AppUtils.mediumTypeface);
        appAccessRadio.setTypeface(AppUtils.mediumTypeface);
        mobileAccessEnable.setTypeface(AppUtils.regularTypeface);
        mobileAccessDisable.setTypeface(AppUtils.regularTypeface);
        nextButton.setTypeface(AppUtils.mediumTypeface);
        prevButton.setTypeface(AppUtils.mediumTypeface);
        reportingToSpinner.setTypeface(AppUtils.regularTypeface);
        step1Title.setTypeface(AppUtils.boldTypeface);
        step2Title.setTypeface(AppUtils.boldTypeface);
        step3Title.setTypeface(AppUtils.boldTypeface);

        onProbationEnableRadio.setTypeface(AppUtils.mediumTypeface);
        onProbationDisableRadio.setTypeface(AppUtils.mediumTypeface);
        onProbationText.setTypeface(AppUtils.mediumTypeface);
        welcomeMessageText.setTypeface(AppUtils.mediumTypeface);
        sendWelcomeEmailCheckBox.setTypeface(AppUtils.mediumTypeface);
        sendWelcomeTextCheckBox.setTypeface(AppUtils.mediumTypeface);
        homeSiteSpinner.setTypeface(AppUtils.regularTypeface);

        toolbar.setNavigationOnClickListener((View v) -> onNavigationClick(v));

        // Registering the phone field lets the picker's isValid and getNumber work from what the
        // user types.
        countryCodePicker.registerPhoneNumberTextView(inputPhone);
        AppUtils.switchCountryCode(countryCodePicker);

        // Changing the country can make the same digits valid or invalid, so the SMS option is
        // re-evaluated.
        countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(com.rilixtech.widget.countrycodepicker.Country iNameCode) {
                updateWelcomeTextState();
            }
        });

        inputPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateWelcomeTextState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The email option follows the same rule as SMS: enabled and ticked for a valid address,
        // otherwise disabled and unticked.
        inputEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (inputEmail.getText() != null && !inputEmail.getText().toString().equals("")) {
                    if (EmailValidator.isValidEmail(inputEmail.getText().toString())) {
                        sendWelcomeEmailCheckBox.setEnabled(true);
                        sendWelcomeEmailCheckBox.setChecked(true);
                        sendWelcomeEmailCheckBox.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        return;
                    }
                }

                sendWelcomeEmailCheckBox.setEnabled(false);
                sendWelcomeEmailCheckBox.setTextColor(getResources().getColor(R.color.colorGreyDisabled));
                if (sendWelcomeEmailCheckBox.isChecked()) {
                    sendWelcomeEmailCheckBox.setChecked(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Welcome messages apply only to new users; activation sends no welcome flags.
        if (activatingUser != null) {
            welcomeMessagesLayout.setVisibility(View.GONE);
        } else {
            welcomeMessagesLayout.setVisibility(View.VISIBLE);
        }

        setLoading(false);

        // Steps 2 and 3 start 1000 pixels off to the right, the same offset goToStep1 uses when
        // moving them away.
        step2Card.setTranslationX(1000);
        step3Card.setTranslationX(1000);
        this.joiningDate = AppUtils.parseDate(String.valueOf(new Date()), "yyyy-MM-dd");

        frontdeskCheckBox.setVisibility(hasAdminPermission ? View.VISIBLE : View.GONE);
        // Residential accounts hide every employment field; other accounts defer to
        // updateProbationVisibility.
        if (currentOrganisation.getUserRole() != null && currentOrganisation.getUserRole().equals("residential")) {
            managerCheckBox.setVisibility(View.GONE);
            reportingToSpinner.setVisibility(View.GONE);
            joiningDateLayout.setVisibility(View.GONE);
            onProbationLayout.setVisibility(View.GONE);
            empCodeLayout.setVisibility(View.GONE);
        } else
            updateProbationVisibility();

        // A user without super admin can only grant site admin, so that radio is forced on and
        // super admin hidden; the site picker button appears only when there is more than one home
        // site to choose from.
        adminCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adminSelected = isChecked;
                adminRoleLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (!isSuperAdminFlag) {
                    superAdminRadio.setVisibility(View.GONE);
                    adminRadioGroup.clearCheck();
                    superAdminRadio.setChecked(false);
                    siteAdminRadio.setChecked(true);
                    selectedSitesLayout.setVisibility(siteAdminRadio.isChecked() && siteChoices.size() > 0 ? View.VISIBLE : View.GONE);
                    selectSitesButton.setVisibility(homeSites.size() > 1 ? View.VISIBLE : View.GONE);
                } else {
                    // Super admins default to granting super admin, which needs no site list.
                    superAdminRadio.setVisibility(View.VISIBLE);

                    adminRadioGroup.clearCheck();
                    superAdminRadio.setChecked(true);
                    siteAdminRadio.setChecked(false);

                    selectSitesButton.setVisibility(View.GONE);

                }


            }
        });

        managerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                managerSelected = isChecked;

            }
        });

        frontdeskCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                frontdeskSelected = isChecked;
            }
        });

        sendWelcomeEmailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendWelcomeEmail = isChecked;
            }
        });

        sendWelcomeTextCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendWelcomeText = isChecked;
            }
        });

        mediumGroup.setOnCheckedChangeListener((RadioGroup group, int id) -> onMediumChecked(group, id));

        onProbationGroup.setOnCheckedChangeListener((RadioGroup group, int id) -> onProbationChecked(group, id));

        // Live 365-day limit check on the probation period; the error label's visibility is what
        // validateForm reads.
        inputProbationPeriod.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    if (Integer.parseInt(String.valueOf(s)) > 365)
                        probationError.setVisibility(View.VISIBLE);
                    else
                        probationError.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        contactButton.setOnClickListener((View v) -> onContactPickClick(v));

        // Both admin radios clear the group and set their own state by hand, then show the site
        // controls only for site admin.
        superAdminRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminRadioGroup.clearCheck();
                superAdminRadio.setChecked(true);
                siteAdminRadio.setChecked(false);
                selectedSitesLayout.setVisibility(View.GONE);
                selectSitesButton.setVisibility(View.GONE);
            }
        });

        siteAdminRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adminRadioGroup.clearCheck();
                superAdminRadio.setChecked(false);
                siteAdminRadio.setChecked(true);
                // The chip section appears only when there are sites to show.
                selectedSitesLayout.setVisibility(siteChoices.size() > 0 ? View.VISIBLE : View.GONE);
                selectSitesButton.setVisibility(homeSites.size() > 1 ? View.VISIBLE : View.GONE);

            }
        });

        nextButton.setOnClickListener((View v) -> onNextClick(v));
        prevButton.setOnClickListener((View v) -> onPrevClick(v));
        prevButton.setVisibility(View.GONE);

        // Activation prefills name and email; the phone is split into national number and country
        // code only when longer than 10 characters.
        if (this.activatingUser != null) {
            addUserText.setText("Activate user");

            inputEmail.setText(activatingUser.getEmail());
            inputName.setText(activatingUser.getName());
            if (this.activatingUser.getPhone() != null && this.activatingUser.getPhone().length() > 10) {
                PhoneNumber phoneNumber = parsePhoneNumber(this.activatingUser.getPhone());
                inputPhone.setText(String.valueOf(phoneNumber.getNationalNumber()));
                countryCodePicker.setCountryForPhoneCode(phoneNumber.getCountryCode());
            }
            // A user who has already signed up keeps their phone number: the field, country picker
            // and contact button are locked or hidden.
            inputPhone.setEnabled(!this.activatingUser.isSignedUp());
            countryCodePicker.setClickable(!this.activatingUser.isSignedUp());
            contactButton.setVisibility(this.activatingUser.isSignedUp() ? View.GONE : View.VISIBLE);

        } else {
            addUserText.setText("Add user");
        }

        // Requested after the flags and lists above are set, since the request and its handler
        // read them.
        fetchFormData();

        updateExpiryIcon();

        inputAccessExpiry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateExpiryIcon();
            }
        });

        // On touch release, a tap in the right padding, where the clear icon sits, empties the
        // field and the date; a tap elsewhere opens the date picker.
        inputAccessExpiry.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (inputAccessExpiry.getRight() - inputAccessExpiry.getTotalPaddingRight())) {
                        if (inputAccessExpiry.getText().toString().trim().length() != 0) {
                            accessExpiryDate = null;
                            inputAccessExpiry.setText("");
                            inputAccessExpiry.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    } else {
                        // open dialog
                        showDatePickerDialog("access_expiry");
                    }
                }

                // Returning false lets the field handle the touch as usual.
                return false;
            }
        });

        inputJoiningDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (inputJoiningDate.getRight() - inputJoiningDate.getTotalPaddingRight())) {
                        if (inputJoiningDate.getText().toString().trim().length() != 0) {
                            // Clearing leaves joiningDate set, but submitUser sends it only while
                            // the field has text.
                            inputJoiningDate.setText("");
                            inputJoiningDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    } else {
                        showDatePickerDialog("input_joining_date");
                    }
                }
                return false;
            }
        });


        // On a home-site choice, records its id in userJson, marks it modified, rebuilds the
        // admin-site chips and limits the barrier grid to that site's access points.
        homeSiteSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, View itemView, int selection, long id) {
                homeSiteSelected = true;
                try {
                    Log.i("AddUser", "onItemSelected CALLED: " + siteOptions.get(homeSiteSpinner.getSelection()));
                    // siteOptions and homeSites share order, so the spinner position selects the
                    // same site in both.
                    userJson.put("homeSiteId", siteOptions.get(homeSiteSpinner.getSelection()).getId());
                    homeSite = siteOptions.get(homeSiteSpinner.getSelection());

                    for (int i = 0; i < homeSites.size(); i++) {
                        homeSites.get(i).setModified(homeSites.get(i).getId() == homeSite.getId() ? true : false);

                    }
                    updateSelectedSites();


                    // Refills the adapter's list in place; for example, access points with siteIds
                    // [3, 5, 3] and home site 3 leave two barriers shown.
                    selectedHomeSiteBarriers.clear();
                    Log.i("AddUser", "onItemSelected barriers: " + accessPoints.size());
                    for (int i = 0; i < accessPoints.size(); i++) {
                        if (accessPoints.get(i).getSiteId() == homeSite.getId()) {
                            selectedHomeSiteBarriers.add(accessPoints.get(i));
                        }
                    }
                    Log.i("AddUser", "onItemSelected selectedHomeSiteBarriers: " + selectedHomeSiteBarriers.size());

                    barrierAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(MaterialSpinner view) {

            }
        });

        selectSitesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSiteSelectionDialog(selectedSites);
            }
        });
    }

    /**
     * Only request code 1 is handled; a grant launches the phone-contact picker, whose result
     * arrives in onActivityResult under REQUEST_CODE_PICK_CONTACT.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    startActivityForResult(contactPickerIntent, REQUEST_CODE_PICK_CONTACT);
                } else {
                    new SnackbarFactory().createWarningSnackbar(this, mainLayout, "Contacts permission was denied!").show();
                }
                return;
            }
        }
    }

    /**
     * Completes userJson from the form, then POSTs a new user or PUTs an activation depending on
     * activatingUser; the response goes to the matching handler.
     */
    public void submitUser() {
        setLoading(true);
        JSONObject dataObject = new JSONObject();
        JSONArray permissionsArray = new JSONArray();
        String url;
        try {
            userJson.put("name", inputName.getText());
            // Email is optional and is added only when typed.
            if (inputEmail.getText() != null && inputEmail.getText().length() > 0)
                userJson.put("email", inputEmail.getText());
            // getNumber takes the full number, country code included, from the picker.
            userJson.put("phone", countryCodePicker.getNumber());
            // Rebuilt on each submit so a retry does not repeat ids; only access points flagged
            // isDefault are included.
            accessPointsJson = new JSONArray();
            for (AccessPoint accessPoint : selectedHomeSiteBarriers) {

                Log.d("AddUser", "selectedHomeSiteBarriers: " + accessPoint.getAccessPointId() + " " + accessPoint.getName() + " " + accessPoint.getSiteId());
                if (accessPoint.isDefault()) {

                    accessPointsJson.put(accessPoint.getAccessPointId());
                }
            }
            for (int i = 0; i < accessPointsJson.length(); i++) {

                Log.d("AddUser", "selectedHomeSiteBarriers: accessPoints " + accessPointsJson.get(i) + " ");
            }

            userJson.put("accessPoints", accessPointsJson);
            if (inputAccessExpiry != null) {
                // org.json drops a key whose value is null, so no expiry means the key is absent;
                // otherwise the date is written with milliseconds and zone offset.
                userJson.put("accessExpiresAt", accessExpiryDate == null ? null : AppUtils.formatDate(accessExpiryDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
            }

            if (inputJoiningDate.getText().toString().trim().length() > 0)
                userJson.put("joiningDate", AppUtils.formatDate(this.joiningDate, "yyyy-MM-dd"));

            if (inputEmpCode.getText().length() != 0)
                userJson.put("employeeCode", inputEmpCode.getText());

            JSONArray termArray = new JSONArray();

            // Each attribute's spinner is found by attribute id plus 600; "None" or no selection
            // is skipped, as is a term id that is not positive.
            for (int i = 0; i < attributes.size(); i++) {
                MaterialSpinner termSpinner = (MaterialSpinner) findViewById(attributes.get(i).getAttributeId() + 600);
                if ((termSpinner.getSelectedItem() != null) && !termSpinner.getSelectedItem().toString().equals("None")) {
                    JSONArray termJsonArray = new JSONArray();
                    String term = termSpinner.getSelectedItem().toString();
                    int termId = attributes.get(i).getTermIdByName(term);

                    if (termId > 0) {
                        termJsonArray.put(termId);
                        termArray.put(termId);
                    }
                }

            }
            userJson.put("terms", termArray);

            JSONArray roleArray = new JSONArray();
            JSONArray adminSitesArray = new JSONArray();


            // Matches server roles by name: end_user is always added, the others only when their
            // checkbox and, for admin, the chosen radio agree.
            for (int i = 0; i < roles.size(); i++) {
                if (frontdeskSelected && roles.get(i).getName().equals("frontdesk")) {
                    roleArray.put(roles.get(i).getId());
                }

                if (adminSelected) {
                    if (superAdminRadio.isChecked() && roles.get(i).getName().equals("super_admin")) {
                        roleArray.put(roles.get(i).getId());
                    }

                    if (siteAdminRadio.isChecked() && roles.get(i).getName().equals("site_admin")) {
                        Log.i("AddUser", "saveData: siteAdmin " + roles.get(i).getId() + " " + siteChoices.size());
                        roleArray.put(roles.get(i).getId());
                        // Site admin also sends every chip site as adminOfSites, home site
                        // included when one is chosen.
                        for (OrgUnit site : siteChoices) {
                            adminSitesArray.put(site.getId());
                        }
                    }
                }

                Log.i("AddUser", "saveData: tempSelectedSites " + siteChoices.size() +" "+adminSitesArray.length());

                if (managerSelected && roles.get(i).getName().equals("manager")) {
                    roleArray.put(roles.get(i).getId());

                }


                if (roles.get(i).getName().equals("end_user")) {
                    roleArray.put(roles.get(i).getId());
                }
            }

            userJson.put("roles", roleArray);
            // Position 0 is "None", so a reporting manager is sent only for positions 1 and up,
            // shifted back by one.
            if (reportingToSpinner.getSelection() > 0) {
                userJson.put("reportingTo", reportingManagers.get(reportingToSpinner.getSelection() - 1).getId());
            }
            userJson.put("adminOfSites", adminSitesArray);
            userJson.put("skipFrAccessPoints", true);
            // A new user goes in a one-element users array alongside the welcome flags; activation
            // sends a single user object to the user's activate endpoint instead.
            if (this.activatingUser == null) {
                JSONArray usersArray = new JSONArray();
                usersArray.put(userJson);
                dataObject.put("users", usersArray);
                dataObject.put("sendWelcomeEmail", sendWelcomeEmail);
                dataObject.put("sendWelcomeSMS", sendWelcomeText);
                Log.d("AddUser", "saveData: FORM DATE " + this.joiningDate);
                Log.d("AddUser", "saveData: FORM DATA " + dataObject);

                url = ConfigStore.getInstance(this).getBaseApiUrl() +
                        "/organisationManagement/v4/organisations/"
                        + organisationId + "/users";

                ApiClient.getInstance(getApplicationContext()).postJson(url, dataObject, result -> handleAddUserResponse(result));
            } else {
                dataObject.put("user", userJson);
                Log.d("AddUser", "saveData: Activate user " + userJson);
                url = ConfigStore.getInstance(this).getBaseApiUrl() +
                        "/organisationManagement/v4/organisations" +
                        "/" + organisationId + "/users/" +
                        this.activatingUser.getId() + "/activate";

                ApiClient.getInstance(getApplicationContext()).putJson(url, dataObject, result -> handleActivateUserResponse(result));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Toggles only the progress spinner; the form stays usable while a request runs.
     */
    public void setLoading(boolean isLoading) {
        progressSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Slides step 1 back to the centre and pushes steps 2 and 3 off to the right over 300 ms; each
     * card is made visible when its entry animation starts and GONE when its exit ends.
     */
    public void goToStep1() {
        currentStep = 1;
        step1Card.animate()
                .alpha(1.0f)
                .translationX(0)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        step1Card.setVisibility(View.VISIBLE);
                        // Resets the button to Next with a forward chevron, in case it was showing
                        // Save from step 3.
                        nextButton.setText(R.string.next);
                        nextButton.setIcon(getDrawable(R.drawable.ic_chevron_right));
                    }
                });

        step2Card.animate()
                .alpha(0f)
                .translationX(1000)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        step2Card.setVisibility(View.GONE);
                    }
                });

        step3Card.animate()
                .alpha(0f)
                .translationX(1000)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        step3Card.setVisibility(View.GONE);
                    }
                });
        prevButton.setVisibility(View.GONE);
    }

    /**
     * Step 1 leaves to the left, step 3 stays off to the right and step 2 moves to the centre, so
     * the slide direction follows the order of the steps.
     */
    public void goToStep2() {
        currentStep = 2;
        step1Card.animate()
                .alpha(0f)
                .translationX(-1000)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        step1Card.setVisibility(View.GONE);
                    }
                });

        step2Card.animate()
                .alpha(1.0f)
                .translationX(0)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        step2Card.setVisibility(View.VISIBLE);
                        nextButton.setText(R.string.next);
                        nextButton.setIcon(getDrawable(R.drawable.ic_chevron_right));
                    }
                });

        step3Card.animate()
                .alpha(0f)
                .translationX(1000)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        step3Card.setVisibility(View.GONE);
                    }
                });
        prevButton.setVisibility(View.VISIBLE);
    }

    /**
     * Both earlier cards leave to the left; the last card shows and the Next button becomes Save
     * with a check icon, which onNextClick then treats as submit.
     */
    public void goToStep3() {
        currentStep = 3;
        step1Card.animate()
                .alpha(0f)
                .translationX(-1000)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        step1Card.setVisibility(View.GONE);
                    }
                });

        step2Card.animate()
                .alpha(0f)
                .translationX(-1000)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        step2Card.setVisibility(View.GONE);
                    }
                });

        step3Card.animate()
                .alpha(1.0f)
                .translationX(0)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        step3Card.setVisibility(View.VISIBLE);
                        nextButton.setText(R.string.save);
                        nextButton.setIcon(getDrawable(R.drawable.ic_checkmark));
                    }
                });
        prevButton.setVisibility(View.VISIBLE);
    }
}
