/*
 * Shows a user's registered fingerprint templates and runs the flow that enrolls a new finger
 * through a nearby fingerprint reader. After an access token arrives, it builds a
 * FingerprintDevice2 manager, syncs the device list to choose which feature layout to show, and
 * loads the user's templates into a RecyclerView. Admins open a setup dialog that moves through
 * four steps: finger choice, Bluetooth permission, reader scan, and enrollment. Each step reuses
 * dialog views held in fields. Deleting a template calls the server first and updates the local
 * list only after it succeeds. Permission settings are fetched again on every resume.
 */
package access.settings;

import app.access.BluetoothPermissionFlow;
import app.access.ConfigStore;
import app.access.SmartAccessSession;
import app.access.ApiClient;
import app.access.ApiResult;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;
import com.renvinia.smartaccess.Shared.CognitoConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.fingerprint.sync.AccessPointsCallback;
import app.fingerprint.sync.FingerprintDevice;
import app.fingerprint.sync.FingerprintDevice2;
import app.fingerprint.sync.FingerprintRecord;
import app.fingerprint.sync.ScanState;
import app.fingerprint.sync.SyncCallback;
import app.fingerprint.sync.EnrollmentResult;

import com.google.gson.Gson;

import device.errors.DeviceException;

import app.adapter.DeviceAdapter;
import app.adapter.FingerprintAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.FeatureToggle;
import app.model.Item;
import app.model.User;
import app.model.UserAccount;

import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.ResultCallback;
import app.main.SnackbarFactory;

import static android.content.ContentValues.TAG;

/**
 * Also receives reader taps from DeviceAdapter through onDeviceClick, which moves the setup dialog
 * from the reader list to enrollment.
 */
public class FingerprintFragment extends Fragment implements DeviceAdapter.OnDeviceClickListener{

    private CoordinatorLayout rootLayout;
    private TextView noFingerprintText;
    private TextView registeredFingerprintsText;
    private View fingerprintFeatureLayout;
    private TextView fingerprintDisableText;
    private View noFingerprintFeatureLayout;
    private RecyclerView fingerprintList;
    private View addButton;

    Handler mainHandler;

    Dialog alertDialog;

    /**
     * Backs templateAdapter directly, so it is changed in place (cleared, filled, or trimmed by
     * remove) and followed by updateTemplateVisibility, which tells the adapter to refresh.
     */
    private List<FingerprintRecord> templates = new ArrayList<>();
    private List<Object> pendingItems = new ArrayList<>();

    private DeviceAdapter readerAdapter;
    private FingerprintAdapter templateAdapter;

    private BluetoothPermissionFlow permissionRequester;

    /**
     * Null until the token callback in onCreateView succeeds; every path that scans, enrolls,
     * resets or syncs dereferences it.
     */
    private FingerprintDevice2 manager;
    private boolean isAdmin;

    /**
     * Handed to readerAdapter at construction but replaced by a new list on each scan result;
     * readerAdapter.setDevices is what keeps the adapter current.
     */
    private ArrayList<FingerprintDevice> readers = new ArrayList<>();
    private FingerprintDevice selectedReader = null;
    /**
     * Holds the finger label picked from the first dialog list (for example "Left Index"), and is
     * passed to manager.enroll as the second argument.
     */
    private String selectedReaderName;
    /**
     * These dialog views are looked up again on each showSetupDialog call, so the status, error
     * and result methods below work only after that dialog has been built.
     */
    private Dialog setupDialog;
    private TextView titleText;
    private TextView stepText;
    private TextView processText;
    ProgressBar progressBar;
    LinearLayout step1Layout;
    LinearLayout step3Layout;
    RecyclerView step2Layout;
    Button cancelButton;
    private boolean enrolling;
    private UserAccount session;
    private User user;
    private int organisationId;
    private TextView messageText;
    private TextView errorText;
    private LinearLayout noScannerLayout;
    private SetupListener setupListener;
    private List<String> statusMessages;

