/*
 * Runs NFC card enrollment through a card writer found by a scan, inside a three-step dialog. When
 * the view is created it requests an access token, and the callback builds the DeviceManager from
 * the stored SDK environment, the region, that token and the list position. The start button opens
 * the dialog. Tapping step 1 asks for permissions and starts the scan, picking a writer from the
 * list calls onDeviceSelected, and enrollment callbacks then update the dialog. The view fields
 * are bound only in showEnrollDialog, so every callback that touches them relies on a dialog
 * having been shown first.
 */
package app.ui;

import app.access.ConfigStore;
import app.access.BluetoothPermissionFlow;
import app.access.SmartAccessSession;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.pelnetro.smartaccess.R;

import java.util.ArrayList;
import java.util.Set;

import app.adapter.NfcDeviceAdapter;

import access.settings.NfcCardFragment;

import app.enrollment.AccessPointDevice;
import app.enrollment.DeviceManager;
import app.enrollment.DevicesCallback;
import app.enrollment.EnrollmentListener;
import app.enrollment.EnrollmentRequest;
import app.enrollment.EnrollmentState;

import app.main.AppUtils;

public class CardManagementFragment extends Fragment implements NfcDeviceAdapter.NfcDeviceListener {
    /**
     * Log lines appear under NfcCardFragment's simple name, not this class's name.
     */
    private static final String TAG = NfcCardFragment.class.getSimpleName();
    /**
     * Set only through newInstance and kept only in a field, not in the arguments, so an instance
     * the framework recreates with the no-arg constructor holds 0.
     */
    private int position;
    private NfcDeviceAdapter adapter;
    private Handler handler;
    /**
     * Stays null until the token fetch succeeds; the step 1 click and the dismiss and cancel
     * handlers check for null.
     */
    private DeviceManager enrollmentManager;
    private BluetoothPermissionFlow nfcReader;
    /**
     * The adapter is built with this list, but onDevicesFound replaces the reference, so later
     * lists reach the adapter only through setDevices.
     */
    private ArrayList<AccessPointDevice> devices = new ArrayList<>();
    private Dialog dialog;
    /**
     * Counts the credentials issued during one dialog session; onDialogDismissed resets it to 0.
     */
    private int cardCount = 0;
    MaterialButton cancelButton;
    private TextView titleView;
    private TextView stepView;
    private TextView processView;
    private TextView writerNameView;
    private TextView cardCountView;
    private TextView errorTextView;
    LinearLayout step1View;
    LinearLayout step3View;
    RecyclerView deviceListView;
    ProgressBar progressBar;
    private LinearLayout noNfcView;
    MaterialButton startEnrollmentButton;

    public static CardManagementFragment newInstance(int position){
        CardManagementFragment fragment = new CardManagementFragment();
        fragment.position = position;
        return fragment;
    }

    /**
     * Listener callbacks are posted with runOnUiThread because they update dialog views. A
     * non-fatal error restarts enrollment with a fresh listener once the user presses OK.
     */
    private void startEnrollment() {
        enrollmentManager.startEnrollment(new EnrollmentListener() {
            @Override
            public void onStateChanged(final EnrollmentState state) {

                getActivity().runOnUiThread(() -> {
                    // States other than CONNECTED and CARD_PLACED leave the text unchanged.
                    switch (state) {
                        case CONNECTED:
                            processView.setText("Place Card on writer");
                            break;
                        case CARD_PLACED:
                            processView.setText("Enrolling");
                            break;
                    }
                });
            }

            @Override
            public void onError(final Exception e, final boolean isFatal) {
                getActivity().runOnUiThread(()->{
                    String message =  e.getMessage();
                    new AlertDialog.Builder(getActivity())
                            .setMessage(message)
                            .setNegativeButton(android.R.string.ok, (dialog, which) -> {
                                // The retry waits for the user to acknowledge the error, so
                                // enrollment is not restarted in a loop.
                                if (!isFatal) {
                                    startEnrollment();
                                }
                            })
                            .show();
                    if(isFatal) {
                        // Going through performClick runs onCancelClick, so a fatal error stops
                        // the manager and closes the dialog just as a user cancel does.
                        cancelButton.performClick();
                    } else {
                        processView.setText("Connecting...");
                    }
                });
            }

            @Override
            public void onCredentialId(final int credentialId) {
                // The count is incremented on the callback's thread before posting; after the
                // second credential the text reads "Count: 2 cards successfully enrolled".
                cardCount++;
                getActivity().runOnUiThread(()->{
                    // errorTextView is tinted green in showEnrollDialog, so here it acts as a
                    // short success flash; after 500 ms it is hidden again and the spinner returns
                    // for the next card.
                    errorTextView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    cardCountView.setText("Count: "+cardCount+(cardCount>1?" cards":" card")+" successfully enrolled");
                    cardCountView.setVisibility(View.VISIBLE);
                    // Only the label changes; the button still runs onCancelClick.
                    cancelButton.setText("Done");
                    // Created inside the UI-thread runnable, so the no-arg Handler binds to the
                    // main looper.
                    new Handler().postDelayed(() -> {
                        errorTextView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    },500);
                });
            }
        });
    }

