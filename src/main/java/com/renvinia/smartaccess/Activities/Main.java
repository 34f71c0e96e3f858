package com.renvinia.smartaccess.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import adapters.OrganisationViewHolder;
import app.access.BluetoothPermissionFlow;
import app.access.ConfigStore;
import app.access.SmartAccessSession;
import app.adapter.ExpandableMenuAdapter;
import app.adapter.OrganisationAdapter;
import app.main.AppUtils;
import app.main.SessionStateManager;
import app.model.Item;
import app.model.MenuItem2;
import app.model.UserAccount;
import app.session.SessionManager;
import app.ui.DeviceManagementFragment;
import app.ui.CardManagementFragment;
import app.ui.LeaveManagementFragment;
import app.ui.HelpSupportFragment;
import app.ui.LeaveManagementFragment;
import app.ui.NoOrganisationFragment;
import app.ui.SiteFilterFragment;
import app.ui.UserSettingsFragment;
import app.ui.UserHolidayFragment;
import app.ui.UserLeavesFragment;
import app.ui.UserSettingsFragment;
import app.ui.VisitorCardsFragment;
import app.ui.VisitorLogFragment;
import app.ui.VisitorManagementFragment;
import io.realm.Realm;

/**
 * The signed-in home: a drawer with the organisation switcher and the menu, one fragment
 * container, and the options menu whose "view" item the hosted screens show and handle. The
 * stored accounts (one per organisation) and the selected one are handed to SessionManager.
 */