    /**
     * Only user and orgId go into the arguments bundle; session is set straight on the instance,
     * so a fragment recreated from its arguments has a null session and isAdmin stays false.
     */
    public static FingerprintFragment newInstance(UserAccount session, int orgId,User user){
        Log.d(TAG, "newInstance: INITIAl");
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        bundle.putInt("orgId", orgId);
        FingerprintFragment fragment = new FingerprintFragment();
        fragment.setArguments(bundle);
        fragment.session = session;
        fragment.organisationId = orgId;
        fragment.user = user;
        Log.d(TAG, "newInstance: Bottom");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the values from arguments only when newInstance's direct assignments are
        // absent, as after the system recreates the fragment.
        if (user == null && getArguments() != null) {
            user = (User) getArguments().getSerializable("user");
            organisationId = getArguments().getInt("orgId");
        }
        // The permission launchers are registered here in onCreate, before the fragment is
        // started, because activity result launchers cannot be registered later.
        permissionRequester = new BluetoothPermissionFlow(false, requireActivity(), this);
        permissionRequester.registerLaunchers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fingerprint, container, false);

        rootLayout = v.findViewById(R.id.main);
        mainHandler = new Handler(getActivity().getMainLooper());
        noFingerprintText = v.findViewById(R.id.noFingerprintText);
        registeredFingerprintsText = v.findViewById(R.id.registeredFingerprintsText);
        fingerprintFeatureLayout = v.findViewById(R.id.fingerprintFeatureExistsLayout);
        noFingerprintFeatureLayout = v.findViewById(R.id.noFingerprintFeatureLayout);
        addButton = v.findViewById(R.id.addButton);
        fingerprintList = v.findViewById(R.id.fingerprintList);
        fingerprintDisableText= v.findViewById(R.id.fingerprintDisableText);
        fingerprintList.setLayoutManager(new LinearLayoutManager(getContext()));

        noFingerprintText.setTypeface(AppUtils.mediumTypeface);
        noFingerprintFeatureLayout.setVisibility(View.GONE);
        fingerprintFeatureLayout.setVisibility(View.GONE);

        if(session != null){
            // Stops at the first role whose name contains "admin": roles "viewer" then
            // "site-admin" give true on the second pass. An empty role list leaves isAdmin false.
            for(int i =0; i< session.getUserInfo().getRoles().size();i++){
                Item item = (Item) session.getUserInfo().getRoles().get(i);
                isAdmin = item.getName().contains("admin");
                if(isAdmin){
                    break;
                }
            }
        }

        if(isAdmin){
            addButton.setVisibility(View.VISIBLE);
        }else{
            addButton.setVisibility(View.GONE);
        }

        addButton.setOnClickListener(this::onAddClicked);

        // The manager exists only after the access token arrives. fetchFeatureStatus and
        // loadTemplates run after it is built because both dereference it. The add, dismiss and
        // reader-click paths also use it. The token comes as UserDetails gets it
        // (fetchAccessToken signs in again when needed).
        SmartAccessSession.getInstance(getContext()).fetchAccessToken(result -> {
            // result.first is the token and result.second the error. On error only a toast
            // appears, manager stays null, and both feature layouts stay hidden.
            if (result.second == null) {
                manager = new FingerprintDevice2(
                    getContext(),
                    result.first,
                    ConfigStore.getInstance(getContext()).getSdkEnvironment(),
                    ConfigStore.getInstance(getContext()).getRegion(),
                    organisationId
                );

                fetchFeatureStatus();

                loadTemplates();
            } else {
                Toast.makeText(getContext(), result.second.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                result.second.printStackTrace();
            }
        });

        readerAdapter = new DeviceAdapter(readers, this);


        // isAdmin must be decided before this line, because the adapter gets its value once and
        // uses it to decide whether deletion is offered.
        templateAdapter = new FingerprintAdapter(templates, isAdmin,new FingerprintAdapter.OnDeleteListener() {
            @Override
            public void onDelete(FingerprintRecord template) {
                showDeleteDialog(template);
            }
        });
        fingerprintList.setAdapter(templateAdapter);
        // Uses the fingerprint flag carried in with the user. handlePermissionsResponse updates
        // the same view once the server answers.
        fingerprintDisableText.setVisibility(user.isFingerprint() ? View.GONE:View.VISIBLE);
        return v;
    }

