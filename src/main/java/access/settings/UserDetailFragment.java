/*
 * Shows one organisation user's details in a page that switches between a read-only view and an
 * edit form, and lets a viewer holding the super_admin or site_admin role edit, deactivate, delete
 * or reactivate that user. onCreateView binds the views and reads the viewer's roles from the
 * session account. For such viewers it then POSTs for form data (roles, reporting managers,
 * attributes, sites) and fills the fields through updateDetails once the reply arrives; other
 * viewers get updateDetails at once. Edits gather in the shared updateBody JSON, which saveUser
 * completes and sends by PUT before the OnUserUpdatedListener is called. Deactivate and delete run
 * through a multi-step dialog built by openDialogSetup, which can ask who takes over the user's
 * reportees before the POST.
 */
package access.settings;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnetro.smartaccess.R;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.renvinia.smartaccess.Activities.AddUser;
import com.tiper.MaterialSpinner;

import com.google.gson.Gson;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.adapter.SiteSelectionAdapter;
import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;
import app.session.SessionManager;
import app.model.Attribute;
import app.model.Item;
import app.model.NamedRef;
import app.model.OrgUnit;
import app.model.User;
import app.model.UserAccount;
import app.main.AppUtils;
import app.main.EmailValidator;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are view references bound in onCreateView or, for the reassign dialog, in
 * openDialogSetup. The rest is edit state that lives across switches between view and edit mode
 * within one instance. The site lists and the change flags are written from several listeners, so
 * they must be read together with the methods that set them.
 */
public class UserDetailFragment extends Fragment {
    private static final String TAG = UserDetailFragment.class.getSimpleName();

    /**
     * The user being shown, set by newInstance or restored from the arguments. The code here reads
     * it to fill fields and compute changes but never copies edited values into it, so the
     * listener receives the object as it was loaded.
     */
    private User        user;
    /**
     * Signed-in account. Its roles decide canManage and the super/site admin flags, its features
     * decide which module fields show, and a user role of "residential" hides the attendance
     * fields.
     */
    private UserAccount userInfo;
    private boolean     editMode;           // view vs. edit mode
    /**
     * Whether the secondary FABs (edit, deactivate, delete) are expanded; flipped only by
     * toggleActionsGroupVisibility.
     */
    private boolean actionsVisible;
    /**
     * Holds "managers_manager", "new_manager" or "no_manager" after the viewer picks a
     * reassignment option; showReassignStep and showEditReassignStep branch on it.
     */
    String selectedManagerOption;
    String dialogTitleText;
    /**
     * homeSite is set only by the home-site spinner or the site_admin branch of updateDetails,
     * while homeSiteId starts from the user's home site in newInstance. createSiteChips uses
     * homeSiteId to put the home site first and give it the default chip layout.
     */
    private OrgUnit homeSite;
    private int homeSiteId;

    /**
     * Id of the manager who takes over the user's reportees; null means none. saveUser sends it as
     * newManagerId, and removeUser receives it for deactivate or delete.
     */
    private Integer newManagerId;

    /**
     * True when the viewer has super_admin or site_admin; it gates the FABs, the save/cancel
     * container and whether form data is fetched.
     */
    private boolean canManage;
    /**
     * Set in openDialogSetup from the displayed user's roles; onRemovalConfirmed uses it with the
     * reportee count to decide whether the reassignment step is needed.
     */
    private boolean isManager;
    /**
     * True while the manager box is unchecked for a user who still has reportees; saveUser then
     * opens the "edit" dialog instead of sending, and the dialog choices clear it.
     */
    private boolean managerRoleRemoved;

    private int organisationId;
    /**
     * Whether the viewer is looking at their own record; null until onCreateView finds a userInfo.
     * When true, admin controls, chip removal and deactivate/delete stay disabled.
     */
    private Boolean isSelf;
    /**
     * True once updateDetails sees a super_admin role on the displayed user; the shown code never
     * resets it to false. A site-admin viewer loses admin and removal actions on such a user.
     */
    private Boolean isSuperAdminUser = Boolean.FALSE;

    private CoordinatorLayout rootLayout;
    private EditText nameEdit, emailEdit, phoneEdit, empCodeEdit, addedOnEdit, reportingToEdit, accessExpiresEdit,
            joiningDateEdit, probationPeriodEdit, homeSiteEdit;
    private RadioGroup assignManagerGroup, reportingManagerGroup, onProbationGroup;
    private RadioButton managersManagerRadio, probationDisableRadio, probationEnableRadio;
    private RelativeLayout rlAddedOn, rlName, rlReportingTo, rlAccessExpires, rlJoiningDate, rlProbationPeriod,
            empCodeLayout, rlHomesite;
    private LinearLayout attributesLayout, buttonContainer, attributesListLayout;
    private TextView nameLabel, emailLabel, phoneLabel, empCodeLabel, addedOnLabel, privilegesLabel, reportingToLabel,
            accessExpiresLabel, attributesLabel, joiningDateLabel, genderLabel, onProbationLabel, probationPeriodLabel,
            noManagerFound;
    private RadioGroup adminRadioGroup;
    private RadioButton siteAdminRadio, superAdminRadio;
    private LinearLayout llAdminRole, llOnProbation;
    private MaterialSpinner reportingToSpinner, homeSiteSpinner;

    private CountryCodePicker countryCodePicker;
    /**
     * Shared libphonenumber instance that setPhoneNumber uses to find a region for the stored
     * number.
     */
    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance(); // For phone Validation
    private MaterialButton cancelButton, okButton, backButton, nextButton, assignButton;
    private MaterialButton saveButton, cancelBtn;
    private CheckBox cbEndUser, cbManager, cbFrontdesk, cbAdmin;
    /**
     * attributes, roles and managers are filled by onFormDataResult. managers leaves out the
     * displayed user, and its order matches reportingToSpinner positions 1..n and the RadioButton
     * ids built in the reassign dialogs.
     */
    private ArrayList<Attribute> attributes;
    private ArrayList<Item> roles;
    private ArrayList<User> managers;
    /**
     * Set by cancelEdit so that the createSiteChips call inside updateDetails does not merge
     * pendingSites back in; it stays true until setEditable(true) resets it.
     */
    private boolean cancellingChanges = false;

    /**
     * Both dates come from the date picker at 23:59:59 of the chosen day. joiningDate is also
     * seeded from the user in updateDetails, while accessExpiry stays null until the picker is
     * used.
     */
    private Date accessExpiry, joiningDate;
    String[] genders = {"Male", "Female", "Others"};

    /**
     * The viewer's own admin roles, taken from roleNames in onCreateView.
     */
    private boolean isSuperAdmin = false;
    private boolean isSiteAdmin = false;
    /**
     * Collects the fields to send for the whole edit session. The home-site spinner writes
     * homeSiteId into it directly, saveUser adds everything else and wraps it as {"user":
     * updateBody}. It is created once per instance and never reset, so keys put by an earlier save
     * remain in later ones.
     */
    JSONObject updateBody = new JSONObject();
    private boolean attendanceModuleEnabled = false;
    private boolean visitorsModuleEnabled = false;
    /**
     * Change flags; the radio and checkbox listeners compute them with XOR against the roles
     * loaded from the user. saveUser only logs them, while the role list it sends is rebuilt from
     * the checkboxes.
     */
    private boolean adminChanged;
    private boolean superAdminChanged;
    private boolean siteAdminChanged;
    private boolean managerChanged;
    private boolean frontdeskChanged = false;
    /**
     * Whether the loaded user had the manager or frontdesk role, set in updateDetails;
     * managerChanged and frontdeskChanged are XORed against these.
     */
    private boolean wasManager = false;
    private boolean wasFrontdesk = false;
    /**
     * Role names of the signed-in viewer, collected in onCreateView and read by the super-admin
     * radio rule in updateDetails.
     */
    private List<String> roleNames = new ArrayList<>();
    /**
     * sites holds the options from the server: all sites for a super-admin viewer, the viewer's
     * admin sites for a site admin. selectedSites is the current selection handed to the dialog,
     * pendingSites the dialog's last OK result, and chipSites the ordered list shown as chips and
     * sent as adminOfSites.
     */
    private List<OrgUnit> sites;
    private List<OrgUnit> selectedSites;
    private List<OrgUnit> pendingSites;
    private List<OrgUnit> chipSites;
    private List<OrgUnit> sitesCopy;
    private List<OrgUnit> filteredSites;
    private TextView dialogMessageView;
    private Dialog reassignDialog;
    private StringBuilder confirmMessage, warningMessage, dialogMessage;
    private Dialog siteSelectionDialog;
    private RecyclerView siteList;
    private SiteSelectionAdapter siteAdapter;
    private MaterialButton siteOkButton;
    private MaterialButton siteCancelButton;
    private LinearLayout llSelectedSites;
    private TextView actionText, activateText, homeSiteLabel;
    private FloatingActionButton actionFab, activateFab, editFab, deleteFab, deactivateFab;
    private ChipGroup chipGroup;
    private TextView probationError;
    private TextView dialogTitle;
    private Button selectSitesButton;
    /**
     * Main-looper handler that onUpdateResult uses to delay the listener callback.
     */
    Handler handler;
    /**
     * Open/close animations for the deactivate, delete and edit FABs.
     */
    private Animation showAnim, hideAnim;


    /**
     * Receives the user after a successful update, or after AddUser returns RESULT_OK for the
     * reactivate request.
     */
    public interface OnUserUpdatedListener {
        void onUserUpdated(User updatedUser);
    }
    /**
     * May be null; every caller checks it before use.
     */
    private OnUserUpdatedListener listener;

    /**
     * Fields are set directly on the instance, and the user and organisation id are also kept in
     * the arguments for a recreated page. The user must have a home site, because its id is read
     * here.
     */
    public static UserDetailFragment newInstance(UserAccount userInfo, int organisationId, User user) {
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        args.putInt("organisationId", organisationId);
        UserDetailFragment fragment = new UserDetailFragment();
        fragment.setArguments(args);
        fragment.userInfo = userInfo;
        fragment.organisationId = organisationId;
        fragment.user = user;
        fragment.homeSiteId = user.getHomeSite().getId();
        return fragment;
    }

