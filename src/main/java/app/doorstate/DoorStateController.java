/*
 * Lets the user pick a door state for an access point and applies it, trying the access SDK over
 * Bluetooth first and the cloud API second. showDoorStateDialog builds the dialog and fills the
 * view fields, selectedState and the SDK service that every later method reads, so it must run
 * first. Save calls changeViaBluetooth. With permissions it sends through sendDoorState and falls
 * back to changeViaCloud on failure; without them it goes straight to the cloud, and a cloud
 * failure then asks for permissions and retries via the SDK. Either success records the new state
 * and shows DoorStateDoneDialog.
 */
package app.doorstate;

import app.access.AccessDataUpdater;
import app.access.ApiClient;
import app.access.BluetoothPermissionFlow;
import app.access.ConfigStore;
import app.access.SmartAccessSession;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.pelnetro.smartaccess.R;
import com.pelnetro.smartaccesssdk.errors.RenviniaACServiceException;
import com.tiper.MaterialSpinner;

import api.AccessService;

import callbacks.DoorStateCallback;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.AccessPoint;

import app.main.ErrorMessageLookup;

public class DoorStateController {

    /**
     * The SDK access service, fetched in showDoorStateDialog and used by sendDoorState.
     */
    private AccessService bleDevice;
    TextView titleView;
    TextView descriptionView;
    int selectedPosition;
    String selectedState;
    MaterialSpinner stateSpinner;
    public AlertDialog dialog;
    TextView modeDescView;
    MaterialButton cancelButton;
    MaterialButton saveButton;
    public View progressSpinner;
    LinearLayout spinnerLayout;
    LinearLayout progressLayout;
    /**
     * True when the attempt began over Bluetooth. In that case an SDK failure falls back to the
     * cloud and a cloud failure shows the error. When false, a cloud failure triggers a permission
     * request instead.
     */
    boolean usingBluetooth;
    private BluetoothPermissionFlow bluetoothManager;

    public void setProgressVisible(boolean visible) {
        progressSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Encodes the state as 1 for access_control, 2 for unlocked and 3 for locked, and as 0 for
     * anything else, including null. The access point id is passed as a decimal string.
     */
    public void sendDoorState(Activity activity, AccessPoint ap, String state, int organisationId){
        byte b = 0;
        if ("access_control".equals(state)){
            b = 0x01;
        }else if ("unlocked".equals(state)){
            b = 0x02;
        }else if ("locked".equals(state)){
            b = 0x03;
        }
        bleDevice.setDoorState(new Integer(ap.getAccessPointId()).toString(), b, new DoorStateCallback() {
            @Override
            public void onDoorStateChanged(String accessPointIdString, byte newDoorState, byte oldState) {
                setProgressVisible(false);
                dialog.dismiss();
                Log.d("ContentValues","newDoorState: " + newDoorState +", oldDoorState:" + oldState);
                String stateStr = null;
                if (0x01 == newDoorState){
                    stateStr = "access_control";
                }else if (0x02 == newDoorState){
                    stateStr = "unlocked";
                }else if (0x03 == newDoorState){
                    stateStr = "locked";
                }
                AccessDataUpdater.updateAccessPointDoorState(Integer.parseInt(accessPointIdString), stateStr, organisationId);
                DoorStateDoneDialog doneDialog = new DoorStateDoneDialog();
                doneDialog.showDoneDialog(activity,stateStr);
                doneDialog.dialog.show();
            }
            @Override
            public void onFailure(Exception exception) {
                // On the Bluetooth-first path a failure falls back to the cloud. On the
                // permission-retry path usingBluetooth is still false, so the failure is shown
                // here instead, which keeps the two paths from calling each other endlessly.
                if (usingBluetooth){
                    descriptionView.setText("Changing door state via Cloud...");
                    changeViaCloud(activity, ap, organisationId);
                }else {
                    // The cast requires the SDK to report failures as this exception type. Its
                    // domain and code select a message from ErrorMessageLookup, and the
                    // exception's own message is used when the lookup returns null.
                    RenviniaACServiceException errorDetails = (RenviniaACServiceException) exception;
                    String errorDomain = errorDetails.getDomain();
                    int errorCode = errorDetails.getCode();
                    String errorMessage = ErrorMessageLookup.getErrorMessage(activity, errorDomain, errorCode);
                    titleView.setText("Failed!");
                    Log.d("ContentValues", "onFailure: " + errorMessage);
                    if (errorMessage == null) {
                        descriptionView.setText("Unable to change Door State. " + errorDetails.getMessage());
                    } else {
                        descriptionView.setText("Unable to change Door State. " + errorMessage);
                    }
                    // Switches to the error view. Save keeps its listener, so Try Again runs
                    // changeViaBluetooth again from the start.
                    titleView.setVisibility(View.VISIBLE);
                    descriptionView.setVisibility(View.VISIBLE);
                    spinnerLayout.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    saveButton.setText("Try Again");
                    saveButton.setEnabled(true);
                }
            }
        });
    }

    public AlertDialog showDoorStateDialog(
            Activity activity, AccessPoint ap, int organisationId,
            String mode, String description, BluetoothPermissionFlow bluetoothManager) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Inflated against the content root so its layout parameters resolve, but not attached
        // there; the AlertDialog hosts it.
        ViewGroup viewGroup = activity.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.door_state_change_dialog, viewGroup, false);
        builder.setView(dialogView);
        dialog = builder.create();
        // Transparent window background so only the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        titleView = dialogView.findViewById(R.id.doorStateTitle);
        descriptionView = dialogView.findViewById(R.id.doorStateDesp);
        stateSpinner = dialogView.findViewById(R.id.doorStateSpinnner);
        modeDescView = dialogView.findViewById(R.id.doorModeDesp);
        cancelButton = dialogView.findViewById(R.id.cancelBtn);
        saveButton = dialogView.findViewById(R.id.saveBtn);
        progressSpinner = dialogView.findViewById(R.id.progressSpinner);
        spinnerLayout = dialogView.findViewById(R.id.spinnerLayout);
        progressLayout = dialogView.findViewById(R.id.progressSpinnerLayout);
        this.bluetoothManager = bluetoothManager;

