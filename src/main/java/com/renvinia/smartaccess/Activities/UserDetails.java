/*
 * Shows one user of an organisation as a header plus tabbed pages. It takes the organisation, user
 * and home site either from a deep-link URI's query parameters or from intent extras, then fetches
 * the user over HTTP and fills the name, role and status views. It then requests an access token,
 * builds a fingerprint service from it, and fills the shared pager adapter with pages. The pager
 * only receives the adapter once the fingerprint template lookup succeeds. When a fragment reports
 * a change, the user is fetched again, the pages are torn down and rebuilt, and the tab selected
 * before is restored when that index still exists.
 */
package com.renvinia.smartaccess.Activities;

import com.pelnetro.smartaccess.R;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;
import app.access.SmartAccessSession;

import app.fingerprint.sync.FingerprintDevice2;
import app.fingerprint.sync.FingerprintRecord;
import app.fingerprint.sync.ResultCallback;

import access.settings.AccessHistoryFragment;
import access.settings.FingerprintFragment;
import access.settings.MobileAccessFragment;
import access.settings.NfcCardFragment;
import access.settings.PermissionsFragment;
import access.settings.UserDetailFragment;

import com.google.gson.internal.bind.DateTypeAdapter;

import app.model.User;
import app.model.UserAccount;

import app.session.SessionManager;

import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for user edits from the details page and setup changes from the fingerprint
 * page; each of those triggers a refetch and marks the result as an update.
 */
public class UserDetails extends AppCompatActivity implements UserDetailFragment.OnUserUpdatedListener, FingerprintFragment.SetupListener, NfcCardFragment.OnCardAssignedListener {
    private Toolbar toolbar;
    private TextView toolTitle;
    private CoordinatorLayout coordinatorLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView userNameView;
    private TextView userRoleView;
    private TextView inactiveTagView;
    private TextView accessExpiredTagView;
    /**
     * Index of the tab last chosen: the tab listener updates it, the deviceLock deep link sets it
     * to 3, and it is reselected after each rebuild if that many tabs exist.
     */
    private int selectedTab = 0;
    /**
     * Becomes true when the template lookup returns at least one record.
     */
    private Boolean hasFingerprints = false;

    /**
     * Replaced by every successful fetch; the pages are built from the copy current at rebuild
     * time.
     */
    private User user;
    private UserAccount site;

    private int userId;
    private int organisationId;

    private String homeSiteName;
    private int homeSiteId;

