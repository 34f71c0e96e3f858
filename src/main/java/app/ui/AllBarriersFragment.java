/*
 * Lists the access points the signed-in user may open and runs three flows from that list: opening
 * a barrier through the access SDK with a remote-unlock fallback, calibrating a scanned device,
 * and GPS check-in and check-out. Session updates from SessionManager rebuild the list and the
 * attendance query. Realm change listeners redraw rows and the attendance button. Codes sent
 * through AppUtils.configService reach update(), which posts handlers to the main thread. Outcomes
 * appear in one bottom sheet that expands and collapses 1500 ms later. One Realm instance, opened
 * when the object is built, is closed in onDestroy.
 */
package app.ui;

import app.access.AccessDataUpdater;
import app.access.ApiClient;
import app.access.ApiResult;
import app.access.BluetoothPermissionFlow;
import app.access.ConfigStore;
import app.access.NaturalOrderComparator;
import app.access.ResultCallback;
import app.access.ResultNotifier;
import app.access.SmartAccessSession;

import app.adapter.BarrierAdapter;

import callbacks.DoorCallback;
import callbacks.SuccessCallback;
import callbacks.UnlockCallback;

import app.doorstate.CalibrationDialog;
import app.doorstate.ProgressDialog;

import app.session.ResponseCallback;
import app.session.Session;

import app.main.AppUtils;
import app.main.ErrorMessageLookup;
import app.main.GpsLogger;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

import app.model.AccessPoint;
import app.model.AccessPolicy;
import app.model.DailyStatus;
import app.model.DoorState;
import app.model.MessageEnvelope;
import app.model.OrgUnit;
import app.model.ScanDirection;
import app.model.User;
import app.model.UserAccount;

import api.AccessDataStore;
import api.AccessService;

import app.session.SessionManager;

import model.AccessPointState;
import model.ScannedDevice;

import adapters.BarrierViewHolder;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.pelnetro.locationsdk.LocationRecord;
import com.pelnetro.locationsdk.RenviniaLocationSdk;
import com.pelnetro.smartaccess.R;
import com.pelnetro.smartaccesssdk.errors.RenviniaACServiceException;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements java.util.Observer so AppUtils.configService can deliver result codes to update();
 * the fragment registers in onCreate and again in onCreateView, and unregisters in onDestroyView.
 */
public class AllBarriersFragment extends Fragment implements Observer {

    private static final String TAG = AllBarriersFragment.class.getSimpleName();
    /**
     * Realm instances are bound to the thread that opens them. This one is opened when the
     * fragment object is constructed and serves the queries, change listeners and transactions
     * below, including those run by the nested callback tasks after they move to the UI thread
     * with runOnUiThread.
     */
    Realm realm = Realm.getDefaultInstance();

    public RelativeLayout successSheet;
    RecyclerView barrierList;

    public TextView sheetBarrierName, sheetMessage, failureSheetMessage;
    public TextView calibrationRequiredText;
    public LottieAnimationView successAnimation;
    public ImageView failureIcon;
    public TextView failureMessage;
    public View tintView;
    private View deviceMismatchLayout;
    public MaterialButton gpsButton;
    public MaterialButton calibrationRequestButton;
    private AccessService accessManager;
    public View calibrationLayout,emptyLayout;
    public View gpsCard;
    public View noMobileAccessLayout;
    /**
     * Controls the result sheet. The show methods compare its state with 3, which is
     * BottomSheetBehavior.STATE_EXPANDED, so a sheet that is already open is refreshed without
     * another vibration or animation restart.
     */
    public BottomSheetBehavior sheetBehavior;
    private ProgressDialog progressDialog;
    /**
     * Built in the constructor from onBarrierAction and handed to the adapter, so row taps arrive
     * there with the access point and the chosen scan direction.
     */
    private BarrierViewHolder.BarrierActionListener barrierClickListener;
    CalibrationDialog accessDialog;
    Handler mainHandler;
    private AccessDataStore barrierStore;
    private BluetoothPermissionFlow sheetHelper;
   public TextView emptyText;
   String environment;


    /**
     * Written together with selectedDevice by onDevicesScanned when an available scanned device
     * belongs to an access point that needs calibration. connectAccessManager reads both, so they
     * stay null until such a device has been seen.
     */
    private AccessPointState selectedBarrier;
    private UserAccount session;
    public ArrayList<AccessPoint> barriers;
    private List<OrgUnit> barrierItems;
    private ScannedDevice selectedDevice;
    private int organisationId;
    BarrierAdapter barrierAdapter;
    /**
     * 0 means no site filter; any other value keeps access points on that site plus those with
     * site id 0, as done in showBarriers.
     */
    private int siteFilterId=0;
    private Snackbar snackbar = null;
    /**
     * A plain field set true in onCreateView and false in onDestroyView; the failure callbacks
     * read it to drop their toast once the view is gone.
     */
    private boolean isVisible=true;
    RealmResults<DailyStatus> attendanceResults;
    RealmResults<DoorState> barrierResults;
    private RealmResults<User> organisationResults;
    /**
     * isCheckedIn mirrors the GPS (geo) status and picks entry or exit for the next GPS capture;
     * wasInside mirrors the door status and is passed to the adapter's setEnabled.
     */
    private boolean isListeningGps = false, isCheckedIn, wasInside;
    private AlertDialog gpsDialog;

    private ActivityResultLauncher<String[]> locationPermissionLauncher;
    private ActivityResultLauncher<IntentSenderRequest> settingsLauncher;

    private Handler uiHandler;
    /**
     * collapseSheetRunnable is the one runnable posted 1500 ms after a sheet is shown. Each show
     * removes it first, so a new result restarts the countdown instead of an earlier timer closing
     * the new sheet early.
     */
    private Runnable hideRunnable = null, collapseSheetRunnable = this::collapseSheet, timeoutRunnable;
    private static boolean sEnabled = true;
    /**
     * Static, so it outlives a single fragment, but onCreateView reloads it from ConfigStore
     * before comparing, so the decision to refetch rests on the stored organisation id.
     */
    private static int sOrganisationId = -1;
    private boolean isNewDay = false;
    /**
     * The access point of the latest row tap; the SDK door callback's failure path offers a remote
     * unlock for it.
     */
    AccessPoint pendingBarrier;
    /**
     * Mirrors the GPS button text, CHECK-IN or CHECK-OUT, and is sent inside every log envelope
     * built by sendErrorLog.
     */
    String attendanceLabel;
    /**
     * The location request built by startGpsCapture; onStop and stopGpsListening hand it back to
     * the tracker to stop it.
     */
    private Session locationRequest;
    /**
     * Holds the fragment by reference so the calibration dialog, unlock flow and door callbacks
     * can reach its state. Each callback checks isAdded() and getActivity() before touching the UI.
     */
    private List<Integer> pendingIds = new ArrayList<>();

    /**
     * Receives the distinct site ids collected by showBarriers, and only when a site filter is
     * set.
     */
    private AccessPointListener accessPointListener;
    public ArrayList<Integer> siteIds;
    public AllBarriersFragment() {
        barrierClickListener = this::onBarrierAction;
    }

    /**
     * The values go straight onto fields. siteIds is unboxed into siteFilterId, so a null Integer
     * throws NullPointerException here, and barrierItems goes unchanged to the adapter.
     */
    public static AllBarriersFragment newInstance(Integer siteIds, List<OrgUnit> barrierItems) {
        AllBarriersFragment fragment = new AllBarriersFragment();
        fragment.siteFilterId=siteIds;
        fragment.barrierItems = barrierItems;
        return fragment;
    }