        // Called before the static smartAccessSdk field is read; its return value is not used.
        SmartAccessSession.getInstance(activity);
        bleDevice = SmartAccessSession.smartAccessSdk.getAccessService();

        ArrayAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, activity.getResources().getStringArray(R.array.doorStates));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Only access_control and unlocked move the spinner. Any other mode, such as locked,
        // leaves the default selection but still becomes selectedState. The description is shown
        // only for unlocked, and the literal text "null" counts as no description.
        if(mode != null) {
            if (mode.equals("access_control")) {
                selectedPosition = adapter.getPosition("Access Control");
                stateSpinner.setSelection(selectedPosition);
            } else if (mode.equals("unlocked")) {
                selectedPosition = adapter.getPosition("Unlocked State");
                stateSpinner.setSelection(selectedPosition);
                if(description != null && !description.equals("null")) {
                    modeDescView.setVisibility(View.VISIBLE);
                    modeDescView.setText(description);
                }else {
                    modeDescView.setVisibility(View.GONE);
                }
            }
            selectedState = mode;
        }

        stateSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner parent, View view, int position, long id) {
                // The state comes from the item label, while the description toggle below goes by
                // position. The two agree only while position 0 holds "Access Control" and
                // position 1 holds "Unlocked State".
                if("Access Control".equals(parent.getSelectedItem())) {
                    selectedState = "access_control";
                }else if("Unlocked State".equals(parent.getSelectedItem())) {
                    selectedState = "unlocked";
                }
                switch(position) {
                    case 0:
                        modeDescView.setVisibility(View.GONE);
                        break;
                    case 1:
                        if(description != null && !description.equals("null")) {
                            modeDescView.setVisibility(View.VISIBLE);
                            modeDescView.setText(description);
                        } else {
                            modeDescView.setVisibility(View.GONE);
                        }
                        break;
                }
            }
            @Override
            public void onNothingSelected(MaterialSpinner parent) {
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every save starts with the Bluetooth attempt, whichever path failed last time.
                changeViaBluetooth(activity, ap, organisationId);
            }
        });

        return dialog;
    }

    /**
     * On a grant, the dialog that was dismissed for the permission prompt is shown again and the
     * SDK call is retried with usingBluetooth still false. On a denial, the flow ends.
     */
    private void onBluetoothPermissionResult(Activity activity, AccessPoint ap, int organisationId, Boolean granted) {
        if (granted) {
            dialog.show();
            sendDoorState(activity, ap, selectedState, organisationId);
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Dismisses the dialog while the permission prompt is up; onBluetoothPermissionResult
     * continues once the user answers.
     */
    private void requestBluetoothAndRetry(Activity activity, AccessPoint ap, int organisationId) {
        descriptionView.setText("Changing door state via Bluetooth...");
        dialog.dismiss();
        bluetoothManager.requestPermissions(granted -> onBluetoothPermissionResult(activity, ap, organisationId, granted));
    }

    /**
     * 尝试换成蓝牙方式来改变锁的状态
     */
    private void changeViaBluetooth(Activity activity, AccessPoint ap, int organisationId) {
        // Switches the dialog to its progress view and disables Save, so it cannot be pressed
        // again while a request is in flight.
        descriptionView.setText("Changing door state via Bluetooth...");
        spinnerLayout.setVisibility(View.GONE);
        modeDescView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        saveButton.setText("OK");
        saveButton.setEnabled(false);
        setProgressVisible(true);
        titleView.setText("Change door state");

        // With permissions the SDK is tried first. Without them the cloud is used directly, and a
        // cloud failure will lead to a permission request.
        if (bluetoothManager.hasAllPermissions()) {
            usingBluetooth = true;
            sendDoorState(activity,ap,selectedState,organisationId);
        }else {
            descriptionView.setText("Unable to change door state via Bluetooth...");
            usingBluetooth = false;
            changeViaCloud(activity, ap, organisationId); // 改成用Cloud来直接改
        }
    }

    private void changeViaCloud(Activity activity, AccessPoint ap, int organisationId) {
        ConfigStore configStore = ConfigStore.getInstance(activity);
        String baseUrl = configStore.getBaseApiUrl();
        // For organisation 12 and access point 34 this gives the base URL followed by
        // /organisationManagement/v1/organisations/12/accessPoint/34/doorState.
        String url = baseUrl + "/organisationManagement/v1/organisations/" + organisationId +
                "/accessPoint/" + ap.getAccessPointId() + "/doorState";

        JSONObject doorStateJson = new JSONObject();
        try {
            // Body has the form {"doorState": "unlocked"}.
            doorStateJson.put("doorState", selectedState);
        } catch (JSONException e) {}

        descriptionView.setText("Changing door state via Cloud...");
        ApiClient.getInstance(activity).putJson(url, doorStateJson, result -> {
            // On success, the locally chosen selectedState is recorded and shown, not any value
            // from the response.
            if(result.isSuccess()) {
                Log.d("ContentValues", "updateDoorState: Success Response: "+result.getJson().toString());
                setProgressVisible(false);
                dialog.dismiss();
                AccessDataUpdater.updateAccessPointDoorState(ap.getAccessPointId(), selectedState, organisationId);
                DoorStateDoneDialog doneDialog = new DoorStateDoneDialog();
                doneDialog.showDoneDialog(activity, selectedState);
                doneDialog.dialog.show();
            } else {
                // After a Bluetooth failure this is the last attempt, so the error is shown. A
                // null body means no usable response. Otherwise the server's message field is
                // shown, or an empty string if that field is missing.
                if (usingBluetooth) {
                    titleView.setText("Failed!");
                    if (result.getJson() == null) {
                        descriptionView.setText("Unable to change Door state. Could not connect Acme Server. Please try again");
                    } else {
                        String m = "";
                        try {
                            m = result.getJson().getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        descriptionView.setText(m);
                    }
                    titleView.setVisibility(View.VISIBLE);
                    descriptionView.setVisibility(View.VISIBLE);
                    spinnerLayout.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    saveButton.setText("Try Again");
                    saveButton.setEnabled(true);
                }else {
                    // Bluetooth was skipped for lack of permissions, so ask for them and retry
                    // through the SDK.
                    requestBluetoothAndRetry(activity, ap, organisationId);
                }
            }
        });
    }
}