    /**
     * Shows a blocking progress dialog and sends a DELETE request to the user's templateData URL
     * for this template id. handleTemplateData closes the dialog on either outcome.
     */
    private void fetchTemplateData(FingerprintRecord template, ResultCallback<Pair<JSONObject, Exception>> callback) {

        alertDialog= new AlertDialog.Builder(getContext())
                .setMessage("Processing. Please wait...")
                .setCancelable(false)
                .show();

        ConfigStore configStore = ConfigStore.getInstance(getContext());
        String host = configStore.getBaseApiUrl();
        // Example path for org 12, user 7, template 3:
        // /v2/organisationManagement/organisations/12/users/7/templateData/3, added after the
        // configured base URL.
        String target = "/v2/organisationManagement/organisations/" + organisationId + "/users/" + user.getId() + "/templateData/" + template.getId();
        String url = host + target;
        ApiClient client = ApiClient.getInstance(getContext());
        client.deleteUrl(url, ( result) -> {
            handleTemplateData(callback, result);
        });
    }

    private void loadTemplates() {
        manager.getTemplates(user.getAccessorId(), new app.fingerprint.sync.ResultCallback<List<FingerprintRecord>>() {
            @Override
            public void onSuccess(List<FingerprintRecord> templateList) {
                // The list is cleared and refilled rather than replaced, because templateAdapter
                // holds this same list instance.
                templates.clear();
                templates.addAll(templateList);
                updateTemplateVisibility(templates);
            }

            @Override
            public void onError(Throwable err) {
                try{
                    // Async errors can arrive after the fragment is detached; getString and the
                    // snackbar need a context and view, so the callback bails out then.
                    if (getContext() == null || getView() == null) {
                        return;
                    }
                    // The offline case is recognised only by comparing message text with the
                    // no-internet string resource. That is the text handleTemplateData uses when a
                    // response has no JSON.
                    if(getString(R.string.no_internet_message).equals(err.getMessage())) {
                        NoConnectivityDialogs.showInFragment(FingerprintFragment.this, ()-> retryLoadTemplates());
                    } else {
                        SnackbarFactory factory = new SnackbarFactory();
                        factory.createWarningSnackbar(getContext(), getView(), err.getMessage()).show();
                    }
                }
                catch(IllegalArgumentException e){

                }
            }
        });
    }

