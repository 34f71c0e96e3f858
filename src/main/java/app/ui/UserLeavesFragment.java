/*
 * Fetches the current account user's leave cycles from the overview endpoint and shows them in a
 * spinner above a two-page pager. The account's organisation id, user id and attendance-module
 * flag are read once in onCreateView, and reloadCycles fetches only when that flag is set. A
 * successful reply fills cycles, selects the first cycle and builds the pager, whose overview and
 * status pages call back into reloadCycles when leave data changes. Choosing a cycle in the
 * spinner pushes it to both page singletons. Rebuilding first empties the old adapter and removes
 * its child fragments.
 */
package app.ui;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;
import app.session.SessionManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import app.leave.ui.LeaveOverviewFragment;
import app.leave.ui.LeaveStatusFragment;
import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;
import app.model.LeaveCycle;
import app.model.LeaveRequest;
import app.model.UserAccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelnetro.smartaccess.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLeavesFragment extends Fragment {

    private static final String TAG = UserLeavesFragment.class.getSimpleName();
    private ViewPager viewPager;
    private TabLayout tabLayout;
    AppCompatSpinner cycleSpinner;
    /**
     * cycleNames and cycleIds are parallel lists in cycles order, so a spinner position indexes
     * both.
     */
    List<String> cycleNames;
    ArrayList<Integer> cycleIds;
    private View loadingView;
    private LeaveCycle selectedCycle;
    private TextView yearNotSetView;
    /**
     * The attendance-module enabled state from the account; it gates the fetch in reloadCycles.
     */
    private Boolean featureEnabled;
    private int organisationId, userId;
    private LinearLayout emptyView;

    /**
     * The tab reselected after the pager is rebuilt.
     */
    private int selectedTabIndex = 0;
    private List<LeaveCycle> cycles = new ArrayList<>();

    public UserLeavesFragment() {


    }

    private void clearPagerAdapter() {
        // getChildFragmentManager throws when the fragment is not attached, so a detached fragment
        // does nothing here.
        if (!isAdded()) {
            return;
        }
        if (viewPager.getAdapter() != null) {
            CyclePagerAdapter adapter = (CyclePagerAdapter) viewPager.getAdapter();
            // Emptying the lists makes getCount 0; each child fragment is removed in its own
            // transaction.
            adapter.fragments.clear();
            adapter.titles.clear();
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                getChildFragmentManager().beginTransaction().remove(fragment).commit();
            }
            // Because getItemPosition returns POSITION_NONE, this notify drops every existing
            // page.
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    private void fetchOverview() {
        loadingView.setVisibility(View.VISIBLE);
        // For example, organisation 3 and user 42 give the base URL +
        // /leaveManagement/v2/organisations/3/users/42/leaves/overview.
        String result = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/leaveManagement/v2/organisations/" + organisationId + "/users/" + userId + "/leaves/overview";
        ApiClient.getInstance(getContext()).getUrl(result, this::onOverviewResponse);
    }

    private void refreshPager() {
        populatePager(viewPager);
    }

    /**
     * On success, replaces cycles with message.leaveCycles and selects the first one. On failure,
     * reports through a dialog or a snackbar. A reply that comes after the page has left is
     * dropped.
     */
    private void onOverviewResponse(ApiResult result) {
        // Hidden before the outcome is checked, so even a dropped reply clears the loading
        // indicator.
        loadingView.setVisibility(View.GONE);

        if (result.isSuccess() && getActivity() != null) {
            cycles.clear();

            final Gson mapper = new GsonBuilder().create();

            JSONObject cyclesJson = result.getJson().optJSONObject("message");
            Log.d("UserLeavesFragment", "onSuccess: " + cyclesJson);
            JSONArray array = cyclesJson.optJSONArray("leaveCycles");
            // Each element is re-serialised and parsed by Gson into a LeaveCycle.
            for (int i = 0; i < array.length(); i++) {
                cycles.add(mapper.fromJson(array.optJSONObject(i).toString(), LeaveCycle.class));
            }

            // With no cycles, only the empty view stays visible.
            if (cycles.size() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
                cycleSpinner.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                tabLayout.setVisibility(View.VISIBLE);
                // The first cycle is the default selection, which populatePager needs for the
                // status page.
                selectedCycle = cycles.get(0);

                cycleNames = new ArrayList<>();
                cycleIds = new ArrayList<>();
                for (LeaveCycle cycle : cycles) {
                    cycleNames.add(cycle.getCycleName());
                    cycleIds.add(cycle.getCycleId());
                }
                cycleSpinner.setVisibility(View.VISIBLE);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, cycleNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                cycleSpinner.setAdapter(adapter);

                // With an existing adapter, the old pages are removed first and the rebuild is
                // posted to the main looper, so it runs in a later main-thread message, after the
                // removal transactions queued by commit.
                if (viewPager.getAdapter() != null) {
                    clearPagerAdapter();
                    new Handler(Looper.getMainLooper()).post(this::refreshPager);
                } else {
                    populatePager(viewPager);
                }
            }
        } else {
            if (getContext() == null || getView() == null) {
                return;
            }

            if (result.getJson() == null) {
                NoConnectivityDialogs.showInFragment(this, this::fetchOverview);
                return;
            }
            Exception e = new Exception(result.getJson().optString("message"));

            try {
                new SnackbarFactory().createWarningSnackbar(getContext(), getView(), e.getMessage()).show();
            } catch (IllegalArgumentException err) {
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(getClass().getSimpleName(), "onActivityResult: ");
        // Any result code other than RESULT_OK leaves the current data in place.
        if (resultCode == Activity.RESULT_OK) {
            reloadCycles();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_leaves, container, false);

        setHasOptionsMenu(true);

        viewPager = view.findViewById(R.id.viewpager);
        tabLayout = view.findViewById(R.id.tabs);
        loadingView = view.findViewById(R.id.loading);
        emptyView = view.findViewById(R.id.empty);
        // Linked before any adapter exists; tabs appear once populatePager sets one.
        tabLayout.setupWithViewPager(viewPager);
        cycleSpinner = view.findViewById(R.id.leaveCycleSpinner);
        yearNotSetView = view.findViewById(R.id.applicableYearNotSetTextView);
        // Hidden until a non-empty overview arrives.
        cycleSpinner.setVisibility(View.GONE);

        cycleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                for (LeaveCycle cycle : cycles) {
                    // Matches by id from cycleIds; the first cycle with that id is selected and
                    // the search stops.
                    if (cycle.getCycleId() == cycleIds.get(position)) {
                        setSelectedCycle(cycle);
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Stores the position of the tab losing selection; populatePager reselects this
                // index after a rebuild.
                selectedTabIndex = tab.getPosition();
            }
        });

        // Read once with getValue rather than observed, so later account changes do not reach this
        // fragment until onCreateView runs again.
        UserAccount account = SessionManager.getInstance().getUserAccount().getValue();
        organisationId = account.getOrgId();
        userId = account.getUserInfo().getOrgUserId();
        // Leave data is gated on the attendance module's flag.
        featureEnabled = account.getFeatures().getAttendanceModule().getEnabledState();
        reloadCycles();

        return view;
    }

    private void setSelectedCycle(LeaveCycle cycle) {
        selectedCycle = cycle;
        // Both page classes are reached through static getInstance rather than through the pager's
        // fragments.
        LeaveOverviewFragment.getInstance().setLeaveData(cycle);
        LeaveStatusFragment.getInstance().onLeaveDataChanged(cycle);

        // The not-set message shows when the cycle has no leaves list.
        yearNotSetView.setVisibility((selectedCycle.getLeaves() != null) ? View.GONE : View.VISIBLE);
    }

    private void reloadCycles() {
        cycles.clear();
        // With the feature off, cycles stay empty and nothing is fetched, so the spinner and pager
        // stay as they were.
        if (featureEnabled) {
            fetchOverview();
        }
    }

    private void populatePager(ViewPager viewPager) {
        // Guards getChildFragmentManager and getString, which both need an attached fragment.
        if (!isAdded()) {
            return;
        }
        CyclePagerAdapter adapter = new CyclePagerAdapter(getChildFragmentManager());
        // Page 0 gets the whole cycles list; both pages get callbacks that end in reloadCycles.
        adapter.addFragment(LeaveOverviewFragment.newInstance(cycles, this::reloadCycles), getString(R.string.leave_overview));
        // Uses selectedCycle, so it must already be set; onOverviewResponse sets it to the first
        // cycle before calling here.
        adapter.addFragment(LeaveStatusFragment.newInstance(selectedCycle.getUpcomingLeaves(), this::onLeaveStatusChanged), getString(R.string.leave_status));

        int currentIndex = selectedTabIndex;

        viewPager.setAdapter(adapter);
        // Runs after setAdapter because the linked TabLayout creates its tabs from the adapter's
        // page titles; each tab then gets an inflated TextView in the medium typeface.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TextView tab = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab, null);
            tab.setTypeface(AppUtils.mediumTypeface);
            tabLayout.getTabAt(i).setCustomView(tab);
        }

        // An out-of-range index is skipped, leaving the pager's default tab.
        if (currentIndex < tabLayout.getTabCount()) {
            tabLayout.getTabAt(currentIndex).select();
        }
    }

    /**
     * The request itself is ignored; any change reloads all cycles.
     */
    private void onLeaveStatusChanged(LeaveRequest request) {
        reloadCycles();
    }

    /**
     * Pages come from two parallel lists filled by addFragment, so index i of fragments matches
     * title i.
     */
    class CyclePagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public CyclePagerAdapter(FragmentManager fm) {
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

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        // Makes the pager rebuild every page when the data set changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