    /**
     * One adapter instance is reused across rebuilds, so resetPages must empty it before
     * setupPages fills it again.
     */
    private TabPagerAdapter pagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager());

    /**
     * Does nothing before an adapter is attached; otherwise empties the page and title lists and
     * removes every fragment the support manager holds. It then notifies the pager, and because
     * getItemPosition returns POSITION_NONE the old pages are dropped.
     */
    private void resetPages() {
        if (viewPager.getAdapter() != null) {
            TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
            adapter.fragments.clear();
            adapter.titles.clear();
            for (Fragment f : this.getSupportFragmentManager().getFragments()) {
                // Each removal commits its own transaction, which runs later on the main thread
                // rather than immediately.
                this.getSupportFragmentManager().beginTransaction().remove(f).commit();
            }
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    private FingerprintDevice2 fingerprintService;
    /**
     * Prefers the in-memory account list; the loop keeps the last account whose orgId matches, and
     * if none matches, site keeps its earlier value. Realm is consulted only when that list is
     * null.
     */
    private UserAccount loadSite() {
        if (SessionManager.getInstance().getAccounts().getValue() != null) {
            List<UserAccount> sites = SessionManager.getInstance().getAccounts().getValue();
            for (UserAccount s : sites) {
                if (s.getOrgId() == organisationId)
                    site = s;
            }
        } else {
            Realm realm = Realm.getDefaultInstance();
            try {
                site = realm.where(UserAccount.class).equalTo("orgId", organisationId).findFirst();
                if (site != null)
                    site = realm.copyFromRealm(site);
            } finally {
                realm.close();
            }
            // Only the Realm path leaves the screen: with no stored account it returns to Main
            // with CLEAR_TOP and finishes, yet null is still returned to the caller.
            if (site == null) {
                Intent intent = new Intent(this, Main.class);
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                this.finish();
            }
        }
        return site;
    }

    /**
     * Runs as a posted task; the explicit notify refreshes the pager with the newly added pages.
     */
    private void setupPagesDeferred() {
        setupPages(viewPager);
        if (viewPager.getAdapter() != null)
            viewPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * A null second element means success, and the first element is then the token string used to
     * build the fingerprint service. Otherwise the second element is an exception whose message is
     * toasted and no pages are built.
     */
    private void onInitResult(int organisationId, Pair result) {
        if (result.second == null) {
            fingerprintService = new FingerprintDevice2(
                    getApplicationContext(),
                    (String) result.first,
                    ConfigStore.getInstance(getApplicationContext()).getSdkEnvironment(),
                    ConfigStore.getInstance(getApplicationContext()).getRegion(),
                    organisationId
            );

            // On the first load there is no adapter yet, so pages are built directly. On later
            // loads the old pages are cleared first, and the rebuild is queued on the main looper
            // behind the removal transactions just committed.
            if (viewPager.getAdapter() != null) {
                resetPages();
                new Handler(Looper.getMainLooper()).post(this::setupPagesDeferred);
            } else {
                setupPages(viewPager);
            }

        } else {
            Toast.makeText(getApplicationContext(), ((Exception) result.second).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void retryFetch(int organisationId, int userId){
        fetchUser(organisationId, userId);
    }

    /**
     * Hides the loading view before any branch, so a failed or unparsable response also leaves the
     * screen without the spinner.
     */
    private void handleUserResponse(int organisationId, int userId, ApiResult result) {
        loading = false;
        loadingLayout.setVisibility(View.GONE);
        if (result.isSuccess()) {
            try {
                JSONObject object = result.getJson().getJSONObject("message");
                DateTypeAdapter dateTypeAdapter = new DateTypeAdapter();
                // The pattern's Z expects a numeric offset such as +0000; this is why a trailing
                // literal Z is rewritten below.
                Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, dateTypeAdapter).setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
                JSONObject userJson = object.getJSONObject("user");
                if (userJson.has("createdAt")) {
                    String createdAt = userJson.getString("createdAt");
                    // For example, a timestamp ending 12:30:00.000Z becomes 12:30:00.000+0000;
                    // only a Z at the very end is replaced.
                    createdAt = createdAt.replaceAll("Z$", "+0000");
                    userJson.put("createdAt", createdAt);
                }

                user = gson.fromJson(userJson.toString(), User.class);
                Log.d("UserDetails", "UserDetails TEST saveChanges fetchUserDetails:" + gson.toJson(user));
                userNameView.setText(user.getName());
                String role = "";

                // With several roles, the end_user role is left out of the shown list
                boolean show = true;
                // The match uses contains, so any role name holding end_user counts. Roles admin
                // and end_user show only admin's display name. A lone end_user role is still
                // shown, and several other roles are joined with a slash.
                if (user.getRoles().size() > 1) {
                    for (int i = 0; i < user.getRoles().size(); i++) {
                        if (user.getRoles().get(i).getName().contains("end_user"))
                            show = false;
                    }
                }
                for (int i = 0; i < user.getRoles().size(); i++) {
                    if (!(user.getRoles().get(i).getName().contains("end_user") && !show))
                        role = role.length() == 0 ? role + user.getRoleDisplayName(user.getRoles().get(i).getName()) : role + "/" + user.getRoleDisplayName(user.getRoles().get(i).getName());
                }
                userRoleView.setText(role);
                inactiveTagView.setVisibility(user.getDeactivatedOn() != null ? View.VISIBLE : View.GONE);
                accessExpiredTagView.setVisibility(user.getAccessExpired() ? View.VISIBLE : View.GONE);
                // Pages are built only after the token callback, so a token failure leaves the
                // header filled but no tabs.
                SmartAccessSession.getInstance(getApplicationContext()).fetchAccessToken(result1 ->
                        onInitResult(organisationId, result1));
            } catch (JSONException e) {
                Log.d("UserDetails", "UserDetails AuthorizationCallback CATCH:" + e);
            }
        } else {
            // A missing JSON body is treated as lost connectivity, and the dialog's retry repeats
            // the same fetch. Otherwise the server's message field is shown in a warning snackbar.
            if (result.getJson() == null) {
                NoConnectivityDialogs.showInActivity(this, () -> retryFetch(organisationId, userId));
            } else {
                Exception exception = new Exception(result.getJson().optString("message"));
                SnackbarFactory snackbarFactory = new SnackbarFactory();
                snackbarFactory.createWarningSnackbar(this, coordinatorLayout, exception.getMessage()).show();
            }
        }
    }

    private void onBackClicked(View view) {
        this.finish();
    }

    /**
     * Needs fingerprintService and user to be set, which onInitResult guarantees before setupPages
     * calls this.
     */
    private void refreshFingerprintStatus() {
        Log.d("UserDetails", "UserDetails refreshFingerprintStatus: " + user);

        fingerprintService.getTemplates(user.getAccessorId(), new ResultCallback<List<FingerprintRecord>>() {
            private void onRetry() {
                refreshFingerprintStatus();
            }
            @Override
            public void onSuccess(List<FingerprintRecord> result) {
                // The local copy shadows the field and holds the value current when the callback
                // runs.
                int selectedTab = UserDetails.this.selectedTab;
                hasFingerprints = result.size() > 0;
                // A deactivated user still gets the fingerprint page if templates exist; an active
                // user always gets it.
                if (hasFingerprints || user.getDeactivatedOn() == null) {
                    UserAccount site = loadSite();
                    pagerAdapter.addPage(FingerprintFragment.newInstance(site, organisationId, user).setSetupListener(UserDetails.this), getString(R.string.fingerprint));
                }
                // Attaching the adapter here is what makes every page added by setupPages visible.
                viewPager.setAdapter(pagerAdapter);
                // A deactivated user with no card and no templates has four tabs, indices 0 to 3,
                // so a stored index of 4 is skipped.
                if (selectedTab < tabLayout.getTabCount())
                    tabLayout.getTabAt(selectedTab).select();
            }
            @Override
            public void onError(Throwable reason) {
                try {
                    if (getApplicationContext() != null && coordinatorLayout != null) {
                        // No-internet is recognised by comparing the error text with the string
                        // resource. Retry repeats only this template lookup, not the whole fetch.
                        if (getString(R.string.no_internet_message).equals(reason.getMessage())) {
                            NoConnectivityDialogs.showInActivity(UserDetails.this, () -> onRetry());
                        } else {
                            SnackbarFactory snackbarFactory = new SnackbarFactory();
                            snackbarFactory.createWarningSnackbar(getApplicationContext(), coordinatorLayout, reason.getMessage()).show();
                        }
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        });
    }
    /**
     * Starts the asynchronous template lookup first and then adds pages synchronously; the
     * lookup's callback appends the fingerprint page and attaches the adapter.
     */
    private void setupPages(ViewPager viewPager) {
        refreshFingerprintStatus();

        UserAccount site = this.loadSite();
        pagerAdapter.addPage(
                UserDetailFragment.newInstance(site, organisationId, user).setOnUserUpdatedListener(UserDetails.this),
                getString(R.string.details));


        // The home site id comes from the intent or deep link, while the name comes from the
        // fetched user; the history page instead uses the user's own home site id.
        pagerAdapter.addPage(PermissionsFragment.newInstance(
                site, organisationId, user, homeSiteId, user.getHomeSite().getName()
        ), getString(R.string.permissions));
        pagerAdapter.addPage(AccessHistoryFragment.newInstance(site, organisationId, user, user.getHomeSite().getId()), getString(R.string.history));
        pagerAdapter.addPage(MobileAccessFragment.newInstance(
                site, organisationId, user, user.getUnlockSettings()), getString(R.string.mobile));
        // The NFC page appears when a card is assigned or the user is active; a deactivated user
        // without a card loses it.
        if (user.isCardAssigned() || (user.getDeactivatedOn() == null)) {
            pagerAdapter.addPage(NfcCardFragment.newInstance(
                    site, organisationId, user).setListener(UserDetails.this), getString(R.string.nfc));
        }
    }

    /**
     * Refetches with the id of the user the fragment passed, and sets an UPDATE result so the
     * caller can refresh on return.
     */
    @Override
    public void onUserUpdated(User user) {
        fetchUser(organisationId, user.getId());
        Intent intent = new Intent();
        intent.putExtra("ACTION", "UPDATE");
        setResult(RESULT_OK, intent);
    }

    /**
     * Same refetch and result as a user edit, but it uses the id of the user currently held.
     */
    @Override
    public void onSetupChanged() {
        fetchUser(organisationId, user.getId());
        Intent intent = new Intent();
        intent.putExtra("ACTION", "UPDATE");
        setResult(RESULT_OK, intent);
    }

    private LinearLayout loadingLayout;
    private boolean loading = false;

    /**
     * Shows the loading view and issues a GET. For organisation 12 and user 34 the path appended
     * to the base URL is /organisationManagement/v4/organisations/12/users/34.
     */
    public void fetchUser(int organisationId, int userId) {
        loading = true;
        loadingLayout.setVisibility(View.VISIBLE);
        String base = ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl() + "/organisationManagement/v4/organisations/" + organisationId + "/users/" + userId;
        ApiClient.getInstance(getApplicationContext()).getUrl(base, result -> handleUserResponse(organisationId, userId, result));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        userNameView = (TextView) findViewById(R.id.userName);
        userRoleView = (TextView) findViewById(R.id.userRole);
        inactiveTagView = (TextView) findViewById(R.id.inactiveTag);
        accessExpiredTagView = (TextView) findViewById(R.id.accessExpiredTag);
        loadingLayout = findViewById(R.id.loading);

        userNameView.setTypeface(AppUtils.mediumTypeface);
        userRoleView.setTypeface(AppUtils.regularTypeface);
        setSupportActionBar(toolbar);
        try {
            // The catch covers only the title call; the next two lines call getSupportActionBar
            // again without a guard.
            getSupportActionBar().setTitle("");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolTitle = (TextView) findViewById(R.id.toolTitle);
        toolTitle.setText(getString(R.string.user_details));
        toolTitle.setTypeface(AppUtils.mediumTypeface);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = tab.getPosition();
                Log.i("UserDetails", "onTabSelected User detail: " + selectedTab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Deep-link values are parsed with Integer.parseInt, so a missing or non-numeric parameter
        // throws NumberFormatException.
        if (getIntent().getData() != null) {
            organisationId = Integer.parseInt(getIntent().getData().getQueryParameter("organisationId"));
            userId = Integer.parseInt(getIntent().getData().getQueryParameter("userId"));
            homeSiteId = Integer.parseInt(getIntent().getData().getQueryParameter("homeSiteId"));
            homeSiteName = getIntent().getData().getQueryParameter("homeSiteName");
            Log.i("UserDetails", "onCreate: NOTIFICATION" + homeSiteId);
            // The /user/deviceLock path preselects index 3, the fourth page setupPages adds (the
            // mobile page).
            if (getIntent().getData().getPath().equals("/user/deviceLock")) {
                selectedTab = 3;
            }
        } else {
            // Without a URI the organisation comes from the session's current account; userId and
            // siteId default to 0 when the extras are absent.
            organisationId = SessionManager.getInstance().getUserAccount().getValue().getOrgId();
            userId = getIntent().getIntExtra("userId", 0);
            homeSiteId = getIntent().getIntExtra("siteId", 0);
            homeSiteName = getIntent().getStringExtra("siteName");
        }

        // Runs once per creation; every later fetch comes from the fragment callbacks or a retry.
        fetchUser(organisationId, userId);
    }

    /**
     * Keeps fragments and titles in parallel lists of equal length. Only the page on screen is
     * resumed, and returning POSITION_NONE makes the pager re-create every page on each data
     * change.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * The order of calls is the tab order, so an index such as selectedTab depends on which
         * optional pages were added.
         */
        public void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