public class Main extends BaseActivity implements OrganisationViewHolder.OrganisationClickListener,
        NoOrganisationFragment.OnContactListener {

    private DrawerLayout drawerLayout;
    private TextView currentOrganisationText;
    /** Holds the stored accounts handed to SessionManager open until this screen is destroyed. */
    private Realm realm;
    private final List<MenuItem2> menuGroups = new ArrayList<>();
    private final BluetoothPermissionFlow bluetoothFlow = new BluetoothPermissionFlow(false, this, this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppUtils.loadTypefaces(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        currentOrganisationText = findViewById(R.id.currentOrganisation);

        menuGroups.add(new MenuItem2(getString(R.string.home), true, true));
        menuGroups.add(new MenuItem2(getString(R.string.settings), true, true));
        menuGroups.add(new MenuItem2(getString(R.string.help_support), true, true));
        menuGroups.add(new MenuItem2(getString(R.string.notifications), true, true));
        menuGroups.add(new MenuItem2(getString(R.string.device_sync), true, true));
        menuGroups.add(new MenuItem2(getString(R.string.logout), true, true, getDrawable(R.drawable.ic_lock)));
        ExpandableListView menuList = findViewById(R.id.menuList);
        menuList.setAdapter(new ExpandableMenuAdapter(this, menuGroups, new HashMap<>()));
        menuList.setOnGroupClickListener(this::onMenuGroupClick);

        loadAccounts();
    }

    /** The SDK's scan runs once Bluetooth is on and its permissions are granted (also when granted while away). */
    @Override
    protected void onResume() {
        super.onResume();
        if (bluetoothFlow.hasAllPermissions()) {
            SmartAccessSession.getInstance(getApplicationContext());
            SmartAccessSession.smartAccessSdk.getAccessService().start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    /**
     * Reads the stored accounts; the selected one is ConfigStore's current organisation, else the
     * first. With none, NoOrganisationFragment fills the container.
     */
    private void loadAccounts() {
        realm = Realm.getDefaultInstance();
        List<UserAccount> accounts = new ArrayList<>(realm.where(UserAccount.class).findAll());
        RecyclerView organisationList = findViewById(R.id.organisationList);
        organisationList.setLayoutManager(new LinearLayoutManager(this));
        organisationList.setAdapter(new OrganisationAdapter(this, accounts, this));
        if (accounts.isEmpty()) {
            SessionManager.getInstance().setAccounts(accounts, null);
            currentOrganisationText.setText(R.string.app_name);
            showFragment(new NoOrganisationFragment(this));
            return;
        }
        String currentOrgId = ConfigStore.getInstance(getApplicationContext()).getCurrentOrgId();
        UserAccount selected = accounts.get(0);
        for (UserAccount account : accounts) {
            if (String.valueOf(account.getOrgId()).equals(currentOrgId)) {
                selected = account;
            }
        }
        SessionManager.getInstance().setAccounts(accounts, null);
        selectOrganisation(selected);
        showFragment(new SiteFilterFragment());
    }

    private void selectOrganisation(UserAccount account) {
        ConfigStore.getInstance(getApplicationContext()).setCurrentOrgId(String.valueOf(account.getOrgId()));
        SessionManager.getInstance().setAccounts(SessionManager.getInstance().getAccounts().getValue(), account);
        currentOrganisationText.setText(account.getName());
        setTitle(account.getName());
        showLeaveEntries(account);
        showVisitorEntries(account);
        addUserMenus(account);
        showCardEntry(account);
    }

    // Users: "Users" and "Access history" for the roles whose requests those screens
    // build (super_admin, site_admin, manager); "My access history" (UserHistory) for everyone.
    private void addUserMenus(UserAccount account) {
        List<String> labels = java.util.Arrays.asList(getString(R.string.user_management),
                getString(R.string.access_history), getString(R.string.my_access_history));
        menuGroups.removeIf(item -> labels.contains(item.label));
        boolean manages = false;
        for (app.model.Item role : account.getUserInfo().getRoles()) {
            manages |= java.util.Arrays.asList("super_admin", "site_admin", "manager").contains(role.getName());
        }
        int at = menuGroups.size() - 1;
        menuGroups.add(at, new MenuItem2(labels.get(2), true, true));
        if (manages) {
            menuGroups.add(at, new MenuItem2(labels.get(1), true, true));
            menuGroups.add(at, new MenuItem2(labels.get(0), true, true));
        }
        ((ExpandableMenuAdapter) ((ExpandableListView) findViewById(R.id.menuList)).getExpandableListAdapter()).notifyDataSetChanged();
    }

    /** Opens the users entry named by the label; false for any other label. */
    private boolean openUserMenu(String label) {
        if (getString(R.string.user_management).equals(label)) {
            showFragment(new app.ui.UserManagementFragment());
        } else if (getString(R.string.access_history).equals(label)) {
            showFragment(new app.ui.AccessHistoryFragment());
        } else if (getString(R.string.my_access_history).equals(label)) {
            try (Realm realm = Realm.getDefaultInstance()) {
                startActivity(new android.content.Intent(this, UserHistory.class)
                        .putExtra("userName", realm.where(app.model.User.class).findFirst().getName()));
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onOrganisationSelected(UserAccount organisation) {
        selectOrganisation(organisation);
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onContact() {
        showFragment(new HelpSupportFragment());
    }

    private boolean onMenuGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        String label = menuGroups.get(groupPosition).label;
        if (getString(R.string.logout).equals(label)) {
            signOut();
        } else if (getString(R.string.home).equals(label)) {
            showFragment(new SiteFilterFragment());
        } else if (getString(R.string.settings).equals(label)) {
            showFragment(new UserSettingsFragment());
        } else if (getString(R.string.help_support).equals(label)) {
            showFragment(new HelpSupportFragment());
        } else if (getString(R.string.device_sync).equals(label)) {
            showFragment(new DeviceManagementFragment());
        }
        showLeaveScreen(menuGroups.get(groupPosition).label);
        showVisitorScreen(menuGroups.get(groupPosition).label);
        openUserMenu(menuGroups.get(groupPosition).label);
        openNotifications(menuGroups.get(groupPosition).label);
        showCardScreen(menuGroups.get(groupPosition).label);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * As the session dialog does it: mark logged out, tell the backend (its answer wipes the local
     * data), back to Splash.
     */
    private void signOut() {
        SessionStateManager sessionStateManager = SessionStateManager.getInstance(this);
        sessionStateManager.markLoggedOut();
        sessionStateManager.logoutRemote();
        sessionStateManager.navigateToSplash();
    }

    // leave and holidays
    private final List<MenuItem2> leaveEntries = new ArrayList<>();

    /**
     * The selected organisation's leave entries, above Logout: My Leaves and My Holidays while its
     * attendance module (the flag the leave screen reads) is on, and Leave Approvals as well for
     * the roles LeaveManagementFragment serves.
     */
    private void showLeaveEntries(UserAccount account) {
        menuGroups.removeAll(leaveEntries);
        leaveEntries.clear();
        if (account.getFeatures() != null && account.getFeatures().getAttendanceModule() != null
                && account.getFeatures().getAttendanceModule().getEnabledState()) {
            leaveEntries.add(new MenuItem2(getString(R.string.leave_menu_my_leaves), true, true));
            leaveEntries.add(new MenuItem2(getString(R.string.leave_menu_my_holidays), true, true));
            for (Item role : account.getUserInfo().getRoles()) {
                if (role.getName().equals("super_admin") || role.getName().equals("site_admin") || role.getName().equals("manager")) {
                    leaveEntries.add(new MenuItem2(getString(R.string.leave_menu_approvals), true, true));
                    break;
                }
            }
        }
        menuGroups.addAll(menuGroups.size() - 1, leaveEntries);
        ExpandableListView menuList = findViewById(R.id.menuList);
        ((BaseExpandableListAdapter) menuList.getExpandableListAdapter()).notifyDataSetChanged();
    }

    private void showLeaveScreen(String label) {
        if (getString(R.string.leave_menu_my_leaves).equals(label)) {
            showFragment(new UserLeavesFragment());
        } else if (getString(R.string.leave_menu_my_holidays).equals(label)) {
            showFragment(new UserHolidayFragment());
        } else if (getString(R.string.leave_menu_approvals).equals(label)) {
            showFragment(new LeaveManagementFragment());
        }
    }

    // visitors
    private final List<MenuItem2> visitorEntries = new ArrayList<>();

    /**
     * The selected organisation's visitor entries, above Logout, while its visitors module is on:
     * Visitors and the visitor access log for everyone (each screen scopes itself to the role),
     * and the visitor cards, an organisation-wide list, for admin and frontdesk roles.
     */
    private void showVisitorEntries(UserAccount account) {
        menuGroups.removeAll(visitorEntries);
        visitorEntries.clear();
        if (account.getFeatures() != null && account.getFeatures().getVisitorsModule() != null
                && account.getFeatures().getVisitorsModule().getEnabledState()) {
            visitorEntries.add(new MenuItem2(getString(R.string.visitor_menu_visitors), true, true));
            visitorEntries.add(new MenuItem2(getString(R.string.visitor_menu_log), true, true));
            for (Item role : account.getUserInfo().getRoles()) {
                if (role.getName().contains("admin") || role.getName().contains("frontdesk")) {
                    visitorEntries.add(new MenuItem2(getString(R.string.visitor_menu_cards), true, true));
                    break;
                }
            }
        }
        menuGroups.addAll(menuGroups.size() - 1, visitorEntries);
        ExpandableListView menuList = findViewById(R.id.menuList);
        ((BaseExpandableListAdapter) menuList.getExpandableListAdapter()).notifyDataSetChanged();
    }

    private void showVisitorScreen(String label) {
        if (getString(R.string.visitor_menu_visitors).equals(label)) {
            showFragment(new VisitorManagementFragment());
        } else if (getString(R.string.visitor_menu_log).equals(label)) {
            showFragment(new VisitorLogFragment());
        } else if (getString(R.string.visitor_menu_cards).equals(label)) {
            showFragment(new VisitorCardsFragment());
        }
    }

    // notifications
    private void openNotifications(String label) {
        if (getString(R.string.notifications).equals(label)) {
            startActivity(new Intent(this, NotificationsActivity.class));
        }
    }

    // card enrolment
    private final List<MenuItem2> cardEntries = new ArrayList<>();
    private int cardOrgId;

    /**
     * Card Enrolment (bulk enrolment of cards through a card writer, for the organisation) above
     * Logout, for the admin roles.
     */
    private void showCardEntry(UserAccount account) {
        menuGroups.removeAll(cardEntries);
        cardEntries.clear();
        cardOrgId = account.getOrgId();
        for (Item role : account.getUserInfo().getRoles()) {
            if (role.getName().contains("admin")) {
                cardEntries.add(new MenuItem2(getString(R.string.card_menu_enrolment), true, true));
                break;
            }
        }
        menuGroups.addAll(menuGroups.size() - 1, cardEntries);
        ExpandableListView menuList = findViewById(R.id.menuList);
        ((BaseExpandableListAdapter) menuList.getExpandableListAdapter()).notifyDataSetChanged();
    }

    private void showCardScreen(String label) {
        if (getString(R.string.card_menu_enrolment).equals(label)) {
            showFragment(CardManagementFragment.newInstance(cardOrgId));
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /** Back from a drawer screen returns to the home (or the "no organisation" screen); from there it leaves. */
    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (shown instanceof SiteFilterFragment || shown instanceof NoOrganisationFragment) {
            super.onBackPressed();
        } else {
            showFragment(SessionManager.getInstance().getUserAccount().getValue() == null ? new NoOrganisationFragment(this) : new SiteFilterFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
}
