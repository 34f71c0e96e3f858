/*
 * Shows one user's mobile access settings as radio groups and a range spinner, lets an admin edit
 * them, and sends the edits to the server one request at a time. onCreateView binds the views and
 * works out admin rights and organisation switches from organisationData. It then enables the
 * groups and calls populateViews to check buttons from the stored settings. Every checked change
 * or spinner pick calls refreshSaveButton, which shows the save bar only while some enabled
 * control differs from its stored value. saveChanges sends the first pending change, and its
 * handler writes the saved value back and calls saveChanges again. A separate button moves the
 * device lock to the user's new phone.
 */
package access.settings;

import app.access.ConfigStore;
import app.session.SessionManager;
import app.access.ApiClient;
import app.access.ApiResult;
import app.main.NoConnectivityDialogs;
import app.main.ResultCallback;
import app.main.SnackbarFactory;
import app.model.AccessSettings;
import app.model.Item;
import app.model.User;
import app.model.UserAccount;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.pelnetro.smartaccess.R;
import com.renvinia.smartaccess.Shared.CognitoConfig;

import util.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored settings objects in the fields are the baseline for every change check. The save
 * handlers update them in place, so after a successful request the same control no longer counts
 * as changed.
 */
public class MobileAccessFragment extends Fragment {

    private final String logTag = MobileAccessFragment.class.getSimpleName();

    private TextView mobileAccessLabel;

    private TextView mobileLockLabel;

    private TextView bluetoothRangeLabel;

    private TextView remoteAccessLabel;

    private TextView tapToAccessLabel;

    private TextView mobileAccessWarning;

    private TextView newDeviceLockDescription;

    private MaterialButton newDeviceLockButton;

    private MaterialButton saveButton;

    private View buttonContainer;

    private View geoCheckInLayout;

    private View newDeviceLockLayout;

    private RadioGroup mobileAccessGroup;

    private RadioGroup mobileLockGroup;

    private RadioGroup remoteAccessGroup;

    private RadioGroup tapToAccessGroup;

    private RadioGroup geoCheckInGroup;

    private Spinner bluetoothRangeSpinner;

    private ImageView mobileAccessHelp;

    private ImageView mobileLockHelp;

    private ImageView bluetoothRangeHelp;

    private ImageView remoteAccessHelp;

    private ImageView geoCheckInHelp;

    private ImageView tapToAccessHelp;

    private View progressSpinner;

    /**
     * Baseline for the mobile access, device lock, remote access and tap to access checks.
     * handleMobileAccessResult, handleMobileLockResult and handleAllSettingsResult write saved
     * values back into it.
     */
    private AccessSettings accessSettings;


    /**
     * Supplies the user id for every request URL, the gps baseline for geo check-in and the
     * approveDeviceLock flag. Through getUnlockSettings it also gives the initial mobile and lock
     * states and the bluetooth range baseline.
     */
    private User userSettings;

    /**
     * May be null. Then isAdmin, hasAttendanceModule and both organisation switches keep their
     * false defaults, so every editable control starts disabled.
     */
    private UserAccount organisationData;

    /**
     * Placed in every request URL built by this class.
     */
    private int organisationId;

    /**
     * True only if some role name contains "admin" and the user has no deactivation date. When it
     * is false, every group and the spinner stay disabled.
     */
    private boolean isAdmin;

    /**
     * Decides whether the geo check-in row is shown and whether it can be enabled.
     */
    private boolean hasAttendanceModule;
    private boolean userGps;

    /**
     * Organisation-level switches. When one is false, the matching user-level group stays
     * disabled, even for an admin.
     */
    private boolean tapToAccessEnabled;
    private boolean remoteAccessEnabled;


