/*
 * Shows a user's card credential and lets an admin assign or remove one. On view creation the code
 * loads the organisation's card types and facility codes, checks the session roles for "admin",
 * and fetches an access token that builds the DeviceManager. On each resume it reloads the user's
 * card permissions and details, and both loads end in updateView, which switches between the
 * details panel and the empty panel with its add button. The setup dialog has two routes to
 * assignCredential: typing a credential id with an optional facility code, or scanning for a
 * writer, picking it through onDeviceSelected and reading a card in startCardReading. The dialog's
 * widgets are fields shared by all these callbacks, so showError and the assign result handler
 * work on whichever dialog was built last.
 */
package access.settings;

import app.access.BluetoothPermissionFlow;
import app.access.ConfigStore;
import app.access.SmartAccessSession;
import app.access.ApiClient;
import app.session.SessionManager;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.pelnetro.smartaccess.R;
import com.tiper.MaterialSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import app.adapter.NfcDeviceAdapter;

import androidx.core.util.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.enrollment.DevicesCallback;
import app.enrollment.EnrollmentRequest;
import app.enrollment.DeviceManager;
import app.enrollment.EnrollmentState;
import app.enrollment.AccessPointDevice;
import app.enrollment.EnrollmentListener2;

import app.model.User;
import app.model.CardData;
import app.model.UserAccount;
import app.model.CardType;
import app.model.FeatureToggle;
import app.model.CardTypeConfig;

import com.google.gson.Gson;

import app.main.SnackbarFactory;
import app.main.AppUtils;
import app.main.NoConnectivityDialogs;

/**
 * Implements the adapter's listener so that a tap on a writer in the scan list arrives in
 * onDeviceSelected; the adapter built in onCreateView receives this fragment as that listener.
 */
public class NfcCardFragment extends Fragment implements NfcDeviceAdapter.NfcDeviceListener {
    private static final String TAG = NfcCardFragment.class.getSimpleName();
    /**
     * Created in onCreate, where its launchers are registered; the step-one click in the setup
     * dialog asks it for permissions before any scan starts.
     */
    private BluetoothPermissionFlow nfcHelper;
    private CoordinatorLayout rootLayout;
    private LinearLayout noNfcLayout;
    private RelativeLayout nfcDetailsLayout;
    private TextView cardTypeLabel, fccLabel, credentialLabel, cardTypeValue, fccValue, credentialIdValue;
    private LinearLayout fccLayout;
    private CardView addCardView;
    private TextView noNfcText, addNfcText, cardDisableText;
    private MaterialButton removeButton, updateButton;
    /**
     * True once any session role name contains "admin"; it decides whether the add-card view and
     * the remove button are shown, and stays false when there is no session.
     */
    private boolean isAdmin;
    private UserAccount session;
    private int organisationId;
    private User userDetails;
    private OnCardAssignedListener listener;
    /**
     * These dialog fields are filled anew on each call to showSetupDialog and stay null until the
     * first call, yet showError, onDeviceSelected and the assign result handler all write to them.
     */
    private Dialog setupDialog;
    private TextView titleText, stepText, processText, writerNameText, errorText, cardNumberInput, orText;
    ProgressBar progressBar;
    MaterialButton cancelButton;
    MaterialButton assignButton;
    LinearLayout step1Layout, step3Layout;
    RecyclerView writersList;
    private LinearLayout noNfcWriterLayout, cardNumberLayout;
    private MaterialSpinner cardTypeSpinner, fccSpinner;
    private EditText fccInput;
    private NfcDeviceAdapter writerAdapter;
    /**
     * Replaced, not refilled, on every scan result; the new list is handed to the adapter through
     * setDevices.
     */
    private ArrayList<AccessPointDevice> devices = new ArrayList<>();
    /**
     * Null until the token callback in onCreateView succeeds; onDestroy and the dialog's dismiss
     * handler check for null before stopping it.
     */
    private DeviceManager nfcManager;
    /**
     * Both lists stay null until fetchOrganisationData succeeds; spinner positions in the dialog
     * index directly into these lists.
     */
    private List<CardType> cardTypes;
    private List<Long> facilityCodes;

    public NfcCardFragment() {
        // Required empty public constructor
    }

