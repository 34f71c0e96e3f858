/*
 * Builds the home screen's tab pager and a site filter from the signed-in user's organisation.
 * Each organisation change re-reads the roles and attaches a Realm query on that organisation's
 * Roster rows. Every change to those rows runs applySiteResults, which rebuilds the site lists
 * from an unmanaged copy and then either shows the site spinner or rebuilds the pager. Picking a
 * spinner entry, or an organisation with no usable home site, clears all pages and rebuilds them
 * 200 ms later with selectedSiteId. The tab listener and onSiteIdsChanged refill homeSites, the
 * spinner's list, in place. The Realm opened in the constructor stays open until onDestroy.
 */
package app.ui;

import static android.content.ContentValues.TAG;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelnetro.smartaccess.R;

import app.main.SiteSyncHelper;
import app.model.OrgUnit;
import app.model.Roster;
import app.model.TermEntry;
import app.model.UserAccount;
import app.session.SessionManager;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class SiteFilterFragment extends Fragment implements AllBarriersFragment.AccessPointListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Created on the thread that builds the fragment, and posts the delayed pager rebuilds back to
     * that thread.
     */
    private Handler handler = new Handler();
    private List<String> roles;
    private Realm realm;
    /**
     * Live query for the current organisation's Roster rows. Only one query is kept, and its
     * listeners are removed before it is replaced or dropped.
     */
    private RealmResults<Roster> siteResults;
    /**
     * Position of the last selected tab; setupViewPager restores it after swapping adapters.
     */
    private int selectedTab = 0;
    private int lastTab = 0;
    private UserAccount currentOrganisation;
    /**
     * Unmanaged copies of the Roster's primary sites. onSiteIdsChanged may add a Homesite suffix
     * to their names in place.
     */
    private List<OrgUnit> userSites;
    private List<OrgUnit> adminSites;
    /**
     * Holds the same objects as adminSites, so the Homesite suffix set on an admin site shows here
     * too. It is passed to the Access Points page.
     */
    private List<OrgUnit> allSites;
    /**
     * Backing list of the spinner's adapter. applySiteResults, the tab listener and
     * onSiteIdsChanged empty and refill it in place.
     */
    private List<OrgUnit> homeSites;
    private List<OrgUnit> selectedSites;
    private List<OrgUnit> visibleSites;
    private int orgId;
    private boolean isSuperAdmin = false;
    private LinearLayout siteFilterLayout;
    private AppCompatSpinner siteSpinner;
    /**
     * Id of the home site taken from the Roster row, or 0 when there is no row.
     */
    private int homeSiteId = 0;
    private boolean siteFilterActive = false;
    /**
     * Site id passed to each page when the pager is rebuilt. It starts as the home site and
     * changes with the spinner.
     */
    private int selectedSiteId = 0;
    /**
     * Counts switches away from non-Dashboard tabs; only the first one resets the spinner.
     */
    private int tabSwitchCount = 0;
    private boolean isSiteAdmin = false;
    private boolean isManager = false;

    public SiteFilterFragment() {
        roles = new ArrayList<>();
        // Opened here and closed in onDestroy. Realm instances are counted per thread, so the two
        // calls must stay paired.
        realm = Realm.getDefaultInstance();
        userSites = new ArrayList<>();
    }

    /**
     * Remove all registered fragments from the pager and from the fragment manager.
     */
    private void clearPagerTabs() {
        // getChildFragmentManager throws when the fragment is not attached, so nothing is done
        // then.
        if(!isAdded())return;
        if (viewPager.getAdapter() != null) {
            TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
            // Emptying the old adapter's lists makes its count 0 before notifyDataSetChanged runs.
            adapter.fragments.clear();
            adapter.titles.clear();
            // Also remove fragments from the FragmentManager
            List<Fragment> activeFragments = getChildFragmentManager().getFragments();
            // FragmentPagerAdapter looks up existing fragments by a position-based tag and reuses
            // them. Every child fragment is therefore removed so the next adapter creates fresh
            // pages with the new site id. Each commit only schedules its removal, and callers
            // rebuild 200 ms later.
            for (Fragment f : activeFragments) {
                getChildFragmentManager().beginTransaction().remove(f).commit();
            }
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    private void applySiteResults(RealmResults<Roster> results) {
        // Only the first matching row is used. With none, user is null and every list ends up
        // empty.
        Roster user = results.size() > 0 ? results.first() : null;
        homeSites.clear();
        selectedSites.clear();
        userSites.clear();
        adminSites.clear();
        allSites.clear();
        // selectedSiteId is reset with homeSiteId, so with no row no previous site is kept.
        homeSiteId = 0;
        selectedSiteId = 0;

        if (user != null) {
            // copyFromRealm returns unmanaged objects, so the name changes below never write to
            // the database.
            Roster detachedCopy = realm.copyFromRealm(user);
            // The row's getTotal() value is used as the home site id.
            homeSiteId = detachedCopy.getTotal();
            selectedSiteId = homeSiteId;
            // userSites shares the copied primary items, while selectedSites and adminSites get
            // new OrgUnit objects holding only id and name. A suffix added to either of those
            // lists therefore does not show in userSites.
            userSites.addAll(detachedCopy.getPrimaryItems());
            for (int i = 0; i < detachedCopy.getPrimaryItems().size(); i++) {
                RealmList<OrgUnit> sites = detachedCopy.getPrimaryItems();
                Log.d(TAG, "getSortedSiteList: tempAllSelectedSiteArray ~~~~~~~~~~" + detachedCopy.getPrimaryItems().get(i).getName());
                selectedSites.add(new OrgUnit(sites.get(i).getId(), sites.get(i).getName()));
            }
            for (int i = 0; i < detachedCopy.getSecondaryItems().size(); i++) {
                RealmList<OrgUnit> sites = detachedCopy.getSecondaryItems();
                Log.d(TAG, "getSortedSiteList: adminOfSitesArray From copy Top ~~~~~~~~~~" + detachedCopy.getSecondaryItems().get(i).getName());
                adminSites.add(new OrgUnit(sites.get(i).getId(), sites.get(i).getName()));
            }
            // Marks the home site among the admin sites and copies every admin site into allSites
            // in order. For example, home id 7 with admin sites 3 "A" and 7 "B" gives allSites 3
            // "A", 7 "B (Homesite)".
            for (int i = 0; i < adminSites.size(); i++) {
                if (adminSites.get(i).getId() == homeSiteId) {
                    adminSites.get(i).setName(adminSites.get(i).getName() + " (Homesite)");
                }
                allSites.add(adminSites.get(i));
            }
            // homeSites starts with the primary entries whose id equals homeSiteId. For example,
            // primary sites 3 and 7 with home 7 give the single entry 7, with the suffix.
            for (int i = 0; i < selectedSites.size(); i++) {
                if (selectedSites.get(i).getId() == homeSiteId) {
                    String homesiteName = selectedSites.get(i).getName();
                    selectedSites.get(i).setName(selectedSites.get(i).getName() + " (Homesite)");
                    homeSites.add(selectedSites.get(i));
                }
            }
            // The filter shows only when a home site exists and the account has not disabled the
            // filter. This branch posts no pager rebuild itself.
            if (homeSites.size() > 0 && !currentOrganisation.getUserInfo().isSiteFilterDisabled()) {
                siteFilterLayout.setVisibility(View.VISIBLE);
                if (getContext() != null) {
                    // The adapter reads homeSites itself, so later in-place refills change what
                    // the spinner finds at each position.
                    ArrayAdapter<OrgUnit> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, homeSites);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    siteSpinner.setAdapter(adapter);
                    siteSpinner.setSelection(0);
                }
            } else {
                siteFilterLayout.setVisibility(View.GONE);
                // Without the filter, the pages are cleared and rebuilt after 200 ms with
                // selectedSiteId, which here equals the home site id.
                clearPagerTabs();
                handler.postDelayed(() -> SiteFilterFragment.this.reloadPagerDelayed(), 200);
            }
        } else {
            siteFilterLayout.setVisibility(View.GONE);
            clearPagerTabs();
            // With no Roster row both ids are 0, so the rebuilt Access Points page gets site 0.
            handler.postDelayed(() -> SiteFilterFragment.this.reloadPagerEmpty(), 200);
        }

        Log.i(TAG, "HOME onCreateView  siteFilterAddChangeListener: allSite, adminOfSitesArray,  userHomeSiteId " + homeSites.size() + " " + allSites.size() + " " + homeSiteId);
    }

    private void reloadPagerDelayed() {
        setupViewPager(viewPager);
    }

    private void reloadPagerEmpty() {
        setupViewPager(viewPager);
    }

    private void onOrganisationChanged(UserAccount userAccount) {
        // The argument is ignored; refreshSiteFilter reads the LiveData's current value instead.
        refreshSiteFilter();
    }

    private void refreshSiteFilter() {
        currentOrganisation = SessionManager.getInstance().getUserAccount().getValue();
        Log.d(TAG, "Refresh SiteFilterData currentOrganisation OrganisationLiveData````````````");
        if (currentOrganisation != null) {
            orgId = currentOrganisation.getOrgId();
            roles.clear();
            for (int i = 0; i < currentOrganisation.getUserInfo().getRoles().size(); i++) {
                Log.i(TAG, "Usermanagement onCreateView: ROLES " + currentOrganisation.getUserInfo().getRoles().get(i).getName());
                // roles is cleared before this loop, so only the current organisation's names
                // remain.
                roles.add(currentOrganisation.getUserInfo().getRoles().get(i).getName());
            }
            // Role flags are exact name matches. They decide which sites a site admin sees and
            // whether Dashboard is added.
            isSuperAdmin = roles.contains("super_admin");
            isSiteAdmin = roles.contains("site_admin");
            isManager = roles.contains("manager");

            if (siteResults != null) {
                // The old query's listener is removed first, so rows from an earlier organisation
                // cannot rerun applySiteResults.
                siteResults.removeAllChangeListeners();
                siteResults = null;
            }
            // Matches Roster rows whose index field equals the organisation id.
            siteResults = realm.where(Roster.class).equalTo("index", orgId).findAll();
            siteResults.addChangeListener(this::applySiteResults);
            // Applied straight away as well, rather than waiting for the listener.
            applySiteResults(siteResults);

            // The date and the TermEntry lookup only feed the log line below.
            Date date = new Date();
            String strDateFormat = "dd-MM-yyyy";
            DateFormat dateFormat = new SimpleDateFormat(strDateFormat);
            String formattedDate = dateFormat.format(date);
            TermEntry primaryOrganisation = realm.where(TermEntry.class).equalTo("termId", orgId).findFirst();
            if (primaryOrganisation != null) {
                Log.e(TAG, "Refresh SiteFilterData date::: " + currentOrganisation.getName() + " " + formattedDate + " " + primaryOrganisation.getTermName() + " ");
            } else {
                Log.e(TAG, "Refresh SiteFilterData date::: " + currentOrganisation.getName() + " " + formattedDate);
            }
            if (getContext() != null) {
                // Passes false as the last argument, and runs only while a Context is available.
                SiteSyncHelper.syncSitesIfNeeded(getContext(), currentOrganisation.getOrgId(), false);
            }
        } else {
            // With no account, only the query listener is dropped; the current lists and pager
            // stay as they are.
            if (siteResults != null) {
                siteResults.removeAllChangeListeners();
                siteResults = null;
            }
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        // Skipped when detached, since the child fragment manager is not available then.
        if(!isAdded())return;
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        Log.i(TAG, "onItemSelected: sending selected site name to all barriers " + selectedSiteId);
        // The Access Points page is always first. It gets the chosen site id and all admin sites,
        // and reports site ids back through onSiteIdsChanged.
        adapter.addPage(AllBarriersFragment.newInstance(selectedSiteId, allSites).setAccessPointListener(this), "Access Points");
        if (SessionManager.getInstance().getUserAccount().getValue() != null && SessionManager.getInstance().getUserAccount().getValue().getFeatures().getDashboardModule().getEnabledState()) {
            // Dashboard needs the module enabled and one of the three roles. Its flag is true only
            // for super admins and site admins, so managers get it with false.
            if (isSuperAdmin || isSiteAdmin || isManager) {
                adapter.addPage(DashboardFragment.newInstance(isSuperAdmin || isSiteAdmin, selectedSiteId), "Dashboard");
            }
        }
        // Tabs are hidden when Access Points is the only page.
        tabLayout.setVisibility(adapter.getCount() < 2 ? View.GONE : View.VISIBLE);
        // setAdapter may change selectedTab through the tab listener, so keep the current one
        int tabToRestore = selectedTab;
        lastTab = tabToRestore;
        Log.d(TAG, "setupViewPager onTabSelected: " + selectedTab);
        viewPager.setAdapter(adapter);
        // Restores the saved tab only if it still exists. For example, tab 1 is kept when
        // Dashboard is rebuilt, but the first tab stays selected when Dashboard is left out.
        if (tabToRestore < tabLayout.getTabCount()) {
            tabLayout.getTabAt(tabToRestore).select();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        setHasOptionsMenu(true);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        siteFilterLayout = (LinearLayout) view.findViewById(R.id.llSiteSection);
        siteSpinner = (AppCompatSpinner) view.findViewById(R.id.spSite);
        homeSites = new ArrayList<>();
        visibleSites = new ArrayList<>();
        allSites = new ArrayList<>();
        selectedSites = new ArrayList<>();
        adminSites = new ArrayList<>();
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // Links the tabs to the pager, so every setAdapter call rebuilds the tabs from the
        // adapter's titles.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // On the first tab, the spinner offers visibleSites from onSiteIdsChanged. On other
            // tabs it offers the user's sites, narrowed for a site admin to ids also in allSites,
            // with the home site moved first; for example, sites 3, 7, 9 with home 7 become 7, 3,
            // 9.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // get the position of the tab
                selectedTab = tab.getPosition();
                homeSites.clear();
                if (selectedTab == 0) {
                    siteFilterActive = false;
                    homeSites.addAll(visibleSites);
                } else {
                    siteFilterActive = true;
                    List<OrgUnit> adminSiteList = new ArrayList<>();
                    List<OrgUnit> siteSorted = new ArrayList<>();
                    List<OrgUnit> tempAllSelectedSiteArray = new ArrayList<>();
                    if (isSiteAdmin) {
                        for (int i = 0; i < allSites.size(); i++) {
                            for (int j = 0; j < userSites.size(); j++) {
                                if (allSites.get(i).getId() == userSites.get(j).getId()) {
                                    adminSiteList.add(userSites.get(j));
                                }
                            }
                        }
                    } else {
                        adminSiteList.addAll(userSites);
                    }
                    for (int i = 0; i < adminSiteList.size(); i++) {
                        if (adminSiteList.get(i).getId() != homeSiteId) {
                            siteSorted.add(adminSiteList.get(i));
                        } else {
                            tempAllSelectedSiteArray.add(adminSiteList.get(i));
                        }
                    }
                    homeSites.addAll(tempAllSelectedSiteArray);
                    homeSites.addAll(siteSorted);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            // TabLayout dispatches unselect before select, so selectedTab still holds the tab
            // being left.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Leaving a non-Dashboard tab resets the spinner only on the first such switch.
                // Leaving Dashboard resets both the counter and the spinner to its first entry.
                if (!"Dashboard".equals(String.valueOf(tabLayout.getTabAt(selectedTab).getText()))) {
                    tabSwitchCount++;
                    if (tabSwitchCount == 1) {
                        siteSpinner.setSelection(0);
                    }
                } else {
                    tabSwitchCount = 0;
                    siteSpinner.setSelection(0);
                }
            }
        });
        // Registered after the site lists above are created, so they exist when the first value
        // arrives. Each new account value reruns refreshSiteFilter.
        SessionManager.getInstance().getUserAccount().observe(getViewLifecycleOwner(), this::onOrganisationChanged);
        siteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Looks up the site at the spinner's position in homeSites and copies its id only
                // if a userSites entry has the same id. With an empty homeSites, selectedSiteId is
                // unchanged.
                for (OrgUnit site : userSites) {
                    if (!homeSites.isEmpty()) {
                        if (site.getId() == homeSites.get(siteSpinner.getSelectedItemPosition()).getId()) {
                            selectedSiteId = site.getId();
                        }
                    }
                }
                Log.i(TAG, "onItemSelected: selectedSiteId " + selectedSiteId);
                // Pages are cleared now and rebuilt 200 ms later with the new site id.
                clearPagerTabs();
                handler.postDelayed(() -> reloadPager(), 200);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // No Action taken. You can add any action here if required.
            }

            private void reloadPager() {
                setupViewPager(viewPager);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (siteResults != null) {
            // The listener is removed before the Realm is closed.
            siteResults.removeAllChangeListeners();
        }
        realm.close();
    }

    /**
     * Called by the Access Points page with the ids it shows. It rebuilds visibleSites as the home
     * site first, then each listed user site not yet present, and makes homeSites match; for
     * example, user sites 3, 7, 9 with home 7 and ids 9, 7 give 7 (Homesite), 9.
     */
    @Override
    public void onSiteIdsChanged(ArrayList<Integer> siteIds) {
        homeSites.clear();
        visibleSites.clear();
        List<OrgUnit> tempSites = new ArrayList<>();
        // tempSites holds the same objects as userSites, so the suffix added here also renames the
        // entry in userSites.
        tempSites.addAll(userSites);
        for (int i = 0; i < tempSites.size(); i++) {
            if (homeSiteId == tempSites.get(i).getId()) {
                // The pattern has .* at both ends, so it matches any name containing Homesite and
                // the suffix is added only once.
                if (!tempSites.get(i).getName().matches(".*Homesite.*")) {
                    tempSites.get(i).setName(tempSites.get(i).getName() + " (Homesite)");
                }
                visibleSites.add(tempSites.get(i));
            }
        }
        for (int i = 0; i < siteIds.size(); i++) {
            for (int j = 0; j < userSites.size(); j++) {
                // Objects.equals compares the boxed id with the site id by value.
                if (Objects.equals(siteIds.get(i), userSites.get(j).getId())) {
                    if (!visibleSites.contains(userSites.get(j))) {
                        visibleSites.add(userSites.get(j));
                    }
                }
            }
        }
        homeSites.addAll(visibleSites);
    }

    /**
     * Keeps its own page and title lists, and getItem hands back the stored fragment. Pages are
     * therefore made up front in setupViewPager, not on demand. clearPagerTabs empties these lists
     * directly.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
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
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
