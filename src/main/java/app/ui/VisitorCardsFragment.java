/*
 * Lists an organisation's visitor cards page by page and lets the user remove cards or enroll new
 * ones through an NFC credential writer. Card lists load through POST requests that append each
 * page to visitorCards as the user drags toward the end of the list. Removals and successful
 * enrollments clear the list and reload it from page one. Enrollment runs in a dialog:
 * permissions, then a scan through the DeviceManager built once the session's token fetch
 * succeeds, then picking a writer, whose registration yields the credential number posted to the
 * server. The requestInFlight flag, shared by list loads and removals, keeps the scroll listener
 * from starting a second page load while one is pending.
 */
package app.ui;

import androidx.core.content.ContextCompat;
import static android.content.ContentValues.TAG;

import app.access.BluetoothPermissionFlow;
import app.access.ConfigStore;
import app.access.ApiClient;
import app.access.ApiResult;
import app.access.SmartAccessSession;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnetro.smartaccess.R;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Set;

import app.adapter.VisitorsAdapter;
import app.adapter.NfcDeviceAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.session.SessionManager;

import app.enrollment.EnrollmentRequest;
import app.enrollment.DevicesCallback;
import app.enrollment.DeviceManager;
import app.enrollment.EnrollmentState;
import app.enrollment.AccessPointDevice;
import app.enrollment.EnrollmentListener2;

import app.model.CredentialAssignment;
import app.model.UserAccount;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

import com.google.gson.internal.bind.DateTypeAdapter;

/**
 * Acts as listener for both adapters: VisitorsAdapter reports remove taps to onRemove, and
 * NfcDeviceAdapter reports the chosen writer to onDeviceSelected.
 */