    /**
     * The session, organisation id and user are kept in fields set here. Everything below reads
     * them from these fields, which a recreated page fills again from the arguments and the
     * session.
     */
    public static NfcCardFragment newInstance(UserAccount session, int organisationId, User user) {
        NfcCardFragment fragment = new NfcCardFragment();
        fragment.session = session;
        fragment.organisationId = organisationId;
        fragment.userDetails = user;
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        args.putInt("organisationId", organisationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null userDetails means the fragment was rebuilt without newInstance. Only the user and
        // organisation id are in the bundle, so the session is taken from SessionManager's current
        // account.
        if (userDetails == null && getArguments() != null) {
            userDetails = (User) getArguments().getSerializable("user");
            organisationId = getArguments().getInt("organisationId");
            session = SessionManager.getInstance().getUserAccount().getValue();
        }
        // Built and registered during onCreate, so the permission request made later from the
        // dialog has its launchers ready.
        nfcHelper = new BluetoothPermissionFlow(false, requireActivity(), this);
        nfcHelper.registerLaunchers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: NFC FRAGMENT ");
        View root = inflater.inflate(R.layout.fragment_nfc, container, false);

        rootLayout = root.findViewById(R.id.main);
        noNfcLayout = root.findViewById(R.id.noNfc);
        nfcDetailsLayout = root.findViewById(R.id.nfcDetails);
        cardTypeLabel = root.findViewById(R.id.cardTypeLabel);
        fccLabel = root.findViewById(R.id.fccLabel);
        credentialLabel = root.findViewById(R.id.credentialLabel);
        cardTypeValue = root.findViewById(R.id.cardTypeTv);
        fccValue = root.findViewById(R.id.fccTv);
        credentialIdValue = root.findViewById(R.id.credentialIdTv);
        fccLayout = root.findViewById(R.id.fccLayout);
        addCardView = root.findViewById(R.id.addCard);
        noNfcText = root.findViewById(R.id.noNfcText);
        addNfcText = root.findViewById(R.id.addNfcText);
        cardDisableText = root.findViewById(R.id.cardDisableText);
        removeButton = root.findViewById(R.id.remove);
        updateButton = root.findViewById(R.id.update);

        noNfcText.setTypeface(AppUtils.mediumTypeface);
        addNfcText.setTypeface(AppUtils.regularTypeface);
        updateButton.setTypeface(AppUtils.mediumTypeface);
        removeButton.setTypeface(AppUtils.mediumTypeface);
        cardTypeLabel.setTypeface(AppUtils.mediumTypeface);
        cardTypeValue.setTypeface(AppUtils.regularTypeface);
        fccLabel.setTypeface(AppUtils.mediumTypeface);
        fccValue.setTypeface(AppUtils.regularTypeface);
        credentialLabel.setTypeface(AppUtils.mediumTypeface);
        credentialIdValue.setTypeface(AppUtils.regularTypeface);

        noNfcText.setVisibility(View.GONE);
        noNfcLayout.setVisibility(View.GONE);
        nfcDetailsLayout.setVisibility(View.GONE);

        // Stops at the first role whose name contains "admin", a case-sensitive substring test.
        // For roles "viewer" then "org-admin" the flag is false after the first pass and true
        // after the second. When no role matches, the last pass leaves it false.
        if (session != null) {
            for (int i = 0; i < session.getUserInfo().getRoles().size(); i++) {
                isAdmin = session.getUserInfo().getRoles().get(i).getName().contains("admin");
                if (isAdmin) {
                    break;
                }
            }
        }

        // Its response calls updateView, and the card name on the details panel can only be filled
        // once cardTypes has arrived.
        fetchOrganisationData();


        // The confirm dialog is styled after show(), because its title, message and button views
        // are looked up on the shown dialog. Only the positive button starts unassignCredential.
        removeButton.setOnClickListener(v -> {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Delete Credential")
                    .setMessage("Are you Sure?")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        unassignCredential(organisationId, userDetails.getId());
                    }).show();
            TextView title = (TextView) alertDialog.findViewById(R.id.alertTitle);
            TextView body = (TextView) alertDialog.findViewById(android.R.id.message);
            Button positiveButton = (Button) alertDialog.getWindow().findViewById(android.R.id.button1);
            Button negativeButton = (Button) alertDialog.getWindow().findViewById(android.R.id.button2);
            title.setTypeface(AppUtils.boldTypeface);
            body.setTypeface(AppUtils.mediumTypeface);
            positiveButton.setTypeface(AppUtils.mediumTypeface);
            negativeButton.setTypeface(AppUtils.mediumTypeface);
        });