    /**
     * Returns this so it can be chained straight after newInstance.
     */
    public UserDetailFragment setOnUserUpdatedListener(OnUserUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the system recreates the fragment, the fields newInstance set directly are gone.
        // The user and organisation id are therefore read back from the arguments, and userInfo
        // from the session's current account value.
        if (user == null && getArguments() != null) {
            user = (User) getArguments().getSerializable("user");
            organisationId = getArguments().getInt("organisationId");
            homeSiteId = user.getHomeSite().getId();
            userInfo = SessionManager.getInstance().getUserAccount().getValue();
        }
        View detailView = inflater.inflate(R.layout.fragment_information, container, false);
        // Bound to the activity's main looper so the delayed listener call in onUpdateResult runs
        // on the UI thread.
        handler = new Handler(getActivity().getMainLooper());
        Log.i(TAG, "onCreateView: INFORMATION TAB CALLED");
        if (userInfo != null) {
            // Compares the displayed user's id with the viewer's org user id; roleNames then gets
            // the viewer's role names, so canManage is true for either admin role.
            isSelf = user.getId() == userInfo.getUserInfo().getOrgUserId();
            for (int i = 0; i < userInfo.getUserInfo().getRoles().size(); i++) {
                Log.i(TAG, "Usermanagement onCreateView: ROLES " + userInfo.getUserInfo().getRoles().get(i).getName());
                roleNames.add(userInfo.getUserInfo().getRoles().get(i).getName());
            }
            isSuperAdmin = roleNames.contains("super_admin");
            isSiteAdmin = roleNames.contains("site_admin");
            canManage = isSuperAdmin || isSiteAdmin;
        }
        // Every page opens read-only with the action group collapsed; setEditable(false) below
        // applies the matching widget states.
        editMode = false;
        actionsVisible = false;

        rootLayout = (CoordinatorLayout) detailView.findViewById(R.id.main);
        emailEdit = (EditText) detailView.findViewById(R.id.userEmail);
        phoneEdit = (EditText) detailView.findViewById(R.id.userPhone);
        empCodeEdit = (EditText) detailView.findViewById(R.id.userEmpCode);
        addedOnEdit = (EditText) detailView.findViewById(R.id.userAddedOn);
        reportingToEdit = (EditText) detailView.findViewById(R.id.userReportingTo);
        emailLabel = (TextView) detailView.findViewById(R.id.tvEmailLabel);
        phoneLabel = (TextView) detailView.findViewById(R.id.tvPhoneLabel);
        empCodeLabel = (TextView) detailView.findViewById(R.id.tvEmpCodeLabel);
        addedOnLabel = (TextView) detailView.findViewById(R.id.tvAddedOnLabel);
        reportingToLabel = (TextView) detailView.findViewById(R.id.tvReportingToLabel);
        accessExpiresLabel = (TextView) detailView.findViewById(R.id.tvAccessExpiresOnLabel);
        rlAccessExpires = (RelativeLayout) detailView.findViewById(R.id.rlAccessExpiresOn);
        accessExpiresEdit = (EditText) detailView.findViewById(R.id.userAccessExpiresOn);
        rlAddedOn = (RelativeLayout) detailView.findViewById(R.id.rlAddedOn);
        saveButton = (MaterialButton) detailView.findViewById(R.id.saveUser);
        attributesLayout = (LinearLayout) detailView.findViewById(R.id.attributesLayout);
        attributesListLayout = (LinearLayout) detailView.findViewById(R.id.attributesListLayout);
        attributesLabel = (TextView) detailView.findViewById(R.id.tvAttributes);
        privilegesLabel = (TextView) detailView.findViewById(R.id.tvPrivileges);
        cbAdmin = (CheckBox) detailView.findViewById(R.id.cbAdmin);
        cbManager = (CheckBox) detailView.findViewById(R.id.cbManager);
        cbFrontdesk = (CheckBox) detailView.findViewById(R.id.cbFrontdesk);
        cbEndUser = (CheckBox) detailView.findViewById(R.id.cbEndUser);
        nameLabel = (TextView) detailView.findViewById(R.id.tvNameLabel);
        nameEdit = (EditText) detailView.findViewById(R.id.userName);
        rlName = (RelativeLayout) detailView.findViewById(R.id.rlName);
        cancelBtn = (MaterialButton) detailView.findViewById(R.id.cancelBtn);
        reportingToSpinner = (MaterialSpinner) detailView.findViewById(R.id.spReportingTo);
        rlReportingTo = (RelativeLayout) detailView.findViewById(R.id.rlReportingTo);
        buttonContainer = (LinearLayout) detailView.findViewById(R.id.buttonContainer);
        countryCodePicker = (CountryCodePicker) detailView.findViewById(R.id.ccp);
        actionFab = (FloatingActionButton) detailView.findViewById(R.id.fab_action_button);
        editFab = (FloatingActionButton) detailView.findViewById(R.id.fab_edit_button);
        deactivateFab = (FloatingActionButton) detailView.findViewById(R.id.fab_deactivate_button);
        deleteFab = (FloatingActionButton) detailView.findViewById(R.id.fab_delete_button);
        activateFab = (FloatingActionButton) detailView.findViewById(R.id.fab_activate_button);
        actionText = (TextView) detailView.findViewById(R.id.fab_action_text);
        activateText = (TextView) detailView.findViewById(R.id.fab_activate_text);
        joiningDateLabel = (TextView) detailView.findViewById(R.id.tvJoiningDateLabel);
        probationPeriodEdit = (EditText) detailView.findViewById(R.id.userProbationPeriod);
        rlJoiningDate = (RelativeLayout) detailView.findViewById(R.id.rlJoiningDate);
        empCodeLayout = (RelativeLayout) detailView.findViewById(R.id.empCodeLayout);
        onProbationGroup = (RadioGroup) detailView.findViewById(R.id.onProbation);
        probationEnableRadio = (RadioButton) detailView.findViewById(R.id.onProbationEnable);
        probationDisableRadio = (RadioButton) detailView.findViewById(R.id.onProbationDisable);
        joiningDateEdit = (EditText) detailView.findViewById(R.id.userJoiningDate);
        rlProbationPeriod = (RelativeLayout) detailView.findViewById(R.id.rlProbationPeriod);
        genderLabel = (TextView) detailView.findViewById(R.id.tvGenderLabel);
        onProbationLabel = (TextView) detailView.findViewById(R.id.tvOnProbationLabel);
        probationPeriodLabel = (TextView) detailView.findViewById(R.id.tvProbationPeriodLabel);
        probationError = (TextView) detailView.findViewById(R.id.probationError);
        llSelectedSites = (LinearLayout) detailView.findViewById(R.id.llSelectedSites);
        superAdminRadio = (RadioButton) detailView.findViewById(R.id.superAdmin);
        siteAdminRadio = (RadioButton) detailView.findViewById(R.id.siteAdmin);
        llAdminRole = (LinearLayout) detailView.findViewById(R.id.llAdminRole);
        adminRadioGroup = (RadioGroup) detailView.findViewById(R.id.adminRadioGroup);
        chipGroup = (ChipGroup) detailView.findViewById(R.id.chipGroup);
        selectSitesButton = (Button) detailView.findViewById(R.id.btnSelectSites);
        rlHomesite = (RelativeLayout) detailView.findViewById(R.id.rlHomesite);
        homeSiteSpinner = (MaterialSpinner) detailView.findViewById(R.id.spHomesite);
        homeSiteEdit = (EditText) detailView.findViewById(R.id.userHomesite);
        homeSiteLabel = (TextView) detailView.findViewById(R.id.tvHomesiteLabel);
        llOnProbation = (LinearLayout) detailView.findViewById(R.id.llOnProbation);
        // The same two animation objects are reused for every FAB in the action group.
        showAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fab_open);
        hideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fab_close);

        emailEdit.setTypeface(AppUtils.regularTypeface);
        phoneEdit.setTypeface(AppUtils.regularTypeface);
        empCodeEdit.setTypeface(AppUtils.regularTypeface);
        addedOnEdit.setTypeface(AppUtils.regularTypeface);
        accessExpiresEdit.setTypeface(AppUtils.regularTypeface);
        reportingToEdit.setTypeface(AppUtils.regularTypeface);
        homeSiteEdit.setTypeface(AppUtils.regularTypeface);
        saveButton.setTypeface(AppUtils.regularTypeface);
        emailLabel.setTypeface(AppUtils.regularTypeface);
        phoneLabel.setTypeface(AppUtils.regularTypeface);
        empCodeLabel.setTypeface(AppUtils.regularTypeface);
        addedOnLabel.setTypeface(AppUtils.regularTypeface);
        accessExpiresLabel.setTypeface(AppUtils.regularTypeface);
        privilegesLabel.setTypeface(AppUtils.regularTypeface);
        reportingToLabel.setTypeface(AppUtils.regularTypeface);
        homeSiteLabel.setTypeface(AppUtils.regularTypeface);
        cbAdmin.setTypeface(AppUtils.regularTypeface);
        cbManager.setTypeface(AppUtils.regularTypeface);
        cbFrontdesk.setTypeface(AppUtils.regularTypeface);
        cbEndUser.setTypeface(AppUtils.regularTypeface);
        nameLabel.setTypeface(AppUtils.regularTypeface);
        nameEdit.setTypeface(AppUtils.regularTypeface);
        accessExpiresLabel.setTypeface(AppUtils.regularTypeface);
        cancelBtn.setTypeface(AppUtils.regularTypeface);
        reportingToSpinner.setTypeface(AppUtils.regularTypeface);
        countryCodePicker.setTypeFace(AppUtils.regularTypeface);
        genderLabel.setTypeface(AppUtils.regularTypeface);
        joiningDateLabel.setTypeface(AppUtils.regularTypeface);
        joiningDateEdit.setTypeface(AppUtils.regularTypeface);
        onProbationLabel.setTypeface(AppUtils.regularTypeface);
        probationPeriodEdit.setTypeface(AppUtils.regularTypeface);
        probationPeriodLabel.setTypeface(AppUtils.regularTypeface);
        attributesLabel.setTypeface(AppUtils.regularTypeface);
        // Links phoneEdit to the country code picker, whose isValid() and getNumber() are later
        // used by validatePhone and saveUser.
        countryCodePicker.registerPhoneNumberTextView(phoneEdit);

        // Transparent underlines make the view-mode fields look like plain text; setEditable(true)
        // turns them grey.
        emailEdit.getBackground()
                .setColorFilter(getContext().getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);
        phoneEdit.getBackground()
                .setColorFilter(getContext().getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);
        empCodeEdit.getBackground()
                .setColorFilter(getContext().getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);
        accessExpiresEdit.getBackground()
                .setColorFilter(getContext().getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);
        joiningDateEdit.getBackground()
                .setColorFilter(getContext().getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);
        // Admin and manager boxes start disabled and are enabled only in edit mode.
        cbAdmin.setEnabled(false);
        cbManager.setEnabled(false);
        reportingToSpinner.setVisibility(View.GONE);
        homeSiteSpinner.setVisibility(View.GONE);
        attributesLayout.setVisibility(View.GONE);

        // With no features object both modules count as off. The attendance flag shows the
        // manager, reporting-to and probation fields in setupAttendanceFields, and the visitors
        // flag shows the front-desk box.
        attendanceModuleEnabled = userInfo.getFeatures() != null && userInfo.getFeatures().getAttendanceModule().getEnabledState();
        visitorsModuleEnabled = userInfo.getFeatures() != null && userInfo.getFeatures().getVisitorsModule().getEnabledState();
        sites = new ArrayList<>();
        selectedSites = new ArrayList<>();
        pendingSites = new ArrayList<>();
        chipSites = new ArrayList<>();
        sitesCopy = new ArrayList<>();
        filteredSites = new ArrayList<>();
        Log.d(TAG, "onCreateView: getVisitorsModule" + visitorsModuleEnabled);
        if (visitorsModuleEnabled) {
            cbFrontdesk.setVisibility(View.VISIBLE);
            cbFrontdesk.setEnabled(false);
        } else {
            cbFrontdesk.setVisibility(View.GONE);
        }
        // A "residential" account hides the employee code, joining date, reporting-to, manager and
        // probation fields, whatever the module flags say.
        if (userInfo.getUserRole() != null && userInfo.getUserRole().equals("residential")) {
            empCodeLayout.setVisibility(View.GONE);
            rlJoiningDate.setVisibility(View.GONE);
            rlReportingTo.setVisibility(View.GONE);
            cbManager.setVisibility(View.GONE);
            llOnProbation.setVisibility(View.GONE);
        } else {
            setupAttendanceFields();
        }

        // actionFab expands or collapses the secondary FABs; editFab enters edit mode and then
        // collapses the group.
        actionFab.setOnClickListener(view -> toggleActionsGroupVisibility());
        editFab.setOnClickListener(view -> {
            updateUser();
            toggleActionsGroupVisibility();
        });
        deleteFab.setOnClickListener(view -> openDialogSetup("delete"));
        deactivateFab.setOnClickListener(view -> openDialogSetup("deactivate"));
        activateFab.setOnClickListener(view -> openActivateUser());
        onProbationGroup.setOnCheckedChangeListener((group, checkedId) -> onProbationChanged(group, checkedId));
        // Spinner positions index sites directly, since there is no "None" entry. The choice goes
        // into updateBody at once rather than at save. For a site admin the selection is rebuilt
        // with the new home site first plus the user's other admin sites. For example, sites
        // [A(1), B(2), C(3)] and adminOfSites [1, 3]: picking position 2 makes homeSiteId 3 and
        // the selection [C, A].
        homeSiteSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner spinner, View view, int position, long id) {
                try {
                    updateBody.put("homeSiteId", sites.get(homeSiteSpinner.getSelection()).getId());
                    homeSite = sites.get(homeSiteSpinner.getSelection());
                    homeSiteId = sites.get(homeSiteSpinner.getSelection()).getId();
                    if (siteAdminRadio.isChecked()) {
                        selectedSites.clear();
                        selectedSites.add(homeSite);
                        for (int i = 0; i < user.getAdminOfSites().size(); i++) {
                            if (user.getAdminOfSites().get(i).getId() != homeSiteId) {
                                selectedSites.add(user.getAdminOfSites().get(i));
                            }
                        }
                        createSiteChips(selectedSites);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(MaterialSpinner spinner) {}
        });
        cancelBtn.setOnClickListener(view -> cancelEdit());
        saveButton.setOnClickListener(view -> saveUser());
        // A tap on the clear icon empties the field, a tap elsewhere opens the date picker
        accessExpiresEdit.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The area from getRight() minus the total right padding is where the clear
                // drawable sits, so a tap there clears the date. Returning false still lets the
                // EditText handle the touch.
                if (event.getRawX() >= accessExpiresEdit.getRight() - accessExpiresEdit.getTotalPaddingRight()) {
                    if (accessExpiresEdit.getText().toString().trim().length() != 0) {
                        accessExpiresEdit.setText("");
                        accessExpiresEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                } else {
                    openDatePicker("access_expiry");
                }
            }
            return false;
        });
        // Same clear-or-pick handling for the joining date; a picked date goes to joiningDate
        // through onDateSelected.
        joiningDateEdit.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getRawX() >= joiningDateEdit.getRight() - joiningDateEdit.getTotalPaddingRight()) {
                    if (joiningDateEdit.getText().toString().trim().length() != 0) {
                        joiningDateEdit.setText("");
                        joiningDateEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                } else {
                    openDatePicker("input_joining_date");
                }
            }
            return false;
        });
        // Live range check: a value over 365 shows probationError, which validateProbation then
        // treats as a save blocker. For example, 400 shows the error and 30 hides it; empty text
        // leaves it as it was.
        probationPeriodEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (sequence.length() != 0) {
                    if (Integer.parseInt(String.valueOf(sequence)) > 365) {
                        probationError.setVisibility(View.VISIBLE);
                    } else {
                        probationError.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Tapping the clear icon also hides probationError, because the emptied field no longer
        // breaks the range.
        probationPeriodEdit.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP
                    && event.getRawX() >= probationPeriodEdit.getRight() - probationPeriodEdit.getTotalPaddingRight()
                    && probationPeriodEdit.getText().toString().trim().length() != 0) {
                probationPeriodEdit.setText("");
                probationPeriodEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                probationError.setVisibility(View.GONE);
            }
            return false;
        });
        // A deactivated user shows only the activate FAB and an active user only the action FAB;
        // viewers who cannot manage see neither. setEditable(false) applies the same rule again.
        buttonContainer.setVisibility(canManage ? View.VISIBLE : View.GONE);
        if (canManage) {
            if (user.getDeactivatedOn() != null) {
                actionFab.hide();
                actionText.setVisibility(View.GONE);
                activateFab.show();
                activateText.setVisibility(View.VISIBLE);
            } else {
                actionFab.show();
                actionText.setVisibility(View.VISIBLE);
                activateFab.hide();
                activateText.setVisibility(View.GONE);
            }
        } else {
            actionFab.hide();
            actionText.setVisibility(View.GONE);
            activateFab.hide();
            activateText.setVisibility(View.GONE);
        }
        // The radios are kept exclusive by hand. superAdminChanged is XORed against each role and
        // the loop stops at the first role that differs. For example, roles [end_user,
        // super_admin] with the radio checked give true ^ false at i = 0, so it breaks with true.
        superAdminRadio.setOnClickListener(view -> {
            adminRadioGroup.clearCheck();
            superAdminRadio.setChecked(true);
            siteAdminRadio.setChecked(false);
            llSelectedSites.setVisibility(View.GONE);
            selectSitesButton.setVisibility(View.GONE);
            for (int i = 0; i < user.getRoles().size(); i++) {
                superAdminChanged = superAdminRadio.isChecked()
                        ^ user.getRoles().get(i).getName().contains("super_admin");
                if (superAdminChanged) {
                    break;
                }
            }
        });
        // Choosing site admin resets the selection to homeSite plus the user's existing admin
        // sites other than the home site, rebuilds the chips, and shows the picker button only
        // when there is more than one site to pick from.
        siteAdminRadio.setOnClickListener(view -> {
            adminRadioGroup.clearCheck();
            superAdminRadio.setChecked(false);
            siteAdminRadio.setChecked(true);
            selectedSites.clear();
            selectedSites.add(homeSite);
            for (int i = 0; i < user.getRoles().size(); i++) {
                siteAdminChanged = siteAdminRadio.isChecked()
                        ^ user.getRoles().get(i).getName().contains("site_admin");
                if (siteAdminChanged) {
                    break;
                }
            }
            for (int i = 0; i < user.getAdminOfSites().size(); i++) {
                if (user.getAdminOfSites().get(i).getId() != homeSiteId) {
                    selectedSites.add(user.getAdminOfSites().get(i));
                }
            }
            createSiteChips(selectedSites);
            llSelectedSites.setVisibility(chipSites.size() > 0 ? View.VISIBLE : View.GONE);
            selectSitesButton.setVisibility(sites.size() <= 1 ? View.GONE : View.VISIBLE);
        });
        // The dialog starts from the current selection; its OK handler feeds pendingSites and
        // rebuilds the chips.
        selectSitesButton.setOnClickListener(view -> setupSiteSelectionDialog(selectedSites));
        // For managing viewers, updateDetails runs only after the form data arrives, because it
        // needs sites, attributes and managers. Others fill straight from the user passed in.
        setEditable(false);
        if (canManage) {
            fetchFormData();
        } else {
            Log.i(TAG, "onCreateView: isMANAGE #######" + isManager);
            updateDetails(user);
        }
        return detailView;
    }

    /**
     * Request code 3 comes from openActivateUser and -1 is Activity.RESULT_OK. The listener gets
     * the same user object, which has not been refreshed from the activation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 && resultCode == -1) {
            OnUserUpdatedListener updatedListener = listener;
            if (updatedListener != null) {
                updatedListener.onUserUpdated(user);
            }
        }
    }

    /**
     * Builds one row per organisation attribute, each holding a read-only text and a spinner, and
     * shows one or the other according to editMode. Existing rows are removed first so repeated
     * calls do not stack. Row i always matches attributes[i], which saveUser relies on when
     * reading the spinners.
     */
    private void populateAttributesLayout() {
        if (attributes != null && attributes.size() != 0) {
            attributesLayout.setVisibility(View.VISIBLE);
            attributesListLayout.removeAllViews();
            for (int i = 0; i < attributes.size(); i++) {
                Attribute attribute = attributes.get(i);
                LayoutInflater inflater = getLayoutInflater();
                StringBuilder termNames = null;
                RelativeLayout item = (RelativeLayout) inflater.inflate(R.layout.item_attribute_selection, null);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, (int) AppUtils.scaleByDensity(16.0F, getContext()));
                item.setLayoutParams(params);
                TextView keyView = (TextView) item.findViewById(R.id.tvAttributeKey);
                keyView.setTypeface(AppUtils.regularTypeface);
                keyView.setText(attribute.getAttributeName());
                EditText valueEdit = (EditText) item.findViewById(R.id.attributeValue);
                valueEdit.setTypeface(AppUtils.regularTypeface);
                valueEdit.setHint("-");
                valueEdit.setVisibility(editMode ? View.GONE : View.VISIBLE);
                MaterialSpinner spinner = (MaterialSpinner) item.findViewById(R.id.spAttribute);
                ArrayAdapter adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, attribute.getTermNames());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setTypeface(AppUtils.regularTypeface);
                spinner.setVisibility(editMode ? View.VISIBLE : View.GONE);
                // Searches the user's attributes for this definition. With terms, the text shows
                // them joined by "/" (for example "Red/Blue") and the spinner selects only the
                // first term. A match with no terms clears the text and selects 0. With no match
                // at all, the row keeps its defaults.
                for (int j = 0; j < user.getAttributes().size(); j++) {
                    Attribute userAttribute = user.getAttributes().get(j);
                    if (userAttribute.getAttributeId() != attribute.getAttributeId()) {
                        continue;
                    }
                    if (userAttribute.getTerms().size() != 0) {
                        for (NamedRef term : userAttribute.getTerms()) {
                            if (termNames == null) {
                                termNames = new StringBuilder(term.getName());
                                continue;
                            }
                            termNames.append("/");
                            termNames.append(term.getName());
                        }
                        valueEdit.setText(termNames);
                        // the spinner's first entry is not a term, so term positions are shifted by one
                        for (int k = 0; k < attribute.getTerms().size(); k++) {
                            if (attribute.getTerms().get(k).getId() == userAttribute.getTerms().get(0).getId()) {
                                k++;
                                spinner.setSelection(k);
                                break;
                            }
                            spinner.setSelection(0);
                        }
                        break;
                    }
                    valueEdit.setText(null);
                    spinner.setSelection(0);
                    break;
                }
                attributesListLayout.addView(item);
            }
            // Only logs each row's key and shown value.
            for (int i = 0; i < attributesListLayout.getChildCount(); i++) {
                View child = attributesListLayout.getChildAt(i);
                TextView keyView = (TextView) child.findViewById(R.id.tvAttributeKey);
                EditText valueEdit = (EditText) child.findViewById(R.id.attributeValue);
                Log.d(getClass().getSimpleName(),
                        "fetchFormData populateAttributesLayout: " + keyView.getText() + ":" + valueEdit.getText());
            }
            return;
        }
        // With no attribute definitions the whole section is hidden and any old rows are dropped.
        attributesLayout.setVisibility(View.GONE);
        attributesListLayout.removeAllViews();
    }

    /**
     * Builds a fresh dialog on each call. The adapter gets the full site options, the current
     * selection and homeSite. OK copies the adapter's picks into pendingSites and rebuilds the
     * chips from them, with createSiteChips merging pendingSites into its own list. Cancel closes
     * without touching any list.
     */
    private void setupSiteSelectionDialog(List<OrgUnit> list) {
        for (OrgUnit site : list) {
            Log.i(TAG, "onBindViewHolder: setupSiteSelectionDialog  " + site.getName());
        }
        siteSelectionDialog = new Dialog(getContext());
        siteSelectionDialog.setContentView(R.layout.dialog_site_selection);
        siteSelectionDialog.setCanceledOnTouchOutside(false);
        siteList = (RecyclerView) siteSelectionDialog.findViewById(R.id.siteList);
        siteCancelButton = (MaterialButton) siteSelectionDialog.findViewById(R.id.cancel_button);
        siteOkButton = (MaterialButton) siteSelectionDialog.findViewById(R.id.ok_button);
        siteAdapter = new SiteSelectionAdapter(getContext(), sites, list, homeSite);
        siteList.setLayoutManager(new GridLayoutManager(getContext(), 1));
        siteList.setItemAnimator(new DefaultItemAnimator());
        siteList.setAdapter(siteAdapter);
        siteOkButton.setOnClickListener(view -> {
            Log.i(TAG, "onClick: btnOk");
            pendingSites.clear();
            pendingSites.addAll(siteAdapter.selectedSites);
            for (OrgUnit site : pendingSites) {
                Log.i(TAG, "createSiteChips:  selectedSites DIALOG OK Button " + site.getName());
            }
            createSiteChips(pendingSites);
            siteAdapter.notifyDataSetChanged();
            siteSelectionDialog.dismiss();
        });
        siteCancelButton.setOnClickListener(view -> siteSelectionDialog.dismiss());
        // A transparent background lets the layout draw its own shape; setLayout runs after show()
        // so the full-width size is applied to the created window.
        siteSelectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        siteSelectionDialog.show();
        siteSelectionDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Deactivate and delete are offered only when the viewer is not the displayed user and it is
     * not the case that a site-admin viewer is looking at a super-admin user. For example, a site
     * admin viewing another site admin gets both buttons enabled with the show animation.
     */
    private void updateUserActions(Boolean self) {
        boolean enabled;
        if (!self && (!isSiteAdmin || !isSuperAdminUser)) {
            deactivateFab.startAnimation(showAnim);
            deleteFab.startAnimation(showAnim);
            enabled = true;
        } else {
            Log.d(TAG, "isCurrentUserIsSuperAdmin updateDetails: isTRUE");
            enabled = false;
        }
        deactivateFab.setEnabled(enabled);
        deleteFab.setEnabled(enabled);
    }

    /**
     * Collapsing disables all three FABs and plays the hide animation on deactivate and delete
     * only under the same condition that showed them. Expanding delegates those two to
     * updateUserActions.
     */
    private void toggleActionsGroupVisibility() {
        if (actionsVisible) {
            editFab.startAnimation(hideAnim);
            editFab.setEnabled(false);
            deactivateFab.setEnabled(false);
            deleteFab.setEnabled(false);
            if (!isSelf && (!isSiteAdmin || !isSuperAdminUser)) {
                Log.d(TAG, "isCurrentUserIsSuperAdmin toggleActionsGroupVisibility: isTRUE " + !isSelf + " "
                        + (!isSiteAdmin || !isSuperAdminUser));
                deactivateFab.startAnimation(hideAnim);
                deleteFab.startAnimation(hideAnim);
            }
        } else {
            updateUserActions(isSelf);
            editFab.startAnimation(showAnim);
            editFab.setEnabled(true);
        }
        actionsVisible = !actionsVisible;
    }

    /**
     * Switches every control between view and edit mode and records the mode in editMode, which
     * populateAttributesLayout and createSiteChips read.
     */
    private void setEditable(boolean editable) {
        editMode = editable;
        if (editable) {
            cancellingChanges = false;
            rlName.setVisibility(View.VISIBLE);
            nameEdit.setEnabled(true);
            // A verified phone number stays locked, together with its country code.
            phoneEdit.setEnabled(!user.isPhoneVerified());
            countryCodePicker.setClickable(!user.isPhoneVerified());
            emailEdit.setEnabled(true);
            empCodeEdit.setEnabled(true);
            cbManager.setEnabled(true);
            cbFrontdesk.setEnabled(true);
            accessExpiresEdit.setEnabled(true);
            reportingToEdit.setVisibility(View.GONE);
            reportingToSpinner.setVisibility(View.VISIBLE);
            rlAddedOn.setVisibility(View.GONE);
            probationDisableRadio.setEnabled(true);
            probationEnableRadio.setEnabled(true);
            joiningDateEdit.setEnabled(true);
            probationPeriodEdit.setEnabled(true);
            // Only a super-admin viewer can change the home site through the spinner; other
            // viewers see it as text.
            homeSiteEdit.setVisibility(isSuperAdmin ? View.GONE : View.VISIBLE);
            homeSiteSpinner.setVisibility(isSuperAdmin ? View.VISIBLE : View.GONE);
            homeSiteSpinner.setEnabled(isSuperAdmin);
            // The super-admin option shows when the viewer is a super admin, or a site admin
            // looking at a super-admin user.
            if (!isSuperAdmin && (!isSiteAdmin || !isSuperAdminUser)) {
                superAdminRadio.setVisibility(View.GONE);
            } else {
                superAdminRadio.setVisibility(View.VISIBLE);
            }
            // Admin controls unlock unless the viewer is the user or a site admin looking at a
            // super admin. The admin box listener then shows the role picker; for a viewer who is
            // not a super admin it also forces site admin and reloads the chips from the user's
            // current admin sites. It runs on both check and uncheck.
            if (!isSelf && (!isSiteAdmin || !isSuperAdminUser)) {
                cbAdmin.setEnabled(true);
                superAdminRadio.setEnabled(true);
                siteAdminRadio.setEnabled(true);
                selectSitesButton.setEnabled(true);
                chipGroup.setEnabled(true);
                selectSitesButton.setVisibility(siteAdminRadio.isChecked() && sites.size() > 1 ? View.VISIBLE : View.GONE);
                cbAdmin.setOnCheckedChangeListener((button, checked) -> {
                    Log.i(TAG, "updateDetails: Admin checkbox state " + checked);
                    adminChanged = true;
                    llAdminRole.setVisibility(checked ? View.VISIBLE : View.GONE);
                    if (!isSuperAdmin && (!isSiteAdmin || !isSuperAdminUser)) {
                        siteAdminRadio.setChecked(true);
                        selectedSites.clear();
                        selectedSites.add(user.getHomeSite());
                        for (int i = 0; i < user.getAdminOfSites().size(); i++) {
                            if (user.getAdminOfSites().get(i).getId() != homeSiteId) {
                                OrgUnit site = user.getAdminOfSites().get(i);
                                selectedSites.add(site);
                            }
                        }
                        createSiteChips(selectedSites);
                        llSelectedSites.setVisibility(chipSites.size() > 0 ? View.VISIBLE : View.GONE);
                        selectSitesButton.setVisibility(sites.size() > 1 ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                cbAdmin.setEnabled(false);
                superAdminRadio.setEnabled(false);
                siteAdminRadio.setEnabled(false);
                selectSitesButton.setEnabled(false);
                chipGroup.setEnabled(false);
            }
            // Flags compare against the roles seen at load time. Unchecking manager for a user
            // with reportees sets managerRoleRemoved, which makes saveUser open the reassignment
            // dialog.
            cbFrontdesk.setOnCheckedChangeListener((button, checked) -> frontdeskChanged = wasFrontdesk ^ checked);
            cbManager.setOnCheckedChangeListener((button, checked) -> {
                managerChanged = wasManager ^ checked;
                Log.i(TAG, "updateDetails: Manager checkbox state " + checked + " " + wasManager + " " + managerChanged);
                managerRoleRemoved = !checked && user.getReportees().size() > 0;
            });
            // Clear icons appear only on fields that already hold text.
            showAccessExpiryClearIcon();
            showProbationClearIcon();
            // Replaces the view-mode text, which can carry a "days remaining" suffix, with the
            // plain date.
            if (user.getAccessExpiresAt() != null) {
                String formatted = AppUtils.formatDate(user.getAccessExpiresAt(), "EEEE, MMMM d, y");
                accessExpiresEdit.setText(formatted);
                accessExpiresLabel.setText("Access expires on");
                accessExpiresLabel.setTextColor(getResources().getColor(R.color.colorGrey));
            }
            // Attribute rows swap their read-only text for the spinner.
            for (int i = 0; i < attributesListLayout.getChildCount(); i++) {
                ((MaterialSpinner) attributesListLayout.getChildAt(i).findViewById(R.id.spAttribute))
                        .setVisibility(View.VISIBLE);
                ((EditText) attributesListLayout.getChildAt(i).findViewById(R.id.attributeValue)).setVisibility(View.GONE);
            }
            // Points the home-site spinner at the user's current home site, matched by id.
            for (int i = 0; i < sites.size(); i++) {
                if (user.getHomeSite() != null && sites.get(i).getId() == user.getHomeSite().getId()) {
                    homeSiteSpinner.setSelection(i);
                }
            }
            emailEdit.getBackground()
                    .setColorFilter(getContext().getResources().getColor(R.color.colorGrey), PorterDuff.Mode.SRC_IN);
            phoneEdit.getBackground()
                    .setColorFilter(getContext().getResources().getColor(R.color.colorGrey), PorterDuff.Mode.SRC_IN);
            empCodeEdit.getBackground()
                    .setColorFilter(getContext().getResources().getColor(R.color.colorGrey), PorterDuff.Mode.SRC_IN);
            accessExpiresEdit.getBackground()
                    .setColorFilter(getContext().getResources().getColor(R.color.colorGrey), PorterDuff.Mode.SRC_IN);
            joiningDateEdit.getBackground()
                    .setColorFilter(getContext().getResources().getColor(R.color.colorGrey), PorterDuff.Mode.SRC_IN);
            // The FABs are hidden while editing and the save/cancel container takes their place.
            actionFab.hide();
            actionText.setVisibility(View.GONE);
            activateFab.hide();
            activateText.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.VISIBLE);
        } else {
            rlName.setVisibility(View.GONE);
            nameEdit.setEnabled(false);
            phoneEdit.setEnabled(false);
            countryCodePicker.setClickable(false);
            emailEdit.setEnabled(false);
            empCodeEdit.setEnabled(false);
            cbAdmin.setEnabled(false);
            cbManager.setEnabled(false);
            cbFrontdesk.setEnabled(false);
            accessExpiresEdit.setEnabled(false);
            reportingToEdit.setVisibility(View.VISIBLE);
            reportingToSpinner.setVisibility(View.GONE);
            rlAddedOn.setVisibility(View.VISIBLE);
            probationDisableRadio.setEnabled(false);
            probationEnableRadio.setEnabled(false);
            joiningDateEdit.setEnabled(false);
            probationPeriodEdit.setEnabled(false);
            superAdminRadio.setEnabled(false);
            siteAdminRadio.setEnabled(false);
            homeSiteEdit.setVisibility(View.VISIBLE);
            homeSiteSpinner.setVisibility(View.GONE);
            selectSitesButton.setVisibility(View.GONE);
            selectSitesButton.setEnabled(false);
            for (int i = 0; i < attributesListLayout.getChildCount(); i++) {
                ((MaterialSpinner) attributesListLayout.getChildAt(i).findViewById(R.id.spAttribute))
                        .setVisibility(View.GONE);
                ((EditText) attributesListLayout.getChildAt(i).findViewById(R.id.attributeValue)).setVisibility(View.VISIBLE);
            }
            emailEdit.getBackground()
                    .setColorFilter(getContext().getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);
            phoneEdit.getBackground()
                    .setColorFilter(getContext().getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);
            empCodeEdit.getBackground()
                    .setColorFilter(getContext().getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);
            accessExpiresEdit.getBackground()
                    .setColorFilter(getContext().getResources().getColor(R.color.colorTransparent), PorterDuff.Mode.SRC_IN);
            joiningDateEdit.getBackground()
                    .setColorFilter(getContext().getResources().getColor(R.color.colorTransparent), PorterDuff.Mode.SRC_IN);
            if (canManage) {
                if (user.getDeactivatedOn() != null) {
                    actionFab.hide();
                    actionText.setVisibility(View.GONE);
                    activateFab.show();
                    activateText.setVisibility(View.VISIBLE);
                } else {
                    actionFab.show();
                    actionText.setVisibility(View.VISIBLE);
                    activateFab.hide();
                    activateText.setVisibility(View.GONE);
                }
            } else {
                actionFab.hide();
                actionText.setVisibility(View.GONE);
                activateFab.hide();
                activateText.setVisibility(View.GONE);
            }
            buttonContainer.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.GONE);
            accessExpiresEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            probationPeriodEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * The employee code always shows outside residential accounts; the manager, reporting-to and
     * probation fields need the attendance module.
     */
    private void setupAttendanceFields() {
        empCodeLayout.setVisibility(View.VISIBLE);
        cbManager.setVisibility(attendanceModuleEnabled ? View.VISIBLE : View.GONE);
        rlReportingTo.setVisibility(attendanceModuleEnabled ? View.VISIBLE : View.GONE);
        llOnProbation.setVisibility(!attendanceModuleEnabled ? View.GONE : View.VISIBLE);
    }

    /**
     * Drops the dialog's site picks and any manager-removal prompt, returns to view mode and
     * refills the fields from the user. Setting cancellingChanges first stops the createSiteChips
     * call inside updateDetails from merging pendingSites back in.
     */
    private void cancelEdit() {
        cancellingChanges = true;
        pendingSites.clear();
        managerRoleRemoved = false;
        setEditable(false);
        updateDetails(user);
    }

    /**
     * An empty email passes; an invalid one shows a warning snackbar and throws, and saveUser also
     * shows the thrown message.
     */
    private void validateEmail(EditText field) throws Exception {
        if (field.getText() != null && !field.getText().toString().equals("")
                && !EmailValidator.isValidEmail(field.getText().toString())) {
            new SnackbarFactory().createWarningSnackbar(getContext(), rootLayout, "Email is invalid").show();
            throw new Exception("Email is invalid");
        }
    }

    /**
     * Only an empty name is rejected; spaces alone pass.
     */
    private void validateName(EditText field) throws Exception {
        if (field.getText() == null || field.getText().toString().equals("")) {
            throw new Exception("Name is empty");
        }
    }

    /**
     * The phone number is required, and countryCodePicker.isValid() must also accept it.
     */
    private void validatePhone(EditText field) throws Exception {
        if (field.getText() == null || field.getText().toString().equals("")) {
            throw new Exception("Phone field is empty");
        }
        if (!countryCodePicker.isValid()) {
            throw new Exception("Phone number is invalid");
        }
    }

    /**
     * A probation value is required only when probation is enabled. The over-365 case is read from
     * the error label set by the text watcher or onProbationChanged, not from the text itself.
     */
    private void validateProbation(EditText field) throws Exception {
        if (probationEnableRadio.isChecked() && (field.getText() == null || field.getText().toString().equals(""))) {
            throw new Exception("Please enter probation period");
        }
        if (probationError.getVisibility() == View.VISIBLE) {
            throw new Exception("Probation period should not exceed 365 days ");
        }
    }

    /**
     * Unless a cancel is in progress, the sites in pendingSites are added to the given list, which
     * is changed in place. Chips are then ordered home site first. For example, list [B(2), A(1)]
     * with homeSiteId 1 yields chips A, B, with A using the default chip layout. selectedSites is
     * finally replaced by chipSites, so after each call the two match.
     */
    private void createSiteChips(List<OrgUnit> list) {
        Log.i(TAG, "createSiteChips  isCancelChanges: " + cancellingChanges);
        if (!cancellingChanges) {
            for (OrgUnit site : pendingSites) {
                if (!list.contains(site)) {
                    list.add(site);
                }
            }
            cancellingChanges = false;
        }
        // The chip area shows only while the site-admin radio is checked.
        llSelectedSites.setVisibility(siteAdminRadio.isChecked() ? View.VISIBLE : View.GONE);
        chipGroup.removeAllViews();
        List<OrgUnit> homeSites = new ArrayList<>();
        List<OrgUnit> otherSites = new ArrayList<>();
        List<OrgUnit> orderedSites = new ArrayList<>();
        for (OrgUnit site : list) {
            if (site.getId() != homeSiteId) {
                otherSites.add(site);
                continue;
            }
            homeSites.add(site);
        }
        chipSites.clear();
        // home site chip first, then the other sites
        orderedSites.addAll(homeSites);
        orderedSites.addAll(otherSites);
        chipSites.addAll(orderedSites);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Each chip is tagged with its site id as an Integer so the close handler can find it.
        for (int i = 0; i < chipSites.size(); i++) {
            Chip chip = (Chip) inflater.inflate(homeSiteId == chipSites.get(i).getId() ? R.layout.layout_chip_default
                    : R.layout.layout_chip_entry, chipGroup, false);
            chip.setText(chipSites.get(i).getName());
            chip.setTag(Integer.valueOf(chipSites.get(i).getId()));
            chip.setCheckable(false);
            chipGroup.addView(chip);
            // The close handler is fixed when the chip is built. Chips built in view mode or for
            // the viewer's own record keep a null handler until createSiteChips runs again.
            // Removing a chip drops that site from chipSites and copies chipSites into
            // selectedSites.
            chip.setOnCloseIconClickListener(editMode && !isSelf ? new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int j = 0; j < chipSites.size(); j++) {
                        if (chip.getTag().equals(chipSites.get(j).getId())) {
                            chipSites.remove(chipSites.get(j));
                            selectedSites.clear();
                            selectedSites.addAll(chipSites);
                        }
                    }
                    ((ChipGroup) chip.getParent()).removeView(chip);
                }
            } : null);
        }
        selectedSites.clear();
        selectedSites.addAll(chipSites);
    }

    /**
     * Asks the data endpoint for reporting managers, roles, attributes and access points. A
     * super-admin viewer also gets all sites, a site admin only their admin sites. The reply goes
     * to onFormDataResult.
     */
    private void fetchFormData() {
        JSONObject body = new JSONObject();
        JSONArray fields = new JSONArray();
        fields.put("reportingManagers");
        fields.put("roles");
        fields.put("attributes");
        fields.put("accessPoints");
        if (isSuperAdmin) {
            fields.put("sites");
        } else if (isSiteAdmin) {
            fields.put("adminOfSites");
        }
        try {
            body.put("fields", fields);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v3/organisations/" + organisationId + "/data";
        ApiClient.getInstance(getContext()).postJson(url, body, result -> onFormDataResult(result));
    }

    /**
     * Exits early if the view is already gone. Otherwise it parses roles, managers, attributes and
     * sites, fills the spinners and attribute rows, and finally calls updateDetails, which needs
     * all of them.
     */
    private void onFormDataResult(ApiResult result) {
        if (result.isSuccess()) {
            if (getContext() == null || getView() == null) return;
            try {
                attributes = new ArrayList<>();
                managers = new ArrayList<>();
                roles = new ArrayList<>();
                Gson gson = new Gson();
                JSONObject message = result.getJson().getJSONObject("message");
                JSONArray rolesJson = message.getJSONArray("roles");
                for (int i = 0; i < rolesJson.length(); i++) {
                    Item role = gson.fromJson(rolesJson.get(i).toString(), Item.class);
                    roles.add(role);
                }
                // The spinner starts with "None", and the displayed user is left out so nobody can
                // report to themselves.
                JSONArray managersJson = message.getJSONArray("reportingManagers");
                List<String> managerNames = new ArrayList<>();
                managerNames.add("None");
                int selectedIndex = -1;
                int offset = 0;
                boolean selfFound = false;
                int selfIndex = 0;
                // selectedIndex is the manager's index in the raw JSON array, and offset becomes 1
                // when the skipped user came before that manager. With [M1, self, M2] and a
                // manager of M2, index 2 and offset 1 keep position 2, which is M2. With [M1, M2]
                // and a manager of M2, index 1 becomes 2. With no manager, -1 becomes 0, which is
                // "None".
                for (int i = 0; i < managersJson.length(); i++) {
                    User manager = gson.fromJson(managersJson.get(i).toString(), User.class);
                    if (user.getId() != manager.getId()) {
                        managers.add(manager);
                        managerNames.add(manager.getName());
                    } else {
                        Log.d(TAG, "fetchFormData: currentUserIde " + i);
                        selfIndex = i;
                        selfFound = true;
                    }
                    if (user.getReportingTo() != null && user.getReportingTo().getId() == manager.getId()) {
                        selectedIndex = i;
                    }
                    if (selfFound) {
                        offset = selfIndex < selectedIndex ? 1 : 0;
                    }
                }
                // position 0 of the spinner is "None"
                if (offset == 0) {
                    selectedIndex++;
                }
                Log.d(TAG, "fetchFormData: Manager Role " + !selfFound + " " + selfFound);
                if (getContext() != null && getView() != null) {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, managerNames);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    reportingToSpinner.setAdapter(adapter);
                    reportingToSpinner.setSelection(selectedIndex);
                }
                JSONArray attributesJson = message.getJSONArray("attributes");
                for (int i = 0; i < attributesJson.length(); i++) {
                    Attribute attribute = gson.fromJson(attributesJson.get(i).toString(), Attribute.class);
                    Log.d(getClass().getSimpleName(), "fetchFormData ATTRIBUTE ARRAY: " + gson.toJson(attribute));
                    attributes.add(attribute);
                }
                populateAttributesLayout();
                Log.d(TAG, "fetchFormData: MESSAGE" + message.toString());
                // A viewer who is neither admin gets an empty site list. ArrayAdapter shows each
                // OrgUnit through its toString().
                sites.clear();
                JSONArray sitesJson = new JSONArray();
                if (isSuperAdmin) {
                    sitesJson = message.getJSONObject("sites").getJSONArray("sites");
                } else if (isSiteAdmin) {
                    sitesJson = message.getJSONObject("adminOfSites").getJSONArray("adminOfSites");
                }
                for (int i = 0; i < sitesJson.length(); i++) {
                    OrgUnit site = gson.fromJson(sitesJson.get(i).toString(), OrgUnit.class);
                    sites.add(site);
                }
                ArrayAdapter<OrgUnit> adapter = new ArrayAdapter<>(getContext(), R.layout.item_site_spinner, sites);
                adapter.setDropDownViewResource(R.layout.item_site_spinner);
                homeSiteSpinner.setAdapter(adapter);
                updateDetails(user);
                return;
            } catch (JSONException e) {}
        } else if (result.getJson() == null) {
            NoConnectivityDialogs.showInFragment(this, () -> fetchFormData());
        } else {
            Exception e = new Exception(result.getJson().optString("message"));
            new SnackbarFactory().createWarningSnackbar(getContext(), getView(), e.getMessage()).show();
        }
    }

    /**
     * On success the hosting activity gets RESULT_OK with ACTION "DEACTIVATE" and finishes after
     * one second, which leaves time for the snackbar. A retry after lost connectivity repeats the
     * call with the same arguments.
     */
    private void onDeactivateResult(int orgId, int userId, Integer newManager, ApiResult result) {
        if (result.isSuccess()) {
            if (getActivity() != null) {
                try {
                    new SnackbarFactory().createCheckedSnackbar(getActivity(), getView(), "Successfully deactivated").show();
                } catch (IllegalArgumentException e) {}
                reassignDialog.dismiss();
                Intent intent = new Intent();
                intent.putExtra("ACTION", "DEACTIVATE");
                getActivity().setResult(-1, intent);
                new Handler().postDelayed(() -> { if (getActivity() != null) getActivity().finish(); }, 1000L);
            }
        } else if (getContext() != null && getView() != null) {
            if (result.getJson() == null) {
                NoConnectivityDialogs.showInDialog(getContext(), () -> deactivateUser(orgId, userId, newManager));
            } else {
                Exception e = new Exception(result.getJson().optString("message"));
                try {
                    new SnackbarFactory().createWarningSnackbar(getContext(), getView(), e.getMessage()).show();
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    /**
     * Same result handling as deactivation, but with ACTION "DELETE".
     */
    private void onDeleteResult(int orgId, int userId, Integer newManager, ApiResult result) {
        if (result.isSuccess()) {
            if (getActivity() != null) {
                try {
                    new SnackbarFactory().createCheckedSnackbar(getActivity(), getView(), "Successfully deleted").show();
                } catch (IllegalArgumentException e) {}
                Intent intent = new Intent();
                intent.putExtra("ACTION", "DELETE");
                getActivity().setResult(-1, intent);
                new Handler().postDelayed(() -> { if (getActivity() != null) getActivity().finish(); }, 1000L);
            }
        } else if (getContext() != null && getView() != null) {
            if (result.getJson() == null) {
                NoConnectivityDialogs.showInDialog(getContext(), () -> deleteUser(orgId, userId, newManager));
            } else {
                Exception e = new Exception(result.getJson().optString("message"));
                try {
                    new SnackbarFactory().createWarningSnackbar(getContext(), getView(), e.getMessage()).show();
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    /**
     * Passes AddUser a reduced copy of the user with spaces stripped from the phone number.
     * onActivityResult picks up the reply through request code 3.
     */
    private void openActivateUser() {
        Intent intent = new Intent(getContext(), AddUser.class);
        intent.putExtra("organisationId", organisationId);
        User activateUser = new User();
        activateUser.setId(user.getId());
        activateUser.setName(user.getName());
        activateUser.setPhone(user.getPhone().replaceAll(" ", ""));
        activateUser.setEmail(user.getEmail());
        activateUser.setEmployeeCode(user.getEmployeeCode());
        activateUser.setPhoneVerified(user.isPhoneVerified());
        activateUser.setHomeSite(user.getHomeSite());
        intent.putExtra("activateUser", activateUser);
        startActivityForResult(intent, 3);
    }

    /**
     * The disabled option hides the period field and clears the error. The enabled option shows it
     * and rechecks the stored value: for example, 400 shows the error, while an empty field
     * returns early with the error state unchanged.
     */
    private void onProbationChanged(RadioGroup group, int checkedId) {
        RadioButton button = (RadioButton) group.findViewById(checkedId);
        if (button != null) {
            if (button.getId() == probationDisableRadio.getId()) {
                rlProbationPeriod.setVisibility(View.GONE);
            } else {
                rlProbationPeriod.setVisibility(View.VISIBLE);
                if (probationPeriodEdit.getText().length() == 0) {
                    return;
                }
                if (Integer.parseInt(String.valueOf(probationPeriodEdit.getText())) > 365) {
                    probationError.setVisibility(View.VISIBLE);
                    return;
                }
            }
            probationError.setVisibility(View.GONE);
        }
    }

    /**
     * Validation runs in the order email, phone, name, probation, and the first failure stops the
     * save with its message.
     */
    private void saveUser() {
        try {
            validateEmail(emailEdit);
            validatePhone(phoneEdit);
            validateName(nameEdit);
            validateProbation(probationPeriodEdit);
        } catch (Exception e) {
            new SnackbarFactory().createWarningSnackbar(getContext(), rootLayout, e.getMessage()).show();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            // Name, email, phone and employee code are sent only when they differ from the loaded
            // user.
            if (!nameEdit.getText().toString().equals(user.getName())) {
                updateBody.put("name", nameEdit.getText());
            }
            if (!emailEdit.getText().toString().equals(user.getEmail())) {
                updateBody.put("email", emailEdit.getText());
            }
            String number = countryCodePicker.getNumber();
            if (!number.equals(user.getPhone())) {
                updateBody.put("phone", number);
            }
            if (!empCodeEdit.getText().toString().equals(user.getEmployeeCode())) {
                updateBody.put("employeeCode", empCodeEdit.getText());
            }
            // If the field has text but the picker was never used, accessExpiry is null.
            // org.json's put with a null value removes the key, so an unchanged expiry is not
            // sent. An emptied field sends JSON null to clear the date.
            if (accessExpiresEdit.getText().toString().trim().length() != 0) {
                updateBody.put("accessExpiresAt", accessExpiry == null ? null : AppUtils.formatDate(accessExpiry, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
            } else {
                updateBody.put("accessExpiresAt", JSONObject.NULL);
            }
            // A disabled probation is sent as period 0, the same value updateDetails reads as "no
            // probation".
            if (probationEnableRadio.isChecked()) {
                updateBody.put("probationPeriod", probationPeriodEdit.getText());
            } else {
                updateBody.put("probationPeriod", 0);
            }
            Log.d(TAG, "onCreateView: joiningDate " + joiningDate + " " + user.getJoiningDate());
            if (joiningDateEdit.getText().toString().trim().length() != 0) {
                updateBody.put("joiningDate", AppUtils.formatDate(joiningDate, "yyyy-MM-dd"));
            } else {
                updateBody.put("joiningDate", JSONObject.NULL);
            }
            // Row i of the layout belongs to attributes[i]. Position 0 is skipped in line with the
            // one-step shift used in populateAttributesLayout. The chosen name is mapped back to
            // the first term with that name, and an empty array clears all terms.
            JSONArray terms = new JSONArray();
            for (int i = 0; i < attributes.size(); i++) {
                MaterialSpinner spinner = (MaterialSpinner) attributesListLayout.getChildAt(i)
                        .findViewById(R.id.spAttribute);
                if (spinner.getSelection() > 0) {
                    String selected = spinner.getSelectedItem().toString();
                    for (NamedRef term : attributes.get(i).getTerms()) {
                        if (term.getName().equals(selected)) {
                            terms.put(term.getId());
                            break;
                        }
                    }
                }
            }
            if (terms.length() > 0) {
                updateBody.put("terms", terms);
            } else {
                updateBody.put("terms", new JSONArray());
            }
            Log.i(TAG, "arePrivilegesChanged:  " + (superAdminChanged || siteAdminChanged || managerChanged || frontdeskChanged));
            // For each organisation role, its id is added when its name matches a checked option,
            // and end_user is always added. For example, roles [super_admin 1, site_admin 2,
            // manager 3, end_user 4] with admin, site admin and manager checked give [2, 3, 4].
            // With no roles loaded, no roles key is written.
            JSONArray rolesJson = new JSONArray();
            for (int i = 0; i < roles.size(); i++) {
                if (cbAdmin.isChecked()) {
                    Log.i(TAG, "rolesJson: Admin is checked");
                    if (superAdminRadio.isChecked()) {
                        Log.i(TAG, "rolesJson: superAdmin is checked");
                        if (roles.get(i).getName().equals("super_admin")) {
                            rolesJson.put(roles.get(i).getId());
                        }
                    }
                    if (siteAdminRadio.isChecked()) {
                        Log.i(TAG, "rolesJson: siteAdmin is checked");
                        if (roles.get(i).getName().equals("site_admin")) {
                            rolesJson.put(roles.get(i).getId());
                        }
                    }
                } else {
                    Log.i(TAG, "rolesJson: Admin is NOT checked");
                }
                if (cbManager.isChecked()) {
                    Log.i(TAG, "rolesJson: Manager is checked");
                    if (roles.get(i).getName().equals("manager")) {
                        rolesJson.put(roles.get(i).getId());
                    }
                }
                if (cbFrontdesk.isChecked()) {
                    Log.i(TAG, "rolesJson: Frontdesk is checked");
                    if (roles.get(i).getName().equals("frontdesk")) {
                        rolesJson.put(roles.get(i).getId());
                    }
                }
                if (roles.get(i).getName().equals("end_user")) {
                    rolesJson.put(roles.get(i).getId());
                }
                updateBody.put("roles", rolesJson);
            }
            // The chip list, home site included, becomes the full adminOfSites set on each save.
            JSONArray adminOfSites = new JSONArray();
            for (OrgUnit site : chipSites) {
                adminOfSites.put(site.getId());
            }
            updateBody.put("adminOfSites", adminOfSites);
            // spinner position 0 is "None"
            if (reportingToSpinner.getSelection() > 0) {
                updateBody.put("reportingTo", managers.get(reportingToSpinner.getSelection() - 1).getId());
            } else if (user.getReportingTo() != null) {
                updateBody.put("reportingTo", JSONObject.NULL);
            }
            Log.i(TAG, "onCreateView: Role changed" + managerRoleRemoved);
            // While a manager with reportees is losing the role, the save stops and the
            // reassignment dialog opens. Its choices clear the flag and set newManagerId, so the
            // next Save goes through with that id.
            if (managerRoleRemoved) {
                openDialogSetup("edit");
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        try {
            if (newManagerId != null) {
                updateBody.put("newManagerId", newManagerId);
            } else {
                updateBody.put("newManagerId", JSONObject.NULL);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            body.put("user", updateBody);
            Log.i(TAG, "onCreateView BODY @@@@@@@@@@@@@: " + body);
            // The user id in the URL comes from the host activity's "userId" extra, falling back
            // to the displayed user's id.
            callUpdateUserApi(body, organisationId, getActivity().getIntent().getIntExtra("userId", user.getId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * DatePicker months are zero-based, so month 0 becomes 1 before parsing, and both dates are
     * fixed at 23:59:59 of the chosen day. The joining date is shown as yyyy-MM-dd and the expiry
     * in a long day-name form.
     */
    private void onDateSelected(String field, DatePicker picker, int year, int month, int day) {
        Log.d(TAG, "saveData: FORM DAT openDatePicker: editText" + field);
        Date date;
        EditText target;
        String format;
        if (field.equals("input_joining_date")) {
            date = AppUtils.parseDate(year + ":" + (month + 1) + ":" + day + " 23:59:59", "yyyy:M:d H:m:s");
            joiningDate = date;
            target = joiningDateEdit;
            format = "yyyy-MM-dd";
        } else {
            date = AppUtils.parseDate(year + ":" + (month + 1) + ":" + day + " 23:59:59", "yyyy:M:d H:m:s");
            accessExpiry = date;
            target = accessExpiresEdit;
            format = "EEEE, dd MMM `yy";
        }
        target.setText(AppUtils.formatDate(date, format));
    }

    /**
     * Sends the request for the chosen action and closes the reassign dialog without waiting for
     * the reply.
     */
    private void removeUser(String action, Integer newManager) {
        if (action.equals("deactivate")) {
            deactivateUser(organisationId, user.getId(), newManager);
        } else {
            deleteUser(organisationId, user.getId(), newManager);
        }
        reassignDialog.dismiss();
    }

    /**
     * Target of the Back button: returns the dialog to the warning text with the three
     * reassignment options.
     */
    private void showWarningStep() {
        dialogTitleText = "WARNING";
        dialogTitle.setText("WARNING");
        dialogTitle.setTextColor(getResources().getColor(R.color.colorRed));
        dialogMessageView.setText(warningMessage);
        dialogMessageView.setVisibility(View.VISIBLE);
        assignManagerGroup.setVisibility(View.VISIBLE);
        reportingManagerGroup.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        assignButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * new_manager lists one radio per manager, with the index as its id, and a confirmation
     * follows before OK removes the user. managers_manager hands the reportees to the user's own
     * manager, an option shown only when one exists. Any other choice removes the user without
     * reassigning.
     */
    private void showReassignStep(String action) {
        if (selectedManagerOption.equals("new_manager")) {
            dialogTitleText = "Select Reporting Manager";
            assignManagerGroup.setVisibility(View.GONE);
            reportingManagerGroup.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            dialogTitle.setText(dialogTitleText);
            dialogTitle.setTextColor(getResources().getColor(R.color.colorBlack));
            dialogMessageView.setVisibility(View.GONE);
            // With no other managers available, a "no manager found" message replaces the list and
            // the title is hidden.
            if (managers.size() > 0) {
                reportingManagerGroup.removeAllViews();
                for (int i = 0; i < managers.size(); i++) {
                    RadioButton button = new RadioButton(getContext());
                    // the button id is the manager's index in the list
                    button.setId(i);
                    button.setText(managers.get(i).getName());
                    Log.i(TAG, "openDialogSetup: " + button.getId());
                    reportingManagerGroup.addView(button);
                }
                reportingManagerGroup.setOnCheckedChangeListener((group, checkedId) -> {
                    Log.i(TAG, "onCheckedChanged: " + managers.get(checkedId).getName());
                    newManagerId = managers.get(checkedId).getId();
                    assignButton.setVisibility(View.VISIBLE);
                    assignButton.setOnClickListener(view -> {
                        StringBuilder builder = new StringBuilder();
                        builder.append(managers.get(checkedId).getName());
                        builder.append(" selected as a new Reporting Manager to reportees.");
                        builder.append("\n\n");
                        builder.append(user.getName());
                        if (action.equals("deactivate")) {
                            builder.append(" will now be deactivated.");
                        } else {
                            builder.append(" will now be deleted.");
                        }
                        confirmMessage = builder;
                        dialogTitleText = "Confirmation";
                        dialogTitle.setText(dialogTitleText);
                        dialogMessageView.setVisibility(View.VISIBLE);
                        dialogMessageView.setText(confirmMessage);
                        reportingManagerGroup.setVisibility(View.GONE);
                        assignButton.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);
                        okButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        okButton.setOnClickListener(view1 -> removeUser(action, newManagerId));
                    });
                });
            } else {
                reportingManagerGroup.setVisibility(View.GONE);
                dialogTitle.setVisibility(View.GONE);
                noManagerFound.setVisibility(View.VISIBLE);
                assignButton.setVisibility(View.GONE);
            }
        } else if (selectedManagerOption.equals("managers_manager")) {
            newManagerId = user.getReportingTo().getId();
            StringBuilder builder = new StringBuilder();
            builder.append(user.getReportingTo().getName());
            builder.append(" selected as a new Reporting Manager to reportees.");
            builder.append("\n\n");
            builder.append(user.getName());
            if (action.equals("deactivate")) {
                builder.append(" will now be deactivated.");
            } else {
                builder.append(" will now be deleted.");
            }
            confirmMessage = builder;
            dialogTitleText = "Confirmation";
            dialogTitle.setText("Confirmation");
            dialogTitle.setTextColor(getResources().getColor(R.color.colorBlack));
            dialogMessageView.setText(confirmMessage);
            assignManagerGroup.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(view -> {
                newManagerId = user.getReportingTo().getId();
                removeUser(action, newManagerId);
            });
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(user.getName());
            if (action.equals("deactivate")) {
                builder.append(" will now be deactivated.");
            } else {
                builder.append(" will now be deleted.");
            }
            confirmMessage = builder;
            dialogTitleText = "Confirmation";
            dialogTitle.setText("Confirmation");
            dialogTitle.setTextColor(getResources().getColor(R.color.colorBlack));
            dialogMessageView.setText(confirmMessage);
            dialogMessageView.setTypeface(AppUtils.regularTypeface);
            assignManagerGroup.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(view -> removeUser(action, null));
        }
        backButton.setOnClickListener(view -> showWarningStep());
    }

    /**
     * Second step after the first OK. A user with a manager role and reportees moves to the
     * warning and reassignment options. Otherwise the text becomes a confirmation and OK is
     * rebound, so the next tap performs the removal.
     */
    private void onRemovalConfirmed(String action) {
        if (isManager && user.getReportees().size() > 0) {
            dialogTitleText = "WARNING";
            dialogTitle.setText("WARNING");
            dialogTitle.setTextColor(getResources().getColor(R.color.colorRed));
            dialogMessageView.setText(warningMessage);
            assignManagerGroup.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.GONE);
            assignManagerGroup.setOnCheckedChangeListener((group, checkedId) -> {
                nextButton.setVisibility(View.VISIBLE);
                if (checkedId == R.id.managers_manager) {
                    selectedManagerOption = "managers_manager";
                } else if (checkedId == R.id.new_manager) {
                    selectedManagerOption = "new_manager";
                } else if (checkedId == R.id.no_manager) {
                    selectedManagerOption = "no_manager";
                }
            });
            nextButton.setOnClickListener(view -> showReassignStep(action));
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(user.getName());
            if (action.equals("deactivate")) {
                builder.append(" will now be deactivated.");
            } else {
                builder.append(" will now be deleted.");
            }
            confirmMessage = builder;
            dialogTitleText = "Confirmation";
            dialogTitle.setText("Confirmation");
            dialogMessageView.setText(confirmMessage);
            okButton.setOnClickListener(view -> removeUser(action, null));
        }
    }

    /**
     * Same reassignment steps for the edit flow, but OK only records newManagerId, clears
     * managerRoleRemoved and closes. The update itself is sent by the next Save. The no-manager
     * choice is handled in the openDialogSetup listener.
     */
    private void showEditReassignStep() {
        if (selectedManagerOption.equals("new_manager")) {
            dialogTitleText = "Select Reporting Manager";
            assignManagerGroup.setVisibility(View.GONE);
            reportingManagerGroup.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            dialogTitle.setText(dialogTitleText);
            dialogTitle.setTextColor(getResources().getColor(R.color.colorBlack));
            dialogMessageView.setVisibility(View.GONE);
            if (managers.size() > 0) {
                reportingManagerGroup.removeAllViews();
                for (int i = 0; i < managers.size(); i++) {
                    RadioButton button = new RadioButton(getContext());
                    button.setId(i);
                    button.setText(managers.get(i).getName());
                    reportingManagerGroup.addView(button);
                }
                reportingManagerGroup.setOnCheckedChangeListener((group, checkedId) -> {
                    Log.i(TAG, "onCheckedChanged: " + managers.get(checkedId).getName());
                    newManagerId = managers.get(checkedId).getId();
                    assignButton.setVisibility(View.VISIBLE);
                    assignButton.setOnClickListener(view -> {
                        confirmMessage = new StringBuilder().append(managers.get(checkedId).getName())
                                .append(" selected as a new Reporting Manager to reportees.");
                        dialogTitleText = "Confirmation";
                        dialogTitle.setText(dialogTitleText);
                        dialogMessageView.setVisibility(View.VISIBLE);
                        dialogMessageView.setText(confirmMessage);
                        reportingManagerGroup.setVisibility(View.GONE);
                        assignButton.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);
                        okButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        okButton.setOnClickListener(view1 -> {
                            managerRoleRemoved = false;
                            reassignDialog.dismiss();
                        });
                    });
                });
            } else {
                reportingManagerGroup.setVisibility(View.GONE);
                dialogTitle.setVisibility(View.GONE);
                noManagerFound.setVisibility(View.VISIBLE);
                assignButton.setVisibility(View.GONE);
            }
        } else if (selectedManagerOption.equals("managers_manager")) {
            newManagerId = user.getReportingTo().getId();
            confirmMessage = new StringBuilder().append(user.getReportingTo().getName())
                    .append(" selected as a new Reporting Manager to reportees.");
            dialogTitleText = "Confirmation";
            dialogTitle.setText("Confirmation");
            dialogTitle.setTextColor(getResources().getColor(R.color.colorBlack));
            dialogMessageView.setText(confirmMessage);
            assignManagerGroup.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(view -> {
                newManagerId = user.getReportingTo().getId();
                managerRoleRemoved = false;
                reassignDialog.dismiss();
            });
        }
        backButton.setOnClickListener(view -> showWarningStep());
    }

    /**
     * On success the listener is called two seconds later through the main-looper handler. A retry
     * after lost connectivity resends the same body to the same user.
     */
    private void onUpdateResult(JSONObject body, int orgId, int userId, ApiResult result) {
        if (result.isSuccess()) {
            if (getContext() != null && getView() != null) {
                try {
                    new SnackbarFactory().createCheckedSnackbar(getContext(), getView(), "User successfully updated").show();
                } catch (IllegalArgumentException e) {}
            }
            if (listener != null) {
                handler.postDelayed(() -> listener.onUserUpdated(user), 2000L);
            }
        } else if (getContext() != null && getView() != null) {
            if (result.getJson() == null) {
                NoConnectivityDialogs.showInDialog(getContext(), () -> callUpdateUserApi(body, orgId, userId));
            } else {
                Exception e = new Exception(result.getJson().optString("message"));
                try {
                    new SnackbarFactory().createWarningSnackbar(getContext(), getView(), e.getMessage()).show();
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    /**
     * The picker opens on today. Access expiry cannot be set before the current moment, while the
     * joining date has no limit.
     */
    private void openDatePicker(String field) {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getContext(),
                (picker, year, month, day) -> onDateSelected(field, picker, year, month, day),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (field.equals("access_expiry")) {
            dialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis());
        }
        dialog.show();
    }

    /**
     * Builds a new dialog on every call and rebinds the shared view fields, so the step methods
     * always work on the dialog currently shown.
     */
    public void openDialogSetup(String action) {
        Log.d(TAG, "openDialogSetup: " + action);
        reassignDialog = new Dialog(getContext());
        reassignDialog.setContentView(R.layout.dialog_reassign_manager);
        dialogTitle = (TextView) reassignDialog.findViewById(R.id.dialog_title);
        dialogMessageView = (TextView) reassignDialog.findViewById(R.id.main_message);
        assignManagerGroup = (RadioGroup) reassignDialog.findViewById(R.id.assign_manager_radioGroup);
        reportingManagerGroup = (RadioGroup) reassignDialog.findViewById(R.id.reporting_manager_radioGroup);
        managersManagerRadio = (RadioButton) reassignDialog.findViewById(R.id.managers_manager);
        cancelButton = (MaterialButton) reassignDialog.findViewById(R.id.cancel_button);
        nextButton = (MaterialButton) reassignDialog.findViewById(R.id.next_button);
        okButton = (MaterialButton) reassignDialog.findViewById(R.id.ok_button);
        backButton = (MaterialButton) reassignDialog.findViewById(R.id.back_button);
        assignButton = (MaterialButton) reassignDialog.findViewById(R.id.assign_button);
        noManagerFound = (TextView) reassignDialog.findViewById(R.id.noManagerFound);
        assignManagerGroup.setVisibility(View.GONE);
        reportingManagerGroup.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        dialogTitle.setTypeface(AppUtils.boldTypeface);
        dialogMessageView.setTypeface(AppUtils.regularTypeface);
        noManagerFound.setTypeface(AppUtils.regularTypeface);
        // Assigns isManager for each role and stops at the first name containing "manager". It
        // ends true if any role matches and false otherwise; with no roles it keeps its previous
        // value.
        for (int i = 0; i < user.getRoles().size() && !(isManager = user.getRoles().get(i).getName().contains("manager")); i++) {}
        if (user.getReportingTo() != null) {
            managersManagerRadio.setVisibility(View.VISIBLE);
            StringBuilder builder = new StringBuilder().append(user.getName()).append(" is reporting to ")
                    .append(user.getReportingTo().getName()).append(", would you like to assign ")
                    .append(user.getReportingTo().getName()).append(" to reportees instead?");
            managersManagerRadio.setText(builder);
        } else {
            managersManagerRadio.setVisibility(View.GONE);
        }
        // The "edit" flow starts at the warning. Choosing no_manager shows OK at once, which
        // clears newManagerId and the removal flag; the other two choices show Next. An unknown
        // id, such as -1 after a cleared check, returns without changing the buttons.
        if (!action.equals("deactivate") && !action.equals("delete")) {
            if (action.equals("edit")) {
                Log.i(TAG, "onCreateView: IN MANGER EDIT " + managerRoleRemoved);
                warningMessage = new StringBuilder()
                        .append("Manager role has been removed, this action will cause all the users reporting to him/her to no longer have a reporting manager.");
                dialogTitleText = "WARNING";
                dialogTitle.setText("WARNING");
                dialogTitle.setTextColor(getResources().getColor(R.color.colorRed));
                dialogMessageView.setText(warningMessage);
                assignManagerGroup.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.GONE);
                cancelButton.setOnClickListener(view -> reassignDialog.dismiss());
                assignManagerGroup.setOnCheckedChangeListener((group, checkedId) -> {
                    Log.i(TAG, "onCreateView: IN setOnCheckedChangeListener " + managerRoleRemoved);
                    if (checkedId == R.id.managers_manager) {
                        selectedManagerOption = "managers_manager";
                    } else if (checkedId == R.id.new_manager) {
                        selectedManagerOption = "new_manager";
                    } else if (checkedId == R.id.no_manager) {
                        selectedManagerOption = "no_manager";
                        okButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.GONE);
                        okButton.setOnClickListener(view -> {
                            newManagerId = null;
                            managerRoleRemoved = false;
                            reassignDialog.dismiss();
                        });
                        return;
                    } else {
                        return;
                    }
                    nextButton.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.GONE);
                });
                nextButton.setOnClickListener(view -> showEditReassignStep());
            }
        } else {
            // The first step for deactivate or delete shows the explanation. Its OK moves to
            // onRemovalConfirmed, and warningMessage is kept for the reassignment step.
            if (action.equals("deactivate")) {
                dialogTitleText = "Deactivate user?";
                dialogMessage = new StringBuilder()
                        .append("This action will deactivate the user from the organization by moving them to \u201cDeactivate user List\u201d. But it\u2019s attendance and access history data will be stored by organization.")
                        .append("\n\n").append("Note: Any access permission assigned will be removed");
                warningMessage = new StringBuilder()
                        .append("This user is a Reporting Manager. On deactivating this manager, the reportees will not have any reporting manager.");
            } else {
                dialogTitleText = "Delete user?";
                dialogMessage = new StringBuilder().append("Are you sure you want to delete ").append(user.getName())
                        .append(" from the organisation?").append("\n\n")
                        .append("Note: Choosing to delete the user will remove all its history");
                warningMessage = new StringBuilder()
                        .append("This user is a Reporting Manager. On deleting this manager, the reportees will not have any reporting manager.");
            }
            Log.d(TAG, "openDialogSetup: REPORTEES" + user.getReportees() + " " + isManager);
            dialogTitle.setText(dialogTitleText);
            dialogMessageView.setText(dialogMessage);
            cancelButton.setOnClickListener(view -> reassignDialog.dismiss());
            okButton.setOnClickListener(view -> onRemovalConfirmed(action));
        }
        reassignDialog.show();
        reassignDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * PUTs the body built by saveUser to the v3 user endpoint; onUpdateResult handles the reply
     * and any retry.
     */
    public void callUpdateUserApi(JSONObject body, int orgId, int userId) {
        Log.i(TAG, "onCreateView: UPDATE API CALLED " + body);
        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v3/organisations/" + orgId + "/users/" + userId;
        ApiClient.getInstance(getContext()).putJson(url, body, result -> onUpdateResult(body, orgId, userId, result));
    }

    /**
     * Refills every view-mode field from details. Change listeners are removed before the boxes
     * are reset, so restoring the loaded roles does not set the change flags or reload chips.
     */
    public void updateDetails(User details) {
        Log.i(TAG, "updateDetails @@@@@@: " + details.toString());
        for (int i = 0; i < details.getRoles().size(); i++) {
            Log.i(TAG, "updateDetails ROLES ~~~~~~~~~" + details.getRoles().get(i).getName());
        }
        nameEdit.setText(details.getName());
        emailEdit.setText(details.getEmail());
        emailEdit.setHint("-");
        setPhoneNumber(details.getPhone());
        empCodeEdit.setText(details.getEmployeeCode());
        empCodeEdit.setHint("-");
        addedOnEdit.setText(AppUtils.formatDate(details.getCreatedAt(), "EEEE, MMMM d, y"));
        reportingToEdit.setText(details.getReportingTo() == null ? null : details.getReportingTo().getName());
        reportingToEdit.setHint("-");
        joiningDateEdit.setText(details.getJoiningDate() != null ? AppUtils.formatDate(details.getJoiningDate(), "yyyy-MM-dd") : "");
        joiningDateEdit.setHint("-");
        if (details.getGender() != null) {
            details.getGender();
        }
        homeSiteEdit.setText(details.getHomeSite() == null ? null : details.getHomeSite().getName());
        homeSiteEdit.setHint("-");
        cbAdmin.setOnCheckedChangeListener(null);
        cbManager.setOnCheckedChangeListener(null);
        cbAdmin.setChecked(false);
        cbManager.setChecked(false);
        cbFrontdesk.setChecked(false);
        if (details.getJoiningDate() != null) {
            joiningDate = details.getJoiningDate();
        } else {
            joiningDateEdit.setText("");
            joiningDateEdit.setHint("-");
        }
        // A probation period of 0 means none, so the disabled radio is checked and the period
        // field hidden.
        if (details.getProbationPeriod() != 0) {
            rlProbationPeriod.setVisibility(View.VISIBLE);
            probationPeriodEdit.setText(String.valueOf(details.getProbationPeriod()));
            probationEnableRadio.setChecked(true);
            probationDisableRadio.setChecked(false);
        } else {
            rlProbationPeriod.setVisibility(View.GONE);
            probationEnableRadio.setChecked(false);
            probationDisableRadio.setChecked(true);
        }
        if (details.getAccessExpiresAt() != null) {
            String formatted = AppUtils.formatDate(details.getAccessExpiresAt(), "EEEE, MMMM d, y");
            Date now = new Date();
            // Counts calendar days between today's date and the expiry date; 0 means the expiry
            // date is today.
            int daysLeft = (int) Math.round((AppUtils.startOfDay(details.getAccessExpiresAt()) - AppUtils.startOfDay(now)) / 86400000.0);
            Log.i(TAG, "updateDetails: Diff::" + daysLeft);
            // Rounding the millisecond difference keeps 23- and 25-hour days at one day. A value
            // of 1 gives "1 day remaining", 2 to 8 give "N days remaining", and above 8 or
            // negative shows the plain date labelled by whether it is still ahead. For example, -3
            // shows "Access expired on" in red.
            if (daysLeft != 0) {
                if (daysLeft == 1) {
                    accessExpiresEdit.setText(formatted + " (" + daysLeft + " day remaining)");
                } else if (daysLeft > 8 || daysLeft <= 1) {
                    accessExpiresEdit.setText(formatted);
                    if (details.getAccessExpiresAt().after(now)) {
                        accessExpiresLabel.setText("Access expires on");
                        accessExpiresLabel.setTextColor(getResources().getColor(R.color.colorGrey));
                    } else {
                        accessExpiresLabel.setText("Access expired on");
                        accessExpiresLabel.setTextColor(getResources().getColor(R.color.colorRed));
                    }
                } else {
                    accessExpiresEdit.setText(formatted + " (" + daysLeft + " days remaining)");
                }
            } else {
                if (details.getAccessExpiresAt().equals(new Date()) || details.getAccessExpiresAt().before(now)) {
                    accessExpiresEdit.setText(formatted);
                    accessExpiresLabel.setText("Access expired on");
                    accessExpiresLabel.setTextColor(getResources().getColor(R.color.colorRed));
                } else {
                    accessExpiresEdit.setText(formatted + " (Expires today)");
                    accessExpiresLabel.setText("Access expires on");
                    accessExpiresLabel.setTextColor(getResources().getColor(R.color.colorGrey));
                }
            }
        } else {
            accessExpiresEdit.setText("");
            accessExpiresEdit.setHint("-");
        }
        // Sets the boxes from each role. The site_admin branch rebuilds the selection as home site
        // plus other admin sites and redraws the chips.
        for (int i = 0; i < details.getRoles().size(); i++) {
            Item role = details.getRoles().get(i);
            Log.i(TAG, "userRole CONTAINS MANAGER:" + role.getName() + " " + role.getName().contains("manager"));
            if (role.getName().contains("frontdesk")) {
                Log.i(TAG, "updateDetails: Frontdesk previous value " + wasFrontdesk);
                cbFrontdesk.setChecked(true);
                wasFrontdesk = true;
            }
            if (role.getName().contains("super_admin") || role.getName().contains("site_admin")) {
                cbAdmin.setChecked(true);
                if (role.getName().equals("super_admin")) {
                    isSuperAdminUser = Boolean.TRUE;
                    superAdminRadio.setChecked(true);
                    siteAdminRadio.setChecked(false);
                    llSelectedSites.setVisibility(View.GONE);
                    selectSitesButton.setVisibility(View.GONE);
                }
                if (role.getName().equals("site_admin")) {
                    siteAdminRadio.setChecked(true);
                    superAdminRadio.setChecked(false);
                    llSelectedSites.setVisibility(View.VISIBLE);
                    selectSitesButton.setVisibility(sites.size() > 1 ? View.VISIBLE : View.GONE);
                    homeSiteId = details.getHomeSite().getId();
                    homeSite = details.getHomeSite();
                    selectedSites.clear();
                    selectedSites.add(homeSite);
                    for (int j = 0; j < details.getAdminOfSites().size(); j++) {
                        if (details.getAdminOfSites().get(j).getId() != homeSiteId) {
                            selectedSites.add(details.getAdminOfSites().get(j));
                        }
                    }
                    Log.i(TAG, "updateDetails !!!!!!!!: BEFORE create site chips :: " + sites.size());
                    createSiteChips(selectedSites);
                }
            }
            // Runs once per role, so the last role decides the result. The super-admin option
            // shows only for a super-admin user viewed by someone holding super_admin, site_admin
            // or manager.
            if (!isSuperAdmin && !isSiteAdmin && !roleNames.contains("manager") || !isSuperAdminUser) {
                superAdminRadio.setVisibility(View.GONE);
                superAdminRadio.setChecked(false);
            } else {
                superAdminRadio.setVisibility(View.VISIBLE);
            }
            llAdminRole.setVisibility(cbAdmin.isChecked() ? View.VISIBLE : View.GONE);
            if (role.getName().contains("manager")) {
                Log.i(TAG, "updateDetails: Manager checkbox state previous Manager Value " + wasManager);
                cbManager.setChecked(true);
                wasManager = true;
            }
        }
        // A managing viewer whose form data has not arrived yet skips the rows, since
        // onFormDataResult fills them later. Other viewers use the user's own attributes as the
        // definitions. Posting the rebuild lets it run after the current work on the main thread.
        if (attributes == null) {
            if (canManage) {
                return;
            }
            attributes = details.getAttributes();
        } else {
            Log.d(UserDetailFragment.class.getSimpleName(), "updateDetails: non null");
        }
        new Handler().post(() -> populateAttributesLayout());
    }

    /**
     * Entry point from the edit FAB; it only switches to edit mode.
     */
    public void updateUser() {
        Log.i(TAG, "updateUser:");
        setEditable(true);
    }

    /**
     * Adds the end clear drawable that the accessExpiresEdit touch listener looks for in the right
     * padding.
     */
    public void showAccessExpiryClearIcon() {
        if (accessExpiresEdit.getText().toString().trim().length() != 0) {
            accessExpiresEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear_black_24dp, 0);
        }
    }

    /**
     * Adds the end clear drawable that the probationPeriodEdit touch listener looks for in the
     * right padding.
     */
    public void showProbationClearIcon() {
        if (probationPeriodEdit.getText().toString().trim().length() != 0) {
            probationPeriodEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear_black_24dp, 0);
        }
    }

    /**
     * Body shape: {"userIds":[id], "replaceManager":[{"oldManagerId":id, "newManagerId":m}]}.
     * Without a new manager, replaceManager is an empty array.
     */
    public void deactivateUser(int orgId, int userId, Integer newManager) {
        Log.d(TAG, "openDialogSetup: DEACTIVATE API CALLED" + userId + " " + newManager);
        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v2/organisations/" + orgId + "/users/deactivate";
        JSONObject body = new JSONObject();
        JSONArray userIds = new JSONArray();
        JSONArray replaceManager = new JSONArray();
        JSONObject replacement = new JSONObject();
        userIds.put(userId);
        try {
            body.put("userIds", userIds);
            if (newManager != null) {
                replacement.put("oldManagerId", userId);
                replacement.put("newManagerId", newManager);
                replaceManager.put(replacement);
                body.put("userIds", userIds);
                body.put("replaceManager", replaceManager);
            } else {
                body.put("userIds", userIds);
                body.put("replaceManager", new JSONArray());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "openDialogSetup: DEACTIVATE REQ BODY" + body);
        ApiClient.getInstance(getContext()).postJson(url, body, result -> onDeactivateResult(orgId, userId, newManager, result));
    }

    /**
     * Same body shape as deactivateUser, sent to the delete endpoint.
     */
    public void deleteUser(int orgId, int userId, Integer newManager) {
        Log.d(TAG, "deleteUser: API CALL " + homeSiteId);
        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v2/organisations/" + orgId + "/users/delete";
        JSONObject body = new JSONObject();
        JSONArray userIds = new JSONArray();
        JSONArray replaceManager = new JSONArray();
        JSONObject replacement = new JSONObject();
        userIds.put(userId);
        try {
            body.put("userIds", userIds);
            if (newManager != null) {
                replacement.put("oldManagerId", userId);
                replacement.put("newManagerId", newManager);
                replaceManager.put(replacement);
                body.put("userIds", userIds);
                body.put("replaceManager", replaceManager);
            } else {
                body.put("userIds", userIds);
                body.put("replaceManager", new JSONArray());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance(getContext()).postJson(url, body, result -> onDeleteResult(orgId, userId, newManager, result));
    }

    /**
     * Tries every supported region and sets the field and country code for each region where the
     * number is both possible and valid. A later match overwrites an earlier one, so the last in
     * the set's iteration order wins. US numbers are split 3-3-rest, for example 1234567890
     * becomes (123) 456-7890. A parse error stops the loop, and no match leaves the field
     * unchanged.
     */
    public void setPhoneNumber(String phone) {
        try {
            for (String region : phoneUtil.getSupportedRegions()) {
                if (phoneUtil.isPossibleNumber(phone, region)) {
                    PhoneNumber phoneNumber = phoneUtil.parse(phone, region);
                    if (phoneUtil.isValidNumberForRegion(phoneNumber, region)) {
                        if ("US".equals(region)) {
                            String formatted = String.valueOf(phoneNumber.getNationalNumber())
                                    .replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3");
                            phoneEdit.setText(formatted);
                        } else {
                            phoneEdit.setText(String.valueOf(phoneNumber.getNationalNumber()));
                        }
                        countryCodePicker.setCountryForPhoneCode(phoneNumber.getCountryCode());
                        Log.d("updateDetails Region:", region);
                        Log.d("updateDetails Code", String.valueOf(phoneNumber.getCountryCode()));
                        Log.d("updateDetails Phone No.", String.valueOf(phoneNumber.getNationalNumber()));
                    }
                }
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
    }
}
