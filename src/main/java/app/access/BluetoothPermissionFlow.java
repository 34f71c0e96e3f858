/*
 * Guides the user through the permissions and system settings that Bluetooth Low Energy access
 * needs, and reports the outcome to a Consumer<Boolean> at most once per request.
 * continuePermissionFlow checks, in order: fine location and location services on releases before
 * Android 12 (S), the Bluetooth runtime permissions from S on, and then whether Bluetooth is on.
 * It stops at the first unmet step and shows a dialog for it. Dialog buttons start permission
 * requests, the location-settings check, or the enable-Bluetooth screen through launchers created
 * in registerLaunchers. Their result handlers either re-enter continuePermissionFlow or deliver
 * false. Reaching the end delivers true, and every delivery clears the stored callback.
 */
package app.access;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.main.AppUtils;

import com.google.android.gms.location.LocationRequest;
import com.pelnetro.smartaccess.R;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.util.Consumer;

import java.util.Map;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;

import com.google.android.gms.tasks.Task;


public class BluetoothPermissionFlow {
    private final ComponentActivity activity;
    /**
     * When true on Android 10 (Q) or later, a granted fine-location request is followed by an
     * offer to allow location all the time.
     */
    private final boolean backgroundAccess;
    /**
     * Used only by registerLaunchers to create the five launchers below.
     */
    private final ActivityResultCaller resultRegistry;

    private ActivityResultLauncher<String[]> locationPermissionLauncher;
    private ActivityResultLauncher<String[]> bluetoothPermissionLauncher;
    private ActivityResultLauncher<String> backgroundPermissionLauncher;
    private ActivityResultLauncher<Intent> enableBluetoothLauncher;
    private ActivityResultLauncher<IntentSenderRequest> settingsLauncher;

    /**
     * The caller's pending callback. It is null when no request is running, and
     * continuePermissionFlow then does nothing.
     */
    private Consumer<Boolean> resultCallback;
    /**
     * Checked first by continuePermissionFlow. Every handler that resumes the flow clears it
     * beforehand.
     */
    private boolean requestPending;
    /**
     * Cached while shown and cleared by the dialog's dismiss listener, so the next show builds a
     * fresh dialog.
     */
    private AlertDialog bluetoothOffDialog;
    private AlertDialog locationDialog;
    /**
     * Holds whichever dialog toggleNearbyDialog or toggleBackgroundDialog last built, because both
     * store their dialog here.
     */
    private AlertDialog nearbyDialog;

    public BluetoothPermissionFlow(boolean backgroundAccess, ComponentActivity activity,
                                    ActivityResultCaller resultRegistry) {
        this.backgroundAccess = backgroundAccess;
        this.activity = activity;
        this.resultRegistry = resultRegistry;
    }

    //region Result handlers

    private void onLocationPermissionResult(Map<String, Boolean> result) {
        // Only the fine-location grant counts here; a coarse-only grant takes the denial branch
        // and delivers false.
        Boolean fineLocationGranted = result.get(Manifest.permission.ACCESS_FINE_LOCATION);
        if (fineLocationGranted != null && fineLocationGranted) {
            // From Q on, background location needs its own request, so it is offered here before
            // the flow resumes. Both answers to that offer still resume the flow.
            if (backgroundAccess
                    && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                    && !PermissionChecker.hasBackgroundLocationPermission(activity)) {
                showAllTimeLocationDialog();
            } else {
                requestPending = false;
                continuePermissionFlow();
            }
        } else {
            requestPending = false;
            if (resultCallback != null) {
                resultCallback.accept(false);
                resultCallback = null;
            }
        }
    }

    private void onBluetoothPermissionResult(Map<String, Boolean> result) {
        // Only BLUETOOTH_SCAN is checked here. continuePermissionFlow then re-checks through
        // PermissionChecker.hasBluetoothPermissions and shows the nearby dialog again if that
        // check still fails.
        Boolean bluetoothScan = result.get(Manifest.permission.BLUETOOTH_SCAN);
        if (bluetoothScan != null && bluetoothScan) {
            requestPending = false;
            continuePermissionFlow();
        } else {
            requestPending = false;
            if (resultCallback != null) {
                resultCallback.accept(false);
                resultCallback = null;
            }
        }
    }

