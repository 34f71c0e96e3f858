/*
 * Shows a visitor's meeting access and lets staff change it: the QR and card access-mode
 * checkboxes, the list of barrier permissions, and card assignment by typed number or through a
 * Bluetooth NFC writer. onCreateView resolves the organisation, creates the lists and adapter,
 * registers the "barrier-click" receiver and calls bindVisitor, which fills the lists and sets
 * visibility from the visitor. Checkbox listeners and the receiver track pending edits and show
 * the save bar. saveChanges posts only the changed parts to the accessAssignment endpoint. Card
 * assignment goes through a choice dialog, then a setup dialog, and ends in sendCardAssignment.
 * Every successful call notifies updateListener.
 */
package app.visitor;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.access.ApiClient;
import app.access.ApiResult;
import app.access.BluetoothPermissionFlow;
import app.access.ConfigStore;
import app.access.SmartAccessSession;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.pelnetro.smartaccess.R;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import app.adapter.BarrierSelectAdapter;
import app.adapter.NfcDeviceAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.session.SessionManager;

import app.enrollment.AccessPointDevice;
import app.enrollment.DeviceManager;
import app.enrollment.DevicesCallback;
import app.enrollment.EnrollmentListener2;
import app.enrollment.EnrollmentRequest;
import app.enrollment.EnrollmentState;

import app.model.AccessPoint;
import app.model.UserAccount;
import app.model.VisitorRequest;

import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

/**
 * Implements NfcDeviceListener so that the writer list adapter, built with this fragment as its
 * listener, reports a tapped writer through onDeviceSelected.
 */
public class VisitorPermissionsFragment extends Fragment implements NfcDeviceAdapter.NfcDeviceListener {

    private RecyclerView barrierList;
    /**
     * saveLayout holds the save and cancel buttons and is visible only while a mode or barrier
     * change is pending.
     */
    private LinearLayout saveLayout, emptyLayout,cardNumberContainer,accessPointsLayout;
    private MaterialButton saveButton, cancelButton,assignCardButton,continueButton;
    /**
     * Created and registered in registerBarrierReceiver during onCreateView, and unregistered in
     * onDestroyView.
     */
    public BroadcastReceiver barrierReceiver;
    private CheckBox qrCheckBox, cardCheckBox;
    /**
     * Comes from newInstance or the arguments, but onCreateView may overwrite it from a deep link
     * or the session account. Every request URL uses it.
     */
    private int organisationId;
    /**
     * The NFC dialog TextViews among these are assigned only in showNfcSetupDialog, so they stay
     * null until that dialog has been shown once.
     */
    private TextView permissionLabel,cardSerialText,cardNumberText,orText,cardNoteText,writerNameText,titleText,stepText,processText,errorText;
    private ImageView unassignImage;
    LinearLayout stepOneLayout,stepThreeLayout;
    private LinearLayout noNfcWriterLayout,scanCardLayout,cardNumberLayout;
    RecyclerView writerListView;
    MaterialButton assignNfcButton,cancelNfcButton;
    ProgressBar progressBar;
    /**
     * Holds every access point, assigned ones first and then unassigned ones. The adapter reads
     * this same object.
     */
    private RealmList<AccessPoint> allPermissions;
    private ConstraintLayout mainLayout;
    private BarrierSelectAdapter permissionsAdapter;

    /**
     * Hold the latest checkbox states, set only by the checkbox listeners. saveChanges sends these
     * values.
     */
    private boolean cardAccessEnabled , qrAccessEnabled;
    /**
     * Hold the visitor's saved modes as read in bindVisitor. They decide list visibility, not the
     * live checkbox state.
     */
    private boolean cardAccessDefault, qrAccessDefault;
    /**
     * Compared against the literals "Frontdesk view" and "Admin view". For editable statuses a
     * null value becomes "User View".
     */
    private String viewMode;
    private VisitorUpdateListener updateListener;
    /**
     * displayedPermissions holds the assigned access points and is the adapter's selected set.
     * initialPermissions is a snapshot of the same entries that saveChanges uses to decide what
     * counts as added or removed.
     */
    private RealmList<AccessPoint> displayedPermissions = new RealmList<>();
    private RealmList<AccessPoint> initialPermissions = new RealmList<>();
    /**
     * Set by the barrier receiver: true while any selected or deselected barrier id is held.
     */
    private boolean barriersPending = false;
    /**
     * Filled in saveChanges with the AccessPoint objects whose ids go into permissionsToAdd.
     */
    private RealmList<AccessPoint> addedPermissions;
    // list of permissions to be removed on save
    private RealmList<AccessPoint> removedPermissions;
    /**
     * Rebuilt by each call to showAssignCardDialog and dismissed when Continue is pressed.
     */
    private Dialog assignCardDialog;
    private VisitorRequest visitor;
    private RadioGroup assignOptionGroup ;
    private Dialog nfcSetupDialog;
    /**
     * The signed-in account's org user id. In admin view it is compared with the visitor's host id
     * to decide whether edits are allowed.
     */
    private int orgId;
    /**
     * Set by the two radio buttons in the assign-card dialog and passed to showNfcSetupDialog. It
     * keeps its last value between openings.
     */
    private boolean assignByNumber;
    /**
     * Built in onScanResult once the access-token fetch succeeds, and null until then. Scanning,
     * device selection and registration all go through it.
     */
    private DeviceManager nfcWriter;
    /**
     * Replaced with a fresh list on every scan result before the list is handed to
     * writerListAdapter.
     */
    private ArrayList<AccessPointDevice> discoveredWriters = new ArrayList<>();
    private NfcDeviceAdapter writerListAdapter;
    /**
     * Built in onCreate. Tapping step one in the NFC dialog uses it to request Bluetooth
     * permissions before scanning.
     */
    private BluetoothPermissionFlow permissionHelper;
    private UserAccount organisation;
    /**
     * Opened in onCreateView to look up a deep-linked organisation, and closed in onDestroyView.
     */
    private Realm realm;
    /**
     * Decides whether the checkboxes and the adapter accept changes and whether the unassign icon
     * can appear.
     */
    private boolean editable = false;