    /**
     * userSettings and accessSettings must be non-null because populateViews reads them
     * unconditionally. organisationData may be null. A recreated page fills them again from the
     * arguments and the session.
     */
    public static MobileAccessFragment newInstance(final UserAccount organisationData, int organisationId, User userSettings, AccessSettings accessSettings) {
        // Only the user and the organisation id go into the arguments. The other two objects are
        // held only in fields and are rebuilt when the page is recreated.
        Bundle args = new Bundle();
        args.putSerializable("user", userSettings);
        args.putInt("organisationId", organisationId);
        MobileAccessFragment fragment = new MobileAccessFragment();
        fragment.setArguments(args);
        fragment.organisationData = organisationData;
        fragment.organisationId = organisationId;
        fragment.userSettings = userSettings;
        fragment.accessSettings = accessSettings;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null userSettings here means newInstance did not set the fields, as after recreation.
        // accessSettings is then taken from the user's own unlock settings, and organisationData
        // is the session's current account value.
        if (userSettings == null && getArguments() != null) {
            userSettings = (User) getArguments().getSerializable("user");
            organisationId = getArguments().getInt("organisationId");
            accessSettings = userSettings.getUnlockSettings();
            organisationData = SessionManager.getInstance().getUserAccount().getValue();
        }
        View view = inflater.inflate(R.layout.fragment_mobile, container, false);

        mobileAccessLabel = view.findViewById(R.id.tvMobileAccessLabel);
        mobileLockLabel = view.findViewById(R.id.tvMobileLockLabel);
        bluetoothRangeLabel = view.findViewById(R.id.tvBluetoothClickAccessRangeLabel);
        remoteAccessLabel = view.findViewById(R.id.tvRemoteAccessLabel);
        tapToAccessLabel = view.findViewById(R.id.tvTapToAccessLabel);

        mobileAccessWarning = view.findViewById(R.id.mobileAccessDisabledWarning);

        newDeviceLockDescription = view.findViewById(R.id.newDeviceLockDescription);

        newDeviceLockButton = view.findViewById(R.id.newDeviceLockButton);
        saveButton = view.findViewById(R.id.saveButton);
        buttonContainer = view.findViewById(R.id.buttonContainer);
        geoCheckInLayout = view.findViewById(R.id.geoCheckInLayout);
        newDeviceLockLayout = view.findViewById(R.id.newDeviceLockLayout);

        mobileAccessGroup = view.findViewById(R.id.radioGroupMobileAccess);
        mobileLockGroup = view.findViewById(R.id.radioGroupMobileLock);
        remoteAccessGroup = view.findViewById(R.id.radioGroupRemoteAccess);
        tapToAccessGroup = view.findViewById(R.id.radioGroupTapToAccess);
        geoCheckInGroup = view.findViewById(R.id.radioGroupGeoCheckIn);

        bluetoothRangeSpinner = view.findViewById(R.id.bluetoothClickAccessRangeSpinner);

        mobileAccessHelp = view.findViewById(R.id.mobileAccessHelp);
        mobileLockHelp = view.findViewById(R.id.mobileLockHelp);
        bluetoothRangeHelp = view.findViewById(R.id.bluetoothClickAccessRangeHelp);
        remoteAccessHelp = view.findViewById(R.id.remoteAccessHelp);
        tapToAccessHelp = view.findViewById(R.id.tapToAccessHelp);
        geoCheckInHelp = view.findViewById(R.id.geoCheckInHelp);

        progressSpinner = view.findViewById(R.id.progressSpinner);

        // Each help icon opens a fixed info dialog. None of them touches the settings.
        mobileAccessHelp.setOnClickListener(this::onMobileAccessHelpClick);
        mobileLockHelp.setOnClickListener(this::onMobileLockHelpClick);
        bluetoothRangeHelp.setOnClickListener(this::onBluetoothRangeHelpClick);
        remoteAccessHelp.setOnClickListener(this::onRemoteAccessHelpClick);
        tapToAccessHelp.setOnClickListener(this::onTapToAccessHelpClick);
        geoCheckInHelp.setOnClickListener(this::onGeoCheckInHelpClick);

        newDeviceLockButton.setOnClickListener(this::onNewDeviceLockClick);

        saveButton.setOnClickListener(this::onSaveClick);

        // Picking a range can also be triggered by the setSelection call in selectBluetoothRange.
        // The save bar is therefore recomputed from the current state instead of assumed to be
        // dirty.
        bluetoothRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MobileAccessFragment.this.refreshSaveButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // These listeners are attached before populateViews runs. Any check() there that changes a
        // selection runs the state handlers, so the mobile access warning and the new-device-lock
        // row match the loaded values.
        mobileAccessGroup.setOnCheckedChangeListener(this::onMobileAccessChecked);
        mobileLockGroup.setOnCheckedChangeListener(this::onMobileLockChecked);
        remoteAccessGroup.setOnCheckedChangeListener(this::onRemoteAccessChecked);
        tapToAccessGroup.setOnCheckedChangeListener(this::onTapToAccessChecked);
        geoCheckInGroup.setOnCheckedChangeListener(this::onGeoCheckInChecked);

        // Example: roles "user" and "org-admin" with no deactivation date. The first pass gives
        // false, the second gives true and breaks. If a deactivation date is set, every pass gives
        // false.
        if (organisationData != null) {
            for (int i = 0; i < organisationData.getUserInfo().getRoles().size(); i++) {
                isAdmin = ((Item) organisationData.getUserInfo().getRoles().get(i)).getName().contains("admin") && userSettings.getDeactivatedOn() == null;

                if (isAdmin) {
                    break;
                }
            }
        }

        if (organisationData != null) {
            // These are read only when organisationData is present. userGps is taken here only for
            // the log line below.
            hasAttendanceModule = organisationData.getFeatures().getAttendanceModule().getEnabledState();
            userGps = userSettings.isGps();

            Log.d(logTag,"11onCreateView: hasAttendanceModule: " +hasAttendanceModule);
            Log.d(logTag,"11onCreateView: userGPS: " +userGps);

            tapToAccessEnabled = organisationData.getUnlockSettings().isTapToAccess();
            remoteAccessEnabled = organisationData.getUnlockSettings().isRemoteAccess();

        }

        // Mobile access and mobile lock need admin rights, and geo check-in also needs the
        // attendance module. Tap and remote access also need their organisation switch. Each
        // ...Changed check tests isEnabled() first, so a disabled control never counts as unsaved.
        setGroupEnabled(mobileAccessGroup, isAdmin);
        setGroupEnabled(mobileLockGroup, isAdmin);
        setGroupEnabled(geoCheckInGroup, isAdmin && hasAttendanceModule);
        bluetoothRangeSpinner.setEnabled(isAdmin);

        setDependentGroupEnabled(tapToAccessEnabled, tapToAccessGroup, isAdmin);
        setDependentGroupEnabled(remoteAccessEnabled, remoteAccessGroup, isAdmin);


        populateViews();

        return view;
    }