    /**
     * The grant outcome is ignored. Background location never blocks the flow, so it resumes
     * either way.
     */
    private void onBackgroundPermissionResult(Boolean isGranted) {
        requestPending = false;
        continuePermissionFlow();
    }

    private void onEnableBluetoothResult(ActivityResult result) {
        requestPending = false;
        // RESULT_OK alone is not relied on; the adapter state is read again. If Bluetooth is still
        // off, a failure dialog is shown, and closing it delivers false.
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (PermissionChecker.isBluetoothEnabled())
                continuePermissionFlow();
            else
                showBluetoothEnableFailed();
        } else {
            if (resultCallback != null) {
                resultCallback.accept(false);
                resultCallback = null;
            }
        }
    }

    /**
     * Outcome of the system dialog launched for a resolvable location-settings failure. Anything
     * other than RESULT_OK ends the request with false.
     */
    private void onLocationSettingsResult(ActivityResult result) {
        requestPending = false;
        if (result.getResultCode() == Activity.RESULT_OK) {
            continuePermissionFlow();
        } else {
            if (resultCallback != null) {
                resultCallback.accept(false);
                resultCallback = null;
            }
        }
    }

    /**
     * The current location settings already satisfy the request, so no system dialog is needed and
     * the flow moves to its next step.
     */
    private void onLocationSettingsSuccess(LocationSettingsResponse locationSettingsResponse) {
        requestPending = false;
        continuePermissionFlow();
    }

    private void onLocationSettingsFailure(Exception e) {
        // For a ResolvableApiException, the intent it carries is launched through settingsLauncher, and the outcome
        // arrives in onLocationSettingsResult. Any other exception ends the request with false.
        if (e instanceof ResolvableApiException) {
            ResolvableApiException resolvable = (ResolvableApiException) e;
            IntentSenderRequest.Builder intentSenderRequestBuilder = new IntentSenderRequest.Builder(resolvable.getResolution());
            settingsLauncher.launch(intentSenderRequestBuilder.build());
        } else {
            requestPending = false;
            if (resultCallback != null) {
                resultCallback.accept(false);
                resultCallback = null;
            }
        }
    }

    /**
     * Declining all-time location still continues, because the foreground grant is enough for
     * every later step.
     */
    private void onAllTimeLocationDeny(DialogInterface dialog, int which) {
        requestPending = false;
        continuePermissionFlow();
    }

    private void onAllTimeLocationAccept(DialogInterface dialog, int which) {
        backgroundPermissionLauncher.launch(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * setOnDismissListener fires for every way the dialog closes, including its OK button, so any
     * close delivers false.
     */
    private void onBluetoothFailedDismiss(DialogInterface dialog) {
        if (resultCallback != null) {
            resultCallback.accept(false);
            resultCallback = null;
        }
    }

    private void onBluetoothOffCancel(DialogInterface dialog, int which) {
        requestPending = false;
        if (resultCallback != null) {
            resultCallback.accept(false);
            resultCallback = null;
        }
    }

    /**
     * The result of the system enable-Bluetooth screen arrives in onEnableBluetoothResult.
     */
    private void onBluetoothOffTurnOn(DialogInterface dialog, int which) {
        Intent enableBtIntent =
                new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        enableBluetoothLauncher.launch(enableBtIntent);
    }

    /**
     * Clearing the field makes toggleBluetoothOffDialog build a new dialog next time instead of
     * reshowing a dismissed one.
     */
    private void onBluetoothOffDismiss(DialogInterface dialog) {
        bluetoothOffDialog = null;
    }

    private void onNearbyDeny(DialogInterface dialog, int which) {
        requestPending = false;
        if (resultCallback != null) {
            resultCallback.accept(false);
            resultCallback = null;
        }
    }

    /**
     * Requests the three Bluetooth permissions. The outcome arrives in
     * onBluetoothPermissionResult.
     */
    private void onNearbyAccept(DialogInterface dialog, int which) {
        requestBluetoothPermissions();
    }

    private void onNearbyDismiss(DialogInterface dialog) {
        nearbyDialog = null;
    }

    private void onLocationDeny(DialogInterface dialog, int which) {
        requestPending = false;
        if (resultCallback != null) {
            resultCallback.accept(false);
            resultCallback = null;
        }
    }

    /**
     * Runs the location-settings check rather than opening the settings screen directly, so a
     * resolvable failure can show Play services' in-app dialog through settingsLauncher.
     */
    private void onLocationTurnOn(DialogInterface dialog, int which) {
        checkLocationSettings();
    }

    private void onLocationDismiss(DialogInterface dialog) {
        locationDialog = null;
    }

    private void onBackgroundDeny(DialogInterface dialog, int which) {
        requestPending = false;
        if (resultCallback != null) {
            resultCallback.accept(false);
            resultCallback = null;
        }
    }

    /**
     * Requests fine and coarse location. The outcome arrives in onLocationPermissionResult, which
     * may then offer all-time location.
     */
    private void onBackgroundAccept(DialogInterface dialog, int which) {
        requestLocationPermissions();
    }

    /**
     * toggleBackgroundDialog stores its dialog in nearbyDialog, so this clears that field for the
     * next show.
     */
    private void onBackgroundDismiss(DialogInterface dialog) {
        nearbyDialog = null;
    }

    //endregion

    private void requestBluetoothPermissions() {
        // continuePermissionFlow only reaches this request on S or later, where these permissions
        // exist.
        bluetoothPermissionLauncher.launch(
                new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_CONNECT,
                });
    }
    private void requestLocationPermissions() {
        // Only reached from the fine-location dialog, which is shown only before S.
        locationPermissionLauncher.launch(
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                });
    }
    private void checkLocationSettings() {
        // High-accuracy priority with a 6000 ms interval. The request is never started; it only
        // describes what the settings check must support.
        LocationRequest locationRequest = new LocationRequest.Builder(
                LocationRequest.PRIORITY_HIGH_ACCURACY, 6000) // 6 seconds
                .build();

        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true);
        // Success means the settings already fit. Failure goes to onLocationSettingsFailure, which
        // may launch the resolution dialog.
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());
        task.addOnSuccessListener(this::onLocationSettingsSuccess);
        task.addOnFailureListener(this::onLocationSettingsFailure);
    }
    private void showAllTimeLocationDialog() {
        // show() must run before findViewById, because the dialog's message view exists only once
        // the dialog has been created and shown.
        TextView message = (TextView) new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setMessage("To get access while the app is in background, please allow location all the time")
                .setNegativeButton("Deny", this::onAllTimeLocationDeny)
                .setPositiveButton("Accept", this::onAllTimeLocationAccept)
                .setCancelable(false)
                .show().findViewById(android.R.id.message);
        message.setTypeface(AppUtils.mediumTypeface);
    }
    private void showBluetoothEnableFailed() {
        new AlertDialog.Builder(activity)
                .setTitle("Failed to turn on the Bluetooth")
                .setMessage(R.string.bluetooth_toggle_fix_steps)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(this::onBluetoothFailedDismiss)
                .show();
    }
    /**
     * Builds the dialog once and reuses it while it is cached. show=false dismisses it, and its
     * dismiss listener then clears the cache.
     */
    private void toggleBluetoothOffDialog(boolean show) {
        if (show) {
            if (bluetoothOffDialog == null) {
                // Not cancelable, so the back key and outside taps cannot close it; only a button
                // choice leaves this step of the flow.
                TextView message = (TextView) (bluetoothOffDialog = new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.app_name))
                        .setMessage("Bluetooth is turned off. Please turn it on.")
                        .setCancelable(false)
                        .setNegativeButton(android.R.string.cancel, this::onBluetoothOffCancel)
                        .setPositiveButton("Turn On", this::onBluetoothOffTurnOn)
                        .setOnDismissListener(this::onBluetoothOffDismiss)
                        .show()).findViewById(android.R.id.message);
                message.setTypeface(AppUtils.mediumTypeface);
            }
            if (!bluetoothOffDialog.isShowing()) {
                bluetoothOffDialog.show();
            }
        } else {
            if (bluetoothOffDialog != null) {
                bluetoothOffDialog.dismiss();
            }
        }
    }
    private void toggleNearbyDialog(boolean show) {
        if (show) {
            if (nearbyDialog == null) {
                TextView message = (TextView) (nearbyDialog = new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.app_name))
                        .setMessage("Bluetooth nearby permission is required for BLE " +
                                "(Bluetooth Low Energy) for mobile based access.")
                        .setNegativeButton("Deny", this::onNearbyDeny)
                        .setPositiveButton("Accept", this::onNearbyAccept)
                        .setCancelable(false)
                        .setOnDismissListener(this::onNearbyDismiss)
                        .show()).findViewById(android.R.id.message);
                message.setTypeface(AppUtils.mediumTypeface);
            }
            if (!nearbyDialog.isShowing()) {
                nearbyDialog.show();
            }
        } else {
            if (nearbyDialog != null) {
                nearbyDialog.dismiss();
            }
        }
    }
    private void toggleLocationDialog(boolean show) {
        if (show) {
            if (locationDialog == null) {
                // The trailing "More info" is the same string passed to AppUtils.setClickableSpans
                // below, so the two must stay identical.
                String message = "Location is required for BLE (Bluetooth Low Energy) for mobile based access.\n\n" +
                        activity.getString(R.string.location_permission_abstract_reason) + "\n\n" +
                        "More info";
                TextView messageView = (TextView) (locationDialog = new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setNegativeButton("Cancel", this::onLocationDeny)
                        .setPositiveButton("Turn on", this::onLocationTurnOn)
                        .setCancelable(false)
                        .setOnDismissListener(this::onLocationDismiss)
                        .show()).findViewById(android.R.id.message);
                messageView.setTypeface(AppUtils.mediumTypeface);
                AppUtils.setClickableSpans(messageView, new String[]{
                                "More info",},
                        new ClickableSpan[]{
                                new ClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        // Tapping replaces the message with the detailed reason,
                                        // formatted with the documentation link, then makes that
                                        // link text open the page in a browser.
                                        String message = activity.getString(R.string.location_permission_detailed_reason,
                                                "https://developer.android.com/guide/topics/connectivity/bluetooth-le#permissions");
                                        messageView.setText(message);
                                        AppUtils.setClickableSpans(messageView, new String[]{
                                                        "https://developer.android.com/guide/topics/connectivity" +
                                                                "/bluetooth-le#permissions"},
                                                new ClickableSpan[]{
                                                        new ClickableSpan() {
                                                            @Override
                                                            public void onClick(@NonNull View widget) {
                                                                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                                        Uri.parse("https://developer.android.com/guide/topics" +
                                                                                "/connectivity/bluetooth-le#permissions"));
                                                                activity.startActivity(browserIntent);
                                                            }
                                                        },
                                                });
                                    }
                                }
                        });
            }
            if (!locationDialog.isShowing()) {
                locationDialog.show();
            }
        } else {
            if (locationDialog != null) {
                locationDialog.dismiss();
            }
        }
    }
    /**
     * Shown before S when fine location is missing. Accept requests location permissions, Deny
     * delivers false, and the dialog is cached in nearbyDialog.
     */
    private void toggleBackgroundDialog(boolean show) {
        if (show) {
            if (nearbyDialog == null) {
                String message = "Location permission is required for BLE (Bluetooth Low Energy) for mobile based access even when the " +
                        "app is closed or not in use.\n\n" +
                        activity.getString(R.string.location_permission_abstract_reason) + "\n\n" +
                        "More info";
                TextView messageView = (TextView) (nearbyDialog = new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.app_name))
                        .setMessage(message)
                        .setNegativeButton("Deny", this::onBackgroundDeny)
                        .setPositiveButton("Accept", this::onBackgroundAccept)
                        .setCancelable(false)
                        .setOnDismissListener(this::onBackgroundDismiss)
                        .show()).findViewById(android.R.id.message);
                messageView.setTypeface(AppUtils.mediumTypeface);
                AppUtils.setClickableSpans(messageView, new String[]{
                                "More info",},
                        new ClickableSpan[]{
                                new ClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        String message = activity.getString(R.string.location_permission_detailed_reason,
                                                "https://developer.android.com/guide/topics/connectivity/bluetooth-le#permissions");
                                        messageView.setText(message);
                                        AppUtils.setClickableSpans(messageView, new String[]{
                                                        "https://developer.android.com/guide/topics/connectivity" +
                                                                "/bluetooth-le#permissions"},
                                                new ClickableSpan[]{
                                                        new ClickableSpan() {
                                                            @Override
                                                            public void onClick(@NonNull View widget) {
                                                                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                                        Uri.parse("https://developer.android.com/guide/topics" +
                                                                                "/connectivity/bluetooth-le#permissions"));
                                                                activity.startActivity(browserIntent);
                                                            }
                                                        },
                                                });
                                    }
                                }
                        });
            }
            if (!nearbyDialog.isShowing()) {
                nearbyDialog.show();
            }
        } else {
            if (nearbyDialog != null) {
                nearbyDialog.dismiss();
            }
        }
    }
    /**
     * Re-entered after every dialog choice and system result. Each failing check shows its dialog
     * and returns. Each passing check hides its dialog, so a dialog left over from an earlier pass
     * closes once its step is met.
     */
    private void continuePermissionFlow() {
        if (requestPending) {
            return;
        }
        if (resultCallback == null) {
            return;
        }
        // A destroyed activity cannot host dialogs, so the flow stops without delivering anything
        // and the callback stays stored.
        if (activity.isDestroyed()) {
            return;
        }
        // Example on Android 11 (API 30, below S): fine location is granted but location services
        // are off. This check passes, the fine-location dialog is hidden, and the next check shows
        // the location dialog. Once the user turns location on, onLocationSettingsResult re-enters
        // here, the S-only permission step is skipped, and the Bluetooth-enabled check runs.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && !PermissionChecker.hasFineLocationPermission(activity)) {
            toggleBackgroundDialog(true);
            return;
        }
        toggleBackgroundDialog(false);
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && !PermissionChecker.isLocationServiceEnabled(activity)) {
            toggleLocationDialog(true);
            return;
        }
        toggleLocationDialog(false);
        // From S on, the Bluetooth permissions take the place of location, so both location checks
        // above are skipped on those releases.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !PermissionChecker.hasBluetoothPermissions(activity)) {
            toggleNearbyDialog(true);
            return;
        }
        toggleNearbyDialog(false);
        if (!PermissionChecker.isBluetoothEnabled()) {
            toggleBluetoothOffDialog(true);
            return;
        }
        toggleBluetoothOffDialog(false);
        // Every step passed: deliver true and clear the callback so later re-entries return early.
        resultCallback.accept(true);
        resultCallback = null;
    }
    /**
     * Must run before requestPermissions and, as ActivityResult registration requires, before the
     * caller reaches the STARTED state. Each launcher sends its result to the matching handler
     * above.
     */
    public void registerLaunchers() {
        locationPermissionLauncher =
                resultRegistry.registerForActivityResult(
                        new ActivityResultContracts.RequestMultiplePermissions(),
                        this::onLocationPermissionResult);
        bluetoothPermissionLauncher =
                resultRegistry.registerForActivityResult(
                        new ActivityResultContracts.RequestMultiplePermissions(),
                        this::onBluetoothPermissionResult);
        backgroundPermissionLauncher =
                resultRegistry.registerForActivityResult(
                        new ActivityResultContracts.RequestPermission(),
                        this::onBackgroundPermissionResult);
        enableBluetoothLauncher = resultRegistry.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onEnableBluetoothResult);
        settingsLauncher = resultRegistry.registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                this::onLocationSettingsResult);
    }
    /**
     * Call registerLaunchers() before this
     */
    public void requestPermissions(Consumer<Boolean> resultCallback) {
        // Replaces any earlier pending callback, which then never receives a result.
        this.resultCallback = resultCallback;
        continuePermissionFlow();
    }
    /**
     * Runs the same checks, in the same order, as continuePermissionFlow but shows nothing.
     * Background location is not required here either, so the two methods must change together
     * when a step is added.
     */
    public boolean hasAllPermissions() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && !PermissionChecker.hasFineLocationPermission(activity)) {
            return false;
        }
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && !PermissionChecker.isLocationServiceEnabled(activity)) {
            return false;
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !PermissionChecker.hasBluetoothPermissions(activity)) {
            return false;
        }
        if (!PermissionChecker.isBluetoothEnabled()) {
            return false;
        }
        return true;
    }
}