public class VisitorCardsFragment
        extends Fragment implements VisitorsAdapter.OnVisitorRemoveListener, NfcDeviceAdapter.NfcDeviceListener {

    /**
     * Created in onCreate, before the view exists, with its launchers registered there; the STEP 1
     * tap in the dialog later uses it to request permissions.
     */
    private BluetoothPermissionFlow nfcHelper;
    private CoordinatorLayout mainLayout;
    private FloatingActionButton addCardButton;

    private RecyclerView cardList;
    private VisitorsAdapter cardAdapter;
    private NfcDeviceAdapter writerAdapter;
    /**
     * Stays null until onAuthResult receives a result without an error; the permission callback
     * and both cancel paths check for null before using it.
     */
    private DeviceManager writerController;
    /**
     * Backing list shared by reference with cardAdapter; pages are appended in onCardsLoaded and
     * the list is cleared only by reloadCards.
     */
    private ArrayList<CredentialAssignment> visitorCards = new ArrayList<>();
    /**
     * True from the start of a list load or a card removal until its response arrives; while set,
     * the scroll listener won't request another page.
     */
    private boolean requestInFlight;
    /**
     * One-based page index sent in the pagination JSON; reset to 1 by reloadCards and incremented
     * once per page request from the scroll listener.
     */
    private int currentPage = 1;
    private int pageSize = 20;
    /**
     * Holds the server's reported total from the last list response, not the number of rows on
     * screen; isAllCardsLoaded compares it with visitorCards.size().
     */
    private int loadedCount = 0;
    /**
     * Armed each time the user starts a drag and cleared as soon as a page is requested, so a
     * single drag gesture can trigger at most one page load.
     */
    private boolean hasMorePages;
    /**
     * Request body reused for scroll paging; its pagination entry is overwritten before each page
     * request.
     */
    JSONObject requestBody = new JSONObject();
    /**
     * Writers found by the latest scan; onDevicesFound replaces this reference with a new list and
     * hands it to writerAdapter.
     */
    private ArrayList<AccessPointDevice> writers = new ArrayList<>();

    RecyclerView step2List;
    ProgressBar progressBar;
    LinearLayout step1Layout, step3Layout;
    MaterialButton cancelButton;
    private LottieAnimationView loading;
    private LinearLayout empty;

    /**
     * Organisation id read from the session's user account in onCreateView; it goes into every URL
     * built here and into the enrollment request.
     */
    private int orgId;

    /**
     * Pages the card list: a drag arms hasMorePages, and onScrolled requests the next page once
     * the last loaded row is visible.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Only a user drag arms paging; programmatic scrolls and flings that continue after
            // release don't.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                hasMorePages = true;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Negative dy means the content is moving back toward the top, which never needs a new
            // page.
            if (dy < 0) //check for scroll down
                return;

            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();


            // Example: pageSize 20, server total 45, list holds 20 cards; with 8 rows visible
            // starting at position 12, 8 + 12 = 20 >= 20, the other checks pass, and page 2 is
            // requested. The totalItemCount >= pageSize check keeps a first page shorter than 20
            // from ever paging.
            if (
                    !isAllCardsLoaded()
                            && !isRequestInFlight() &&
                            hasMorePages
                            && (visibleItemCount + pastVisibleItems) >= totalItemCount
                            && pastVisibleItems >= 0
                            && totalItemCount >= pageSize
            ) {
                // Incremented before the body is built, so the request asks for the page after the
                // last one loaded.
                currentPage++;
                try {
                    requestBody.put(
                            "pagination",
                            AppUtils.createPaginationJson(currentPage,
                                    pageSize));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cleared before the request, so further onScrolled calls during the same drag do
                // nothing.
                hasMorePages = false;
                loadCards(requestBody);
            }
        }
    };
    private Dialog dialog;
    private LinearLayout cardNumberLayout;
    private TextView cardNumberInput;
    private TextView titleView;
    private TextView processView;
    private TextView errorTextView;
    private TextView stepView;
    MaterialButton assignButton;
    private TextView orTextView;
    private LinearLayoutManager layoutManager;
    private LinearLayout noNfcWriterLayout;
    private TextView writerNameView;

    /**
     * Before any response arrives both sides are 0, so this reports true; after reloadCards clears
     * the list it reports false until the totals match again.
     */
    private boolean isAllCardsLoaded() {
        return loadedCount == visitorCards.size();
    }

    private boolean isRequestInFlight() {
        return requestInFlight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper receives the activity and this fragment; registerLaunchers runs here, during
        // creation, ahead of any permission request made from the dialog.
        nfcHelper = new BluetoothPermissionFlow(false,
                requireActivity(), this);
        nfcHelper.registerLaunchers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(
                R.layout.fragment_visitors_card,
                container, false);

        cardList = view.findViewById(R.id.cardList);
        mainLayout = view.findViewById(R.id.main);
        loading = view.findViewById(R.id.loading);
        empty = view.findViewById(R.id.empty);
        addCardButton = view.findViewById(R.id.addCard);
        // Read once per view creation; the id feeds both the list URLs and the DeviceManager's
        // enrollment request.
        orgId = ((UserAccount) SessionManager
                .getInstance().getUserAccount().getValue()).getOrgId();
        // The adapter holds visitorCards by reference, so later appends and clears appear after
        // notifyDataSetChanged.
        cardAdapter = new VisitorsAdapter(
                getContext(), visitorCards,
                this);
        layoutManager = new LinearLayoutManager(getContext());
        cardList.setLayoutManager(layoutManager);
        cardList.addOnScrollListener(scrollListener);
        cardList.setItemAnimator(new DefaultItemAnimator());
        cardList.setAdapter(cardAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        Drawable divider =
                ContextCompat.getDrawable(getContext(),
                        R.drawable.line_divider);
        dividerItemDecoration.setDrawable(divider);
        cardList.addItemDecoration(dividerItemDecoration);
        // Starts the first page load as soon as the list is wired, before the token fetch below
        // completes.
        reloadCards();

        addCardButton.setOnClickListener(this::
                onAddCardClick);

        // Asynchronous; until onAuthResult runs, writerController is null and the STEP 1
        // permission callback won't start a scan.
        SmartAccessSession.getInstance(getContext()).fetchAccessToken(this::onAuthResult);
        // Created once per view and reused by every dialog opened from the add button.
        writerAdapter = new NfcDeviceAdapter(writers,this);
        return view;
    }

    private void onAddCardClick(View view) {
        showWriteDialog();
    }

    /**
     * The pair carries a String in first and an Exception in second. A null second means success,
     * and only then is the DeviceManager built from the configured SDK environment, region, that
     * string and the organisation id.
     */
    private void onAuthResult(Pair pair) {
        if (pair.second == null) {
            this.writerController = new DeviceManager(getContext(), new
                    EnrollmentRequest(ConfigStore.getInstance(getContext()).getSdkEnvironment()

                            , ConfigStore.getInstance(getContext()).getRegion()

                            , (String) pair.first

                            , orgId));
        } else {
            // On failure only a toast is shown, and writerController stays null.
            Toast.makeText(getContext(), ((Exception) pair.second).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks a request as pending and shows the loading animation; onCardsLoaded receives the same
     * body so a retry can resend it unchanged.
     */
    public void loadCards(JSONObject requestBody) {
        requestInFlight = true;
        loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        String url =
                ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/v2/visitorManagement/organisations/" + orgId + "/visitorCards/list";
        ApiClient.getInstance(getContext()).postJson(
                url,
                requestBody,
                response -> this.onCardsLoaded(requestBody, response)
        );
    }

    /**
     * Passed to the connectivity dialog as its retry action.
     */
    private void retryLoadCards(JSONObject requestBody) {
        loadCards(requestBody);
    }

    /**
     * Clears the pending flag first so paging can resume whatever the outcome.
     */
    private void onCardsLoaded(JSONObject requestBody, ApiResult response) {
        requestInFlight = false;
        loading.setVisibility(View.GONE);
        if (response.isSuccess()) {
            try {
                JSONObject responseJson = response.getJson().getJSONObject("message");
                DateTypeAdapter adapter = new DateTypeAdapter();
                // Gson is set up with an adapter for java.sql.Date and a date pattern with
                // milliseconds and a zone offset, used to parse each card.
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, adapter).setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
                JSONArray array = responseJson.getJSONArray("visitorCards");
                // The server's total across all pages, used by isAllCardsLoaded to stop paging.
                loadedCount = responseJson.getJSONObject("pagination").getInt("total");
                // An empty page shows the empty view but leaves cards already loaded in place.
                if (array.length() < 1) {
                    empty.setVisibility(View.VISIBLE);
                } else {
                    cardList.setVisibility(View.VISIBLE);
                    for (int i = 0; i < array.length(); i++) {
                        // Each array element is turned back into a string and parsed by Gson, and
                        // the result is appended to the existing list rather than replacing it.
                        visitorCards.add(gson.fromJson(array.get(i).toString(), CredentialAssignment.class));
                    }
                    Log.d(TAG, "getVisitorCards: " + visitorCards);

                    cardAdapter.notifyDataSetChanged();
                }

            } catch (JSONException e) {

            }

        } else if (response.getJson() == null) {
            // A response with no JSON at all is treated as a connectivity failure; the dialog's
            // retry resends this same request body.
            NoConnectivityDialogs.showInFragment(this, () -> retryLoadCards(requestBody));
        } else {
            // For a server error, the response's message field is shown in a warning snackbar.
            Exception e = new Exception(response.getJson().optString("message"));
            new SnackbarFactory().createWarningSnackbar(getContext(), mainLayout, e.getMessage()).show();
        }
    }

    /**
     * Builds a fresh dialog each time and rebinds the view fields to it, so those fields always
     * point at the most recently opened dialog. It opens on STEP 1 with the writer list, the STEP
     * 3 panel and the card number row hidden.
     */
    public void showWriteDialog() {
        dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.diaglog_setup_nfc_ntag);
        titleView = dialog.findViewById(R.id.title);
        stepView = dialog.findViewById(R.id.step);
        processView = dialog.findViewById(R.id.process);
        errorTextView = dialog.findViewById(R.id.errorText);
        progressBar = dialog.findViewById(R.id.progress);
        TextView scanWriters = dialog.findViewById(R.id.scanWriters);
        cancelButton = dialog.findViewById(R.id.cancelBtn);
        step1Layout = dialog.findViewById(R.id.step1);
        step3Layout = dialog.findViewById(R.id.step3);
        step2List = dialog.findViewById(R.id.step2);
        noNfcWriterLayout = dialog.findViewById(R.id.noNfcWriter);
        writerNameView = dialog.findViewById(R.id.writerName);
        assignButton = dialog.findViewById(R.id.assignBtn);
        orTextView = dialog.findViewById(R.id.orTv);
        cardNumberInput = dialog.findViewById(R.id.card_number);
        cardNumberLayout = dialog.findViewById(R.id.cardNumberLayout);
        cardNumberLayout.setVisibility(View.GONE);
        // Typing switches between two routes: non-blank text shows the assign button and hides the
        // STEP 1 writer route, while blank or spaces-only text brings the writer route back.
        cardNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() == 0) {
                    assignButton.setVisibility(View.GONE);
                    orTextView.setVisibility(View.VISIBLE);
                    stepView.setVisibility(View.VISIBLE);
                    processView.setVisibility(View.VISIBLE);
                    step1Layout.setVisibility(View.VISIBLE);
                } else {
                    assignButton.setVisibility(View.VISIBLE);
                    orTextView.setVisibility(View.GONE);
                    stepView.setVisibility(View.GONE);
                    processView.setVisibility(View.GONE);
                    step1Layout.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        titleView.setTypeface(AppUtils.boldTypeface);
        stepView.setTypeface(AppUtils.mediumTypeface);
        processView.setTypeface(AppUtils.mediumTypeface);
        errorTextView.setTypeface(AppUtils.mediumTypeface);
        scanWriters.setTypeface(AppUtils.mediumTypeface);
        cancelButton.setTypeface(AppUtils.mediumTypeface);

        step2List.setVisibility(View.GONE);
        step3Layout.setVisibility(View.GONE);
        stepView.setText("STEP 1");

        cancelButton.setOnClickListener(this::onCancelClick);
        // Switches the dialog to its processing look and hides both the assign and cancel buttons.
        assignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                stepView.setText("");
                processView.setText("Processing...");
                progressBar.setVisibility(View.VISIBLE);
                assignButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }
        });

        // Tapping the STEP 1 panel requests permissions; the scan starts only when they are
        // granted and writerController exists.
        step1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onDeviceListUpdated onClick: ");
                nfcHelper.

                        requestPermissions(
                                this::onPermissionResult
                        );

            }

            private void onPermissionResult(Boolean
                                                    granted) {
                // If permission is denied or no controller was built, the dialog stays on STEP 1
                // with no message.
                if (granted && writerController != null) {
                    cardNumberLayout.setVisibility(View.GONE);
                    stepView.setText("STEP 2");
                    processView.setText("Select Credential writer");
                    step1Layout.setVisibility(View.GONE);

                    assignButton.setVisibility(View.GONE);
                    // The no-writer view stays visible until the first scan result arrives.
                    noNfcWriterLayout.setVisibility(View.VISIBLE);
                    writerController.startScan(
                            new DevicesCallback() {
                                @Override
                                public void onDevicesFound(Set<AccessPointDevice> devices) {
                                    // The list reference is replaced with a copy of the found set,
                                    // so the order follows the set's iteration. The layout manager
                                    // and adapter are set on each result so step2List shows the
                                    // latest writers.
                                    writers.clear();
                                    writers = new
                                            ArrayList<>(devices);
                                    Log.d(TAG, "onDeviceListUpdated: " + devices.size());
                                    step2List.setLayoutManager(new LinearLayoutManager(getContext()));
                                    step2List.setAdapter(writerAdapter);
                                    step2List.setVisibility(View.VISIBLE);
                                    noNfcWriterLayout.setVisibility(View.GONE);
                                    writerAdapter.setDevices(writers);
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    Log.d(TAG, "onDeviceListUpdated: onFailure");
                                    Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                    );
                }
            }
        });
        // A transparent window background lets the dialog layout's own background shape show.
        dialog.getWindow().setBackgroundDrawable(new
                ColorDrawable(Color.TRANSPARENT));
        // A back press or a tap outside also stops scanning and the controller, just as the cancel
        // button does.
        dialog.setOnCancelListener(d -> {
            if (writerController != null) {
                writerController.stopScan();
                writerController.stop();
            }
        });
        dialog.show();
        // The layout is set after show(), making the window full width and as tall as its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Also serves as the Done button after a successful assignment; it stops the scan and the
     * controller before dismissing.
     */
    private void onCancelClick(View view) {
        if (writerController != null) {
            writerController.stopScan();
            writerController.stop();
        }
        dialog.dismiss();
    }

    /**
     * Cards already assigned get a warning that the visitor loses access; other cards get a plain
     * confirmation. Either OK button ends in removeCard.
     */
    @Override
    public void onRemove(CredentialAssignment
                                 credential) {
        androidx.appcompat.app.AlertDialog.Builder
                builder = null;
        DialogInterface.OnClickListener listener =
                null;
        if (credential.isAssigned()) {
            // confirm, delete on assigned credential
            builder = new
                    androidx.appcompat.app.AlertDialog.Builder(getActivity()).setTitle("Warning").setMessage("Card is assigned to a visitor. On removing the card, the visitor will loose access?").setNegativeButton(android.R.string.cancel, null);
            listener = (dialog, which) ->
                    this.onRemoveConfirmed(credential, dialog, which);
        } else {
            // normal confirmation
            builder = new
                    androidx.appcompat.app.AlertDialog.Builder(getActivity()).setTitle("Confirmation").setMessage("Are you sure you want to remove this card?").setNegativeButton(android.R.string.cancel, null);
            listener = (dialog, which) -> this.onForceRemoveConfirmed(credential, dialog, which);
        }
        builder.setPositiveButton(android.R.string.ok, listener).show();
    }

    private void onRemoveConfirmed(CredentialAssignment credential, DialogInterface dialog, int which) {
        removeCard(credential);
    }

    private void onForceRemoveConfirmed(CredentialAssignment credential, DialogInterface dialog, int which) {
        removeCard(credential);
    }

    /**
     * Shares requestInFlight with list loads, so scroll paging stays blocked until the delete
     * response arrives.
     */
    public void removeCard(CredentialAssignment
                                   selectedCard) {
        requestInFlight = true;
        loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        String url =
                ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/v2/visitorManagement/organisations/"+orgId+"/visitorCard/" + selectedCard.getAssignmentId();

        ApiClient.getInstance(getContext()).deleteUrl(
                url,
                response -> this.onRemoveResponse(selectedCard, response)
        );
    }

    private void retryRemove(CredentialAssignment
                                     selectedCard) {
        removeCard(selectedCard);
    }

    /**
     * Success reloads the whole list from page one, so the removed card disappears and the total
     * matches the server.
     */
    private void onRemoveResponse(CredentialAssignment selectedCard, ApiResult response) {
        requestInFlight = false;
        loading.setVisibility(View.GONE);
        if (response.isSuccess()) {
            reloadCards();
            // An IllegalArgumentException from building the success snackbar is ignored; the
            // reload has already started by then.
            try {
                new
                        SnackbarFactory().createCheckedSnackbar(getContext(),
                        mainLayout, "Successfully card removed.").show();
            } catch (IllegalArgumentException e) {

            }
        } else if (response.getJson() == null) {
            // The retry re-issues the delete for the same card.
            NoConnectivityDialogs.showInFragment(this, () -> retryRemove(selectedCard));
        } else {
            Exception e = new Exception(response.getJson().optString("message"));
            new SnackbarFactory().createWarningSnackbar(getContext(), mainLayout, e.getMessage()).show();
        }
    }

    /**
     * Clears the list and refreshes the adapter before fetching, so stale rows vanish at once. A
     * new body for page 1 is used, and the scroll listener's requestBody is overwritten on its
     * next page.
     */
    private void reloadCards() {
        visitorCards.clear();

        cardAdapter.notifyDataSetChanged();
        currentPage = 1;

        try {
            loadCards(new JSONObject().put("pagination", AppUtils.createPaginationJson(currentPage,
                    pageSize)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by writerAdapter when a writer row is tapped; its rows come only from a scan run by
     * writerController, so the controller exists by then. The dialog is made non-cancelable so it
     * can't be dismissed mid-enrollment.
     */
    @Override
    public void onDeviceSelected(AccessPointDevice device) {
        stepView.setText("STEP 3");
        processView.setText("Connecting...");
        step2List.setVisibility(View.GONE);
        step3Layout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The device is selected first, then scanning stops, then registration begins.
        writerController.selectDevice(device);
        writerController.stopScan();
        startWriting();
    }

    private void startWriting() {
        // Listener callbacks touch views only through runOnUiThread.
        writerController.startRegistration(true, new EnrollmentListener2() {

            // States other than CONNECTED and CARD_PLACED leave the text unchanged.
            private void showWriterState(EnrollmentState state) {

                switch (state) {
                    case CONNECTED:
                        processView.setText("Place Credential on writer");
                        break;

                    case CARD_PLACED:
                        processView.setText("Assigning");
                        break;
                }

            }

            private void showWritingState() {
                stepView.setText("");
                step3Layout.setVisibility(View.GONE);
                processView.setText("Processing...");
                progressBar.setVisibility(View.VISIBLE);
                assignButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }

            private void showDeviceError(Exception e) {
                step3Layout.setVisibility(View.GONE);
                showError(e.getMessage(), true);
            }

            @Override
            public void onStateChanged(EnrollmentState s) {
                getActivity().runOnUiThread(() -> showWriterState(s));
            }

            // The int received is the credential number posted to the server; assignCard is called
            // on the callback's own thread, not through runOnUiThread.
            @Override
            public void onComplete(int i) {
                Log.d(TAG, "onDeviceListUpdated: onUIDRead@@@@  " + i);
                getActivity().runOnUiThread(() -> showWritingState());
                assignCard(orgId, i);

            }

            // The error screen is queued on the UI thread, then the controller is stopped.
            @Override
            public void onFailure(Exception e) {
                getActivity().runOnUiThread(() ->
                        showDeviceError(e)
                );
                writerController.stop();
                Log.d(TAG, "onDeviceListUpdated: onUIDRead@@@@  OnFailure ");
            }
        });
    }

    /**
     * Sends the credential number as credentialId in a POST; the response handler gets the same
     * arguments so a retry resends them.
     */
    private void assignCard(int orgId, int cardNumber) {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody
                    .put("credentialId", cardNumber);
        } catch (Exception e) {
        }

        String url =
                ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/v2/visitorManagement/organisations/" + orgId + "/visitorCard";
        ApiClient.getInstance(getContext()).postJson(
                url,
                requestBody,
                response -> this.onAssignResponse(orgId, cardNumber, response)
        );
    }

    private void retryAssign(int
                                     orgId, int cardNumber) {
        assignCard(orgId, cardNumber);
    }

    /**
     * Unlike list loads, a connectivity failure here uses the dialog variant of the
     * no-connectivity prompt, since the enrollment dialog is on screen.
     */
    private void onAssignResponse(int orgId, int cardNumber, ApiResult response) {
        if (response.isSuccess()) {
            // Reloads the list so the new card appears, then turns the dialog into a success
            // screen whose cancel button reads Done.
            reloadCards();
            stepView.setVisibility(View.VISIBLE);
            stepView.setText("");
            processView.setVisibility(View.VISIBLE);
            processView.setText("Process completed");

            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText("Card assigned successfully");
            errorTextView.setTextColor(getResources().getColor(R.color.colorGreen));
            processView.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Medium);
            processView.setTextColor(getResources().getColor(R.color.colorGreen));
            processView.setTypeface(AppUtils.boldTypeface);
            progressBar.setVisibility(View.GONE);


            // Wrap-content width with horizontal gravity centers the status text within its
            // parent.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            processView.setLayoutParams(params);

            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText("Done");
            if (cardNumberLayout.getVisibility() == View.VISIBLE) {
                cardNumberLayout.setVisibility(View.GONE);
            }

        } else if (response.getJson() == null) {
            NoConnectivityDialogs.showInDialog(
                    getContext(), () -> this.retryAssign(orgId, cardNumber)
            );
        } else {
            // The server's error message is shown as a failure, and the cancel button reappears
            // labelled Cancel so the dialog can be closed.
            showError(response.getJson().optString("message"), true);
            if (cardNumberLayout.getVisibility() == View.VISIBLE) {
                cardNumberLayout.setVisibility(View.GONE);
                orTextView.setVisibility(View.GONE);
            }
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText("Cancel");
        }
    }

    /**
     * Shows the error in red. With isFailed it also switches to a "Process failed" screen, stops
     * scanning, and hides every step panel and the progress bar. Every call in this class passes
     * true.
     */
    public void showError(String error, boolean isFailed) {
        errorTextView.setVisibility(View.VISIBLE);
        errorTextView.setText(error);
        errorTextView.setTextColor(getResources().getColor(R.color.colorRed));

        if (isFailed) {

            processView.setVisibility(View.VISIBLE);
            processView.setText("Process failed");
            processView.setTextSize(17.0f);
            processView.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Medium);
            processView.setTextColor(getResources().getColor(R.color.colorRed));
            processView.setTypeface(AppUtils.boldTypeface);


            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            processView.setLayoutParams(params);

            // Uses writerController directly; this is reached only from the writer flow (device
            // errors and assignment responses), after a controller exists.
            writerController.stopScan();
            step1Layout.setVisibility(View.GONE);
            step2List.setVisibility(View.GONE);
            step3Layout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

        }
    }
}