    /**
     * Disabling a RadioGroup does not disable its child buttons, so each child is switched as
     * well. The group's own enabled flag is what the change checks read.
     */
    private void setGroupEnabled(RadioGroup group, boolean enabled) {
        group.setEnabled(enabled);

        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Example: with the organisation's tap to access off, the group is disabled even for an admin.
     * With it on, the group follows isAdmin.
     */
    private void setDependentGroupEnabled(boolean parentEnabled, RadioGroup group, boolean isAdmin) {
        if (parentEnabled) {
            setGroupEnabled(group, isAdmin);
        } else {
            setGroupEnabled(group, false);
        }
    }

    /**
     * Mobile access and lock states come from userSettings' unlock settings, and range, remote and
     * tap come from accessSettings. saveChanges calls this again after the last request so the
     * controls match the updated stored values. Without the attendance module the row is hidden
     * and its group was already left disabled.
     */
    private void populateViews() {
        setMobileAccessChecked(userSettings.getUnlockSettings().isMobile());
        setMobileLockChecked(userSettings.getUnlockSettings().isDeviceLock());
        selectBluetoothRange(accessSettings.getClickToAccessRange());
        setRemoteAccessChecked(accessSettings.isRemoteAccess());
        setTapToAccessChecked(accessSettings.isTapToAccess());

        if (hasAttendanceModule) {
            geoCheckInLayout.setVisibility(View.VISIBLE);

            setGeoCheckInChecked(userSettings.isGps());
        } else {
            geoCheckInLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Spinner position i stands for bluetoothRangeValues[i] throughout this class, and the save
     * code maps positions back through the same array. A stored range that is not in the array
     * throws, which stops the view from being created.
     */
    private void selectBluetoothRange(String selectedBluetoothRange) {
        final String[] bluetoothRangeValues = getResources().getStringArray(R.array.bluetooth_access_range_values);

        for (int i = 0; i < bluetoothRangeValues.length; i++) {
            if (bluetoothRangeValues[i].equals(selectedBluetoothRange)) {
                bluetoothRangeSpinner.setSelection(i);
                return;
            }
        }

        throw new RuntimeException("Unknown bluetooth click access range: " + selectedBluetoothRange);
    }


    /**
     * Each set...Checked helper turns a boolean into a check of that group's enabled or disabled
     * button. The check fires the group's listener when the selection changes.
     */
    private void setGeoCheckInChecked(boolean geoCheckInEnabled) {
        if (geoCheckInEnabled) {
            geoCheckInGroup.check(R.id.geoCheckInEnabled);
        } else {
            geoCheckInGroup.check(R.id.geoCheckInDisabled);
        }
    }

    private void setMobileAccessChecked(boolean mobileAccessEnabled) {
        if (mobileAccessEnabled) {
            mobileAccessGroup.check(R.id.mobileAccessEnabled);
        } else {
            mobileAccessGroup.check(R.id.mobileAccessDisabled);
        }
    }

    private void setMobileLockChecked(boolean mobileLockEnabled) {
        if (mobileLockEnabled) {
            mobileLockGroup.check(R.id.mobileLockEnabled);
        } else {
            mobileLockGroup.check(R.id.mobileLockDisabled);
        }
    }

    private void setRemoteAccessChecked(boolean remoteAccessEnabled) {
        if (remoteAccessEnabled) {
            remoteAccessGroup.check(R.id.remoteAccessEnabled);
        } else {
            remoteAccessGroup.check(R.id.remoteAccessDisabled);
        }
    }

    private void setTapToAccessChecked(boolean tapToAccessEnabled) {
        if (tapToAccessEnabled) {
            tapToAccessGroup.check(R.id.tapToAccessEnabled);
        } else {
            tapToAccessGroup.check(R.id.tapToAccessDisabled);
        }
    }


    private void onMobileAccessHelpClick(View view) {
        showMobileAccessInfo();
    }

    private void showMobileAccessInfo() {
        showInfoDialog("Mobile Access", "Allow user to access the units via their smart phones");
    }

    private void onMobileLockHelpClick(View view) {
        showMobileLockInfo();
    }

    private void showMobileLockInfo() {
        showInfoDialog("Mobile Lock", "By enabling this feature user will be locked to their current smart phone. User will be denied access if he tries to login to a new phone");
    }

    /**
     * These adapters ignore the group and id they receive. The state handlers read the checked id
     * again themselves.
     */
    private void onRemoteAccessChecked(RadioGroup group, int checkedId) {
        onRemoteAccessStateChanged();
    }

    private void onTapToAccessChecked(RadioGroup group, int checkedId) {
        onTapToAccessStateChanged();
    }

    private void onGeoCheckInChecked(RadioGroup group, int checkedId) {
        onGeoCheckInStateChanged();
    }


    private void onBluetoothRangeHelpClick(View view) {
        showBluetoothRangeInfo();
    }

    private void showBluetoothRangeInfo() {
        showInfoDialog("Bluetooth Click Access Range", "Limit the distance from which the user can access the units via bluetooth.\nLevel 1 is considered to be closest to the unit");
    }

    private void onRemoteAccessHelpClick(View view) {
        showRemoteAccessInfo();
    }

    private void showRemoteAccessInfo() {
        showInfoDialog("Remote Access", "Allow users to access the units via internet if bluetooth access is not available");
    }

    private void onTapToAccessHelpClick(View view) {
        showTapToAccessInfo();
    }

    private void showTapToAccessInfo() {
        showInfoDialog("Tap To Access", "Allow users to access the units tapping their smart phones on the unit");
    }

    private void onGeoCheckInHelpClick(View view) {
        showGeoCheckInInfo();
    }

    private void showGeoCheckInInfo() {
        showInfoDialog("Geo Check In", "Allow users to mark their attendance remotely (off-site) while capturing their gps coordinates");
    }

    /**
     * requireContext() throws IllegalStateException if the fragment is no longer attached when the
     * dialog is built.
     */
    private void showInfoDialog(String title, String message) {
        new AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Sends the lock request straight away. It does not go through the save loop or the change
     * checks.
     */
    private void onNewDeviceLockClick(View view) {
        requestDeviceLock();
    }

    private void onSaveClick(View view) {
        saveChanges();
    }

    private void onMobileAccessChecked(RadioGroup radioGroup, int checkedId) {
        onMobileAccessStateChanged();
    }

    private void onMobileLockChecked(RadioGroup radioGroup, int checkedId) {
        onMobileLockStateChanged();
    }


    /**
     * The enabled branch applies the same rules as onCreateView. The disabled branch switches off
     * remote, tap, geo check-in and the range spinner. Because disabled controls never count as
     * changed, edits already made there stop being unsaved. Example: an admin changes the range
     * and then turns mobile access off, and saving sends only the mobile access request.
     */
    private void onMobileAccessStateChanged() {
        if (mobileAccessGroup.getCheckedRadioButtonId() == R.id.mobileAccessEnabled) {
            mobileAccessWarning.setVisibility(View.GONE);
            setGroupEnabled(geoCheckInGroup, isAdmin && hasAttendanceModule);
            bluetoothRangeSpinner.setEnabled(isAdmin);

            setDependentGroupEnabled(tapToAccessEnabled, tapToAccessGroup, isAdmin);
            setDependentGroupEnabled(remoteAccessEnabled, remoteAccessGroup, isAdmin);
        } else {
            mobileAccessWarning.setVisibility(View.VISIBLE);
            setGroupEnabled(remoteAccessGroup, false);
            setGroupEnabled(tapToAccessGroup, false);
            setGroupEnabled(geoCheckInGroup, false);
            bluetoothRangeSpinner.setEnabled(false);
        }

        refreshSaveButton();
    }

    private void onMobileLockStateChanged() {
        // The row shows only when the lock group is enabled and Enabled is checked. userSettings
        // must also report isApproveDeviceLock() and the user must be an admin. It follows the
        // checked button, not the saved lock value.
        setNewDeviceLockVisible(mobileLockGroup.isEnabled() && mobileLockGroup.getCheckedRadioButtonId() == R.id.mobileLockEnabled && userSettings.isApproveDeviceLock() && isAdmin);
        refreshSaveButton();
    }

    private void onRemoteAccessStateChanged() {
        refreshSaveButton();
    }

    private void onTapToAccessStateChanged() {
        refreshSaveButton();
    }

    private void onGeoCheckInStateChanged() {
        refreshSaveButton();
    }

    private void setNewDeviceLockVisible(boolean visible) {
        newDeviceLockLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void refreshSaveButton() {
        setSaveVisible(hasUnsavedChanges());
    }

    /**
     * The button and its container are shown or hidden together so no empty bar is left behind.
     */
    private void setSaveVisible(boolean visible) {
        saveButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        buttonContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The checks short-circuit, and the order here does not change the answer. saveChanges has its
     * own order for sending.
     */
    private boolean hasUnsavedChanges() {
        if (isMobileAccessChanged()) {
            return true;
        }

        if (isMobileLockChanged()) {
            return true;
        }

        if (isBluetoothRangeChanged()) {
            return true;
        }

        if (isRemoteAccessChanged()) {
            return true;
        }

        if (isTapToAccessChanged()) {
            return true;
        }

        if (isGeoCheckInChanged()) {
            return true;
        }

        return false;
    }

    /**
     * Baseline is the range in userSettings' unlock settings, compared with the array value at the
     * spinner's current position. A disabled spinner never counts as changed.
     */
    private boolean isBluetoothRangeChanged() {
        String bluetoothRangeSetting =userSettings.getUnlockSettings().getClickToAccessRange();
        final String[] bluetoothRangeValues = getResources().getStringArray(R.array.bluetooth_access_range_values);

        return bluetoothRangeSpinner.isEnabled() && !(bluetoothRangeSetting.equals(bluetoothRangeValues[bluetoothRangeSpinner.getSelectedItemPosition()]));
    }

    // A setting counts as changed when its stored value differs from the checked button
    private boolean isRemoteAccessChanged() {
        // == binds tighter than ^, so this is stored ^ (Enabled checked). Stored true with
        // Disabled checked gives true ^ false, which counts as changed. Stored true with Enabled
        // checked gives true ^ true, which does not.
        return remoteAccessGroup.isEnabled() && (accessSettings.isRemoteAccess() ^ remoteAccessGroup.getCheckedRadioButtonId() == R.id.remoteAccessEnabled);
    }

    private boolean isTapToAccessChanged() {
        return tapToAccessGroup.isEnabled() && (accessSettings.isTapToAccess() ^ tapToAccessGroup.getCheckedRadioButtonId() == R.id.tapToAccessEnabled);
    }

    private boolean isMobileAccessChanged() {
        return mobileAccessGroup.isEnabled() && (accessSettings.isMobile() ^ mobileAccessGroup.getCheckedRadioButtonId() == R.id.mobileAccessEnabled);

    }

    private boolean isMobileLockChanged() {
        return mobileLockGroup.isEnabled() && (accessSettings.isDeviceLock() ^ mobileLockGroup.getCheckedRadioButtonId() == R.id.mobileLockEnabled);
    }

    /**
     * The baseline is userSettings.isGps(), not accessSettings. Without the attendance module the
     * group is disabled, so it never counts.
     */
    private boolean isGeoCheckInChanged() {
        return geoCheckInGroup.isEnabled() && (userSettings.isGps() ^ geoCheckInGroup.getCheckedRadioButtonId() == R.id.geoCheckInEnabled);
    }


    /**
     * Always asks for enable=true. It uses the same deviceLock endpoint as postDeviceLock, but
     * without reading the radio group.
     */
    private void requestDeviceLock() {
        setProgressVisible(true);

        JSONObject body = new JSONObject();

        try {
            body.put("enable", true);
        } catch (JSONException e) {
            // ignored
        }

        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/v2/organisationManagement/organisations/" + organisationId + "/users/" + userSettings.getId() + "/deviceLock";

        ApiClient.getInstance(requireContext()).putJson(url, body, this::onDeviceLockResponse);
    }

    /**
     * The spinner is hidden first on every reply. On success only the local approval flag is
     * cleared and the row is hidden; accessSettings is not touched. The snackbar is built inside
     * try because the view may already be gone.
     */
    private void onDeviceLockResponse(ApiResult result) {
        setProgressVisible(false);

        if (result.isSuccess()) {
            userSettings.setApproveDeviceLock(false);

            setNewDeviceLockVisible(false);

            try {
                new SnackbarFactory().createCheckedSnackbar(requireContext(), getView(), "Successfully locked to new phone").show();
            } catch (IllegalArgumentException | IllegalStateException e) {
                // ignored
            }
        } else {
            // Returns without any feedback when getContext() or getView() is null.
            if ((getContext() == null) || (getView() == null)) {
                return;
            }

            // A reply without a JSON body is treated as a connectivity failure. The dialog's retry
            // calls requestDeviceLock again.
            if (result.getJson() == null) {
                NoConnectivityDialogs.showInDialog(getContext(), this::requestDeviceLock);
            } else {
                // optString gives an empty string when the reply has no message field, so the
                // snackbar may be blank.
                Exception e = new Exception(result.getJson().optString("message"));

                try {
                    new SnackbarFactory().createWarningSnackbar(getContext(), getView(), e.getMessage()).show();
                } catch (IllegalArgumentException e1) {
                    // ignored
                }
            }
        }
    }


    // Sends one pending change per request; each result handler calls back here until nothing is left
    private void saveChanges() {
        // Order: mobile access, then range, remote and tap together in one request, then device
        // lock, then geo check-in. Example: tap turned on and geo turned off. The first pass sends
        // unlock settings, the second sends geo, and the third reaches the final branch. The
        // spinner stays visible until the last pass or an error.
        Log.d(logTag,"qqsaveChanges: Called");
        setProgressVisible(true);

        if (isMobileAccessChanged()) {
            postMobileAccess(this::handleMobileAccessResult);
        } else if(isBluetoothRangeChanged() || isRemoteAccessChanged() || isTapToAccessChanged() ) {
            postUnlockSettings(this::handleAllSettingsResult);
        } else if (isMobileLockChanged()) {
            postDeviceLock(this::handleMobileLockResult);
        }else if(isGeoCheckInChanged()) {
            postGeoCheckIn(this::handleGeoCheckInResult);
        } else {
            // Reached only when every check reports no change. The controls are re-checked from
            // the stored values and the save bar is hidden.
            setProgressVisible(false);
            populateViews();
            setSaveVisible(false);
            try {
                new SnackbarFactory().createCheckedSnackbar(requireContext(), getView(), "Successfully saved all changes").show();
            } catch (IllegalArgumentException | IllegalStateException e) {
                // ignore
            }
        }
    }


    private void handleAllSettingsResult(Result result) {

        JSONObject json = (JSONObject) result.value;
        Exception error = (Exception) result.error;

        // The error-handling shape is the same in all four handlers. The spinner is hidden, and
        // the method returns silently if the view is gone.
        if (error != null) {
            setProgressVisible(false);

            if ((getContext() == null) || (getView() == null)) {
                return;
            }

            // Connectivity errors are recognised only by their message matching
            // no_internet_message, the text Companion uses when a reply has no JSON. Retrying
            // restarts saveChanges, and steps that already succeeded are not resent because their
            // baselines were updated.
            if (getString(R.string.no_internet_message).equals(error.getMessage())) {
                NoConnectivityDialogs.showInDialog(getContext(), this::saveChanges);
            } else {
                try {
                    new SnackbarFactory().createWarningSnackbar(requireContext(), getView(), error.getMessage()).show();
                } catch (IllegalArgumentException | IllegalStateException e) {
                    // ignore
                }
            }
        } else {
            // One request carried all three unlock values, so all three are written back even if
            // only one changed. The range is read from the spinner's current position, as in
            // postUnlockSettings.
            accessSettings.setRemoteAccess(remoteAccessGroup.getCheckedRadioButtonId() == R.id.remoteAccessEnabled);

            final String[] bluetoothRangeValues = getResources().getStringArray(R.array.bluetooth_access_range_values);
            String selectedBluetoothRange = String.valueOf(bluetoothRangeValues[bluetoothRangeSpinner.getSelectedItemPosition()]);
            accessSettings.setClickToAccessRange(selectedBluetoothRange);

            accessSettings.setTapToAccess(tapToAccessGroup.getCheckedRadioButtonId() == R.id.tapToAccessEnabled);



            saveChanges();
        }
    }

    private void handleGeoCheckInResult(Result result) {
        JSONObject json = (JSONObject) result.value;
        Exception error = (Exception) result.error;

        if (error != null) {
            setProgressVisible(false);

            if ((getContext() == null) || (getView() == null)) {
                return;
            }

            if (getString(R.string.no_internet_message).equals(error.getMessage())) {
                NoConnectivityDialogs.showInDialog(getContext(), this::saveChanges);
            } else {
                try {
                    new SnackbarFactory().createWarningSnackbar(requireContext(), getView(), error.getMessage()).show();
                } catch (IllegalArgumentException | IllegalStateException e) {
                    // ignore
                }
            }
        } else {
            // Updating the gps baseline is what makes isGeoCheckInChanged false on the next pass.
            userSettings.setGps(geoCheckInGroup.getCheckedRadioButtonId() == R.id.geoCheckInEnabled);
            saveChanges();
        }
    }

    private void handleMobileLockResult(Result result) {

        JSONObject json = (JSONObject) result.value;
        Exception error = (Exception) result.error;

        if (error != null) {
            setProgressVisible(false);

            if ((getContext() == null) || (getView() == null)) {
                return;
            }

            if (getString(R.string.no_internet_message).equals(error.getMessage())) {
                NoConnectivityDialogs.showInDialog(getContext(), this::saveChanges);
            } else {
                try {
                    new SnackbarFactory().createWarningSnackbar(requireContext(), getView(), error.getMessage()).show();
                } catch (IllegalArgumentException | IllegalStateException e) {
                    // ignore
                }
            }
        } else {
            try {

                // The stored lock and approval flags come from the reply's message object, not
                // from the radio button. The server's state becomes the new baseline.
                accessSettings.setDeviceLock(json.getBoolean("deviceLock"));
                userSettings.setApproveDeviceLock(json.getBoolean("approveDeviceLock"));

                saveChanges();
            } catch (JSONException e) {
                // ignored
            }
        }
    }

    private void handleMobileAccessResult(Result result) {

        JSONObject json = (JSONObject) result.value;
        Exception error = (Exception) result.error;

        if (error != null) {
            setProgressVisible(false);

            if ((getContext() == null) || (getView() == null)) {
                return;
            }

            if (getString(R.string.no_internet_message).equals(error.getMessage())) {
                NoConnectivityDialogs.showInDialog(getContext(), this::saveChanges);
            } else {
                try {
                    new SnackbarFactory().createWarningSnackbar(requireContext(), getView(), error.getMessage()).show();
                } catch (IllegalArgumentException | IllegalStateException e) {
                    // ignore
                }
            }
        } else {
            // Writing the checked value back ends this step of the loop, so the next pass moves on
            // to the other settings.
            accessSettings.setMobile(mobileAccessGroup.getCheckedRadioButtonId() == R.id.mobileAccessEnabled);
            saveChanges();
        }
    }


    /**
     * Sends range, remote access and tap to access in one PUT to the user's unlockSettings
     * resource. Companion turns the ApiResult into a Result for the callback.
     */
    private void postUnlockSettings(ResultCallback<Result<JSONObject, Exception>> callback) {
        JSONObject body = new JSONObject();

        try {
            String bluetoothRange = getResources().getStringArray(R.array.bluetooth_access_range_values)[bluetoothRangeSpinner.getSelectedItemPosition()];

            body.put("clickToAccessRange", bluetoothRange);
            body.put("remoteAccess", remoteAccessGroup.getCheckedRadioButtonId() == R.id.remoteAccessEnabled);
            body.put("tapToAccess", tapToAccessGroup.getCheckedRadioButtonId() == R.id.tapToAccessEnabled);
        } catch (JSONException e) {
            // ignored
        }

        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v3/organisations/" + organisationId + "/users/" + userSettings.getId() + "/unlockSettings";

        ApiClient.getInstance(getContext()).putJson(url, body, result -> Companion.notifyUnlockSettingsResult(callback, result));

    }



    /**
     * The body nests the flag as {"user": {"gps": true or false}} and is PUT to the user resource
     * itself.
     */
    private void postGeoCheckIn(ResultCallback<Result<JSONObject, Exception>> callback) {
        JSONObject body = new JSONObject();
        JSONObject userData = new JSONObject();

        try {
            boolean geocheckinstatus = geoCheckInGroup.getCheckedRadioButtonId() == R.id.geoCheckInEnabled;
            userData.put("gps", geocheckinstatus);
            body.put("user", userData);
        } catch (JSONException e) {
            // ignored
        }

        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v3/organisations/" + organisationId + "/users/" + userSettings.getId();

        ApiClient.getInstance(getContext()).putJson(url, body, result -> Companion.notifyGeoCheckInResult(callback, result));

    }

    /**
     * The enable flag mirrors the checked lock button. It can be false, unlike requestDeviceLock.
     */
    private void postDeviceLock(ResultCallback<Result<JSONObject, Exception>> callback) {
        JSONObject body = new JSONObject();

        try {
            boolean enable = mobileLockGroup.getCheckedRadioButtonId() == R.id.mobileLockEnabled;
            body.put("enable", enable);
        } catch (JSONException e) {
            // ignored
        }

        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/v2/organisationManagement/organisations/" + organisationId + "/users/" + userSettings.getId() + "/deviceLock";

        ApiClient.getInstance(getContext()).putJson(url, body, result -> Companion.notifyMobileLockResult(callback, result));


    }

    /**
     * Same user resource as postGeoCheckIn, but the nested field is "mobile".
     */
    private void postMobileAccess(ResultCallback<Result<JSONObject, Exception>> callback) {
        JSONObject body = new JSONObject();
        JSONObject userData = new JSONObject();

        try {
            boolean enabled = mobileAccessGroup.getCheckedRadioButtonId() == R.id.mobileAccessEnabled;
            userData.put("mobile", enabled);
            body.put("user", userData);
        } catch (JSONException e) {
            // ignored
        }

        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v3/organisations/" + organisationId + "/users/" + userSettings.getId();

        ApiClient.getInstance(getContext()).putJson(url, body, result -> Companion.notifyMobileAccessSaveResult(callback, result));

    }

    private void setProgressVisible(boolean visible) {
        progressSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The four converters share one pattern. On success the value is the reply's "message" object,
     * or null if it is absent or not an object. On failure the error text is no_internet_message
     * when there is no JSON body, otherwise the reply's message field. A null callback drops the
     * result.
     */
    private static class Companion {
        private Companion() {
        }

        private static void notifyGeoCheckInResult(ResultCallback<Result<JSONObject, Exception>> callback, ApiResult result) {

            if (result.isSuccess()) {
                JSONObject json = result.getJson().optJSONObject("message");

                if (callback == null) {
                    return;
                }
                callback.onResult(Result.of(json, null));
            } else {
                Exception exception;
                if (result.getJson() == null) {
                    CognitoConfig instance = CognitoConfig.getInstance();

                    // This string must match the no_internet_message resource the handlers compare
                    // against, or connectivity failures would show as plain warnings.
                    exception = new Exception(instance.getString(R.string.no_internet_message));
                } else {
                    exception = new Exception(result.getJson().optString("message"));
                }

                if (callback == null) {
                    return;
                }
                callback.onResult(Result.of(null, exception));
            }
        }

        private static void notifyMobileAccessSaveResult(ResultCallback<Result<JSONObject, Exception>> callback, ApiResult result) {

            if (result.isSuccess()) {
                JSONObject json = result.getJson().optJSONObject("message");
                if (callback == null) {
                    return;
                }
                callback.onResult(Result.of(json, null));
            } else {
                Exception exception;
                if (result.getJson() == null) {
                    CognitoConfig instance = CognitoConfig.getInstance();

                    exception = new Exception(instance.getString(R.string.no_internet_message));
                } else {
                    exception = new Exception(result.getJson().optString("message"));
                }

                if (callback == null) {
                    return;
                }
                callback.onResult(Result.of(null, exception));
            }
        }

        private static void notifyMobileLockResult(ResultCallback<Result<JSONObject, Exception>> callback, ApiResult result) {

            if (result.isSuccess()) {
                JSONObject json = result.getJson().optJSONObject("message");
                if (callback == null) {
                    return;
                }

                callback.onResult(Result.of(json, null));
            } else {
                Exception exception;
                if (result.getJson() == null) {
                    CognitoConfig instance = CognitoConfig.getInstance();

                    exception = new Exception(instance.getString(R.string.no_internet_message));
                } else {
                    exception = new Exception(result.getJson().optString("message"));
                }

                if (callback == null) {
                    return;
                }
                callback.onResult(Result.of(null, exception));

            }
        }

        /**
         * Used only by postUnlockSettings. The success value passed to handleAllSettingsResult is
         * not read there, because the saved values are taken from the controls.
         */
        private static void notifyUnlockSettingsResult(ResultCallback<Result<JSONObject, Exception>> callback, ApiResult result) {
            if (result.isSuccess()) {
                JSONObject json = result.getJson().optJSONObject("message");
                if (callback == null) {
                    return;
                }
                callback.onResult(Result.of(json, null));
            } else {
                Exception exception;
                if (result.getJson() == null) {
                    CognitoConfig instance = CognitoConfig.getInstance();

                    exception = new Exception(instance.getString(R.string.no_internet_message));
                } else {
                    exception = new Exception(result.getJson().optString("message"));
                }

                if (callback == null) {
                    return;
                }
                callback.onResult(Result.of(null, exception));
            }
        }
    }


}