    /**
     * pair.first carries the token and pair.second the error. On failure the manager stays null,
     * so step 1 taps are ignored.
     */
    private void onWriterLoaded( Pair<String, Exception> pair) {
        if (pair.second == null) {
            enrollmentManager = new DeviceManager(getContext(), new EnrollmentRequest(ConfigStore.getInstance(getContext()).getSdkEnvironment(), ConfigStore.getInstance(getContext()).getRegion(), pair.first, position));
        } else {
            Toast.makeText(getContext(),pair.second.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    private void onStartEnrollmentClick(View view) { showEnrollDialog(); }

    /**
     * Fires for every dismissal, including back and outside touches before step 3. Unlike
     * onCancelClick it calls only stopScan, not stop.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        if (enrollmentManager != null) {
            enrollmentManager.stopScan();
        }
        cardCount=0;
        cardCountView.setVisibility(View.GONE);
    }

    /**
     * dismiss() also triggers onDialogDismissed, so stopScan runs a second time there.
     */
    private void onCancelClick(View v) {
        if (enrollmentManager != null) {
            enrollmentManager.stopScan();
            enrollmentManager.stop();
        }
        dialog.dismiss();
    }

    /**
     * A new Dialog is built on each call, and every view field is rebound to that dialog's views.
     */
    public void showEnrollDialog() {
        dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_setup_enroll_nfc_card);
        dialog.setOnDismissListener(this::onDialogDismissed);
         titleView = dialog.findViewById(R.id.title);
         stepView = dialog.findViewById(R.id.step);
         processView = dialog.findViewById(R.id.process);
         errorTextView = dialog.findViewById(R.id.errorText);
         progressBar = dialog.findViewById(R.id.progress);
        TextView scanWritersView = dialog.findViewById(R.id.scanWriters);
        cancelButton = dialog.findViewById(R.id.cancelButton);
        step1View = dialog.findViewById(R.id.step1);
        step3View = dialog.findViewById(R.id.step3);
        deviceListView = dialog.findViewById(R.id.step2);
        noNfcView = dialog.findViewById(R.id.noNfcWriter);
         writerNameView = dialog.findViewById(R.id.writerName);
         cardCountView = dialog.findViewById(R.id.cardCount);

        //Fonts
        titleView.setTypeface(AppUtils.boldTypeface);
        stepView.setTypeface(AppUtils.mediumTypeface);
        processView.setTypeface(AppUtils.mediumTypeface);
        errorTextView.setTypeface(AppUtils.mediumTypeface);
        errorTextView.setTextColor(getResources().getColor(R.color.colorGreen));
        scanWritersView.setTypeface(AppUtils.mediumTypeface);
        cancelButton.setTypeface(AppUtils.mediumTypeface);
        //hide steps 2 and 3
        deviceListView.setVisibility(View.GONE);
        step3View.setVisibility(View.GONE);
        stepView.setText("STEP 1");
        cancelButton.setOnClickListener(this::onCancelClick);

        step1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onDeviceListUpdated onClick: ");
                // Taps are ignored until the token callback has created the manager.
                if (enrollmentManager == null) {
                    return;
                }
                // If permission is denied nothing changes, and the dialog stays on step 1.
                nfcReader.requestPermissions(isPermitted->{
                    if(isPermitted) {
                        stepView.setText("STEP 2");
                        processView.setText("Select card reader");
                        step1View.setVisibility(View.GONE);
                        // This placeholder shows until the first scan result replaces it with the
                        // list.
                        noNfcView.setVisibility(View.VISIBLE);
                        enrollmentManager.startScan(new DevicesCallback() {
                            @Override
                            public void onDevicesFound(Set<AccessPointDevice> deviceSet) {
                                // Clearing first empties the list the adapter was built with,
                                // before the reference is replaced by a copy of the new set.
                                devices.clear();
                                devices = new ArrayList<AccessPointDevice>(deviceSet);
                                Log.d(TAG, "onDeviceListUpdated: "+ deviceSet.size());
                                // The layout manager and adapter are reattached on every scan
                                // result.
                                deviceListView.setLayoutManager(new LinearLayoutManager(getContext()));
                                deviceListView.setAdapter(adapter);
                                deviceListView.setVisibility(View.VISIBLE);
                                noNfcView.setVisibility(View.GONE);
                                adapter.setDevices(devices);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                Log.d(TAG, "onDeviceListUpdated: onFailure");
                                Toast.makeText(getContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }

                        });
                    }
                });
            }
        });

        // The transparent window background lets the layout draw its own background. setLayout
        // runs after show with -1 (MATCH_PARENT) width and -2 (WRAP_CONTENT) height.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        dialog.getWindow().setLayout(-1, -2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launchers are registered here, before any step 1 click can call requestPermissions.
        nfcReader = new BluetoothPermissionFlow(false, requireActivity(), this);
        nfcReader.registerLaunchers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_card_management, container, false);
        startEnrollmentButton = rootView.findViewById(R.id.start_enrollment);

        // A new token is requested on each view creation, and each successful callback replaces
        // the manager.
        SmartAccessSession.getInstance(getContext()).fetchAccessToken(this::onWriterLoaded);

        startEnrollmentButton.setOnClickListener(this::onStartEnrollmentClick);

        // Passing this as the listener routes row taps to onDeviceSelected.
        adapter = new NfcDeviceAdapter(devices,this);
        handler = new Handler();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Disabling cancel and outside touch keeps back and outside taps from dismissing a running
     * enrollment, so the cancel button becomes the only way out. The scan is stopped once a writer
     * is chosen, and enrollment starts after selectDevice.
     */
    @Override
    public void onDeviceSelected(AccessPointDevice device) {
        stepView.setText("STEP 3");
        processView.setText("Connecting...");
        deviceListView.setVisibility(View.GONE);
        step3View.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        enrollmentManager.selectDevice(device);
        enrollmentManager.stopScan();
        startEnrollment();
    }
}