        // nfcManager is only created inside this token callback, and only if no error came back.
        // Scanning, device selection and card reading all dereference it, so they assume
        // this callback has already succeeded.
        SmartAccessSession.getInstance(getContext()).fetchAccessToken(tokenInfo -> {
            if (tokenInfo.second == null) {
                nfcManager = new DeviceManager(getContext(), new EnrollmentRequest(ConfigStore.getInstance(getContext()).getSdkEnvironment(), ConfigStore.getInstance(getContext()).getRegion(),
                        tokenInfo.first, organisationId));
                nfcManager.setMode(userDetails.getAccessorId());
            } else {
                Toast.makeText(getContext(), tokenInfo.second.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // The adapter starts with the initial empty list; later scans swap the devices field for a
        // new list and pass it on through setDevices.
        writerAdapter = new NfcDeviceAdapter(devices, this);
        // Shows the disabled-card notice from the flag held on entry; fetchPermissions sets it
        // again once fresh permissions arrive.
        cardDisableText.setVisibility(userDetails.isCard() ? View.GONE : View.VISIBLE);

        return root;
    }



    @Override
    public void setUserVisibleHint(boolean value) {
        super.setUserVisibleHint(value);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onCreateView: NFC FRAGMENT  onResume @@@@@@@");
        // Runs on every return to the foreground, so card details changed elsewhere show up again.
        // It takes the organisation id from the session, not from the organisationId field.
        fetchPermissions(session.getOrgId(), userDetails.getId());
        super.onResume();
    }

    /**
     * When card types have not loaded yet, this only starts another load and returns without a
     * dialog, so the user has to tap again. Otherwise a new Dialog is built on each call.
     */
    public void showSetupDialog() {
        if (cardTypes == null) {
            fetchOrganisationData();
            return;
        }
        setupDialog = new Dialog(getContext());
        setupDialog.setContentView(R.layout.diaglog_setup_nfc_ntag);

        titleText = setupDialog.findViewById(R.id.title);
        stepText = setupDialog.findViewById(R.id.step);
        processText = setupDialog.findViewById(R.id.process);
        errorText = setupDialog.findViewById(R.id.errorText);
        progressBar = setupDialog.findViewById(R.id.progress);
        TextView scanWriters = setupDialog.findViewById(R.id.scanWriters);
        cancelButton = setupDialog.findViewById(R.id.cancelBtn);
        step1Layout = setupDialog.findViewById(R.id.step1);
        step3Layout = setupDialog.findViewById(R.id.step3);
        writersList = setupDialog.findViewById(R.id.step2);
        noNfcWriterLayout = setupDialog.findViewById(R.id.noNfcWriter);
        writerNameText = setupDialog.findViewById(R.id.writerName);
        assignButton = setupDialog.findViewById(R.id.assignBtn);
        orText = setupDialog.findViewById(R.id.orTv);
        cardNumberInput = setupDialog.findViewById(R.id.card_number);
        cardNumberLayout = setupDialog.findViewById(R.id.cardNumberLayout);
        cardTypeSpinner = setupDialog.findViewById(R.id.card_type_spinner);
        fccSpinner = setupDialog.findViewById(R.id.fcc_select);
        fccInput = setupDialog.findViewById(R.id.fcc_input);
        // The first state shows only the card type spinner and the card number area; the writer
        // route, the "or" text and the facility widgets wait for a type to be chosen.
        orText.setVisibility(View.GONE);
        stepText.setVisibility(View.GONE);
        processText.setVisibility(View.GONE);
        step1Layout.setVisibility(View.GONE);
        cardNumberInput.setVisibility(View.GONE);
        fccSpinner.setVisibility(View.GONE);
        fccInput.setVisibility(View.GONE);

        cardTypeSpinner.setVisibility(View.VISIBLE);

        // Names are copied in list order, so a spinner position is also the index of the matching
        // CardType.
        String[] cardNameArr = new String[cardTypes.size()];
        for (int i = 0; i < cardNameArr.length; i++) {
            cardNameArr[i] = cardTypes.get(i).getCardName();
        }

        cardTypeSpinner.setAdapter(new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                cardNameArr));

        cardTypeSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner parent, View view, int position, long id) {
                CardType cardType = cardTypes.get(position);

                // Only "renvinia_card" and "mifare_csn" offer the writer route (step one and the
                // "or" text); every other type can only be assigned by typing its id.
                if (!Arrays.asList(new String[]{"renvinia_card", "mifare_csn"}).contains(cardType.getCardType())) {
                    orText.setVisibility(View.GONE);
                    stepText.setVisibility(View.GONE);
                    processText.setVisibility(View.GONE);
                    step1Layout.setVisibility(View.GONE);
                } else {
                    orText.setVisibility(View.VISIBLE);
                    stepText.setVisibility(View.VISIBLE);
                    processText.setVisibility(View.VISIBLE);
                    step1Layout.setVisibility(View.VISIBLE);
                }

                // A type that needs a facility code gets a picker when the organisation has codes,
                // and a free-text field when it has none. Types without a facility code hide both.
                if (cardType.isFacilityCodePresent()) {
                    if (facilityCodes.size() > 0) {
                        fccInput.setVisibility(View.GONE);
                        String[] facilityArr = new String[facilityCodes.size()];
                        for (int i = 0; i < facilityArr.length; i++) {
                            facilityArr[i] = String.valueOf(facilityCodes.get(i));
                        }
                        fccSpinner.setAdapter(new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_dropdown_item,
                                facilityArr));
                        // One code is preselected: [12] gives position 0. Several codes leave
                        // nothing chosen: [12, 40] gives -1, so the assign click later asks the
                        // user to pick one.
                        fccSpinner.setSelection(facilityCodes.size() == 1 ? 0 : -1);
                        fccSpinner.setVisibility(View.VISIBLE);
                    } else {
                        fccSpinner.setVisibility(View.GONE);
                        fccInput.setVisibility(View.VISIBLE);
                    }
                } else {
                    fccSpinner.setVisibility(View.GONE);
                    fccInput.setVisibility(View.GONE);
                }

                // Clearing the number on each type change makes the text watcher run with empty
                // text. That hides the assign button and sets the writer-route views again for the
                // new type.
                cardNumberInput.setVisibility(View.VISIBLE);
                cardNumberInput.setText(null);
            }

            @Override
            public void onNothingSelected(MaterialSpinner parent) {
                orText.setVisibility(View.GONE);
                stepText.setVisibility(View.GONE);
                processText.setVisibility(View.GONE);
                step1Layout.setVisibility(View.GONE);
                fccSpinner.setVisibility(View.GONE);
                fccInput.setVisibility(View.GONE);
                cardNumberInput.setVisibility(View.GONE);
            }
        });

        cardNumberLayout.setVisibility(View.VISIBLE);

        cardNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty or all-space text hides the assign button and brings the writer route back
                // for eligible types. Any other text shows the assign button and hides the writer
                // route, so only one route is offered at a time. The check returns early while no
                // type is chosen (-1).
                if (s.toString().trim().length() == 0) {
                    assignButton.setVisibility(View.GONE);
                    int cardTypePos = cardTypeSpinner.getSelection();
                    if (cardTypePos == -1) {
                        return;
                    }

                    CardType cardType = cardTypes.get(cardTypeSpinner.getSelection());
                    if (Arrays.asList(new String[]{"renvinia_card", "mifare_csn"}).contains(cardType.getCardType())) {
                        orText.setVisibility(View.VISIBLE);
                        stepText.setVisibility(View.VISIBLE);
                        processText.setVisibility(View.VISIBLE);
                        step1Layout.setVisibility(View.VISIBLE);
                    } else {
                        orText.setVisibility(View.GONE);
                        stepText.setVisibility(View.GONE);
                        processText.setVisibility(View.GONE);
                        step1Layout.setVisibility(View.GONE);
                    }
                } else {
                    assignButton.setVisibility(View.VISIBLE);
                    orText.setVisibility(View.GONE);
                    stepText.setVisibility(View.GONE);
                    processText.setVisibility(View.GONE);
                    step1Layout.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // With one card type the spinner is locked on position 0. With several types -1 leaves the
        // choice to the user.
        if (cardTypes.size() > 1) {
            cardTypeSpinner.setEnabled(true);
            cardTypeSpinner.setSelection(-1);
        } else {
            cardTypeSpinner.setEnabled(false);
            cardTypeSpinner.setSelection(0);
        }

        titleText.setTypeface(AppUtils.boldTypeface);
        stepText.setTypeface(AppUtils.mediumTypeface);
        stepText.setTypeface(AppUtils.mediumTypeface);
        processText.setTypeface(AppUtils.mediumTypeface);
        errorText.setTypeface(AppUtils.mediumTypeface);
        scanWriters.setTypeface(AppUtils.mediumTypeface);
        cancelButton.setTypeface(AppUtils.mediumTypeface);

        // The writer list and step three stay hidden until a scan runs and a writer is chosen.
        writersList.setVisibility(View.GONE);
        step3Layout.setVisibility(View.GONE);
        stepText.setText("STEP 1");

        // Scanning and the manager are stopped whenever the dialog closes. After a successful
        // assign this same button reads "Done".
        setupDialog.setOnDismissListener(dialog -> {
            if (nfcManager != null) {
                nfcManager.stopScan();
                nfcManager.stop();
            }
        });
        // Dismissing here also runs the dismiss handler above, which stops any scan.
        cancelButton.setOnClickListener(view -> setupDialog.dismiss());

        assignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The assign button only shows once the number field has text, and that field only
                // appears after onItemSelected, so a valid position is expected here.
                CardType cardType = cardTypes.get(cardTypeSpinner.getSelection());
                Long facilityCode = null;

                // facilityCode stays null for types without one. A picker selection indexes
                // facilityCodes. Typed text is parsed as a long: "0123" gives 123, while "12a" or
                // an empty field brings up an alert and returns with the dialog unchanged.
                if (cardType.isFacilityCodePresent()) {
                    if (facilityCodes.size() > 0) {
                        if (fccSpinner.getSelection() < 0) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Error")
                                    .setMessage("Please select the facilityCode")
                                    .setPositiveButton(android.R.string.ok, null).show();
                            return;
                        }
                        facilityCode = facilityCodes.get(fccSpinner.getSelection());
                    } else {
                        String input = fccInput.getText().toString();
                        try {
                            facilityCode = Long.parseLong(input);
                        } catch (Exception ignored) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Error")
                                    .setMessage("Please enter valid facilityCode")
                                    .setPositiveButton(android.R.string.ok, null).show();
                            return;
                        }
                    }
                }

                // The parse does not trim, although the watcher trims when it tests for empty
                // text: " 42" shows the button but is rejected here with an alert, and "42"
                // becomes 42.
                String input = cardNumberInput.getText().toString();
                long credentialId = 0;
                try {
                    credentialId = Long.parseLong(input);
                } catch (Exception ignored) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Error")
                            .setMessage("Please enter valid credential id")
                            .setPositiveButton(android.R.string.ok, null).show();
                    return;
                }
                // The dialog switches to a busy state and both buttons are hidden before the
                // request. The assign result handler shows the cancel button again on success and
                // on a server error.
                stepText.setText("");
                processText.setText("Processing...");
                progressBar.setVisibility(View.VISIBLE);
                assignButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                assignCredential(organisationId, userDetails.getId(), cardType.getCardType(), facilityCode, credentialId);
            }
        });

        // Step one first asks for permissions. On a grant it hides manual entry, shows the "no
        // writer" placeholder and starts scanning. A refusal leaves the dialog unchanged.
        step1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onDeviceListUpdated onClick: ");
                nfcHelper.requestPermissions(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) {
                        if (granted) {
                            cardNumberLayout.setVisibility(View.GONE);
                            stepText.setText("STEP 2");
                            processText.setText("Select Credential writer");
                            step1Layout.setVisibility(View.GONE);
                            assignButton.setVisibility(View.GONE);
                            noNfcWriterLayout.setVisibility(View.VISIBLE);

                            nfcManager.startScan(new DevicesCallback() {
                                @Override
                                public void onDevicesFound(Set<AccessPointDevice> devices1) {
                                    // Each result replaces the list with a copy of the found set,
                                    // in that set's order. Any result, even an empty set, swaps
                                    // the placeholder for the list.
                                    devices.clear();
                                    devices = new ArrayList<>(devices1);
                                    Log.d(TAG, "onDeviceListUpdated: " + devices1.size());
                                    writersList.setLayoutManager(new LinearLayoutManager(getContext()));
                                    writersList.setAdapter(writerAdapter);
                                    writersList.setVisibility(View.VISIBLE);
                                    noNfcWriterLayout.setVisibility(View.GONE);
                                    writerAdapter.setDevices(devices);
                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    Log.d(TAG, "onDeviceListUpdated: onFailure");
                                    Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
                                    exception.printStackTrace();
                                }
                            });
                        }

                    }
                });

            }
        });

        setupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setupDialog.show();
        setupDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Moves to step three and blocks Back and outside touches so the dialog cannot close during
     * reading. The device is selected before the scan stops. startCardReading then reads the card
     * type from the spinner's current position.
     */
    @Override
    public void onDeviceSelected(AccessPointDevice device) {
        stepText.setText("STEP 3");
        processText.setText("Connecting...");
        writersList.setVisibility(View.GONE);
        step3Layout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        setupDialog.setCancelable(false);
        setupDialog.setCanceledOnTouchOutside(false);

        nfcManager.selectDevice(device);
        nfcManager.stopScan();

        startCardReading();
    }

    /**
     * Stops scanning and the manager only if the token callback managed to create it.
     */
    @Override
    public void onDestroy() {
        if (nfcManager != null) {
            nfcManager.stopScan();
            nfcManager.stop();
        }
        super.onDestroy();
    }

    /**
     * GETs the permission settings. The response's "message" must hold a "card" toggle object and
     * a "cardDetails" object. Both are written onto the shared userDetails before the notice and
     * panels are refreshed. A JSON error is only logged and leaves the screen as it was.
     */
    public void fetchPermissions(int orgId, int userId) {

        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v1/organisations/" + orgId + "/users/" +
                userId + "/permissionsSettings";


        ApiClient.getInstance(getContext()).getUrl(url, result -> {
            if (result.isSuccess()) {

                try {
                    JSONObject message = result.getJson().getJSONObject("message");

                    Gson jsonMapper = new Gson();
                    JSONObject cardDetailsJsonObj = message.getJSONObject("cardDetails");
                    FeatureToggle featureToggle = jsonMapper.fromJson(message.getJSONObject("card").toString(), FeatureToggle.class);
                    userDetails.setCardDetails(jsonMapper.fromJson(cardDetailsJsonObj.toString(), CardData.class));
                    userDetails.setCard(featureToggle.getEnabledState());

                    Log.d(TAG, "UserDetails NFC TAB fetchUserDetails:" + jsonMapper.toJson(userDetails.getCardDetails()) + " :::" + userDetails.isCard());
                    cardDisableText.setVisibility(userDetails.isCard() ? View.GONE : View.VISIBLE);
                    updateView(userDetails.isCardAssigned());

                } catch (JSONException e) {
                    Log.d(TAG, "UserDetails NFC TAB AuthorizationCallback CATCH:" + e);

                }

            } else {
                // A failed result with no JSON body is treated as lost connectivity and offers a
                // retry that runs this whole request again. With a body, its "message" text goes
                // to a warning snackbar.
                if (result.getJson() == null) {
                    NoConnectivityDialogs.showInFragment(this, () -> fetchPermissionsRetry(orgId, userId));
                    return;
                }
                Exception exception = new Exception(result.getJson().optString("message"));
                new SnackbarFactory().createWarningSnackbar(getContext(), rootLayout, exception.getMessage()).show();
            }
        });

    }


    /**
     * Returns this so the call can be chained after newInstance. The listener hears about every
     * successful assign and unassign.
     */
    public NfcCardFragment setListener(OnCardAssignedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * With a card, the details panel shows the card name found by matching type codes against
     * cardTypes. The label keeps its old text when cardTypes is null or nothing matches, and the
     * last match wins. The facility row hides when the code is null. Without a card, the empty
     * panel shows, and the add view, shown only to admins, opens the setup dialog.
     */
    public void updateView(boolean cardAssigned) {
        if (cardAssigned) {
            noNfcLayout.setVisibility(View.GONE);
            nfcDetailsLayout.setVisibility(View.VISIBLE);
            noNfcText.setVisibility(View.GONE);
            addCardView.setOnClickListener(null);
            // INVISIBLE rather than GONE keeps the button's space in the layout for non-admins.
            removeButton.setVisibility(isAdmin ? View.VISIBLE : View.INVISIBLE);
            if (userDetails.getCardDetails() != null) {
                if (cardTypes != null) {
                    for (CardType cardType : cardTypes) {
                        if (cardType.getCardType().equals(userDetails.getCardDetails().getCardType())) {
                            cardTypeValue.setText(cardType.getCardName());
                        }
                    }
                }

                if (userDetails.getCardDetails().getFacilityCode() != null) {
                    fccLayout.setVisibility(View.VISIBLE);
                    fccValue.setText(String.valueOf(userDetails.getCardDetails().getFacilityCode()));
                } else {
                    fccLayout.setVisibility(View.GONE);
                }

                credentialIdValue.setText(String.valueOf(userDetails.getCardDetails().getCardId()));
            }
        } else {
            noNfcLayout.setVisibility(View.VISIBLE);
            nfcDetailsLayout.setVisibility(View.GONE);
            noNfcText.setVisibility(View.VISIBLE);
            addCardView.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
            addCardView.setOnClickListener(view -> showSetupDialog());
            setRemoveButtonVisible(false);
        }
    }

    /**
     * Hiding also uses INVISIBLE, matching updateView, so the layout does not shift.
     */
    private void setRemoveButtonVisible(boolean visible) {
        if (visible) {
            removeButton.setVisibility(View.VISIBLE);
        } else {
            removeButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Writes the message in red in the dialog. When isProcessFailed is true it also turns
     * processText into a bold red "Process failed" line and hides every step view and the progress
     * bar. That branch calls stopScan without a null check, so it expects nfcManager to exist.
     */
    public void showError(String errorMessage, boolean isProcessFailed) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(errorMessage);
        errorText.setTextColor(getResources().getColor(R.color.colorRed));
        if (isProcessFailed) {
            processText.setVisibility(View.VISIBLE);
            processText.setText("Process failed");
            processText.setTextSize(17);
            processText.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Medium);
            processText.setTextColor(getResources().getColor(R.color.colorRed));
            processText.setTypeface(AppUtils.boldTypeface);
            // These LinearLayout params replace processText's own, so they take effect only while
            // its parent is a LinearLayout. They center the line horizontally.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            processText.setLayoutParams(layoutParams);
            nfcManager.stopScan();
            step1Layout.setVisibility(View.GONE);
            writersList.setVisibility(View.GONE);
            step3Layout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * POSTs {"fields":["cardTypes","facilityCodes"]} and reads "message" as text, which Gson maps
     * into CardTypeConfig. Both lists are replaced before updateView, so the card name lookup sees
     * the new types. Errors are handled as in fetchPermissions, with a retry that reruns this
     * method.
     */
    private void fetchOrganisationData() {

        JSONObject json = new JSONObject();
        try {
            JSONArray fields = new JSONArray();
            fields.put("cardTypes");
            fields.put("facilityCodes");
            json.put("fields", fields);
        } catch (JSONException ignored) {
        }

        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/v2/organisationManagement/organisations/" + organisationId +
                "/data";
        ApiClient.getInstance(getContext()).postJson(url, json, result -> {
            if (result.isSuccess()) {
                try {
                    CardTypeConfig jsonMap = new Gson().fromJson(result.getJson().getString("message"),
                            CardTypeConfig.class);

                    cardTypes = jsonMap.getCardTypes();
                    facilityCodes = jsonMap.getFacilityCodes();
                    updateView(userDetails.isCardAssigned());
                } catch (JSONException e) {
                    e.printStackTrace();
                    new SnackbarFactory().createWarningSnackbar(getContext(), rootLayout, e.getMessage()).show();
                }
            } else {
                if (result.getJson() == null) {
                    NoConnectivityDialogs.showInFragment(this, this::fetchOrganisationData);
                    return;
                }
                Exception exception = new Exception(result.getJson().optString("message"));
                new SnackbarFactory().createWarningSnackbar(getContext(), rootLayout, exception.getMessage()).show();
            }
        });
    }

    /**
     * DELETEs the user's credential. On success the listener gets userDetails before the card
     * fields are cleared, so a listener reading it at once still sees the old card. The view then
     * switches to the empty panel and the organisation data is loaded again.
     */
    private void unassignCredential(int orgId, int userId) {

        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v1/organisations/" + orgId + "/users/" + userId +
                "/unassignCredential";

        ApiClient.getInstance(getContext()).deleteUrl(url, result -> {
            if (result.isSuccess()) {

                if (listener != null) {
                    listener.onUserUpdated(userDetails);
                }

                new SnackbarFactory().createCheckedSnackbar(getContext(), rootLayout, "Card Un-Assigned successfully.").show();

                userDetails.setCardAssigned(false);
                userDetails.setCardDetails(null);
                updateView(userDetails.isCardAssigned());
                fetchOrganisationData();
            } else {
                if (result.getJson() == null) {    //no internet
                    // Retry goes through a context-based dialog rather than the fragment one; it
                    // repeats the same delete with the same ids.
                    NoConnectivityDialogs.showInDialog(getContext(), () -> unassignCredentialRetry(orgId, userId));
                    return;
                }
                Exception exception = new Exception(result.getJson().optString("message"));
                new SnackbarFactory().createWarningSnackbar(getContext(), rootLayout, exception.getMessage()).show();
            }
        });
    }

    /**
     * Takes the card type from the spinner's current position, so that selection must still be
     * set. Each callback checks isAdded before touching getActivity and then moves to the UI
     * thread to change views.
     */
    private void startCardReading() {
        CardType cardType = cardTypes.get(cardTypeSpinner.getSelection());
        // The flag is true only when the selected type is "renvinia_card".
        nfcManager.startRegistration("renvinia_card".equals(cardType.getCardType()), new EnrollmentListener2() {
            @Override
            public void onStateChanged(EnrollmentState status) {
                if (!isAdded()) {
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    // Only CONNECTED and CARD_PLACED change the text; any other state leaves the
                    // dialog as it is.
                    switch (status) {
                        case CONNECTED:
                            processText.setText("Place Credential on writer");
                            break;
                        case CARD_PLACED:
                            processText.setText("Assigning");
                            break;
                    }
                });
            }

            @Override
            public void onComplete(int credentialId) {
                Log.d(TAG, "onDeviceListUpdated: onUIDRead@@@@  " + credentialId);
                if (!isAdded()) {
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    stepText.setText("");
                    step3Layout.setVisibility(View.GONE);
                    processText.setText("Processing...");
                    progressBar.setVisibility(View.VISIBLE);
                    assignButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);

                    // The card read route always sends a null facility code, whatever the type,
                    // with the id the writer reported.
                    assignCredential(organisationId, userDetails.getId(), cardType.getCardType(), null, credentialId);
                });

            }

            @Override
            public void onFailure(Exception exception) {
                if (isAdded()) {
                    getActivity().runOnUiThread(() -> {
                        // The manager is stopped before showError, which then also stops scanning
                        // and hides the step views.
                        nfcManager.stop();
                        step3Layout.setVisibility(View.GONE);
                        Log.d(TAG, "onDeviceListUpdated: onUIDRead@@@@  OnFailure ");
                        showError(exception.getMessage(), true);
                    });
                }
            }
        });
    }

    /**
     * Gson turns CardData into the request body; if that JSON cannot be rebuilt, an empty object
     * is sent. A retry after lost connectivity resends the same type, facility code and id.
     */
    private void assignCredential(int orgId, int userId, String cardType, Long facilityCode, long credentialId) {
        CardData cardData = new CardData(cardType, facilityCode, credentialId);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(new Gson().toJson(cardData));
        } catch (Exception ignored) {
        }

        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v1/organisations/" + orgId + "/users/" + userId +
                "/assignCredential";
        ApiClient.getInstance(getContext()).postJson(url, jsonObject, result -> {
            if (result.isSuccess()) {

                // The listener is told before userDetails is marked assigned, so it reads the
                // state from before this assignment.
                if (listener != null) {
                    listener.onUserUpdated(userDetails);
                }

                stepText.setVisibility(View.VISIBLE);
                stepText.setText("");
                processText.setVisibility(View.VISIBLE);
                processText.setText("Process completed");
                errorText.setVisibility(View.VISIBLE);
                errorText.setText("Card assigned successfully");
                errorText.setTextColor(getResources().getColor(R.color.colorGreen));
                processText.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Medium);
                processText.setTextColor(getResources().getColor(R.color.colorGreen));
                processText.setTypeface(AppUtils.boldTypeface);
                progressBar.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                processText.setLayoutParams(layoutParams);
                cancelButton.setVisibility(View.VISIBLE);
                // The same cancel button now reads "Done"; its click still only dismisses the
                // dialog.
                cancelButton.setText("Done");

                // The sent cardData becomes the user's card details, so the details panel fills
                // without another request.
                userDetails.setCardAssigned(true);
                userDetails.setCardDetails(cardData);
                updateView(userDetails.isCardAssigned());
                if (cardNumberLayout.getVisibility() == View.VISIBLE) {
                    cardNumberLayout.setVisibility(View.GONE);
                }
            } else {
                if (result.getJson() == null) {    //no internet
                    NoConnectivityDialogs.showInDialog(getContext(), () -> assignCredentialRetry(orgId, userId, cardType,
                            facilityCode, credentialId));
                    return;
                }
                // A server error uses showError with the response's "message" text and hides
                // manual entry and the "or" text if they were shown. The cancel button then reads
                // "Cancel" again.
                showError(result.getJson().optString("message"), true);
                if (cardNumberLayout.getVisibility() == View.VISIBLE) {
                    cardNumberLayout.setVisibility(View.GONE);
                    orText.setVisibility(View.GONE);
                }
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText("Cancel");
            }
        });
    }

    /**
     * These wrappers only rerun the matching request with the same arguments; they are the actions
     * that the no-connectivity dialogs call.
     */
    private void fetchPermissionsRetry(int orgId, int userId) {
        fetchPermissions(orgId, userId);
    }

    private void unassignCredentialRetry(int orgId, int userId) {
        unassignCredential(orgId, userId);
    }

    private void assignCredentialRetry(int orgId, int userId, String cardType, Long facilityCode, long credentialId) {
        assignCredential(orgId, userId, cardType, facilityCode, credentialId);
    }

    /**
     * Called after a successful assign or unassign, with the fragment's own User object.
     */
    public interface OnCardAssignedListener {
        void onUserUpdated(User user);
    }
}