    /**
     * Wires the non-view parts: handlers, SDK services, the configService observer, the door
     * callback, the stored User query and the two result launchers. getActivity() must be non-null
     * here for the first handler, which holds while the fragment is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: All Barriers Called");
        mainHandler = new Handler(getActivity().getMainLooper());
        uiHandler = new Handler(Looper.getMainLooper());
        // The return value is not used; the call comes before each read of the static
        // SmartAccessSession.smartAccessSdk field.
        SmartAccessSession.getInstance(getContext());
        accessManager = SmartAccessSession.smartAccessSdk.getAccessService();
        SmartAccessSession.getInstance(getContext());
        barrierStore = SmartAccessSession.smartAccessSdk.getSettingsStore();
        // onCreateView adds this observer again; java.util.Observable skips an observer already in
        // its set, so update() is still called once per notification.
        AppUtils.configService.addObserver(this);
        // Replaces the access service's door callback. The success path moves its sheet onto the
        // UI thread with runOnUiThread whichever thread the SDK calls it from.
        accessManager.setDoorCallback(new DoorCallback() {
            @Override
            public void onAccessGranted(String accessPointId, String message) {
                if (!isAdded() || getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "hhonSuccess: Success");
                        // The name shown comes from the settings store's state for the granted id,
                        // not from the displayed list.
                        postSuccessSheet(SmartAccessSession.smartAccessSdk.getSettingsStore().getAccessPointState(accessPointId).name, getString(R.string.door_opened));
                    }
                });
            }

            @Override
            public void onFailure(final Exception e) {
                Log.d(TAG, "hhonFailure: Error: " + e.getLocalizedMessage());
                Log.d(TAG, String.valueOf(e.getLocalizedMessage()));
                e.printStackTrace();
                JSONObject userInfo;
                // UnauthorisedError with code 4 ends in the failure sheet. UnauthorisedError with
                // another code goes straight to the toast at the end. Any other failure first
                // offers a remote unlock for pendingBarrier when that point allows it and is not
                // attendance-only, and otherwise toasts only while the view exists.
                if (e instanceof RenviniaACServiceException) {
                    RenviniaACServiceException ex = (RenviniaACServiceException) e;
                    Log.d(TAG, "hhonFailure: getDomain: " + ex.getDomain());
                    Log.d(TAG, "hhonFailure: getCode: " + ex.getCode());
                    if (ex.getDomain().equals("UnauthorisedError")) {
                        if (ex.getCode() == 4) {
                            int accessPointId;
                            String accessPointName = null;
                            // A missing customKeys object or accessPointId key throws
                            // JSONException, which is caught and logged, so the sheet is still
                            // shown with a null name.
                            try {
                                userInfo = ex.getUserInfo();
                                JSONObject customKeys = userInfo.getJSONObject("customKeys");
                                Log.d(TAG, "hhonFailure: userInfo: " + userInfo);
                                Log.d(TAG, "hhonFailure: customKeys: " + customKeys);
                                accessPointId = customKeys.getInt("accessPointId");
                                // The name is looked up in the displayed, site-filtered list, so
                                // an access point hidden by the filter leaves the name null. The
                                // loop does not stop at a match, so the last match wins.
                                for (int i = 0; i < barriers.size(); i++) {
                                    Log.d(TAG, "hhonFailure: Barriers: " + barriers.get(i).getAccessPointId());
                                    if (barriers.get(i).getAccessPointId() == accessPointId)
                                        accessPointName = barriers.get(i).getName();
                                }
                            } catch (Exception exception) {
                                Log.d(TAG, "hhonFailure: Exception: " + exception.getLocalizedMessage());
                            }
                            Log.d(TAG, "hhonFailure: rootCause: " + ex.getCause());
                            // When the cause is itself an SDK exception, ex is switched to it and
                            // its domain and code are mapped to a localised text. If no text
                            // exists for that pair, the following call shows the cause's own
                            // message. If the cause is not an SDK exception, the outer message is
                            // shown.
                            if (ex.getCause() instanceof RenviniaACServiceException) {
                                ex = (RenviniaACServiceException) ex.getCause();
                                Log.d(TAG, "hhonFailure: Domain: " + ex.getDomain());
                                Log.d(TAG, "hhonFailure: Code: " + ex.getCode());
                                String message = ErrorMessageLookup.getErrorMessage(getActivity(), ex.getDomain(), ex.getCode());
                                Log.d(TAG, "hhonFailure: Message: " + message);
                                if (message != null) {
                                    Log.d(TAG, "hhonFailure: AccessPointName: " + accessPointName);
                                    postFailureSheet(accessPointName, message);
                                    return;
                                }
                            }
                            postFailureSheet(accessPointName, ex.getMessage());
                            return;
                        }
                    } else {
                        // getCustomAttributeValue yields a Boolean, so the null test must run
                        // before unboxing; a missing attendanceOnly attribute counts as false and
                        // still allows the remote-unlock offer.
                        if (pendingBarrier != null && pendingBarrier.hasRemoteAccessPermission() && (pendingBarrier.getCustomAttributeValue("attendanceOnly", boolean.class) == null || !pendingBarrier.getCustomAttributeValue("attendanceOnly", boolean.class))) {
                            confirmRemoteUnlock(pendingBarrier);
                            return;
                        }
                        if (!isVisible) return;
                    }
                } else {
                    if (pendingBarrier != null && pendingBarrier.hasRemoteAccessPermission() && (pendingBarrier.getCustomAttributeValue("attendanceOnly", boolean.class) == null || !pendingBarrier.getCustomAttributeValue("attendanceOnly", boolean.class))) {
                        confirmRemoteUnlock(pendingBarrier);
                        return;
                    }
                    if (!isVisible) return;
                }
                Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // The stored user's id is read when a log is sent (sendErrorLog): the User row may not be
        // stored yet while the first page is built.
        organisationResults = realm.where(User.class).findAll();
        // Activity-result launchers must be registered before the fragment is started. Both are
        // therefore created here and only launched later from the GPS flow: one for the location
        // permissions, one for the location-settings resolution.
        locationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::onLocationPermissionResult
        );

        settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                this::onSettingsResult
        );
    }

    /**
     * Binds the views, builds the adapter over an empty list, and hooks up the Realm, session and
     * scan observers; the list is filled when the session observer delivers an account.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.configService.addObserver(this);

        View view = inflater.inflate(R.layout.fragment_all_barriers, container, false);
        successSheet = view.findViewById(R.id.successSheet);
        barrierList = view.findViewById(R.id.barrierList);
        sheetBarrierName = view.findViewById(R.id.sheetBarrierName);
        sheetMessage = view.findViewById(R.id.sheetMessage);
        failureSheetMessage = view.findViewById(R.id.failureSheetMessage);
        calibrationRequiredText = view.findViewById(R.id.tvCalibrationRequired);
        successAnimation = view.findViewById(R.id.successAnimation);
        failureIcon = view.findViewById(R.id.failure);
        failureMessage = view.findViewById(R.id.failureMessage);
        tintView = view.findViewById(R.id.tint);
        noMobileAccessLayout = view.findViewById(R.id.noMobileAccessLayout);
        deviceMismatchLayout = view.findViewById(R.id.deviceMismatchLayout);
        TextView infoText = view.findViewById(R.id.noMobileAccessText);

        infoText.setTypeface(AppUtils.regularTypeface);

        calibrationRequestButton = view.findViewById(R.id.calReqButton);
        calibrationLayout = view.findViewById(R.id.calibration);
        emptyLayout = view.findViewById(R.id.empty);
        emptyText =view.findViewById(R.id.emptyText);
        gpsCard = view.findViewById(R.id.gpsCard);
        view.findViewById(R.id.mobileLockRequestButton).setOnClickListener(this::onMobileLockRequestClick);
        calibrationRequestButton.setOnClickListener(this::onCalibrationClick);
        gpsButton = gpsCard.findViewById(R.id.gps_button_status);
        gpsButton.setOnClickListener(this::onGpsButtonClick);
        // A new BluetoothPermissionFlow is built with each view and registers its launchers
        // straight away; the same object is passed to the adapter.
        sheetHelper = new BluetoothPermissionFlow(false,requireActivity(),this);
        sheetHelper.registerLaunchers();

        sheetBarrierName.setTypeface(AppUtils.mediumTypeface);
        sheetMessage.setTypeface(AppUtils.mediumTypeface);
        calibrationRequiredText.setTypeface(AppUtils.boldTypeface);
        calibrationRequestButton.setTypeface(AppUtils.boldTypeface);

        // showBarriers clears and refills this list and then notifies the adapter built on it.
        barriers = new ArrayList<>();
        barrierAdapter = new BarrierAdapter(getActivity(), getContext(), barriers, barrierClickListener, null, sheetHelper, barrierItems);
        barrierList.setLayoutManager(new LinearLayoutManager(getContext()));
        barrierList.setItemAnimator(new DefaultItemAnimator());
        barrierList.setAdapter(barrierAdapter);

        calibrationRequiredText.setSelected(true);
        tintView.setVisibility(View.GONE);
        sheetBehavior = BottomSheetBehavior.from(successSheet);
        // Starts with the sheet hidden and the tint gone, so a new view never opens showing an
        // earlier result.
        collapseSheet();
        siteIds =new ArrayList<>();
        // Listeners from an earlier query are removed before a new DoorState query is made, so a
        // recreated view does not end up with two listeners redrawing the list.
        if (barrierResults != null) {
            barrierResults.removeAllChangeListeners();
            barrierResults = null;
        }

        // Any change to any DoorState row redraws the whole list through notifyDataSetChanged.
        barrierResults = realm.where(DoorState.class).findAll();
        barrierResults.addChangeListener(this::onBarrierResultsChanged);

        // Bound to the view lifecycle, so LiveData removes the observer with the view. Once the
        // view is started, LiveData also delivers the current account, which runs showBarriers and
        // the attendance setup in onSessionChanged.
        SessionManager.getInstance().getUserAccount().observe(getViewLifecycleOwner(), this::onSessionChanged);
        isVisible=true;


        setGpsObserver(true);
        // Today's date is formatted as dd-MM-yyyy, the same pattern onAccessPointsLoaded uses when
        // saving, so a plain string comparison tells whether the last successful fetch was on
        // another day.
        Date today = new Date();
        SimpleDateFormat commonDate = new SimpleDateFormat("dd-MM-yyyy");
        final String date = commonDate.format(today);
        final String dateString = ConfigStore.getInstance(getContext()).getTodayDate();
        if (!date.equals(dateString)) {
            isNewDay = true;
        } else {
            isNewDay = false;
        }
        session = SessionManager.getInstance().getUserAccount().getValue();
        //getting OrganisationID and fetching the access Points;
        sOrganisationId = Integer.parseInt(ConfigStore.getInstance(getContext()).getCurrentOrgId());
        // The list is fetched only when a session exists and either its organisation differs from
        // the stored one or the day changed. The new org id is saved first: stored org 5 and
        // session org 7 saves 7 and fetches, and a later view created the same day with org 7
        // skips the fetch. A failed fetch saves no date, so the next view fetches again.
        if (session != null && (session.getOrgId() != sOrganisationId || !date.equals(dateString))) {
            sOrganisationId = session.getOrgId();
            ConfigStore.getInstance(getContext()).setCurrentOrgId(String.valueOf(sOrganisationId));
            fetchAccessPoints(getActivity(), session.getOrgId(), isNewDay);
        }
        // Each new list of scanned devices decides whether the calibration banner is shown.
        accessManager.getScannedDevices().observe(getViewLifecycleOwner(), this::onDevicesScanned);
        return view;
    }

    /**
     * Closes the Realm after onDestroyView has removed the change listeners that were registered
     * on results from it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();


    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // deleteObserver undoes both addObserver calls, since Observable keeps one entry per
        // observer.
        isVisible =false;
        AppUtils.configService.deleteObserver(this);
        setGpsObserver(false);
        if (barrierResults != null) barrierResults.removeAllChangeListeners();
        if (attendanceResults != null) attendanceResults.removeAllChangeListeners();
        // Detaching the adapter closes its Realm instance.
        barrierList.setAdapter(null);
    }
/**
 * Builds a MessageEnvelope with the fixed category fields gps and gpsAttendance, the current
 * button label, the first stored User id and the session's org-user and org ids. It turns the
 * envelope into a JSONObject through Gson and posts it to the log service. It needs session set
 * and at least one User row stored, since both are read before the try block; only exceptions
 * inside the try are caught and printed.
 */
public void sendErrorLog(String severity,String message) {
    organisationId = organisationResults.first(null).getId();
    MessageEnvelope messageEnvelope = new MessageEnvelope(severity, message, "gps", "gpsAttendance", attendanceLabel, organisationId, session.getUserInfo().getOrgUserId(), session.getOrgId());
    Gson jsonMapper = new Gson();
    // The path segment is the app config id, except that stage is sent as test.
    environment =AppUtils.appConfigId;
    if(environment.equals("stage")){
        environment="test";
    }
    Log.d(TAG, "sendLog onCreate Current UserId: "+environment+" "+attendanceLabel+" "+organisationId+" "+session.getOrgId()+" "+message);
    try {
        // The host may be replaced by ConfigStore.withHostOverride before sending; the reply is
        // only logged.
        ApiClient.getInstance(getContext()).sendRequest(1, ConfigStore.getInstance(getContext()).withHostOverride("https://logs-api.example/"+environment+"/v2/errorManagement/mobileLogs"), new JSONObject(jsonMapper.toJson(messageEnvelope)), new ResultCallback() {
            @Override
            public void handleResult(ApiResult errorInfo) {
                Log.d(TAG, "onCompletion: Success::::::::: https://logs-api.example/\"+Config.APP_ENVIRONMENT+\"/v2/errorManagement/mobileLogs");
            }
        });

    } catch (Exception e1) {
        e1.printStackTrace();
    }
}
    /**
     * Returns this so the call can be chained after newInstance.
     */
    public AllBarriersFragment setAccessPointListener(AccessPointListener now) {
        accessPointListener = now;
        return this;
    }