    /**
     * Yes sends the unassign request for the current organisationId. No dismisses the dialog
     * without any request.
     */
    private void showUnassignConfirmation(){
        new AlertDialog.Builder(getContext())
                .setTitle("Confirmation")
                .setMessage("Are you sure you want to unassign card? By doing this visitor will not able to use this card")
                .setNegativeButton(android.R.string.no,null)
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                    sendUnassignCard(organisationId);
                }).show();
    }

    /**
     * The card row shows only when the visitor has at least one meeting card and card mode is
     * exactly TRUE, since a null mode counts as off. It shows the first card's credential id and
     * hides the assign button. The unassign icon also needs Frontdesk view and editable. When
     * there is no card, the row is hidden and the assign button keeps whatever bindVisitor set.
     */
    private void updateCardNumberView(VisitorRequest visitor) {

        if(visitor.getMeetingCards().size()>0 && Boolean.TRUE.equals(visitor.getAccessModes().getCardEnabled())) {
            cardNumberContainer.setVisibility(View.VISIBLE);
            cardSerialText.setText(visitor.getMeetingCards().get(0).getCredentialId());
            assignCardButton.setVisibility(View.GONE);
            if(viewMode.equals("Frontdesk view") && editable)
                unassignImage.setVisibility(View.VISIBLE);
            else
                unassignImage.setVisibility(View.GONE);
        }
        else {
            cardNumberContainer.setVisibility(View.GONE);
        }
    }


        /**
         * Rebuilds all state from the visitor object and runs again on cancel and on a declined
         * confirmation. clearLists runs first so repeated binds don't duplicate entries. Example:
         * 2 assigned and 3 unassigned access points give displayedPermissions and
         * initialPermissions 2 entries each and allPermissions 5. It needs onCreateView to have
         * created the lists, views and organisation.
         */
        public void bindVisitor(VisitorRequest visitor) {
        clearLists();

            for (int i =0; i < visitor.getPermissionsAssigned().size(); i++){
                displayedPermissions.add(visitor.getPermissionsAssigned().get(i));
                initialPermissions.add(visitor.getPermissionsAssigned().get(i));
                allPermissions.add(visitor.getPermissionsAssigned().get(i));
            }


            // Unassigned access points go only into allPermissions, so they appear in the adapter
            // without being selected.
            for (int i =0; i < visitor.getPermissionsNotAssigned().size(); i++){
                allPermissions.add(visitor.getPermissionsNotAssigned().get(i));
        }


        // The mode controls are set up only when the organisation enables access assignment and
        // has access modes. Otherwise the checkboxes keep their layout state. setChecked fires the
        // listeners already attached in onCreateView, but the box then matches the visitor, so
        // isCardUpdated and isQrUpdated return false and no confirmation appears.
        if (organisation.getVisitorSettings().isAccessAssignmentEnabled() && organisation.getVisitorSettings().getAccessModes() != null) {
            cardCheckBox.setEnabled(editable);
            qrCheckBox.setEnabled(editable);
            if (organisation.getVisitorSettings().getAccessModes().getCardEnabled()) {
                cardCheckBox.setVisibility(View.VISIBLE);
                cardCheckBox.setChecked(Boolean.TRUE.equals(visitor.getAccessModes().getCardEnabled()));
                cardAccessDefault = Boolean.TRUE.equals(visitor.getAccessModes().getCardEnabled());
                Log.d(TAG, "setSaveLayout Default value: " + cardAccessDefault + " ");
                // The assign button needs all four conditions: card mode on, Frontdesk view, a
                // non-null "checked-in" status, and no meeting card yet. If the organisation has
                // card mode off, the button's visibility is left untouched.
                if(cardAccessDefault && viewMode.equals("Frontdesk view") && visitor.getStatus()!= null && visitor.getStatus().equals("checked-in")&& visitor.getMeetingCards().size() == 0)
                    assignCardButton.setVisibility(View.VISIBLE);
                 else
                    assignCardButton.setVisibility(View.GONE);
            }
            if (organisation.getVisitorSettings().getAccessModes().getQrEnabled()) {
                qrCheckBox.setVisibility(View.VISIBLE);
                qrCheckBox.setChecked(Boolean.TRUE.equals(visitor.getAccessModes().getQrEnabled()));
                qrAccessDefault = Boolean.TRUE.equals(visitor.getAccessModes().getQrEnabled());
                Log.d(TAG, "setSaveLayout Default value: " + qrAccessDefault + " ");
            }
            // Access points are shown when either saved mode is on. Otherwise only emptyLayout is
            // hidden.
            if (cardAccessDefault || qrAccessDefault)
                accessPointsLayout.setVisibility(View.VISIBLE);
             else
                emptyLayout.setVisibility(View.GONE);
        }
            // The card row is updated last so that an existing card can hide the assign button
            // that was just shown.
            updatePermissionVisibility();
            updateCardNumberView(visitor);
    }


    /**
     * Cancel on the card confirmation rebinds the visitor, which rechecks the box and clears
     * pending barrier ids along with the other lists.
     */
    private void showAlertToRevertCardUpdate(DialogInterface dialog, int which){
        bindVisitor(visitor);
    }
    /**
     * Cancel on the QR confirmation restores state the same way, through bindVisitor.
     */
    private void showAlertToRevertQrUpdate(DialogInterface dialog, int which){
        bindVisitor(visitor);
    }

    /**
     * True when either checkbox differs from the visitor's saved mode or barrier edits are
     * pending. saveChanges uses it to decide between sending and hiding the save bar.
     */
    private boolean hasPendingChanges() {
        if (isQrUpdated()) return true;
        if(isCardUpdated())return true;
        if(barriersPending) return true;
        return false;

    }


    /**
     * Both the typed-number path and the NFC path end here. The JSON body carries credentialId as
     * a number.
     */
    private  void sendCardAssignment(int organisationId,int cardNumber){
        JSONObject body = new JSONObject();
        try {
            body.put("credentialId", cardNumber);
        } catch (Exception e) {

        }

        Log.d(TAG, "assignCard: "+ body);

        // Example: organisation 12, visitor 34 and meeting 56 give
        // ".../v2/visitorManagement/organisations/12/visitors/34/meetings/56/assignCard".
        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl()
                + "/v2/visitorManagement/organisations/" + organisationId
                + "/visitors/" + visitor.getVisitorId()
                + "/meetings/" + visitor.getMeetingId()+"/assignCard";

        // Every shown caller reaches this from inside the NFC setup dialog, so the dialog views
        // used in both branches are already bound. On success the listener is notified first, then
        // the card row shows the number just sent and the dialog switches to a completed state.
        ApiClient.getInstance(getContext()).postJson(url, body, result -> {
            if (result.isSuccess()) {
                 if (updateListener != null) updateListener.onVisitorUpdated(visitor);

                cardNumberContainer .setVisibility(View.VISIBLE);
                cardSerialText.setText(String.valueOf(cardNumber));
                assignCardButton.setVisibility(View.GONE);
                scanCardLayout.setVisibility(View.VISIBLE);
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
                // Wrap width, parent height and horizontal centering keep the status text in the
                // middle of its row.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, // width
                        ViewGroup.LayoutParams.MATCH_PARENT // height — fill parent
                );

                layoutParams.gravity = Gravity.CENTER_HORIZONTAL; // horizontal centering inside LinearLayout
                processText.setLayoutParams(layoutParams);
                cancelNfcButton.setVisibility(View.VISIBLE);
                cancelNfcButton.setText("Done");
                // Hides the number entry after success so that only the result and Done remain.
                if(cardNumberLayout.getVisibility() == View.VISIBLE)
                {
                    cardNumberLayout.setVisibility(View.GONE);
                }

            } else {
                // A failed result with no JSON is treated as no connectivity. The dialog's retry
                // resends the same card number through retryCardAssignment.
                if(result.getJson() == null) {
                    NoConnectivityDialogs.showInDialog(getContext(), () -> retryCardAssignment(organisationId, cardNumber));
                } else {

                    // A server error resets the card row and brings back the assign button before
                    // showing the server's message.
                    cardNumberContainer .setVisibility(View.GONE);
                    cardSerialText.setText("");
                    assignCardButton.setVisibility(View.VISIBLE);
                    // Passing true also marks the process failed, stops the writer scan and hides
                    // the step views, as showError does.
                    showError(result.getJson().optString("message"), true);
                    if(cardNumberLayout.getVisibility() == View.VISIBLE)
                    {
                        cardNumberLayout.setVisibility(View.GONE);
                        orText.setVisibility(View.GONE);
                    }
                    scanCardLayout.setVisibility(View.VISIBLE);
                    cancelNfcButton.setVisibility(View.VISIBLE);
                    cancelNfcButton.setText("Cancel");
                }
            }
        });
    }

    private void onSaveClick(View v) {
        saveChanges();
    }

    /**
     * Rebinds from the visitor object held since creation, so it restores the state that object
     * holds.
     */
    private void reloadVisitor(){
        bindVisitor(visitor);
    }

    /**
     * XORs the saved card mode with the checkbox. Example: saved true and box unchecked give true
     * ^ false = true, so there is a change. A null saved value always counts as no change, even if
     * the box is checked.
     */
    private boolean isCardUpdated(){
        boolean cardUpdated = false;
        Log.d(TAG, "setSaveLayout isCardUpdated: ");
        if(visitor.getAccessModes().getCardEnabled() != null)
            cardUpdated = visitor.getAccessModes().getCardEnabled() ^ cardCheckBox.isChecked();
        return cardUpdated;
    }

    /**
     * Same XOR test for QR. A null saved QR mode never counts as a change.
     */
    private boolean isQrUpdated(){
        boolean qrUpdated = false;
        if(visitor.getAccessModes().getQrEnabled() != null)
            qrUpdated = visitor.getAccessModes().getQrEnabled() ^ qrCheckBox.isChecked();
        return qrUpdated;
    }

    /**
     * Called by the connectivity dialog to resend the same card number.
     */
    private void retryCardAssignment(int organisationId, int cardNumber) {
        sendCardAssignment(organisationId, cardNumber);
    }

    /**
     * Resends the exact body built by saveChanges.
     */
    private void retrySaveChanges(JSONObject body) {
        sendAccessAssignment(body);
    }


    /**
     * Cancel discards every unsaved edit by rebinding the visitor.
     */
    private void onCancelPermissionsClick(View v) {
        reloadVisitor();
    }

    private void onAssignCardClick(View v) {
        showAssignCardDialog();
    }


    private void onUnassignCardClick(View v) {
        showUnassignConfirmation();
    }

    /**
     * Receives the result of fetchAccessToken. first holds the token and second any error. On
     * success the writer is built from the stored environment, region, the token and the current
     * organisationId. On error a toast shows and nfcWriter keeps its previous value, null on first
     * load.
     */
    private void onScanResult(Pair<String, Exception> deviceToken) {
        if(deviceToken.second  == null) {
            nfcWriter = new DeviceManager(
                    getContext(),
                    new EnrollmentRequest(
                            ConfigStore.getInstance(getContext()).getSdkEnvironment(),
                            ConfigStore.getInstance(getContext()).getRegion(),
                            deviceToken.first,
                            organisationId
                    )
            );
        } else   Toast.makeText(getContext(), deviceToken.second.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Continue becomes visible only after a radio option is clicked, so assignByNumber carries the
     * choice made in this dialog.
     */
    private void onContinueAssignClick(View v) {
        assignCardDialog.dismiss();
        showNfcSetupDialog(assignByNumber);
    }

    /**
     * nfcWriter exists only after a successful token fetch, so it may still be null here.
     */
    private void onCancelNfcClick(View v) {
        if (nfcWriter != null) {
            nfcWriter.stopScan();
            nfcWriter.stop();
        }
        nfcSetupDialog.dismiss();
    }

    /**
     * The early returns skip all UI work when the checked references are null. The success path
     * checks getActivity() while the failure path checks getContext().
     */
    private void onSaveResponse(JSONObject body,ApiResult result) {
        if (result.isSuccess()) {
            // The listener is told before the view check, so the parent learns of a successful
            // save even when the view is gone.
            if (updateListener != null) updateListener.onVisitorUpdated(visitor);
            if(getActivity() == null || getView() == null) return;
            new SnackbarFactory().createCheckedSnackbar(getContext(), mainLayout, "Successfully saved all changes").show();

        } else {
            if(getContext() == null || getView() == null) return;
            // No JSON means no connectivity. Retry posts the same body again.
            if(result.getJson() == null)
                NoConnectivityDialogs.showInDialog(getContext(), () -> retrySaveChanges(body));
            else {
                Exception e= new Exception(result.getJson().optString("message"));
                try {
                    // An IllegalArgumentException from building or showing the snackbar is
                    // dropped, which leaves the screen unchanged.
                    new SnackbarFactory().createWarningSnackbar(getContext(), getView(), e.getMessage()).show();

                } catch (IllegalArgumentException ex)
                {
                }
            }
        }
    }





    /**
     * Success hides the card row and shows the assign button. A server error keeps the row and
     * shows the message. No JSON offers a retry with the same organisationId.
     */
    private void onUnassignResponse(int organisationId, ApiResult result) {
        if (result.isSuccess()) {
            if (updateListener != null) updateListener.onVisitorUpdated(visitor);
            cardNumberContainer.setVisibility(View.GONE);
            assignCardButton.setVisibility(View.VISIBLE);
        } else {
            if(result.getJson() == null){
                NoConnectivityDialogs.showInDialog(getContext(), () -> retryUnassignCard(organisationId));
            }
            else{
                cardNumberContainer.setVisibility(View.VISIBLE);
                assignCardButton.setVisibility(View.GONE);
                Exception e= new Exception(result.getJson().optString("message"));
                try {
                    new SnackbarFactory().createWarningSnackbar(getContext(), getView(), e.getMessage()).show();

                } catch (IllegalArgumentException ex)
                {
                }
            }
        }
    }


    /**
     * Called by the connectivity dialog to send the unassign request again.
     */
    private void retryUnassignCard(int organisationId) {
        sendUnassignCard(organisationId);
    }

    /**
     * Arguments are read only when visitor is still null. newInstance sets the fields directly, so
     * the bundle is the source only when the fragment is recreated through its empty constructor.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (visitor == null && getArguments() != null) {
            visitor = (VisitorRequest) getArguments().getSerializable("visitor");
            viewMode = getArguments().getString("viewMode");
            organisationId = getArguments().getInt("organisationId");
        }
        permissionHelper = new BluetoothPermissionFlow(false, requireActivity(), this);
        permissionHelper.registerLaunchers();

    }
    public VisitorPermissionsFragment() {
        // Required empty public constructor
    }

    /**
     * Unregisters the receiver and closes the Realm instance that onCreateView opened, so each
     * view lifetime holds one of each.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(barrierReceiver);
        realm.close();
    }


    /**
     * Log tag for every Log.d call in this class.
     */
    private String TAG="ContentValues";
    /**
     * Order matters here. Views are found, the organisation is resolved and the lists are created
     * before bindVisitor runs. The receiver is registered before binding, and the token fetch that
     * creates nfcWriter starts last.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_visitor_permissions, container, false);

        qrCheckBox = view.findViewById(R.id.cbQRcode);
        cardCheckBox = view.findViewById(R.id.cbCard);
        cardNoteText = view.findViewById(R.id.tvCardNote);
        cardNumberContainer = view.findViewById(R.id.llCardNumber);
        assignCardButton = view.findViewById(R.id.assignCardButton);
        barrierList = view.findViewById(R.id.barrierList);
        saveLayout = view.findViewById(R.id.saveLayout);
        emptyLayout = view.findViewById(R.id.empty);
        mainLayout = view.findViewById(R.id.main);
        saveButton = view.findViewById(R.id.saveButton);
        cancelButton = view.findViewById(R.id.cancelButton);
        accessPointsLayout = view.findViewById(R.id.llAccessPoints);
        permissionLabel = view.findViewById(R.id.tvPermissionLabel);
        cardSerialText = view.findViewById(R.id.tvCardSerialNumber);
        unassignImage = view.findViewById(R.id.unassignCard);


        // These start hidden. bindVisitor and the listeners reveal them as needed.
        emptyLayout.setVisibility(View.GONE);
        saveLayout.setVisibility(View.GONE);
        cardNumberContainer.setVisibility(View.GONE);

        realm = Realm.getDefaultInstance();

        // A deep link takes precedence over the id passed to newInstance. Without a numeric
        // "organisationId" query parameter or a stored organisation for it, the session account is used.
        organisation = null;
        if(getActivity().getIntent().getData() != null){
            try {
                // A missing parameter also throws NumberFormatException and is caught. If parsing
                // succeeds but no stored account matches, the parsed id is replaced below by the
                // session account's id.
                organisationId = Integer.valueOf(getActivity().getIntent().getData().getQueryParameter("organisationId"));
                organisation = realm.where(UserAccount.class).equalTo("orgId", organisationId).findFirst();
            } catch (NumberFormatException e) {
            }
        }
        if(organisation == null)
        {
            // The session account must be present here, because its org id and user info are read
            // straight away.
            organisation = SessionManager.getInstance().getUserAccount().getValue();
            organisationId=organisation.getOrgId();
        }
        orgId = organisation.getUserInfo().getOrgUserId();
        cancelButton.setOnClickListener(this::onCancelPermissionsClick);

        // Records the new QR state. If the saved QR mode is on and the box now differs, a
        // confirmation appears: Cancel rebinds and Proceed keeps the change. The save bar is
        // updated immediately, whatever the answer.
        qrCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.d(TAG, "Save Layout QR code checkbox: INSIDE"+b+getContext()+this);
                qrAccessEnabled= b;

                // Example: saved true and box unchecked give a dialog. Saved false and box checked
                // skip it, because the first test fails.
                if(Boolean.TRUE.equals(visitor.getAccessModes().getQrEnabled())  && isQrUpdated()) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Confirmation")
                            .setMessage("This action will stop access to the visitor via QR code access.")
                            .setNegativeButton(android.R.string.cancel,VisitorPermissionsFragment.this::showAlertToRevertQrUpdate)
                            .setPositiveButton(getString(R.string.proceed), null).show();
                }
                updateSaveLayout();


            }
        });
        // Card listener. When card access is on outside Frontdesk view a note is shown. Unchecking
        // a saved card mode asks for the same kind of confirmation.
        cardCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.d(TAG, "Save Layout CARD checkbox: INSIDE"+b);
                cardAccessEnabled = b;
                    if(cardAccessEnabled && !viewMode.equals("Frontdesk view"))
                        cardNoteText.setVisibility(View.VISIBLE);
                    else
                        cardNoteText.setVisibility(View.GONE);

                if(Boolean.TRUE.equals(visitor.getAccessModes().getCardEnabled()) && isCardUpdated()){
                    new AlertDialog.Builder(getContext())
                            .setTitle("Confirmation")
                            .setMessage("This action will stop access to the visitor via Card access.")
                            .setNegativeButton(android.R.string.cancel,VisitorPermissionsFragment.this::showAlertToRevertCardUpdate)
                            .setPositiveButton(getString(R.string.proceed), null).show();
                }

                updateSaveLayout();

            }
        });



        // The lists are created once per view and then only cleared or filled in place, so the
        // adapter built below keeps valid references to them.
        allPermissions = new RealmList<>();
        displayedPermissions = new RealmList<>();
        initialPermissions = new RealmList<>();
        addedPermissions = new RealmList<>();
        removedPermissions = new RealmList<>();

        // Edits are allowed only for the statuses "scheduled", "checked-in" and "waiting for
        // approval". In admin view the visitor's host id must also equal orgId. Any other status
        // locks the screen and hides the card note.
        if (visitor.getStatus().equals("scheduled")  || visitor.getStatus().equals("checked-in") || visitor.getStatus().equals("waiting for approval")  ) {
            Log.d(TAG, "onCreateView: CURret View " + viewMode);
            this.viewMode = viewMode == null ? "User View" : viewMode;
            if (viewMode.equals("Admin view") && orgId != visitor.getToMeet().getId()) {
                editable = false;
            } else
                editable = true;
        } else {
            editable = false;
            cardNoteText.setVisibility(View.GONE);
        }

        // The adapter receives editable, the full list and the selected list. displayedPermissions
        // marks which entries start out selected.
        permissionsAdapter = new BarrierSelectAdapter(getContext(),editable,allPermissions, displayedPermissions);
        barrierList.setLayoutManager(new LinearLayoutManager(getContext()));
        barrierList.setItemAnimator(new DefaultItemAnimator());
        barrierList.setAdapter(permissionsAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.line_divider));
        barrierList.addItemDecoration(dividerItemDecoration);
        // The id lists must exist before clearLists, which clears them.
        deselectedBarrierIds = new ArrayList<>();
        selectedBarrierIds = new ArrayList<>();

        // On the fresh lists this mainly hides saveLayout.
        clearLists();
        registerBarrierReceiver();

        bindVisitor(visitor);


        saveButton.setOnClickListener(VisitorPermissionsFragment.this::onSaveClick);
        assignCardButton.setOnClickListener(VisitorPermissionsFragment.this::onAssignCardClick);
        unassignImage.setOnClickListener(VisitorPermissionsFragment.this::onUnassignCardClick);
        // The token is fetched once per view. Its callback creates nfcWriter, which the scan step
        // of the NFC dialog needs.
        SmartAccessSession.getInstance(getContext()).fetchAccessToken(VisitorPermissionsFragment.this::onScanResult);

        // Built with this fragment as listener, so a tapped writer calls onDeviceSelected.
        writerListAdapter = new NfcDeviceAdapter(discoveredWriters, this);


        return view;
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param organisationId an organisation id.
     * @param visitorRequest visitor to be used for permission assignment
     * @return A new instance of fragment VisitorPermissionsFragment.
     */
    public static VisitorPermissionsFragment newInstance(int organisationId, VisitorRequest visitorRequest,String viewMode ) {
        VisitorPermissionsFragment fragment = new VisitorPermissionsFragment();
        Bundle args = new Bundle();
        args.putSerializable("visitor",visitorRequest);
        args.putString("viewMode", viewMode);
        args.putInt("organisationId", organisationId);
        fragment.setArguments(args);
        // Setting the fields directly as well makes onCreate skip the bundle for this instance.
        fragment.organisationId = organisationId;
        fragment.visitor = visitorRequest;
        fragment.viewMode = viewMode;
        return fragment;
    }


    /**
     * Moves the dialog to step three and makes it non-cancellable while writing. The writer is
     * selected, scanning stops, and registration then starts on the selected device.
     */
    @Override
    public void onDeviceSelected(AccessPointDevice device) {
        stepText.setText("STEP 3");
        processText.setText("Connecting...");
        writerListView.setVisibility(View.GONE);
        stepThreeLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        nfcSetupDialog.setCancelable(false);
        nfcSetupDialog.setCanceledOnTouchOutside(false);

        nfcWriter.selectDevice(device);
        nfcWriter.stopScan();
        startNfcListening();

    }

    /**
     * Refreshes the adapter, then picks one of four cases from the saved modes. An empty list with
     * a mode on shows the empty message and label. An empty list with both modes off hides both. A
     * non-empty list with both modes off hides the label and list. A non-empty list with a mode on
     * shows the list and hides the empty message.
     */
    private void updatePermissionVisibility(){
        permissionsAdapter.notifyDataSetChanged();

        if(permissionsAdapter.getItemCount() == 0) {
            if (cardAccessDefault || qrAccessDefault) {
                emptyLayout.setVisibility(View.VISIBLE);
                permissionLabel.setVisibility(View.VISIBLE);

            } else {
                emptyLayout.setVisibility(View.GONE);
                permissionLabel.setVisibility(View.GONE);
            }
        }
        else {
            if(!cardAccessDefault && !qrAccessDefault){
                permissionLabel.setVisibility(View.GONE);
                barrierList.setVisibility(View.GONE);
            }else {
                emptyLayout.setVisibility(View.GONE);
                permissionLabel.setVisibility(View.VISIBLE);
                barrierList.setVisibility(View.VISIBLE);

            }
        }
    }
    /**
     * Clears in place instead of reassigning, so the adapter's references stay valid. It also
     * hides the save bar and drops pending barrier ids.
     */
    private void clearLists(){
        allPermissions.clear();
        saveLayout.setVisibility(View.GONE);

        selectedBarrierIds.clear();
        deselectedBarrierIds.clear();

        initialPermissions.clear();
        displayedPermissions.clear();
        addedPermissions.clear();
        removedPermissions.clear();
    }

    /**
     * Sends only what changed. Example: card changed from true to false, QR unchanged, barrier 7
     * newly selected and initially assigned barrier 3 deselected give
     * {"accessModes":{"card":false},"permissionsToAdd":[7],"permissionsToRemove":[3]}.
     */
    private void saveChanges() {
        Log.d(TAG, "VISITOR DETAIL INSIDE SAVE CHANGES");
        if (hasPendingChanges()) {

            JSONObject body = new JSONObject();
            JSONObject accessModes = new JSONObject();


            // The same accessModes object is put each time, so when both modes changed it ends up
            // holding both "card" and "qr".
            if (isCardUpdated()) {
                try {
                    accessModes.put("card", cardAccessEnabled);
                    body.put("accessModes", accessModes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (isQrUpdated()) {
                try {
                    accessModes.put("qr", qrAccessEnabled);
                    body.put("accessModes", accessModes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (barriersPending) {
                Log.d(TAG, "VISITOR DETAIL Permissions Updated: ");
                JSONArray permissionsAddArray = new JSONArray();
                JSONArray permissionsRemoveArray = new JSONArray();

                // A selected id that was already assigned at bind time is not sent as an add.
                // Example: initial {3}, selected {3,7} gives an add of [7] only.
                for (int barrierId : selectedBarrierIds) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        boolean shouldAdd = true; // Assume we should add until we find a match

                        for (AccessPoint  feature: initialPermissions) {
                            if (feature.getAccessPointId() == barrierId) {
                                shouldAdd = false; // Found a matching ID, do not add to "add" list
                            }
                        }

                        // If no match found in initialPermissions, add the ID to permissionsAddArray
                        if (shouldAdd) {
                            jsonObject.put("id", barrierId);
                            permissionsAddArray.put(barrierId);
                            // Records every AccessPoint in allPermissions with this id as added.
                            for (AccessPoint feature : allPermissions) {
                                if (barrierId == feature.getAccessPointId())
                                    addedPermissions.add(feature);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A deselected id is sent for removal only if it was in initialPermissions. Other
                // deselected ids are dropped.
                for (int barrierId : deselectedBarrierIds) {
                    JSONObject jsonObject = new JSONObject();
                    try {


                        for (AccessPoint  feature: initialPermissions) {
                            if (feature.getAccessPointId() == barrierId) {
                                jsonObject.put("id", barrierId);
                                permissionsRemoveArray.put(barrierId);

                                for (AccessPoint  feat: allPermissions) {
                                    if (barrierId == feat.getAccessPointId())
                                        removedPermissions.add(feat);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // When barrier edits are pending, both arrays are sent, even if one of them is
                // empty.
                try {
                    body.put("permissionsToAdd", permissionsAddArray);
                    body.put("permissionsToRemove", permissionsRemoveArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            sendAccessAssignment(body);
        } else {
            Log.d(TAG, "VISITOR DETAIL savePermissions: ELSE BLOCK ");
            saveLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Posts to ".../meetings/{meetingId}/accessAssignment". The body is passed to onSaveResponse
     * so a retry can resend it unchanged.
     */
    private void sendAccessAssignment(JSONObject body) {
        Log.d(TAG, "VISITOR DETAIL savePermissions: "+ body);

        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl()
                + "/v2/visitorManagement/organisations/" + organisationId
                + "/visitors/" + visitor.getVisitorId()
                + "/meetings/" + visitor.getMeetingId()+"/accessAssignment";

        ApiClient.getInstance(getContext()).postJson(url, body, result -> onSaveResponse(body, result));
    }

    /**
     * Runs after every checkbox change. With changes pending, the list follows the live
     * checkboxes: INVISIBLE when both are unchecked, otherwise shown with the empty message if the
     * adapter is empty. With nothing pending, it follows the saved modes.
     */
    private void updateSaveLayout() {
        if (isCardUpdated() || isQrUpdated() || barriersPending) {
            Log.d(TAG, "setSaveLayout: IF BLOCK @@@@@@");
            accessPointsLayout.setVisibility(View.VISIBLE);
            if (!cardCheckBox.isChecked() && !qrCheckBox.isChecked()) {
                barrierList.setVisibility(View.INVISIBLE);
                permissionLabel.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                barrierList.setVisibility(View.VISIBLE);
                permissionLabel.setVisibility(View.VISIBLE);
                if (permissionsAdapter.getItemCount() == 0)
                    emptyLayout.setVisibility(View.VISIBLE);
                else
                    emptyLayout.setVisibility(View.GONE);
            }
            saveLayout.setVisibility(View.VISIBLE);

        }else {
            Log.d(TAG, "setSaveLayout: ELSE BLOCK &&&&&&&&"+permissionsAdapter.getItemCount());
            accessPointsLayout.setVisibility(View.VISIBLE);
            // && binds tighter than ||, so this reads as saved card mode true, or saved QR mode
            // true, with nulls counted as false.
            if(visitor.getAccessModes().getCardEnabled() != null && visitor.getAccessModes().getCardEnabled()  || visitor.getAccessModes().getQrEnabled() != null && visitor.getAccessModes().getQrEnabled()) {
                barrierList.setVisibility(View.VISIBLE);
                permissionLabel.setVisibility(View.VISIBLE);
            }
            else {
                barrierList.setVisibility(View.INVISIBLE);
                permissionLabel.setVisibility(View.GONE);
            }
            saveLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Needs nfcWriter with a device already selected. The listener's callbacks post UI work
     * through runOnUiThread, so getActivity must be non-null when they arrive.
     */
    private void startNfcListening() {

            nfcWriter.startRegistration(true, new EnrollmentListener2(){

                // Hides the step-three views and reports the exception's message with the
                // failed-process layout.
                private void showFailure(Exception exception) {
                    stepThreeLayout.setVisibility(View.GONE);
                    Log.d(TAG, "onDeviceListUpdated: onUIDRead@@@@  "+"OnFailure ");
                    showError(exception.getMessage(),true);
                }

                // Only CONNECTED and CARD_PLACED change the text. Any other state leaves it as it
                // is.
                private void showState(EnrollmentState state) {
                    switch (state){
                        case CONNECTED:
                            processText.setText("Place Credential on writer");
                            break;
                        case CARD_PLACED:
                            processText.setText("Assigning");
                            break;
                    }
                }

                // Shown after a card is read. It hides both buttons and shows a spinner while the
                // assignment request runs.
                private void showConnecting() {
                    stepText.setText("");
                    stepThreeLayout.setVisibility(View.GONE);
                    processText.setText("Processing...");
                    progressBar.setVisibility(View.VISIBLE);
                    assignNfcButton.setVisibility(View.GONE);
                    cancelNfcButton.setVisibility(View.GONE);
                }

                @Override
                public void onStateChanged(EnrollmentState state) {
                    getActivity().runOnUiThread(() -> {
                        showState(state);
                    });
                }

                @Override
                public void onComplete(int cardNumber) {
                    Log.d(TAG, "onDeviceListUpdated: onUIDRead@@@@  "+cardNumber);
                    getActivity().runOnUiThread(() -> {
                        showConnecting();
                    });

                    sendCardAssignment(organisationId,cardNumber);


                }

                @Override
                public void onFailure(Exception exception) {
                    getActivity().runOnUiThread(() -> {
                        showFailure(exception);
                    });
                    // Only the failure path stops the writer inside this listener.
                    nfcWriter.stop();

                }

            });
    }
    /**
     * Sends a DELETE with no body to ".../meetings/{meetingId}/unassignCard". organisationId is
     * passed on so a retry can reuse it.
     */
    private void sendUnassignCard(int organisationId) {

        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl()
                + "/v2/visitorManagement/organisations/" + organisationId
                + "/visitors/" + visitor.getVisitorId()
                + "/meetings/" + visitor.getMeetingId()+"/unassignCard";

        ApiClient.getInstance(getContext()).deleteUrl(url, result -> onUnassignResponse(organisationId, result));

    }


    /**
     * Barrier ids turned on and off since the last bind. They are filled by the receiver, read by
     * saveChanges and cleared by clearLists.
     */
    private ArrayList<Integer> selectedBarrierIds;
    private ArrayList<Integer> deselectedBarrierIds;

    /**
     * Toggles pair up. Example: barrier 5 turned on gives selected [5]. Turning it off again
     * removes 5 from selected, finds the match, adds nothing to deselected, and the save bar hides
     * unless a mode changed. A barrierId of 0, including a missing extra, skips the lists but
     * still recomputes the save bar.
     */
    public void registerBarrierReceiver() {
        barrierReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int barrierId = intent.getIntExtra("barrierId", 0);
                boolean status = intent.getBooleanExtra("barrierStatus", false);
                boolean foundMatch = false;


                // Toggling a barrier back to its previous state cancels the pending opposite change
                if (barrierId != 0) {
                    if (status) {
                        Iterator<Integer> iterator = deselectedBarrierIds.iterator();
                        while (iterator.hasNext()) {
                            // The Integer from the list is unboxed here, so ids are compared by
                            // value.
                            if (iterator.next() == barrierId) {
                                iterator.remove();
                                foundMatch = true;
                            }
                        }
                        // The contains check keeps an id from being listed twice when the same
                        // "on" event arrives again.
                        if (!foundMatch && !selectedBarrierIds.contains(barrierId)) selectedBarrierIds.add(barrierId);

                    } else {
                        Iterator<Integer> iterator = selectedBarrierIds.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next() == barrierId) {
                                iterator.remove();
                                foundMatch = true;
                            }
                        }
                        if (!foundMatch && !deselectedBarrierIds.contains(barrierId)) deselectedBarrierIds.add(barrierId);
                    }
                }

                // Any pending barrier id keeps the save bar visible. Otherwise the save bar
                // depends only on the mode checkboxes.
                if (selectedBarrierIds.size() > 0 || deselectedBarrierIds.size() > 0) {
                    saveLayout.setVisibility(View.VISIBLE);

                    barriersPending = true;
                } else {
                    barriersPending = false;
                    if (isCardUpdated() || isQrUpdated() || barriersPending) saveLayout.setVisibility(View.VISIBLE);
                    else saveLayout.setVisibility(View.GONE);
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(barrierReceiver, new IntentFilter("barrier-click"));
    }

    /**
     * Builds a new choice dialog each time. Either radio option records assignByNumber and reveals
     * Continue. The window gets a transparent background and is sized to full width, wrap height
     * after show().
     */
    public void showAssignCardDialog() {
        assignCardDialog = new Dialog(getContext());
        assignCardDialog.setContentView(R.layout.dialog_visitor_assign_card);
        assignOptionGroup = assignCardDialog.findViewById(R.id.radioGroupAssignCardOption);
        continueButton = assignCardDialog.findViewById(R.id.continueButton);
        numberOptionButton = assignCardDialog.findViewById(R.id.assignUsingNumber);
        scanOptionButton = assignCardDialog.findViewById(R.id.assignUsingScanning);
        numberOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assignByNumber = true;
                continueButton.setVisibility(View.VISIBLE);
            }
        });
        scanOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assignByNumber = false;
                continueButton.setVisibility(View.VISIBLE);
            }
        });
        continueButton.setOnClickListener(this::onContinueAssignClick);
        assignCardDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        assignCardDialog.show();
        assignCardDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    }
    private RadioButton numberOptionButton,scanOptionButton;

    /**
     * Rebinds every dialog view field to this new dialog. Number mode shows the number entry and
     * scan mode shows the scan layout. The scan flow runs STEP 1 (tap for permissions), then STEP
     * 2 (pick a writer), then STEP 3 (onDeviceSelected and registration).
     */
    public void showNfcSetupDialog(Boolean assignByNumber) {
        nfcSetupDialog = new Dialog(getContext());
        nfcSetupDialog.setContentView(R.layout.diaglog_setup_nfc_ntag);

        titleText = nfcSetupDialog.findViewById(R.id.title);
        stepText = nfcSetupDialog.findViewById(R.id.step);
        processText = nfcSetupDialog.findViewById(R.id.process);
        errorText = nfcSetupDialog.findViewById(R.id.errorText);
        progressBar = nfcSetupDialog.findViewById(R.id.progress);

        TextView nfcWriterNoteText = nfcSetupDialog.findViewById(R.id.scanWriters);
        cancelNfcButton = nfcSetupDialog.findViewById(R.id.cancelBtn);


        stepOneLayout = nfcSetupDialog.findViewById(R.id.step1);
        stepThreeLayout = nfcSetupDialog.findViewById(R.id.step3);
        writerListView = nfcSetupDialog.findViewById(R.id.step2);
        noNfcWriterLayout = nfcSetupDialog.findViewById(R.id.noNfcWriter);
        writerNameText = nfcSetupDialog.findViewById(R.id.writerName);
        assignNfcButton =  nfcSetupDialog.findViewById(R.id.assignBtn);
        orText = nfcSetupDialog.findViewById(R.id.orTv);
        cardNumberText = nfcSetupDialog.findViewById(R.id.card_number);
        cardNumberLayout = nfcSetupDialog.findViewById(R.id.cardNumberLayout);
        scanCardLayout = nfcSetupDialog.findViewById(R.id.scanCardLayout);

        cardNumberLayout.setVisibility(View.GONE);
        scanCardLayout.setVisibility(View.GONE);

        if(assignByNumber){
            cardNumberLayout.setVisibility(View.VISIBLE);
            scanCardLayout.setVisibility(View.GONE);
        }else {
            cardNumberLayout.setVisibility(View.GONE);
            scanCardLayout.setVisibility(View.VISIBLE);
        }

        // Non-blank text shows the assign button and hides the step header and the scan step.
        // Blank text restores them.
        cardNumberText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(charSequence.toString().trim().length() == 0){
                    assignNfcButton.setVisibility(View.GONE);
                    stepText.setVisibility(View.VISIBLE);
                    processText.setVisibility(View.VISIBLE);
                    stepOneLayout.setVisibility(View.VISIBLE);
                }
                else {
                    assignNfcButton.setVisibility(View.VISIBLE);
                    stepText.setVisibility(View.GONE);
                    processText.setVisibility(View.GONE);
                    stepOneLayout.setVisibility(View.GONE);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        titleText.setTypeface(AppUtils.boldTypeface);
        stepText.setTypeface(AppUtils.mediumTypeface);
        processText.setTypeface(AppUtils.mediumTypeface);
        errorText.setTypeface(AppUtils.mediumTypeface);
        nfcWriterNoteText.setTypeface(AppUtils.mediumTypeface);
        cancelNfcButton.setTypeface(AppUtils.mediumTypeface);

        writerListView.setVisibility(View.GONE);
        stepThreeLayout.setVisibility(View.GONE);
        stepText.setText("STEP 1");

        cancelNfcButton.setOnClickListener(this::onCancelNfcClick);

        assignNfcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text must be an int. Non-digits or a value outside int range
                // (e.g. 3000000000) are reported and nothing is sent.
                int cardNumber;
                try {
                    cardNumber = Integer.parseInt(cardNumberText.getText().toString().trim());
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), "Invalid card number", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Switches the dialog to processing and hides both buttons until
                // sendCardAssignment's callback shows Cancel or Done again.
                stepText.setText("");
                processText.setText("Processing...");
                progressBar.setVisibility(View.VISIBLE);
                assignNfcButton.setVisibility(View.GONE);
                cancelNfcButton.setVisibility(View.GONE);
                sendCardAssignment(organisationId,cardNumber);
            }
        });
        // Tapping step one asks for Bluetooth permissions. Only a grant moves to STEP 2 and starts
        // scanning, and nfcWriter must have been created by onScanResult by then.
        stepOneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onDeviceListUpdated onClick: ");
                permissionHelper.requestPermissions(
                        (Boolean granted) -> {
                            if(granted){
                                cardNumberLayout.setVisibility(View.GONE);
                            stepText.setText("STEP 2");
                            processText.setText("Select Credential writer");
                            stepOneLayout.setVisibility(View.GONE);
                            assignNfcButton.setVisibility(View.GONE);
                            noNfcWriterLayout.setVisibility(View.VISIBLE);
                                nfcWriter.startScan(new DevicesCallback() {


                            @Override
                            public void onDevicesFound(Set<AccessPointDevice> uniqueDevices) {
                                // Each result replaces the list with a fresh copy of the found
                                // set. The layout manager and adapter are set again, and
                                // setDevices hands the adapter the new list.
                                discoveredWriters.clear();
                                discoveredWriters = new ArrayList<>(uniqueDevices);
                                Log.d(TAG, "onDeviceListUpdated: "+uniqueDevices.size());
                                writerListView.setLayoutManager(new LinearLayoutManager(getContext()));
                                writerListView.setAdapter(writerListAdapter);
                                writerListView.setVisibility(View.VISIBLE);
                                noNfcWriterLayout.setVisibility(View.GONE);

                                writerListAdapter.setDevices(discoveredWriters);
                            }

                            @Override
                            public void onFailure(Exception exception) {
                                Log.d(TAG, "onDeviceListUpdated: onFailure");
                                // A scan failure only shows a toast. The dialog stays on STEP 2.
                                Toast.makeText(getContext(), exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                exception.printStackTrace();
                            }
                        });
                            }
              });
            }
        });
        nfcSetupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        nfcSetupDialog.show();
        nfcSetupDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    public VisitorPermissionsFragment setUpdateListener(VisitorUpdateListener listener) {
        this.updateListener = listener;
        return this;
    }
    /**
     * Always shows the text in red. With isVisibleProcess true it also marks the process failed,
     * stops the writer scan, and hides the step views and the spinner, which needs nfcWriter and
     * the dialog views to be set.
     */
    public void showError(String text,boolean isVisibleProcess){
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(text);
        errorText.setTextColor(getResources().getColor(R.color.colorRed));
        if(isVisibleProcess){
            processText.setVisibility(View.VISIBLE);
            processText.setText("Process failed");
            processText.setTextSize(17);
            processText.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Medium);
            processText.setTextColor(getResources().getColor(R.color.colorRed));
            processText.setTypeface(AppUtils.boldTypeface);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, // width
                    ViewGroup.LayoutParams.MATCH_PARENT // height — fill parent
            );
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL; // horizontal centering inside LinearLayout
            processText.setLayoutParams(layoutParams);
            nfcWriter.stopScan();
            stepOneLayout.setVisibility(View.GONE);
            writerListView.setVisibility(View.GONE);
            stepThreeLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Called after a successful save, card assignment or unassignment, with the visitor object
     * this fragment holds.
     */
    public interface VisitorUpdateListener {
            void onVisitorUpdated(VisitorRequest updatedVisitor);
        }

}