    /**
     * Turns an ApiResult into a (json, error) pair. On success it passes the "message" object.
     * With no JSON it builds an error from the no-internet string, otherwise from the server's
     * "message" text.
     */
    private void handleTemplateData(ResultCallback<Pair<JSONObject, Exception>> callback, ApiResult result) {
        Exception err;
        JSONObject templateData;
        if(result.isSuccess()) {
            alertDialog.dismiss();
            templateData = result.getJson().optJSONObject("message");
            err = null;
            if (callback != null) {
                callback.onResult(Pair.create(templateData, err));
            }
        } else {
            alertDialog.dismiss();
            if(result.getJson() == null) {
                err = new Exception(CognitoConfig.getInstance().getString(R.string.no_internet_message));
            } else {
                err = new Exception(result.getJson().optString("message"));
            }
            String errorMessage = err.getLocalizedMessage();
            // The toast and the callback both depend on a callback being present, so a null
            // callback yields no feedback at all.
            if (callback != null) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                callback.onResult(Pair.create(null, err));
            }
        }
    }

    /**
     * Fetches the user's permission settings; attributeId fills the users segment of the path, and
     * onResume passes user.getId() there.
     */
    public void fetchPermissions(int organisationId, int attributeId) {
        ConfigStore configStore = ConfigStore.getInstance(getContext());
        String host = configStore.getBaseApiUrl();
        String target = "/organisationManagement/v1/organisations/" + organisationId + "/users/" + attributeId + "/permissionsSettings";
        String url = host + target;
        ApiClient client = ApiClient.getInstance(getContext());
        client.getUrl(url, (result) -> {
            handlePermissionsResponse(organisationId, attributeId, result);
        });
    }

    private void handlePermissionsResponse(int organisationId, int attributeId, ApiResult result) {
        // Reads message.fingerprint into a FeatureToggle through Gson and copies its enabled state
        // onto the user. A missing key raises JSONException, which is only logged.
        if(result.isSuccess()) {
            try {
                JSONObject uObject = result.getJson().getJSONObject("message");

                JSONObject fp = uObject.getJSONObject("fingerprint");

                FeatureToggle fToggle = new Gson().fromJson(fp.toString(), FeatureToggle.class);

                user.setFingerprint(fToggle.getEnabledState());

                Log.d(TAG, "UserDetails Fingerprint TAB fetchUserDetails:" + user.isFingerprint());
                fingerprintDisableText.setVisibility(user.isFingerprint() ? View.GONE:View.VISIBLE);

            } catch (JSONException e) {
                Log.d(TAG, "UserDetails NFC TAB AuthorizationCallback CATCH:" + e);
            }
        } else {
            Exception exception;
            // A response without JSON is treated as lost connectivity and offers a retry dialog
            // that repeats the same fetch; otherwise the server's message is shown in a warning
            // snackbar.
            if (result.getJson() == null) {
                NoConnectivityDialogs.showInFragment(this, () -> retryFetchPermissions(organisationId,attributeId));
            } else {
                exception = new Exception(result.getJson().optString("message"));
                SnackbarFactory factory = new SnackbarFactory();
                factory.createWarningSnackbar(getContext(), rootLayout, exception.getMessage()).show();
            }
        }
    }

    private void retryFetchPermissions(int organisationId, int attributeId) {
        fetchPermissions(organisationId,attributeId);
    }
    private void retryLoadTemplates() {
        loadTemplates();
    }

    private void retryFeatureStatus() {
        fetchFeatureStatus();
    }

    /**
     * Both feature layouts start hidden in onCreateView; one of them becomes visible only after
     * the manager's device list syncs. hasScannedDevices then chooses between them.
     */
    private void fetchFeatureStatus() {
        manager.syncDeviceList(new app.fingerprint.sync.ResultCallback<Void>() {
            @Override
            public void onSuccess(Void ignored) {
                if (manager.hasScannedDevices()) {
                    fingerprintFeatureLayout.setVisibility(View.VISIBLE);
                    noFingerprintFeatureLayout.setVisibility(View.GONE);
                } else {
                    fingerprintFeatureLayout.setVisibility(View.GONE);
                    noFingerprintFeatureLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Throwable err) {
                try{
                    if (getContext() == null || getView() == null) {
                        return;
                    }
                    if(getString(R.string.no_internet_message).equals(err.getMessage())) {
                        NoConnectivityDialogs.showInFragment(FingerprintFragment.this, ()-> retryFeatureStatus());
                    } else {
                        SnackbarFactory factory = new SnackbarFactory();
                        factory.createWarningSnackbar(getContext(), getView(), err.getMessage()).show();
                    }
                }
                catch(IllegalArgumentException e){

                }
            }
        });
    }

    /**
     * Toggles the "registered" heading against the empty-state text and sets whether the add
     * button shows. It also refreshes templateAdapter, so callers must have changed templates
     * first.
     */
    private void updateTemplateVisibility(List<FingerprintRecord> templates) {
        templateAdapter.notifyDataSetChanged();
        if (templates.size() > 0) {
            registeredFingerprintsText.setVisibility(View.VISIBLE);
            noFingerprintText.setVisibility(View.GONE);
        } else {
            registeredFingerprintsText.setVisibility(View.GONE);
            noFingerprintText.setVisibility(View.VISIBLE);
        }
        // Four is the number of fingers getAvailableFingers offers, so once four templates exist
        // the add button hides. With three templates it shows only for an admin viewing a user who
        // is not deactivated.
        if (templates.size() >= 4) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(isAdmin && user.getDeactivatedOn() == null ? View.VISIBLE : View.GONE);
        }
    }

    private void onAddClicked(View view) {
        showSetupDialog();
    }

    private void onCancelClicked(View v) {
        setupDialog.dismiss();
    }

    /**
     * Runs on every dismissal, including the Cancel button and the final OK or Done, so any scan
     * or device selection is stopped and the manager is reset.
     */
    private void onSetupDismissed(DialogInterface dialog) {
        manager.stopScanning();
        manager.reset();
    }

    /**
     * Reads the tapped label from the list's own adapter and hands it to deviceCallback. In this
     * fragment that callback is showDeviceSelection.
     */
    private static void onDeviceItemClicked(ListView readerList, ResultCallback<String> deviceCallback, AdapterView<?> parent, View view, int position, long id) {
        String readerName = (String) readerList.getItemAtPosition(position);
        if (deviceCallback != null) {
            deviceCallback.onResult(readerName);
        }
    }

    /**
     * Records the chosen finger and swaps the finger list for the step-one panel, which starts the
     * permission and scan sequence when tapped.
     */
    private void showDeviceSelection(ListView readerList, String readerName) {
        selectedReaderName = readerName;
        readerList.setVisibility(View.GONE);
        step1Layout.setVisibility(View.VISIBLE);
        stepText.setText("Device Selection");
        processText.setText(getString(R.string.scan_for_nearby_fingerprint_scanner));
    }

    private void setupReaderList(ListView readerList, ResultCallback<String> deviceCallback) {
        // The list shows only fingers that have no template yet, worked out from templates at the
        // moment the dialog opens.
        ArrayAdapter<String> fingerListAdapter = new ArrayAdapter<>(readerList.getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, getAvailableFingers(templates).toArray(new String[0]));
        readerList.setAdapter(fingerListAdapter);
        readerList.setOnItemClickListener((parent, view, position, id) -> onDeviceItemClicked(readerList, deviceCallback, parent, view, position, id));
    }

    /**
     * Starts from four fixed labels and removes each one matching a registered template's finger
     * name. Registered "Left Thumb" and "Right Index" leave "Left Index" and "Right Thumb". Null
     * names are skipped, and a name that matches no label removes nothing.
     */
    private List<String> getAvailableFingers(List<FingerprintRecord> registeredFingers) {
        List<String> availableFingers = new ArrayList<>();
        availableFingers.add("Left Thumb");
        availableFingers.add("Left Index");
        availableFingers.add("Right Thumb");
        availableFingers.add("Right Index");
        if (registeredFingers != null && registeredFingers.size() != 0) {
            for (FingerprintRecord template : registeredFingers) {
                if (template.getFingerName() != null) {
                    availableFingers.remove(template.getFingerName());
                }
            }
        }
        return availableFingers;
    }

    /**
     * Builds a new dialog on every open and rebinds the step views into fields. It opens with only
     * the finger list visible, and each later step shows one panel and hides the one before.
     */
    private void showSetupDialog() {
        setupDialog = new Dialog(getContext());
        setupDialog.setContentView(R.layout.dialog_setup_fingerprint);
        titleText = setupDialog.findViewById(R.id.title);
        stepText = setupDialog.findViewById(R.id.step);
        processText = setupDialog.findViewById(R.id.process);
        progressBar = setupDialog.findViewById(R.id.progress);
        TextView scanReadersText = setupDialog.findViewById(R.id.scanReaders);
        cancelButton = setupDialog.findViewById(R.id.cancelBtn);
        ListView readerList = setupDialog.findViewById(R.id.fingerSelectList);
        step1Layout = setupDialog.findViewById(R.id.step1);
        step3Layout = setupDialog.findViewById(R.id.step3);
        step2Layout = setupDialog.findViewById(R.id.step2);
        noScannerLayout = setupDialog.findViewById(R.id.noFingerprintScanner);
        messageText = setupDialog.findViewById(R.id.message);
        errorText = setupDialog.findViewById(R.id.errorText);
        titleText.setTypeface(AppUtils.boldTypeface);
        stepText.setTypeface(AppUtils.mediumTypeface);
        processText.setTypeface(AppUtils.mediumTypeface);
        scanReadersText.setTypeface(AppUtils.mediumTypeface);
        cancelButton.setTypeface(AppUtils.mediumTypeface);

        readerList.setVisibility(View.VISIBLE);
        step1Layout.setVisibility(View.GONE);
        step2Layout.setVisibility(View.GONE);
        step3Layout.setVisibility(View.GONE);
        stepText.setText("Finger Selection");
        processText.setText("Choose your desired finger to add");

        cancelButton.setOnClickListener(this::onCancelClicked);

        // The dismiss listener is set before any step begins, so the manager is reset however the
        // dialog closes.
        setupDialog.setOnDismissListener(this::onSetupDismissed);

        setupReaderList(readerList, (readerName) -> showDeviceSelection(readerList,readerName));

        step1Layout.setOnClickListener(new View.OnClickListener() {
            // Called with the permission outcome. Denial leaves the dialog on step one. Granting
            // shows the "no scanner" panel until the first scan result replaces it with the reader
            // list.
            private void onPermissionGranted(Boolean granted) {
                if (granted) {
                    stepText.setText("STEP 2");
                    processText.setText("Select fingerprint reader");

                    step1Layout.setVisibility(View.GONE);
                    noScannerLayout.setVisibility(View.VISIBLE);

                    step2Layout.setLayoutManager(new LinearLayoutManager(getContext()));
                    step2Layout.setAdapter(readerAdapter);

                    // Empties whatever list readers points to before a new scan, so readers found
                    // in an earlier session are dropped.
                    readers.clear();
                    AccessPointsCallback scanCallback = new AccessPointsCallback() {
                        @Override public void onResult(Set<FingerprintDevice> devices){
                            Log.d(TAG, "FingerprintFragment FPDevice: "+devices);
                            // Each result set replaces the whole list rather than adding to it, so
                            // the adapter shows the latest set reported by the scan.
                            readers = new ArrayList<>(devices);
                            Log.d(TAG, "FingerprintFragment fingerprintReaderList size: "+
                                readers.size());

                            noScannerLayout.setVisibility(View.GONE);
                            step2Layout.setVisibility(View.VISIBLE);

                            readerAdapter.setDevices(readers);
                        }
                    };
                    manager.startScanning(scanCallback);

                }
            }

            @Override
            public void onClick(View v) {
                // Permission is requested on each tap, and scanning starts only from the granted
                // branch.
                BluetoothPermissionFlow requester = FingerprintFragment.this.permissionRequester;

                requester.requestPermissions((granted) -> {
                    onPermissionGranted(granted);
                });
            }
        });
        setupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setupDialog.show();
        android.view.WindowManager.LayoutParams params = setupDialog.getWindow().getAttributes();
        params.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        setupDialog.getWindow().setAttributes(params);

    } // end of showsetupdialog

    @Override
    public void onDeviceClick(FingerprintDevice fpDevice) {

        selectedReader =  fpDevice;
        Log.d(TAG, "FingerprintFragment onDeviceClicked FPDevice: "+fpDevice);
        manager.selectDevice(fpDevice);
        manager.stopScanning();
        step2Layout.setVisibility(View.GONE);
        stepText.setText("STEP 3");
        step3Layout.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.VISIBLE);
        setupDialog.setCancelable(false);
        setupDialog.setCanceledOnTouchOutside(false);

        statusMessages = new ArrayList<>();
        String readerName = fpDevice.getName();
        statusMessages.add("Connecting with " + readerName);
        startEnrollment();

    }

    /**
     * Hands the user's accessor id and the chosen finger label to manager.enroll. The callback
     * turns scan states into prompts, errors into a final error screen, and the end result into
     * onEnrollmentResult.
     */
    private void startEnrollment() {
        SyncCallback syncCallback = new SyncCallback() {

            @Override public void onStateChanged(ScanState state){
                String text;
                switch (state) {
                    case CONNECTING:
                        text = "Connecting...";
                        break;
                    case CONNECTED:
                        text = "Connected. Initiating process...";
                        break;
                    case WAITING_INPUT_FIRST_TIME:
                        text = "Please place your finger for the first time.";
                        break;
                    case WAITING_LIFT_FINGER:
                        text = "Lift Finger.";
                        break;
                    case WAITING_INPUT_SECOND_TIME:
                        text = "Please place your finger for the second time.";
                        break;
                    case WAITING_INPUT_THIRD_TIME:
                        text = "Please place your finger for the third time.";
                        break;
                    case SCANNING_FIRST_TIME:
                        text = "Scanning finger. Please do not lift your finger.";
                        break;
                    case READING_IMAGE:
                        text = "Processing fingerprint...";
                        break;
                    case WRITING_IMAGE:
                        text = "Processing fingerprint...";
                        break;
                    case BAD_QUALITY_AWAITING_RETRY:
                        text = "Please place your finger properly.";
                        break;
                    // States not listed here return early, so the prompt and its vibration stay as
                    // they were.
                    default:
                        return;
                }
                displayStatus(text);
            }

            @Override public void onResult(EnrollmentResult result) {
                onEnrollmentResult(result);
            }

            @Override public void onFailure(Exception exception){
                String error;
                // Device errors are matched by numeric code to fixed texts. Any other code appears
                // as hex code and status joined by an underscore: code 255 with status 1 gives
                // "Internal error (ff_1)".
                if (exception instanceof DeviceException) {
                    DeviceException deviceException = (DeviceException) exception;
                    switch (deviceException.getErrorCode()) {
                        case 8192:
                            error = exception.getMessage();
                            break;
                        case 8193:
                            error = "Could not contact server. Please verify if you are connected to the internet";
                            break;
                        case 4146:
                        case 4144:
                            error = "Enrollment stopped due to too many bad quality images";
                            break;
                        case 4145:
                            error = "Error occurred while scanning. Please make sure your finger " +
                                "is steady during the process";
                            break;
                        case 4112:
                            error = "Fingerprint Module is busy. Please try again.\n" +
                                "[If this issue persists, then please contact Acme Support]";
                            break;
                        case 4131:
                            error = "Fingerprint unit storage full";
                            break;
                        case 4129:
                            error = "Process timed out. Please retry the enrollment process";
                            break;
                        default:
                            error = "Internal error (" +
                                Integer.toHexString(deviceException.getErrorCode()) + "_" +
                                Integer.toHexString(deviceException.getDeviceStatus()) + ")";
                    }
                } else {
                    error = exception.getMessage();
                }
                displayError(error, true);
            }
        };

        manager.enroll(user.getAccessorId(), selectedReaderName, syncCallback);
    }

    /**
     * Shows err in red and restyles the process line as a centered, bold "Process failed". When
     * finalError is true it also hides every step and turns Cancel into an OK that can close the
     * dialog.
     */
    private void displayError(String err, boolean finalError) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(err);
        errorText.setTextColor(getResources().getColor(R.color.colorRed));
        processText.setText("Process failed");
        processText.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Medium);
        processText.setTextColor(getResources().getColor(R.color.colorRed));
        processText.setTypeface(AppUtils.boldTypeface);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        processText.setLayoutParams(layoutParams);

        if (finalError) {
            stepText.setText("");
            step1Layout.setVisibility(View.GONE);
            step2Layout.setVisibility(View.GONE);
            step3Layout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            setupDialog.setCancelable(true);
            setupDialog.setCanceledOnTouchOutside(true);
            cancelButton.setText(android.R.string.ok);
        }
    }

    /**
     * Each status update also vibrates, so every prompt in the scan sequence gives haptic
     * feedback.
     */
    private void displayStatus(String s) {
        processText.setText(s);
        processText.setTextColor(getResources().getColor(R.color.colorPrimary));
        AppUtils.vibrate2(getContext());
    }

    /**
     * Stops the scan and resets the manager whether or not enrollment succeeded, then restores the
     * dialog's cancel behaviour so Done can close it.
     */
    private void onEnrollmentResult(EnrollmentResult result) {
        Log.d(TAG, "FingerprintFragment onProcessComplete: "+result.success);
        enrolling = false;
        manager.stopScanning();
        manager.reset();

        String message;
        // An unsuccessful result is still presented as "Process Completed", with a caution line in
        // the accent colour rather than the error screen.
        if (!result.success) {
            errorText.setTextColor(getResources().getColor(R.color.colorAccent));
            message = "Caution: User has not been granted permission for this unit.";

        }

        else {
            errorText.setTextColor(getResources().getColor(R.color.colorGreen));
            message = "Fingerprint enrolled successfully";
        }

        stepText.setText("");
        processText.setText("Process Completed");
        processText.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Medium);
        processText.setTextColor(getResources().getColor(R.color.colorGreen));
        processText.setTypeface(AppUtils.boldTypeface);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        processText.setLayoutParams(layoutParams);

        errorText.setVisibility(View.VISIBLE);
        errorText.setText(message);

        progressBar.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        setupDialog.setCancelable(true);
        setupDialog.setCanceledOnTouchOutside(true);
        cancelButton.setText("Done");
        // Reloads from the manager so a newly enrolled finger appears in the list and counts
        // toward the four-template limit.
        loadTemplates();
    }

    /**
     * The negative button has no listener, so it only closes the dialog; confirming goes on to the
     * server delete.
     */
    private void showDeleteDialog(FingerprintRecord template) {
        new AlertDialog.Builder(getContext())
                .setTitle("Delete \"" + template.getFingerName() + "\" Template")
                .setMessage("Are you sure?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    onDeleteConfirmed(template, dialog, which);
                })
                .show();
    }

    private void onDeleteConfirmed(FingerprintRecord template, DialogInterface dialog, int which) {
        deleteTemplate(template);
    }
    /**
     * Changes the local list only after the server call succeeds. Errors have already been toasted
     * in handleTemplateData, so this callback just returns on them.
     */
    private void deleteTemplate(FingerprintRecord template) {

        fetchTemplateData(template, result -> {
            JSONObject resultData = result.first;
            if(result.second != null) {
                return;
            }

            // The server reply can arrive after the fragment is detached, and the dialog and
            // snackbar below need a context and view.
            if (getContext() == null || getView() == null) {
                return;
            }

            // For an offline gateway, the local list is updated on OK; the listener is told only
            // when one is registered.
            if("offline".equals(resultData.optString("gatewayStatus"))) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Registered Gateway(s) are currently offline")
                        .setMessage("Access will be disabled once gateway comes online")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Here the template leaves the list only when OK is pressed,
                                // unlike the online branch, which removes it at once.
                                templates.remove(template);
                                updateTemplateVisibility(templates);
                                if (setupListener != null) {
                                    // The listener is told only when the user is deactivated and
                                    // no templates remain, for example after deleting the last of
                                    // one deactivated user's fingers.
                                    if(user.getDeactivatedOn() != null && templates.isEmpty()) {
                                        setupListener.onSetupChanged();
                                    }
                                }
                            }
                        }).show();
            } else {
                // Any IllegalArgumentException from building the snackbar is swallowed. The list
                // update sits after the snackbar inside the try, so it runs only if the snackbar
                // shows.
                try{
                    SnackbarFactory factory = new SnackbarFactory();
                    factory.createCheckedSnackbar(getContext(), getView(), "Successfully deleted template").show();
                    templates.remove(template);
                    updateTemplateVisibility(templates);
                    if (setupListener != null && user.getDeactivatedOn() != null && templates.size() == 0) {
                        setupListener.onSetupChanged();
                    }
                }
                catch(IllegalArgumentException err){

                }

            }


        });
    }

    @Override
    public void onResume(){
        Log.i(TAG, "onCreateView: Fingerprint FRAGMENT  onResume @@@@@@@");
        // Runs on every resume, so the fingerprint-disabled notice follows server-side permission
        // changes made while the screen was away.
        fetchPermissions(organisationId,user.getId());
        super.onResume();
    }

    /**
     * Returns this so the listener can be chained onto newInstance.
     */
    public FingerprintFragment setSetupListener(SetupListener setupListener) {
        this.setupListener = setupListener;
        return this;
    }

    /**
     * Called after a delete leaves a deactivated user with no templates.
     */
    public interface SetupListener {
        void onSetupChanged();
    }
}
