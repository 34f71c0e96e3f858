/*
 * Shows one visitor meeting. It resolves organisation, visitor, meeting and user ids either from a
 * link URI's query parameters or from intent extras and the session. It then fetches the visitor
 * record from the visitor-management API, binds the name, date, photo and status into the header,
 * and fills a ViewPager with details, optional permissions and history tabs. Every successful
 * details response also requests a PDF, which is Base64-decoded into a cache temp file; the print
 * button hands that file to the system PrintManager. Child fragments report edits through the
 * listener callbacks, which refetch the record and set RESULT_OK for the caller.
 */
package com.renvinia.smartaccess.Activities;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.internal.bind.DateTypeAdapter;

import com.google.android.material.tabs.TabLayout;
import com.pelnetro.smartaccess.R;

import io.realm.Realm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import app.adapter.FilePrintAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import visitor.VisitorHistoryFragment;
import app.visitor.VisitorInformationFragment;
import app.visitor.VisitorPermissionsFragment;

import app.model.User;
import app.model.UserAccount;
import app.model.VisitorRequest;
import app.model.VisitorSettings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

import app.session.SessionManager;

public class VisitorDetails extends AppCompatActivity
        implements VisitorInformationFragment.VisitorUpdateListener, VisitorPermissionsFragment.VisitorUpdateListener {

    private static final String TAG = VisitorDetails.class.getSimpleName();
    Activity activity;
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    private TextView toolTitle, visitorName, visitorStatus, visitingOn, visitingOnLabel, statusLabel;
    /**
     * Settings of the account chosen in onCreate; they decide whether the permissions tab and the
     * print button appear.
     */
    private VisitorSettings userInfo;
    private ImageView profileImage, printButton;
    private View progressSpinner;
    private Realm realm;
    private Handler handler = new Handler();
    /**
     * Holds the last parsed record; it stays null until the first successful details response,
     * which lets a later response be recognised as a refresh.
     */
    private VisitorRequest visitorData;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private int visitorId, meetingId;
    private UserAccount visitor;
    /**
     * userId is the account's organisation user id used in API paths, separate from
     * loggedInUserId.
     */
    private int organisationId, userId;
    private Uri intentUri;
    private int loggedInUserId;
    /**
     * Set once a response arrives while a record is already loaded; it is logged with each parse.
     */
    private boolean refreshPending;
    private Boolean permissionsEnabled = false;
    private LinearLayout printButtonLayout;
    /**
     * Passed to both editing fragments; on the non-link path it is replaced by the "currentView"
     * extra, which is null when that extra is absent.
     */
    private String currentView = "User view";
    /**
     * One adapter instance is kept for the activity's lifetime; resetPagerAdapter empties its
     * lists and setupViewPager refills them.
     */
    private VisitorPagerAdapter pagerAdapter = new VisitorPagerAdapter(getSupportFragmentManager());
    /**
     * Updated by the tab listener so that a rebuilt pager can reopen the same tab.
     */
    private int selectedTab = 0;
    FileOutputStream pdfOutputStream = null;
    /**
     * Temp file written by onVisitorPdfResponse and read by the print button; each PDF response
     * replaces it with a new file.
     */
    File pdfFile;
    private final String dateFormat = "dd MMM YYYY, hh:mm a";

    /**
     * Runs only once an adapter is set. It empties the adapter's lists, removes every fragment the
     * manager holds, and notifies the pager; because getItemPosition returns POSITION_NONE, every
     * existing page is dropped.
     */
    private void resetPagerAdapter() {
        if (viewPager.getAdapter() != null) {
            VisitorPagerAdapter pagerAdapter = (VisitorPagerAdapter) viewPager.getAdapter();
            pagerAdapter.fragments.clear();
            pagerAdapter.titles.clear();
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // Each removal is a separate commit, and commits are carried out later on the main
                // thread.
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }

            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Pages are backed by two parallel lists kept in step by addFragment, so title i always
     * belongs to fragment i.
     */
    class VisitorPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public VisitorPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes it possible to reload the PagerAdapter
            return POSITION_NONE;
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    private void reloadViewPager() {
        setupViewPager();
    }

    private void retryFetchVisitorDetails(int organisationId, int userId, int visitorId, int meetingId) {
        fetchVisitorDetails(organisationId, userId, visitorId, meetingId);
    }

    /**
     * On success it starts the PDF request, parses "message.visitorData" into a VisitorRequest,
     * binds the header, and builds or rebuilds the pager. On failure, a null JSON body opens the
     * no-connectivity dialog with a retry; otherwise the server's "message" is shown in a warning
     * snackbar.
     */
    private void onVisitorDetailsResponse(final int organisationId, final int userId, final int visitorId, final int meetingId, ApiResult result) {
        showProgress(false);
        if (result.isSuccess()) {
            // Issued before the parse, so the PDF is requested even if the parse below throws.
            fetchVisitorPdf(organisationId, userId, visitorId, meetingId);
            if (visitorData != null) {
                refreshPending = true;
            }
            try {
                Log.d(TAG, "NOTIFICATION MESSAGE: API CALL" + refreshPending);
                JSONObject jsonObject = result.getJson().getJSONObject("message");
                DateTypeAdapter adapter = new DateTypeAdapter();
                // The nested object is re-serialised to a string and read by Gson. A missing key
                // throws JSONException, which is swallowed before binding, so the header and pager
                // keep their previous content.
                visitorData = new GsonBuilder().registerTypeAdapter(Date.class, adapter).setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create().fromJson(jsonObject.getJSONObject("visitorData").toString(), VisitorRequest.class);
                Log.d(TAG, "fetchVisitorDetails: hostAdditionalInfo: " + visitorData.getHostAdditionalInfo());
                bindVisitorDetails(visitorData);
                // A later response resets the existing pages, then posts the rebuild to the main
                // looper, so it runs after this callback and after the removals already queued by
                // resetPagerAdapter.
                if (viewPager.getAdapter() != null) {
                    resetPagerAdapter();
                    new Handler(Looper.getMainLooper()).post(() -> reloadViewPager());

                } else {
                    // First load: no adapter exists yet, so the pager is built directly.
                    setupViewPager();
                }
            } catch (JSONException ignored) {
            }

        } else {
            if (result.getJson() == null) {
                // The retry repeats the same request with the same ids.
                NoConnectivityDialogs.showInActivity(this, () -> retryFetchVisitorDetails(organisationId, userId, visitorId, meetingId));
            } else {
                // optString gives an empty string when the body has no "message" key, so the
                // snackbar may be blank.
                Exception ex = new Exception(result.getJson().optString("message"));
                new SnackbarFactory()
                        .createWarningSnackbar(this, coordinatorLayout, ex.getMessage())
                        .show();

            }
        }

    }

    private void retryFetchVisitorPdf(int organisationId, int userId, int visitorId, int meetingId) {
        fetchVisitorPdf(organisationId, userId, visitorId, meetingId);
    }

    /**
     * Reads the Base64 string under "message", decodes it with flag 0 (Base64.DEFAULT), and writes
     * the bytes to a new temp file in the cache directory. Failures here are only printed, while
     * request failures are handled the same way as for the details.
     */
    private void onVisitorPdfResponse(final int organisationId, final int userId, int visitorId, int meetingId, ApiResult result) {
        showProgress(false);
        if (result.isSuccess()) {
            try {
                String visitorPdf = result.getJson().getString("message");
                try {
                    pdfFile = File.createTempFile("visitor", "pdf", getCacheDir());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    pdfOutputStream = new FileOutputStream(pdfFile);
                    byte[] pdfAsBytes = Base64.decode(visitorPdf, 0);
                    try {
                        pdfOutputStream.write(pdfAsBytes);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // Closed in finally, so the stream is released even when the write
                            // fails.
                            pdfOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (result.getJson() == null) {
                NoConnectivityDialogs.showInActivity(this, () -> retryFetchVisitorPdf(organisationId, userId, visitorId, meetingId));
            } else {
                Exception ex = new Exception(result.getJson().optString("message"));
                new SnackbarFactory()
                        .createWarningSnackbar(this, coordinatorLayout, ex.getMessage())
                        .show();
            }
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Adds Details always, Permissions only when access assignment is enabled, access modes exist
     * and card or QR is enabled, and History always, giving two or three tabs. The saved tab is
     * reselected only if it still exists; for example, selectedTab 2 with permissions now off
     * leaves two tabs, 2 < 2 is false, and the default tab stays selected.
     */
    private void setupViewPager() {
        Log.d(TAG, "SETUP VIEWPAGER: INSIDE " + userInfo.isAccessAssignmentEnabled() + userInfo.getAccessModes());
        // Captured before setAdapter, because rebuilding the tabs can fire the tab listener and
        // overwrite selectedTab.
        int position = selectedTab;
        // The editing fragments get this activity as listener, so their changes come back through
        // onVisitorUpdated.
        pagerAdapter.addFragment(VisitorInformationFragment.newInstance(organisationId, visitorData, currentView).setUpdateListener(this), getString(R.string.details));
        if (userInfo.isAccessAssignmentEnabled() && userInfo.getAccessModes() != null && (userInfo.getAccessModes().getCardEnabled() || userInfo.getAccessModes().getQrEnabled())) {
            pagerAdapter.addFragment(VisitorPermissionsFragment.newInstance(organisationId, visitorData, currentView).setUpdateListener(this), getString(R.string.permissions));
        }
        pagerAdapter.addFragment(VisitorHistoryFragment.newInstance(organisationId, visitorData), getString(R.string.history));
        viewPager.setAdapter(pagerAdapter);
        if (position < tabLayout.getTabCount()) {
            tabLayout.getTabAt(position).select();
        }
    }

    private void showProgress(boolean show) {
        progressSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the header from one record. The photo is decoded only when present. The status text
     * and the print button's visibility follow the status value; approved, auto checked-out,
     * expired, COVID rejected and unknown statuses leave the visibility as it was. When status is
     * null, the whole switch, including the print-setting check, is skipped.
     */
    private void bindVisitorDetails(VisitorRequest visitorRequest) {
        visitorName.setText(visitorRequest.getVisitorName());
        statusLabel.setVisibility(View.VISIBLE);
        visitingOnLabel.setVisibility(View.VISIBLE);

        String visitDate = visitorRequest.getVisitDateLabel();
        visitingOn.setText(visitDate);
        if (visitorRequest.getVisitorPhoto() != null) {
            byte[] decodedString = Base64.decode(visitorRequest.getVisitorPhoto(), Base64.DEFAULT);
            // decodeByteArray returns null for bytes it cannot decode, and a null bitmap clears
            // the image.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            profileImage.setImageBitmap(decodedByte);
        }
        if (visitorRequest.getStatus() != null) {

            String visitorStatusValue = visitorRequest.getStatus();
            // A switch on a String needs a non-null value, which the check above guarantees.
            switch (visitorStatusValue) {
                case "approved":
                    visitorStatus.setText("Approved");
                    break;
                case "rejected":
                    visitorStatus.setText("Rejected");
                    printButtonLayout.setVisibility(View.GONE);
                    break;
                case "waiting for approval":
                    visitorStatus.setText("Waiting for approval");
                    printButtonLayout.setVisibility(View.VISIBLE);
                    break;
                case "scheduled":
                    visitorStatus.setText("Scheduled");
                    printButtonLayout.setVisibility(View.VISIBLE);
                    break;
                case "checked-in":
                    visitorStatus.setText("Checked-in");
                    printButtonLayout.setVisibility(View.VISIBLE);
                    break;
                case "checked-out":
                    visitorStatus.setText("Checked-out");
                    printButtonLayout.setVisibility(View.GONE);
                    break;
                case "auto checked-out":
                    visitorStatus.setText("Auto checked-out");
                    break;
                case "expired":
                    visitorStatus.setText("Expired");
                    break;
                case "cancelled":
                    visitorStatus.setText("Cancelled");
                    printButtonLayout.setVisibility(View.GONE);
                    break;
                case "covid rejected":
                    visitorStatus.setText("COVID Rejected");
                    break;
                default:
                    visitorStatus.setText(" ");
                    break;
            }
            // When printing is disabled in the settings, the button is hidden whatever the status.
            if (!userInfo.isPrintVisitorDetailsEnabled()) {
                printButtonLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Refetches with the stored ids rather than the passed record, and sets RESULT_OK with
     * ACTION=UPDATE so the launching screen learns of the change when this one finishes.
     */
    @Override
    public void onVisitorUpdated(VisitorRequest visitorRequest) {
        fetchVisitorDetails(organisationId, userId, visitorId, meetingId);
        Intent output = new Intent();
        output.putExtra("ACTION", "UPDATE");
        setResult(RESULT_OK, output);
    }

    /**
     * Shows the spinner and sends a GET for a path such as base +
     * "/v2/visitorManagement/organisations/5/users/12/visitors/7/meetings/3"; the result goes to
     * onVisitorDetailsResponse.
     */
    public void fetchVisitorDetails(final int organisationId, final int userId, final int visitorId, final int meetingId) {
        showProgress(true);
        String url = ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl()
                + "/v2/visitorManagement" + "/organisations/" + organisationId + "/users/" + userId
                + "/visitors/" + visitorId + "/meetings/" + meetingId;
        ApiClient.getInstance(getApplicationContext()).getUrl(url, (ApiResult result) -> {
            onVisitorDetailsResponse(organisationId, userId, visitorId, meetingId, result);
        });
    }

    /**
     * Same path as the details request with "/pdf" appended; the result goes to
     * onVisitorPdfResponse.
     */
    public void fetchVisitorPdf(final int organisationId, final int userId, int visitorId, int meetingId) {
        showProgress(true);
        String url = ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl()
                + "/v2/visitorManagement" + "/organisations/" + organisationId + "/users/" + userId
                + "/visitors/" + visitorId + "/meetings/" + meetingId + "/pdf";
        ApiClient.getInstance(getApplicationContext()).getUrl(url, (ApiResult result) -> {
            onVisitorPdfResponse(organisationId, userId, visitorId, meetingId, result);
        });
    }

    /**
     * Binds and styles the views, hides the header labels until a record is bound, and sets up the
     * toolbar. It opens Realm before resolving ids because both branches query it, then issues the
     * first details request.
     */
    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor_details);
        activity = this;
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        visitorName = (TextView) findViewById(R.id.visitorName);
        visitingOnLabel = (TextView) findViewById(R.id.tvVisitingOnLabel2);
        visitingOn = (TextView) findViewById(R.id.tvVisitingOn2);
        statusLabel = (TextView) findViewById(R.id.tvStatusLabel);
        visitorStatus = (TextView) findViewById(R.id.visitorStatus);
        statusLabel = (TextView) findViewById(R.id.tvStatusLabel);
        profileImage = (ImageView) findViewById(R.id.ivProfile);
        printButton = (ImageView) findViewById(R.id.printBtn);
        printButtonLayout = (LinearLayout) findViewById(R.id.llPrintBtn);
        progressSpinner = findViewById(R.id.progressSpinner);
        visitorName.setTypeface(AppUtils.mediumTypeface);
        statusLabel.setTypeface(AppUtils.mediumTypeface);
        visitorStatus.setTypeface(AppUtils.mediumTypeface);
        visitingOnLabel.setTypeface(AppUtils.mediumTypeface);
        visitingOn.setTypeface(AppUtils.mediumTypeface);
        visitingOnLabel.setVisibility(View.GONE);
        statusLabel.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setTitle("");
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolTitle = findViewById(R.id.toolTitle);
        toolTitle.setText(getString(R.string.visitor_details));
        toolTitle.setTypeface(AppUtils.mediumTypeface);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        realm = Realm.getDefaultInstance();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Linked before any adapter exists; the tabs are rebuilt each time setupViewPager sets the
        // adapter.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = tab.getPosition();
            }
        });

        // Link branch: every id comes from the URI query, and Integer.valueOf throws
        // NumberFormatException for a missing or non-numeric parameter. The account is the first
        // Realm UserAccount with a matching orgId, and currentView stays "User view".
        if (getIntent().getData() != null) {
            Log.d(TAG, "NOTIFICATION MESSAGE: NOTIFICATION VISITOR DETAILS ^^^^^^^^^^^^^^^^^^^^^^^^^^");
            intentUri = getIntent().getData();
            organisationId = Integer.valueOf(getIntent().getData().getQueryParameter("organisationId"));
            visitor = realm.where(UserAccount.class).equalTo("orgId", organisationId).findFirst();
            meetingId = Integer.valueOf(getIntent().getData().getQueryParameter("meetingId"));
            visitorId = Integer.valueOf(getIntent().getData().getQueryParameter("visitorId"));
            loggedInUserId = Integer.valueOf(getIntent().getData().getQueryParameter("userId"));
        } else {
            // Extras branch: the account comes from the session, visitorId and meetingId default
            // to 0 when absent, and loggedInUserId comes from the first Realm User.
            Log.d(TAG, "NOTIFICATION MESSAGE: NOTIFICATION VISITOR DETAILS ELSE BLOCK" + getIntent().getData());
            visitor = SessionManager.getInstance().getUserAccount().getValue();
            organisationId = visitor.getOrgId();
            visitorId = getIntent().getIntExtra("visitorId", 0);
            meetingId = getIntent().getIntExtra("meetingId", 0);
            currentView = getIntent().getStringExtra("currentView");
            User loggedInUser = realm.where(User.class).findFirst();
            loggedInUserId = loggedInUser.getId();
        }
        // Settings and the API user id come from whichever account the branch above chose.
        userInfo = visitor.getVisitorSettings();
        permissionsEnabled = userInfo.isAccessAssignmentEnabled();
        Log.d(TAG, "NOTIFICATION onCreate: " + visitor.getName());
        userId = visitor.getUserInfo().getOrgUserId();
        fetchVisitorDetails(organisationId, userId, visitorId, meetingId);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prints whatever pdfFile holds at the moment of the tap, using the app name plus
                // " Document" as the job name.
                PrintManager printManager = (PrintManager) activity
                        .getSystemService(Context.PRINT_SERVICE);

                String jobName = getString(R.string.app_name) + " Document";
                printManager.print(jobName, new FilePrintAdapter(getApplicationContext(), pdfFile), new
                        PrintAttributes.Builder().build());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the Realm opened in onCreate before the activity is torn down.
        realm.close();
        super.onDestroy();
    }
}