    public interface AccessPointListener {
        void onSiteIdsChanged(ArrayList<Integer> alSiteIds);
    }
    /**
     * Asks the shared session to poll for access when the held session has expired. It then reads
     * the access service and settings store again from the shared SDK object, and hides the
     * calibration banner until the next scan shows it.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (session != null && session.isAccessExpired())
            SmartAccessSession.getInstance(getContext()).pollAccess();
        SmartAccessSession.getInstance(getContext());
        accessManager = SmartAccessSession.smartAccessSdk.getAccessService();
        SmartAccessSession.getInstance(getContext());
        barrierStore = SmartAccessSession.smartAccessSdk.getSettingsStore();
        setCalibrationVisible(false);
    }


    public void expandSheet() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        tintView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Stops a GPS request still pending from startGpsCapture when the fragment stops; nothing is
     * stopped if no capture has run yet.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (locationRequest != null) {
            RenviniaLocationSdk.getInstance(getContext()).locationTracker.stopPending(locationRequest);
        }
    }

    /**
     * Bound to the positive button after a failed lock request, so the user closes the error with
     * OK.
     */
    private static void dismissDialog(AlertDialog progressDialog, View view) {
        progressDialog.dismiss();
    }

    /**
     * Starts calibration for the access point and device picked by onDevicesScanned and switches
     * the dialog to its calibrating state, labelled name-deviceId. The outcome arrives on
     * AccessDialogCallback. A RuntimeException from the SDK closes the dialog, which also runs its
     * dismiss listener, and the message is shown in an alert posted to mainHandler.
     */
    private void connectAccessManager(final CalibrationDialog dialog, View view) {
        try {
            Log.d(TAG, "accessManager : " + accessManager);
            accessManager = SmartAccessSession.smartAccessSdk.getAccessService();
            Log.d(TAG, "accessManager now : " + accessManager);
            accessManager.calibrate(selectedBarrier.accessPointId, selectedDevice.deviceId, new AccessDialogCallback(this, dialog));
            dialog.showCalibrating(selectedBarrier.name + "-" + selectedDevice.deviceId);

        } catch (RuntimeException e) {
            dialog.dismiss();
            mainHandler.post(() -> showErrorDialog(e));
        }
    }

    /**
     * Does nothing until onCreateView has found the banner layout.
     */
    public void setCalibrationVisible(boolean visible) {
        Log.d(TAG, "updateCalibrationButton : " + visible);
        if (calibrationLayout == null) return;

        calibrationLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    private static void dismissAlert(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Success shows a confirmation and an OK that closes the dialog. A failure with no JSON body
     * is taken as lost connectivity: the dialog closes and the offered retry runs showAndConfirm.
     * Any other failure shows the body's message field under an Error title.
     */
    private void handleLockResponse(ProgressBar progressBar, AlertDialog dialog, ApiResult result) {
        progressBar.setVisibility(View.GONE);

        if (result.isSuccess()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> dismissAlert(dialog, v));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            dialog.setMessage("The request is sent successfully");

        } else {
            if (result.getJson() == null) {
                dialog.dismiss();
                NoConnectivityDialogs.showInDialog(dialog.getContext(), () -> showAndConfirm(dialog));
                return;
            }

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> dismissDialog(dialog, v));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);

            dialog.setTitle("Error");
            dialog.setMessage(result.getJson().optString("message"));
        }
    }

    /**
     * Showing the dialog again runs its show listener, which binds sendDeviceLockRequest to the
     * positive button again; clicking that button then resends the request without the user
     * pressing OK.
     */
    private static void showAndConfirm(AlertDialog dialog) {
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).callOnClick();
    }

    /**
     * Both buttons are hidden while the request runs, so it cannot be sent twice from this dialog.
     * The URL uses the current account's org and org-user ids, so an account must be held by
     * SessionManager.
     */
    private void sendDeviceLockRequest(AlertDialog dialog, ProgressBar progressBar, View buttonView) {
        dialog.setMessage("Sending request...");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        int orgId = SessionManager.getInstance().getUserAccount().getValue().getOrgId();
        int userId = SessionManager.getInstance().getUserAccount().getValue().getUserInfo().getOrgUserId();

        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl()
                + "/v2/organisationManagement/organisations/" + orgId
                + "/users/" + userId + "/deviceLock/request";

        // The POST carries no body; the result is handed to handleLockResponse.
        ApiClient.getInstance(dialog.getContext())
                .postJson(url, null, result -> handleLockResponse(progressBar, dialog, result));
    }

    private void onGpsButtonClick(View view) {

        requestLocationPermission();

    }

    private void onMobileLockRequestClick(View view) {
        showMobileLockRequestDialog();
    }

    /**
     * Reached after the user answers the system dialog that turns on location. Only RESULT_OK goes
     * on to capture, so a refusal ends the GPS flow silently.
     */
    private void onSettingsResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            showGpsProgressDialog();
            startGpsCapture(false);
        }
    }

    /**
     * Goes on when either precise or approximate location is granted. && binds tighter than ||,
     * and each Boolean is null-checked before unboxing because Map.get returns null for a key not
     * in the result. If both are refused nothing happens.
     */
    private void onLocationPermissionResult(Map<String, Boolean> result) {

        Boolean fine = result.get(Manifest.permission.ACCESS_FINE_LOCATION);
        Boolean coarse = result.get(Manifest.permission.ACCESS_COARSE_LOCATION);


            if (fine != null && fine || coarse != null && coarse) {

                requestLocationUpdates();
            }

    }


    /**
     * Each call builds a new method reference, so deleteObserver could not match the one added
     * earlier. Removal therefore uses deleteObservers, which clears the whole observer set of that
     * store's observable, including observers registered by other code. Does nothing when the
     * store is null.
     */
    private void setGpsObserver(boolean observe) {
        AccessDataStore store = SmartAccessSession.smartAccessSdk.getSettingsStore();

        if (store == null) return;

        Observable observable = store.getObservable();
        Observer observer = this::onAccessPointsChanged;

        if (observe) {
            observable.addObserver(observer);
        } else {
            observable.deleteObservers();
        }
    }

    /**
     * A change on the settings store reloads permissions through the shared session.
     */
    private void onAccessPointsChanged(Observable observable, Object arg) {
        Log.d(TAG, "observeAps: Called");
        SmartAccessSession.getInstance(getContext()).loadPermissions();
    }

    /**
     * Requests the organisation's access point list. The reply goes to onAccessPointsLoaded with
     * the same org id, day flag and activity, so a retry can repeat the call.
     */
    private void fetchAccessPoints(Activity activity, final int orgId, final boolean isNewDay) {
        String url = ConfigStore.getInstance(activity).getBaseApiUrl() + "/organisationManagement/v1/organisations/" + orgId + "/accessPoints/getAccessPointList";
        ApiClient.getInstance(activity).getUrl(url, result -> onAccessPointsLoaded(orgId, isNewDay, activity, result));
    }


    /**
     * On success the accessPoints array under message is written to door states, the list is
     * redrawn and today's date saved, which lets later views on the same day skip the fetch. A
     * JSON error is logged but the date is still saved. A failure without a body is treated as
     * lost connectivity and offers a retry with the same arguments; a failure that has a body is
     * ignored.
     */
    private void onAccessPointsLoaded(int orgId, boolean isNewDay, Activity activity, ApiResult result) {
        if (result.isSuccess()) {
            try {
                AccessDataUpdater.updateDoorStates(result.getJson().getJSONObject("message").getJSONArray("accessPoints"), orgId, isNewDay, 0);
                barrierAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                Log.d(TAG, "accessPointDoorState: Exception: " + e.getLocalizedMessage());
            }
            Date today = new Date();
            String date = new SimpleDateFormat("dd-MM-yyyy").format(today);
            ConfigStore.getInstance(activity).setTodayDate(date);
        } else if (result.getJson() == null && activity != null) {
            // runOnUiThread moves the dialog onto the UI thread whichever thread delivers the
            // reply; retrying calls fetchAccessPoints with the captured activity, org id and day
            // flag.
            activity.runOnUiThread(new Runnable() {
                private void retry(Activity retryActivity, int retryOrgId, boolean retryIsNewDay) {
                    fetchAccessPoints(retryActivity, retryOrgId, retryIsNewDay);
                }

                @Override
                public void run() {
                    NoConnectivityDialogs.showInDialog(activity, () -> retry(activity, orgId, isNewDay));
                }
            });
        }

    }


    /**
     * Finds the policy whose accessBarrier has the given id and returns the first match, or null
     * when none is stored.
     */
    private AccessPolicy findBarrierById(int barrierId) {
        return realm.where(AccessPolicy.class).equalTo("accessBarrier.id", barrierId).findAll().first(null);
    }

    /**
     * Switches the shared sheet to its failure look: the failure icon and texts are shown and the
     * success animation and message hidden. It vibrates only when the sheet is not already
     * expanded, then expands the sheet and restarts the 1500 ms collapse countdown.
     */
    private void showFailureSheet(String name, String message) {
        failureSheetMessage.setVisibility(View.VISIBLE);
        failureMessage.setVisibility(View.VISIBLE);
        failureIcon.setVisibility(View.VISIBLE);
        sheetMessage.setVisibility(View.GONE);
        successAnimation.setVisibility(View.GONE);
        sheetBarrierName.setText(name);
        failureMessage.setText(message);
        if (sheetBehavior.getState() != 3) {
            AppUtils.vibrate2(getActivity());
        }
        expandSheet();
        mainHandler.removeCallbacks(collapseSheetRunnable);
        mainHandler.postDelayed(collapseSheetRunnable, 1500);
        mainHandler.removeCallbacks(hideRunnable);
    }

    /**
     * Produces the same layout and timing as showFailureSheet; AttendanceCallback reaches it
     * through postInfoSheet.
     */
    private void showInfoSheet(String name, String message) {
        failureSheetMessage.setVisibility(View.VISIBLE);
        failureMessage.setVisibility(View.VISIBLE);
        failureIcon.setVisibility(View.VISIBLE);
        sheetMessage.setVisibility(View.GONE);
        successAnimation.setVisibility(View.GONE);
        sheetBarrierName.setText(name);
        failureMessage.setText(message);
        if (sheetBehavior.getState() != 3) {
            AppUtils.vibrate2(getActivity());
        }
        expandSheet();
        mainHandler.removeCallbacks(collapseSheetRunnable);
        mainHandler.postDelayed(collapseSheetRunnable, 1500);
        mainHandler.removeCallbacks(hideRunnable);

    }


    private void postFailureSheet(final String accessPointName, final String message) {
        // Results can arrive after the fragment has left, so nothing is posted unless isAdded() holds
        // and getActivity() is non-null.
        if (!this.isAdded() || getActivity() == null) return;
        this.getActivity().runOnUiThread(() -> showFailureSheet(accessPointName, message));
    }

    private void postInfoSheet(final String accessPointName, final String message) {
        if (!this.isAdded() || getActivity() == null) return;
        this.getActivity().runOnUiThread(() -> showInfoSheet(accessPointName, message));
    }

    /**
     * Mirrors showFailureSheet with the success look. The animation is played only when the sheet
     * was not already expanded, so back-to-back results do not restart it.
     */
    private void showSuccessSheet(String name, String message) {
        successAnimation.setVisibility(View.VISIBLE);
        sheetMessage.setVisibility(View.VISIBLE);
        failureMessage.setVisibility(View.GONE);
        failureIcon.setVisibility(View.GONE);
        failureSheetMessage.setVisibility(View.GONE);
        sheetBarrierName.setText(name);
        sheetMessage.setText(message);
        if (sheetBehavior.getState() != 3) {
            AppUtils.vibrate2(getActivity());
            successAnimation.playAnimation();
        }

        expandSheet();
        mainHandler.removeCallbacks(collapseSheetRunnable);
        mainHandler.postDelayed(collapseSheetRunnable, 1500);

        mainHandler.removeCallbacks(hideRunnable);
    }

    /**
     * Same attachment guard as postFailureSheet before moving to the UI thread.
     */
    private void postSuccessSheet(String name, String message) {
        if (!isAdded() || getActivity() == null) return;
        getActivity().runOnUiThread(() -> showSuccessSheet(name, message));
    }

    /**
     * Location is already on, so the capture starts without the settings dialog.
     */
    private void onLocationSettingsOk(LocationSettingsResponse result) {
        showGpsProgressDialog();
        startGpsCapture(false);

    }

    /**
     * The label is a small JSON text whose direction is exit when the user is checked in and entry
     * otherwise, so with isCheckedIn true it reads {"direction":"exit"}. The code is the org-user
     * id, and secure takes isClone, which both shown callers pass as false. The record goes to
     * onGpsLocationCaptured. A failure is logged to the server, the progress dialog closes, and a
     * try-again alert appears.
     */
    private void startGpsCapture(boolean isClone) {
        String metaData = "{\"direction\":\"" + (isCheckedIn ? "exit" : "entry") + "\"}";
        int UserId = session.getUserInfo().getOrgUserId();
        locationRequest = new Session.Builder().label(metaData).code(UserId).secure(isClone).hidden(true).build();
        SmartAccessSession.locationSdk.locationTracker.requestLocation(locationRequest, new ResponseCallback() {
            @Override
            public void onSuccess(LocationRecord record) {
                Log.d(TAG, record.getLatitude() + " : " + record.getLongitude());
                onGpsLocationCaptured(record);
            }

            @Override
            public void onFailure(Exception e) {
            sendErrorLog("error",e.getLocalizedMessage());
                // Dismissing the progress dialog runs stopGpsListening through its dismiss
                // listener.
                gpsDialog.dismiss();
                new AlertDialog.Builder(getActivity()).setTitle("Something went wrong").setMessage("Please try again...").setNegativeButton(android.R.string.ok, null).show();
            }
        });
    }

    /**
     * Only a resolvable failure is handled: its resolution is launched as the system dialog that
     * turns location on, and the answer comes back in onSettingsResult. Other failures end the
     * flow with no message.
     */
    private void onLocationFailed(Exception e) {

        if (e instanceof ResolvableApiException) {
            ResolvableApiException resolvable = (ResolvableApiException) e;
            IntentSenderRequest.Builder requestBuilder = new IntentSenderRequest.Builder(resolvable.getResolution());

            settingsLauncher.launch(requestBuilder.build());
        }
    }


    /**
     * The horizontal bar is padded with the theme's dialogPreferredPadding so it lines up with the
     * dialog text. Dismissing the dialog for any reason, including cancel, runs stopGpsListening,
     * which clears isListeningGps and stops the request, so a location that arrives later is
     * ignored.
     */
    private void showGpsProgressDialog() {
        ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(R.attr.dialogPreferredPadding, typedValue, true);
        int padding = TypedValue.complexToDimensionPixelSize(typedValue.data, getContext().getResources().getDisplayMetrics());

        progressBar.setPadding(padding, 0, padding, 0);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams(params);
        gpsDialog = new AlertDialog.Builder(getActivity()).setTitle("GPS Attendance").setMessage("Finding your current location...").setView(progressBar).setNegativeButton(android.R.string.cancel, null).setOnDismissListener(this::stopGpsListening).show();
        isListeningGps = true;
        TextView tvTitle = gpsDialog.findViewById(R.id.alertTitle);
        tvTitle.setTypeface(AppUtils.boldTypeface);

        TextView message = gpsDialog.findViewById(android.R.id.message);
        message.setTypeface(AppUtils.mediumTypeface);
    }

    /**
     * A location that arrives after the progress dialog was closed is ignored. A mock location
     * ends the flow with a warning. Otherwise a confirm dialog offers CHECK-OUT when checked in
     * and CHECK-IN when not. Its positive button records the attendance and its neutral button
     * opens the coordinates on a map.
     */
    private void onGpsLocationCaptured(LocationRecord record) {
        Log.d(TAG, "onGpsLocationCaptured: ");
        if (!isListeningGps) return;
        Log.d(TAG, "onGpsLocationCaptured: was listening");
        if (gpsDialog != null)
            gpsDialog.dismiss();
        if (record.isMockLocation()) {
            AppCompatDialog alert = new AlertDialog.Builder(gpsDialog.getContext()).setTitle("GPS Attendance").setMessage("We detected a mock location app on your phone. Please stop or uninstall the app and retry").setPositiveButton(android.R.string.ok, null).show();
            TextView tvTitle = alert.findViewById(R.id.alertTitle);
            tvTitle.setTypeface(AppUtils.boldTypeface);
            TextView message = alert.findViewById(android.R.id.message);
            message.setTypeface(AppUtils.mediumTypeface);
            return;
        }
        // The direction is fixed from isCheckedIn when the location arrives, and the button label
        // s follows it: ENTRY gives CHECK-IN, EXIT gives CHECK-OUT.
        ScanDirection direction = (isCheckedIn ? ScanDirection.EXIT : ScanDirection.ENTRY);
        double a0 = record.getLatitude();
        double b0 = record.getLongitude();
        String s = (direction == ScanDirection.ENTRY ? "CHECK-IN" : direction == ScanDirection.EXIT ? "CHECK-OUT" : "MARK LOCATION");

        AlertDialog ca = new AlertDialog.Builder(gpsDialog.getContext()).setTitle("GPS Attendance").setMessage("Location captured. You can ensure the location and " + s + ".\nOr press cancel and try again").setNegativeButton(android.R.string.cancel, null).setPositiveButton(s, (di, i) -> onGpsAttendanceConfirmed(direction, record, di, i)).setNeutralButton("Show on map", null).create();
        // AlertDialog buttons only exist after the dialog is shown, so the neutral listener is set
        // in the show listener. A listener set through getButton also keeps the dialog open after
        // the map opens.
        ca.setOnShowListener(d -> setupMapDialog(ca, a0, b0, d));
        ca.show();
    }

    private static void setupMapDialog(AlertDialog ca, double a0, double b0, DialogInterface d) {
        TextView tvTitle = ca.findViewById(R.id.alertTitle);
        tvTitle.setTypeface(AppUtils.boldTypeface);
        TextView message = ca.findViewById(android.R.id.message);
        message.setTypeface(AppUtils.mediumTypeface);
        ca.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> openMaps(a0, b0, ca, v));
    }

    /**
     * Tries a geo: URI first. When no installed app handles it, ActivityNotFoundException is
     * caught and the same coordinates are opened as a web map search instead.
     */
    private static void openMaps(double a0, double b0, AlertDialog ca, View v) {

        try {
            Uri gmmIntentUri = Uri.parse("geo:" + a0 + "," + b0 + "?q=" + a0 + "," + b0);
            final Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            ca.getContext().startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + a0 + "," + b0);
            final Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            ca.getContext().startActivity(mapIntent);
        }
    }

    /**
     * Runs in order: the success log, the local Realm write, the upload of the location record,
     * then the code 10 notification. update() turns that code into the GPS result sheet and a list
     * refresh.
     */
    private void onGpsAttendanceConfirmed(ScanDirection direction, LocationRecord record, DialogInterface di, int i) {
        sendErrorLog("info","SUCCESS");
        saveAttendance(direction);
        SmartAccessSession.locationSdk.locationTracker.postLocation(record);
        broadcastAttendance(direction);
    }

    /**
     * executeTransaction runs logGpsAccess synchronously on this thread and commits when it
     * returns.
     */
    public void saveAttendance(ScanDirection direction) {
        realm.executeTransaction(transactionRealm -> logGpsAccess(direction, transactionRealm));
    }

    /**
     * After an entry the button offers CHECK-OUT and after an exit CHECK-IN. The direction name
     * goes into EXTRA_DIRECTION for onGpsDirection, which reads it back with valueOf.
     */
    private void broadcastAttendance(ScanDirection direction) {
        Bundle data = new Bundle();
        if (direction == ScanDirection.ENTRY) {
            gpsButton.setText("CHECK-OUT");
            attendanceLabel = "CHECK-OUT";
        } else if (direction == ScanDirection.EXIT) {
            gpsButton.setText("CHECK-IN");
            attendanceLabel = "CHECK-IN";
        }
        data.putString("EXTRA_DIRECTION", direction.toString());
        AppUtils.configService.setResultAndNotify(10, data);
    }

    /**
     * The permission prompt appears only when neither location permission is granted; with either
     * one granted the flow goes straight to the settings check.
     */
    private void requestLocationPermission() {

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationPermissionLauncher.launch(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }
            );

        } else {

            requestLocationUpdates();
        }
    }

    private void requestLocationUpdates() {

        // The builder takes a priority and an interval in milliseconds. The request is used here
        // only to check the device's location settings; the capture itself is made by the location
        // SDK in startGpsCapture.
        LocationRequest request = new LocationRequest.Builder(100, 6000L).build();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request).setAlwaysShow(true);

        Task<LocationSettingsResponse> locationSettings = LocationServices.getSettingsClient(getContext()).checkLocationSettings(builder.build());

        locationSettings.addOnSuccessListener(this::onLocationSettingsOk);
        locationSettings.addOnFailureListener(this::onLocationFailed);
    }


    /**
     * Any progress dialog still showing is closed first, so progressDialog tracks only the latest
     * unlock. The dialog cannot be cancelled by the user; DoorOpenedTask, DoorErrorTask,
     * onAccessGranted and onAccessResult close it or make it closable.
     */
    private void showUnlockProgress(final AccessPoint accessPoint) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("Unlock " + accessPoint.getName());
        progressDialog.setMessage("Contacting server ...");
        progressDialog.setLoading(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        accessManager.remoteUnlock(String.valueOf(accessPoint.getAccessPointId()), new DoorUnlockCallback(this, accessPoint));
    }

    private void onUnlockConfirmed(AccessPoint accessPoint, DialogInterface d, int i) {
        showUnlockProgress(accessPoint);
    }

    /**
     * Reached from SDK failure callbacks that can arrive after the fragment has left, hence the
     * guard before building the dialog; confirming runs showUnlockProgress.
     */
    private void confirmRemoteUnlock(final AccessPoint accessPoint) {
        if (getActivity() == null || !isAdded()) return;
        AppCompatDialog alert = new AlertDialog.Builder(getActivity()).setTitle("Remote Unlock").setMessage("Do you want to open " + accessPoint.getName() + "?").setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, (d, v) -> onUnlockConfirmed(accessPoint, d, v)).show();
        TextView tvTitle = alert.findViewById(R.id.alertTitle);
        tvTitle.setTypeface(AppUtils.boldTypeface);
        TextView message = alert.findViewById(android.R.id.message);
        message.setTypeface(AppUtils.mediumTypeface);

    }

    /**
     * Rebuilds the shown list from the given access points. Without a site filter all are shown.
     * With one, siteIds collects each distinct site id before filtering, and only points on that
     * site or on site 0 are kept. For filter 4 and points on sites 4, 0 and 9, two points stay and
     * the listener receives [4, 0, 9]. The list is then sorted by name.
     */
    public void showBarriers(List<AccessPoint> accessPoints) {
        uiHandler.removeCallbacksAndMessages(null);
        barriers.clear();

        Log.e(TAG, "onItemSelected updating list " + accessPoints.size() + " " + siteFilterId + " ");
        if (siteFilterId == 0) {
            barriers.addAll(accessPoints);
        } else {
            siteIds.clear();
            for (AccessPoint barrier : accessPoints) {
                Log.e(TAG, "Access point site Id " + barrier.getSiteId());
                if (!siteIds.contains(barrier.getSiteId()))
                    siteIds.add(barrier.getSiteId());
                if (barrier.getSiteId() == siteFilterId || barrier.getSiteId() == 0) {
                    barriers.add(barrier);
                }
            }
            if (accessPointListener != null) {
                Log.e(TAG, "All Barriers listener-------->  " + barriers.size());
                accessPointListener.onSiteIdsChanged(siteIds);
            }
        }
        Collections.sort(barriers, new Comparator<AccessPoint>() {
            @Override
            public int compare(AccessPoint o1, AccessPoint o2) {
                NaturalOrderComparator noc = new NaturalOrderComparator();
                return noc.compare(o1.getName(), o2.getName());
            }
        });

        // Expired access takes precedence and shows the expiry text even when points were kept;
        // otherwise an empty list shows the no-permissions text. The session must be held here,
        // since its expiry is read without a null check.
        if(session.isAccessExpired()){
            Log.d(TAG, "CalledupdateList: Called");
            emptyText.setText("Your access permissions to access points have expired. To renew the access permissions, please contact the organisation Admin");
            barrierList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        else if(barriers.size()==0) {
            barrierList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            Log.d(TAG, "CalledupdateList: No permission have been granted");
            emptyText.setText("No Permissions have been Granted");

        }else {
            barrierList.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
        barrierAdapter.notifyDataSetChanged();
}
/**
 * With a stored DailyStatus row, both states come from it and are cached in ConfigStore under the
 * org-user id. With no row the cached pair is used, and with no context both count as not inside.
 * Only the exact text inside counts, so any other value or null gives false. status sets wasInside
 * and geoStatus sets isCheckedIn.
 */
public void updateAttendanceStatus(DailyStatus attendance) {
    Log.d(TAG, "updateAttendanceStatus");
    if (attendance != null) {
        wasInside = "inside".equals(attendance.getStatus());
        isCheckedIn = "inside".equals(attendance.getGeoStatus());
        if (isCheckedIn) {
            gpsButton.setText("CHECK-OUT");
            attendanceLabel = "CHECK-OUT";
        } else {
            gpsButton.setText("CHECK-IN");
            attendanceLabel = "CHECK-IN";
        }

        if (getContext() != null) ConfigStore.getInstance(getContext()).savePair(session.getUserInfo().getOrgUserId(),attendance.getStatus(),attendance.getGeoStatus());
    } else {
        boolean inside;
        if (getContext() != null) {
            isCheckedIn = ConfigStore.getInstance(getContext()).getPairSecond(session.getUserInfo().getOrgUserId()).equals("inside");
            inside = ConfigStore.getInstance(getContext()).getPairFirst(session.getUserInfo().getOrgUserId()).equals("inside");
        } else {
            inside = false;
            isCheckedIn = false;
        }
        wasInside = inside;
        if (isCheckedIn) {

            gpsButton.setText("CHECK-OUT");
            attendanceLabel = "CHECK-OUT";
        } else {
            gpsButton.setText("CHECK-IN");
            attendanceLabel = "CHECK-IN";
        }
    }
    // The door status, not the GPS status, decides the adapter's enabled state.
    barrierAdapter.setEnabled(wasInside);
}

    /**
     * The no-mobile-access notice shows whenever mobile unlock is off; the device-mismatch notice
     * shows when a session is held and the account reports a mismatch.
     */
    public void updateMobileAccessUi(UserAccount account) {
        Log.d(TAG, "updateMobileAccessUi: " + account.getUserInfo().isDeviceLockMismatch());
        if (!account.getUserInfo().getUnlockSettings().isMobile())
            noMobileAccessLayout.setVisibility(View.VISIBLE);
        else noMobileAccessLayout.setVisibility(View.GONE);

        if (session != null && account.getUserInfo().isDeviceLockMismatch())
            deviceMismatchLayout.setVisibility(View.VISIBLE);
        else deviceMismatchLayout.setVisibility(View.GONE);
    }

    private void setGpsCardVisible(boolean visible) {
        gpsCard.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    public void collapseSheet() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        tintView.setVisibility(View.GONE);
    }

    /**
     * Sends the open command with the id as a decimal string and the direction as a byte; results
     * arrive on an AttendanceCallback that carries this access point.
     */
    private void sendDoorCommand(AccessPoint accessPoint, ScanDirection direction) {
        // 1 = entry, 2 = exit, 0 = no direction
        int directionType = direction == ScanDirection.ENTRY ? 1 : direction == ScanDirection.EXIT ? 2 : 0;
        accessManager.openButton(new Integer(accessPoint.getAccessPointId()).toString(), (byte) directionType, new AttendanceCallback(this, accessPoint));
    }


    /**
     * Records the tapped point for the door callback, then sends the command. A RuntimeException
     * thrown synchronously by openButton leads to a remote-unlock offer when the point allows it,
     * otherwise to a warning snackbar with the message. An IllegalArgumentException from building
     * the snackbar is swallowed. Nothing is sent for a null access point.
     */
    private void onBarrierAction(AccessPoint accessPoint, TextView sheetStatus, ScanDirection scanDirection) {
        pendingBarrier = accessPoint;
        if (pendingBarrier != null)
            try {

                sendDoorCommand(accessPoint, scanDirection);
            } catch (RuntimeException e) {
                if (accessPoint.hasRemoteAccessPermission()) {
                    confirmRemoteUnlock(accessPoint);
                } else {
                    if (getActivity() == null || getView() == null) return;
                    SnackbarFactory snackbarFactory = new SnackbarFactory();
                    try {
                        snackbarFactory.createWarningSnackbar(getActivity(), getView(), e.getMessage()).show();
                    } catch (IllegalArgumentException exception) {

                    }
                }
            }
    }


    private void onBarrierResultsChanged(RealmResults<DoorState> result) {
        barrierAdapter.notifyDataSetChanged();
    }

    /**
     * first(null) gives null when the org has no row, which makes updateAttendanceStatus fall back
     * to the cached pair.
     */
    private void onAttendanceResultsChanged(RealmResults<DailyStatus> result) {
        updateAttendanceStatus(result.first(null));
    }

    /**
     * session is stored first because showBarriers, updateAttendanceStatus and the attendance
     * writers read it; a null account clears it and leaves the screen as it was. The DailyStatus
     * query is rebuilt for the account's organisation, dropping the old listener. It is applied at
     * once, so the button is right before any change arrives.
     */
    private void onSessionChanged(UserAccount account) {
        session = account;
        if (account == null) return;
        updateMobileAccessUi(account);
        showBarriers(account.getAccessPoints());
        if (attendanceResults != null) attendanceResults.removeAllChangeListeners();
        attendanceResults = realm.where(DailyStatus.class).equalTo("organisationId", account.getOrgId()).findAll();
        attendanceResults.addChangeListener(this::onAttendanceResultsChanged);
        updateAttendanceStatus(attendanceResults.first(null));
        Log.d(TAG, "mobile access : " + account.getUnlockSettings().isMobile());
        // The GPS card shows only when the user has GPS, the organisation has geo check-in on,
        // mobile unlock is allowed and access has not expired.
        setGpsCardVisible(account.getUserInfo() != null && account.getUserInfo().isGps() && account.geoSettingsValue().isGeoCheckInEnabled() && account.getUserInfo().getUnlockSettings().isMobile() && !account.isAccessExpired());
    }

    /**
     * Runs inside saveAttendance's transaction. EXIT maps to outside and any other direction to
     * inside. The org's row gets a new date and geoStatus, or a new row is made whose door status
     * comes from the cached pair, so the door status kept by AttendanceUpdateTask is left as it
     * was.
     */
    private void logGpsAccess(ScanDirection scanDirection, Realm transactionRealm) {
        String status;
        if (ScanDirection.EXIT == scanDirection) {
            status = "outside";
        } else {
            status = "inside";
        }
        DailyStatus dailyStatus = transactionRealm.where(DailyStatus.class).equalTo("organisationId", session.getOrgId()).findFirst();
        if (dailyStatus == null) {
            dailyStatus = new DailyStatus(session.getOrgId(), new Date(), ConfigStore.getInstance(getContext()).getPairFirst(session.getUserInfo().getOrgUserId()), status);
        } else {
            dailyStatus.setForDate(new Date());
            dailyStatus.setGeoStatus(status);
        }

        // Inserts the newly built row, or writes back the found row, which was already changed in
        // place inside the transaction.
        transactionRealm.copyToRealmOrUpdate(dailyStatus);
        Log.d(GpsLogger.class.getSimpleName(), "logGpsAccess: currentStatus" + status);
    }


    /**
     * The bar starts hidden and appears once the request is sent. The positive button gets a null
     * listener here and is rebound in the show listener, so pressing OK sends the request without
     * closing the dialog.
     */
    public void showMobileLockRequestDialog() {
        ProgressBar progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        theme.resolveAttribute(R.attr.dialogPreferredPadding, typedValue, true);
        int padding = TypedValue.complexToDimensionPixelSize(typedValue.data, getContext().getResources().getDisplayMetrics());

        progressBar.setPadding(padding, 0, padding, 0);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams(params);
        progressBar.setVisibility(View.GONE);

        AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setTitle("Send phone change request").setMessage("By continuing a request will be sent to the admin to approve your new mobile device").setView(progressBar).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, null).create();

        alertDialog.setOnShowListener(d -> bindLockRequestButton(alertDialog, progressBar, d));
        alertDialog.show();

    }

    private void bindLockRequestButton(AlertDialog dialog, ProgressBar progressBar, DialogInterface d) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> sendDeviceLockRequest(dialog, progressBar, v));
    }

    /**
     * Closing the dialog in any way cancels calibration, rechecks the banner and clears
     * accessDialog, which lets onDevicesScanned show the banner again. The banner is hidden while
     * the dialog is open, and retry starts calibration through connectAccessManager. Once shown,
     * the window is set to full width, wrapped height and a 0.8 dim.
     */
    private void showAccessDialog() {
        CalibrationDialog dialog = new CalibrationDialog(getActivity());
        accessDialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                accessManager.cancelCalibration();
                refreshCalibrationView();
                accessDialog = null;
                Log.d(TAG, "onDismiss : ");
            }
        });
        setCalibrationVisible(false);
        dialog.setRetryListener(v -> connectAccessManager(dialog, v));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.8f;
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);

    }

    private void onCalibrationClick(View v) {

        showAccessDialog();
    }


    /**
     * Hides the banner only when there is no session or it has no access points; otherwise the
     * banner stays as it is until the next scan decides.
     */
    public void refreshCalibrationView() {
        Log.d(TAG, "updateCalibrationView");
        if (session != null && session.getAccessPoints().size() != 0) {
            return;
        }
        setCalibrationVisible(false);
    }

    /**
     * Reads the current account straight from the LiveData, so an account must be held when code 9
     * or 10 arrives.
     */
    private void refreshBarriers() {
        showBarriers(SessionManager.getInstance().getUserAccount().getValue().getAccessPoints());
    }

    /**
     * Shows the banner for the first available device whose access point needs calibration or
     * recalibration, but only while the SDK is ready, not calibrating and no calibration dialog is
     * open. That device and its state become the calibration target. The other cases hide the
     * banner. For devices A (unavailable) and B (available, needing calibration), A is skipped and
     * B is chosen.
     */
    private void onDevicesScanned(List<ScannedDevice> list) {
        if (list.size() == 0) {
            setCalibrationVisible(false);
            return;
        }

        if (!accessManager.isReady() || barrierStore == null) {
            setCalibrationVisible(false);
            return;
        }

        if (accessManager.isCalibrating()) {
            setCalibrationVisible(false);
            return;
        }

        for (ScannedDevice device : list) {
            if (!device.available) continue;

            AccessPointState barrier = barrierStore.getAccessPointState(device.accessPointId);

            if (barrier != null && (barrier.needsCalibration || barrier.needsRecalibration)) {
                selectedBarrier = barrier;
                selectedDevice = device;


                if (accessDialog != null && accessDialog.isShowing()) {
                    setCalibrationVisible(false);
                } else {
                    setCalibrationVisible(true);
                }
                return;
            }
        }
        setCalibrationVisible(false);
    }

    /**
     * Each handler is posted to mainHandler, so it runs on the main thread whichever thread
     * notifies. Code 7 shows an access-granted sheet, 8 a result status, 10 the GPS result
     * followed by a list refresh, and 9 a list refresh alone; other codes are ignored. The
     * observable is cast to ResultNotifier, so only that type may notify this observer.
     */
    @Override
    public void update(Observable observable, Object data) {
        ResultNotifier notifier = (ResultNotifier) observable;
        switch (notifier.getCode()) {
            case 7:
                mainHandler.post(() -> onAccessGranted(notifier));
                return;
            case 8:
                mainHandler.post(() -> onAccessResult(notifier));
                return;
            case 10:
                mainHandler.post(() -> onGpsDirection(notifier));
                // falls through to refresh the list as well
            case 9:
                mainHandler.post(() -> refreshBarriers());
                return;
            default:
                return;
        }
    }

    /**
     * Skipped while the calibration dialog is open. The sheet is named from the stored policy, and
     * single-unit attendance policies turn the entry or exit direction into Checked In or Checked
     * Out. With no matching policy the name text keeps its previous value and the message says
     * Access Granted. Any unlock progress dialog is closed last.
     */
    private void onAccessGranted(ResultNotifier notifier) {

        if (accessDialog != null && accessDialog.isShowing()) return;

        final int accessPointId = notifier.getBundle().getInt("EXTRA_BARRIER_ID");
        String direction = notifier.getBundle().getString("EXTRA_DIRECTION");

        String statusText = "Access Granted";
        successAnimation.setVisibility(View.VISIBLE);
        sheetMessage.setVisibility(View.VISIBLE);
        failureMessage.setVisibility(View.GONE);
        failureIcon.setVisibility(View.GONE);
        failureSheetMessage.setVisibility(View.GONE);
        AccessPolicy accessPermission = findBarrierById(accessPointId);
        if (accessPermission != null) {
            sheetBarrierName.setText(accessPermission.getAccessBarrier().getName());
            if (accessPermission.isSingleUnitAttendance()) {
                if ("entry".equals(direction)) {
                    statusText = "Checked In";
                } else if ("exit".equals(direction)) {
                    statusText = "Checked Out";
                } else {
                    statusText = "Access Granted";
                }
            }
        }
        sheetMessage.setText(statusText);
        if (sheetBehavior.getState() != 3) {
            AppUtils.vibrate2(getActivity());
            successAnimation.playAnimation();
        }
        expandSheet();
        mainHandler.removeCallbacks(collapseSheetRunnable);
        mainHandler.postDelayed(collapseSheetRunnable, 1500);

        mainHandler.removeCallbacks(hideRunnable);

        if (progressDialog != null) progressDialog.dismiss();

    }

    /**
     * success closes the progress dialog and shows the sheet only when a policy matches. error and
     * any other status turn an open progress dialog into a closable message with an Ok button, or,
     * with no dialog open, show a warning snackbar while the view exists. A null status changes
     * nothing.
     */
    private void onAccessResult(ResultNotifier notifier) {
        mainHandler.removeCallbacks(timeoutRunnable);
        final int accessPointId = notifier.getBundle().getInt("EXTRA_BARRIER_ID");
        String status = notifier.getBundle().getString("EXTRA_STATUS");

        if (status != null)
            switch (status) {
                case "success":
                    if (progressDialog != null) progressDialog.dismiss();
                    AccessPolicy accessPermission = findBarrierById(accessPointId);
                    if (accessPermission != null) {
                        successAnimation.setVisibility(View.VISIBLE);
                        sheetMessage.setVisibility(View.VISIBLE);
                        failureMessage.setVisibility(View.GONE);
                        failureIcon.setVisibility(View.GONE);
                        failureSheetMessage.setVisibility(View.GONE);
                        sheetBarrierName.setText(accessPermission.getAccessBarrier().getName());
                        sheetMessage.setText("Access Granted");
                        if (sheetBehavior.getState() != 3) {
                            AppUtils.vibrate2(getActivity());
                            successAnimation.playAnimation();
                        }
                        expandSheet();
                        mainHandler.removeCallbacks(collapseSheetRunnable);
                        mainHandler.postDelayed(collapseSheetRunnable, 1500);
                    }

                    break;
                case "error":

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setLoading(false);
                        progressDialog.setMessage(notifier.getBundle().getString("EXTRA_MESSAGE"));
                        progressDialog.setPositiveButton("Ok", null);
                        progressDialog.setCancelable(true);
                        progressDialog.setCanceledOnTouchOutside(true);
                        break;
                    }
                    if (getActivity() == null || getView() == null) return;
                    SnackbarFactory snackbarFactory = new SnackbarFactory();
                    try {
                        Snackbar errorSnackbar = snackbarFactory.createWarningSnackbar(getActivity(), getView(), notifier.getBundle().getString("EXTRA_MESSAGE"));
                        errorSnackbar.show();
                    } catch (IllegalArgumentException exception) {

                    }


                    break;
                default:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setLoading(false);
                        progressDialog.setMessage("Unknown error occurred");
                        progressDialog.setPositiveButton("Ok", null);
                        progressDialog.setCancelable(true);
                        progressDialog.setCanceledOnTouchOutside(true);
                        break;
                    }

                    if (getActivity() == null || getView() == null) return;
                    SnackbarFactory unknownErrorFactory = new SnackbarFactory();
                    try {
                        Snackbar unknownSnackbar = unknownErrorFactory.createWarningSnackbar(getActivity(), getView(), "Unknown error occurred");
                        unknownSnackbar.show();
                    } catch (IllegalArgumentException exception) {

                    }

                    break;
            }
    }

    private void onGpsDirection(ResultNotifier notifier) {

        sheetBarrierName.setText("GPS Attendance");
        successAnimation.setVisibility(View.VISIBLE);
        sheetMessage.setVisibility(View.VISIBLE);
        failureMessage.setVisibility(View.GONE);
        failureIcon.setVisibility(View.GONE);
        failureSheetMessage.setVisibility(View.GONE);

        // broadcastAttendance writes the enum's toString into the extra. Upper-casing lets valueOf
        // accept a lower-case name; a missing extra gives an empty string, for which valueOf
        // throws IllegalArgumentException.
        ScanDirection scanDirection = ScanDirection.valueOf(notifier.getBundle().getString("EXTRA_DIRECTION", "").toUpperCase());

        // Accessed is shown for any direction that is neither ENTRY nor EXIT.
        String statusText = "Accessed";
        if (scanDirection == ScanDirection.ENTRY) {
            statusText = "Checked In";
        } else if (scanDirection == ScanDirection.EXIT) {
            statusText = "Checked Out";
        }

        sheetMessage.setText(statusText);
        if (sheetBehavior.getState() != 3) {
            AppUtils.vibrate2(getActivity());
            successAnimation.playAnimation();
        }
        expandSheet();
        mainHandler.removeCallbacks(collapseSheetRunnable);
        mainHandler.postDelayed(collapseSheetRunnable, 1500);

    }

    /**
     * Dismiss listener of the GPS progress dialog; clearing the flag makes onGpsLocationCaptured
     * ignore a late location.
     */
    private void stopGpsListening(DialogInterface dialog) {
        isListeningGps = false;
        SmartAccessSession.locationSdk.locationTracker.stopPending(locationRequest);
    }

    private void showErrorDialog(RuntimeException e) {
        new AlertDialog.Builder(getContext()).setMessage(e.getMessage()).setPositiveButton(android.R.string.ok, null).create().show();
    }

    /**
     * Holds the fragment and the dialog explicitly because it is a static class. Both handlers
     * drop the result if the fragment has left, and otherwise move to the UI thread.
     */
    private static class AccessDialogCallback implements SuccessCallback {
        final AllBarriersFragment fragment;
        final CalibrationDialog dialog;

        AccessDialogCallback(AllBarriersFragment fragment, CalibrationDialog dialog) {
            this.fragment = fragment;
            this.dialog = dialog;
        }

        @Override
        public void onSuccess() {
            if (!fragment.isAdded() || fragment.getActivity() == null) return;

            fragment.getActivity().runOnUiThread(new DismissDialogTask(this));
        }

        @Override
        public void onFailure(final Exception e) {
            if (!fragment.isAdded() || fragment.getActivity() == null) return;

            fragment.getActivity().runOnUiThread(new ShowErrorTask(this, e));
        }
    }

    /**
     * Shows success in the dialog and closes it 2000 ms later. Closing runs the dismiss listener
     * from showAccessDialog, which cancels calibration on the access service and rechecks the
     * banner.
     */
    private static class DismissDialogTask implements Runnable {
        final AccessDialogCallback callback;

        DismissDialogTask(AccessDialogCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.dialog.showSuccess();
            callback.fragment.mainHandler.postDelayed(callback.dialog::dismiss, 2000);
        }
    }

    /**
     * Leaves the dialog open with the error text, so the user can retry from it.
     */
    private static class ShowErrorTask implements Runnable {
        final AccessDialogCallback callback;
        final Exception e;

        ShowErrorTask(AccessDialogCallback callback, Exception e) {
            this.callback = callback;
            this.e = e;
        }

        @Override
        public void run() {
            callback.dialog.showError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Result of remoteUnlock. Failures are logged before the attachment check, so they are
     * recorded even after the fragment has left.
     */
    private static class DoorUnlockCallback implements UnlockCallback {
        final AllBarriersFragment fragment;

        final AccessPoint accessPoint;

        DoorUnlockCallback(AllBarriersFragment fragment, AccessPoint accessPoint) {
            this.fragment = fragment;
            this.accessPoint = accessPoint;
        }

        @Override
        public void onSuccess(String message) {
            if (!fragment.isAdded() || fragment.getActivity() == null) return;
            fragment.getActivity().runOnUiThread(new DoorOpenedTask(this));
        }

        @Override
        public void onFailure(final Exception e) {

            Log.d(TAG, "iiionFailure: Exception: " + e.getLocalizedMessage());

            if (!fragment.isAdded() || fragment.getActivity() == null) return;

            fragment.getActivity().runOnUiThread(new DoorErrorTask(this, e));
        }
    }

    /**
     * Closes the dialog from showUnlockProgress and then posts the success sheet; postSuccessSheet
     * checks attachment again and posts once more.
     */
    private static class DoorOpenedTask implements Runnable {
        final DoorUnlockCallback callback;

        DoorOpenedTask(DoorUnlockCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.fragment.progressDialog.dismiss();
            callback.fragment.postSuccessSheet(callback.accessPoint.getName(), callback.fragment.getString(R.string.door_opened));
        }
    }

    /**
     * Shows the error as a toast and closes the unlock progress dialog.
     */
    private static class DoorErrorTask implements Runnable {
        final DoorUnlockCallback callback;
        final Exception e;

        DoorErrorTask(DoorUnlockCallback callback, Exception e) {
            this.callback = callback;
            this.e = e;
        }

        @Override
        public void run() {
            Toast.makeText(callback.fragment.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            callback.fragment.progressDialog.dismiss();
        }
    }

    /**
     * Result of openButton. It carries the tapped access point, so its failure path uses that
     * point rather than pendingBarrier. The failure handling matches the door callback's, except
     * that unauthorised code 4 errors go through postInfoSheet.
     */
    private static class AttendanceCallback implements callbacks.AttendanceCallback {
        final AllBarriersFragment fragment;
        final AccessPoint accessPoint;

        AttendanceCallback(AllBarriersFragment fragment, AccessPoint accessPoint) {
            this.fragment = fragment;
            this.accessPoint = accessPoint;
        }

        @Override
        public void onDeviceFound(String s, String s1) {
            Log.d(TAG, "device found");
        }

        @Override
        public void onAccessGranted(String accessPointId, String message, byte direction) {
            if (!fragment.isAdded() || fragment.getActivity() == null) return;

            fragment.getActivity().runOnUiThread(new AttendanceUpdateTask(this, direction));

        }

        @Override
        public void onFailure(final Exception e) {
            Log.d(TAG, "wwonFailure: Error: " + e.getLocalizedMessage());
            Log.d(TAG, String.valueOf(e.getLocalizedMessage()));
            e.printStackTrace();
            JSONObject userInfo;
            if (e instanceof RenviniaACServiceException) {
                RenviniaACServiceException ex = (RenviniaACServiceException) e;
                Log.d(TAG, "wwonFailure: getDomain: " + ex.getDomain());
                Log.d(TAG, "wwonFailure: getCode: " + ex.getCode());

                if (ex.getDomain().equals("UnauthorisedError")) {
                    if (ex.getCode() == 4) {
                        int accessPointId;
                        String accessPointName = null;
                        try {
                            userInfo = ex.getUserInfo();
                            JSONObject customKeys = userInfo.getJSONObject("customKeys");
                            Log.d(TAG, "wwonFailure: userInfo: " + userInfo);
                            Log.d(TAG, "wwonFailure: customKeys: " + customKeys);
                            accessPointId = customKeys.getInt("accessPointId");
                            // As in the door callback, the name comes from the displayed list and
                            // stays null for a point that is filtered out.
                            for (int i = 0; i < fragment.barriers.size(); i++) {
                                Log.d(TAG, "wwonFailure: Barriers: " + fragment.barriers.get(i).getAccessPointId());
                                if (accessPointId == fragment.barriers.get(i).getAccessPointId())
                                    accessPointName = fragment.barriers.get(i).getName();
                            }

                        } catch (Exception exception) {
                            Log.d(TAG, "wwonFailure: Exception: " + exception.getLocalizedMessage());
                        }

                        Log.d(TAG, "wwonFailure: rootCause: " + ex.getCause());
                        if (ex.getCause() instanceof RenviniaACServiceException) {
                            ex = (RenviniaACServiceException) ex.getCause();
                            Log.d(TAG, "wwonFailure: Domain: " + ex.getDomain());
                            Log.d(TAG, "wwonFailure: Code: " + ex.getCode());
                            String message = ErrorMessageLookup.getErrorMessage(fragment.getActivity(), ex.getDomain(), ex.getCode());
                            Log.d(TAG, "wwonFailure: Message: " + message);
                            if (message != null) {
                                Log.d(TAG, "wwonFailure: AccessPointName: " + accessPointName);
                                fragment.postInfoSheet(accessPointName, message);
                                return;
                            }
                        }
                        fragment.postInfoSheet(accessPointName, ex.getMessage());
                        return;
                    }
                } else {
                    if (accessPoint.hasRemoteAccessPermission() && (accessPoint.getCustomAttributeValue("attendanceOnly", boolean.class) == null || !accessPoint.getCustomAttributeValue("attendanceOnly", boolean.class))) {
                        fragment.confirmRemoteUnlock(accessPoint);
                        return;
                    }
                    if (!fragment.isVisible) return;
                }
            } else {
                if (accessPoint.hasRemoteAccessPermission() && (accessPoint.getCustomAttributeValue("attendanceOnly", boolean.class) == null || !accessPoint.getCustomAttributeValue("attendanceOnly", boolean.class))) {
                    fragment.confirmRemoteUnlock(accessPoint);
                    return;
                }
                if (!fragment.isVisible) return;
            }

            Toast.makeText(fragment.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Direction 0 is a plain opening with the door_opened text. 1 records inside with Checked in,
     * and any other non-zero value records outside with Checked out. The status is written before
     * the sheet is posted, and the listener on attendanceResults then runs updateAttendanceStatus
     * for the new row.
     */
    private static class AttendanceUpdateTask implements Runnable {
        final AttendanceCallback callback;
        final byte direction;

        AttendanceUpdateTask(AttendanceCallback callback, byte direction) {
            this.callback = callback;
            this.direction = direction;
        }

        @Override
        public void run() {
            String message = callback.fragment.getString(R.string.door_opened);
            if (direction != 0) {
                String attendance;
                if (direction == 1) {
                    message = "Checked in";
                    attendance = "inside";
                } else {
                    message = "Checked out";
                    attendance = "outside";
                }
                callback.fragment.realm.executeTransaction(transactionRealm -> recordAttendance(attendance, transactionRealm));
            }

            callback.fragment.postSuccessSheet(callback.accessPoint.getName(), message);
        }

        /**
         * Counterpart of logGpsAccess for the door side: the org's row gets a new date and status,
         * or a new row is made whose GPS status comes from the cached pair.
         */
        private void recordAttendance(String attendance, Realm transactionRealm) {
            int orgId = callback.fragment.session.getOrgId();
            DailyStatus status = transactionRealm.where(DailyStatus.class).equalTo("organisationId", orgId).findFirst();
            if (status == null) {
                status = new DailyStatus(orgId, new Date(), attendance, ConfigStore.getInstance(callback.fragment.getContext()).getPairSecond(callback.fragment.session.getUserInfo().getOrgUserId()));
            } else {
                status.setForDate(new Date());
                status.setStatus(attendance);
            }

            callback.fragment.realm.copyToRealmOrUpdate(status);
        }

    }

}
