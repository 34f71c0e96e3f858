/*
 * Shows a user's door permissions for their home site (permanent tab) and for other sites
 * (temporary tab), plus an optional visitor privilege radio, and saves changes to the server.
 * onCreateView restores arguments, derives the viewer's roles, and wires two RecyclerViews to
 * RealmLists that the fragment keeps and refills in place. It also registers two local broadcast
 * receivers and starts the first load. The receivers turn each barrier toggle into pending
 * assigned and unassigned id lists, which decide whether the shared save bar shows. Saving diffs
 * those ids against the loaded baseline, sends a PUT, and on success reloads through
 * resetAndFetchPermissions. The receivers are unregistered in onDestroyView.
 */
package access.settings;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.pelnetro.smartaccess.R;
import com.tiper.MaterialSpinner;

import io.realm.RealmList;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.adapter.TemporaryAccessAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.BarrierSelectAdapter;

import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.model.AccessPoint;
import app.model.OrgUnit;
import app.model.User;
import app.model.UserAccount;

import com.google.gson.GsonBuilder;
import com.google.gson.Gson;

import com.google.gson.internal.bind.DateTypeAdapter;

import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

/**
 * Both tabs share one save bar and one empty view. temporaryAccessShown decides which tab's lists
 * resetAndFetchPermissions clears and which endpoint it reloads.
 */
public class PermissionsFragment extends Fragment {

    private static final String TAG = PermissionsFragment.class.getSimpleName();
    /**
     * The signed-in viewer's account. newInstance sets it only on the field and never puts it in
     * the arguments, so after the system recreates the fragment it is null and every role-based
     * setup in onCreateView is skipped.
     */
    private UserAccount userInfo;
    /**
     * The user whose permissions are edited. It is serialized into the arguments so onCreateView
     * can restore it when the field is null.
     */
    private User user;
    /**
     * Sites offered in the spinner, excluding the edited user's home site. Spinner positions index
     * straight into this list.
     */
    private List<OrgUnit> sites;
    private MaterialSpinner siteSpinner;
    /**
     * Role names of the viewer, filled in onCreateView before setData reads them.
     */
    private List<String> roles = new ArrayList<>();
    private boolean superAdmin = false, siteAdmin = false;
    /**
     * canEditPermissions becomes true only for a super or site admin viewing a user with no
     * deactivation date. Managers can view but not edit. The boolean is passed by value into both
     * adapters at construction, so a later change to it would not reach them.
     */
    private boolean manager = false, canEditPermissions;
    private CoordinatorLayout rootLayout;
    /**
     * saveLayout is the save bar shared by both tabs and by the visitor privilege radio.
     */
    private LinearLayout saveLayout, permanentAccessLayout, temporaryAccessLayout, temporaryAccessButtonLayout, tempAccessEmptyLayout, visitorPrivilegeLayout;
    private TextView doorPermissionLabel, temporaryAccessLabel, permanentAccessLabel, selectedSiteLabel,notePermission;
    private Button saveButton;
    private RecyclerView barrierList;
    private BarrierSelectAdapter barrierAdapter;
    private TemporaryAccessAdapter otherSiteAdapter;
    private String siteNameSeparator = " ";
    private String siteName;
    /**
     * homeSitePermissionList holds pending plus assigned entries and is handed to barrierAdapter.
     * barrierPermissions holds every displayed row. homeSiteAllPermissions is the baseline that
     * submitPermissionChanges diffs against. The added and removed lists record what the last save
     * sent.
     */
    private RealmList<AccessPoint> homeSitePermissionList, barrierPermissions, homeSiteAllPermissions, homeSiteAddedPermissions, homeSiteRemovedPermissions;
    /**
     * Other-site counterparts of the home-site lists. They belong to the site currently picked in
     * the spinner.
     */
    private RealmList<AccessPoint> otherSitePermissionList, otherSitePermissions;
    private RealmList<AccessPoint> otherSiteAllPermissions;
    /**
     * Net toggles since the last load. The receivers keep an id out of both lists at once:
     * toggling an id back removes it from the opposite list instead of adding it.
     */
    private ArrayList<Integer> homeSiteUnassignedIds, homeSiteAssignedIds, otherSiteUnassignedIds, otherSiteAssignedIds;
    /**
     * These stay null until the first toggle or tab click, so every read checks for null before
     * unboxing.
     */
    private Boolean homeSiteChanged, otherSiteChanged;
    /**
     * homeSiteId is first set from the sites reply and then overwritten with the id of the site
     * picked in the spinner. The other-site fetch and save URLs use it.
     */
    private int organisationId, homeSiteId, userType;
    /**
     * The name of the site whose id matched the reply's homeSiteId. It is still empty when
     * TemporaryAccessAdapter is built, so the adapter's siteName field is overwritten later.
     */
    private String homeSiteName = "";

    private boolean temporaryAccessShown = false;
    private View emptyView;
    private int tabIndex = 0;
    private boolean siteSelectionDone = false;
    private int userRoleId;

    public RadioGroup visitorPrivilegeGroup;
    /**
     * visitorPrivilege is the server value, null until loaded. visitorPrivilegeAvailable is set
     * only when the viewer's visitors module is enabled.
     */
    private Boolean visitorPrivilegeFlag = false, visitorPrivilege, visitorPrivilegeAvailable = false;
    private RecyclerView temporaryAccessList;

    public BroadcastReceiver barrierReceiver;
    public BroadcastReceiver otherSiteBarrierReceiver;
    /**
     * Role names of the edited user, filled only when the visitors module is enabled. A
     * "frontdesk" entry locks the visitor radio.
     */
    private ArrayList<String> roleNames = new ArrayList<>();

    /**
     * Ints, the site name and the serializable user go into the arguments so they survive
     * recreation. They are also written to the fields, so a fresh instance skips the restore in
     * onCreateView. userInfo is set on the field only.
     */
    public static PermissionsFragment newInstance(UserAccount userInfo, int organisationId, User user, int userType, String siteName) {
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        args.putInt("organisationId", organisationId);
        args.putInt("userType", userType);
        args.putString("siteName", siteName);
        PermissionsFragment fragment = new PermissionsFragment();
        fragment.setArguments(args);
        fragment.userInfo = userInfo;
        fragment.organisationId = organisationId;
        fragment.user = user;
        fragment.userType = userType;
        fragment.siteName = siteName;
        return fragment;
    }


    /**
     * Asks for exactly one field, chosen by the viewer's first matching role in the order super
     * admin, site admin, manager. A viewer with none of these sends an empty fields array.
     * handleSitesResponse reads the reply with the same role order.
     */
    private void fetchSites() {

        JSONObject body = new JSONObject();
        JSONArray fieldList = new JSONArray();
        if (superAdmin) {
            fieldList.put("sites");
        } else if (siteAdmin) {
            fieldList.put("adminOfSites");
        } else if (manager) {
            fieldList.put("allSites");
        }

        try {
            body.put("fields", fieldList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This uses the v3 data endpoint. The permission endpoints below use v1, and visitor
        // privilege uses a v2 path.
        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v3/organisations/" + organisationId + "/data";
        ApiClient.getInstance(getContext()).postJson(url, body, this::handleSitesResponse);
    }

    /**
     * This always targets the edited user's own home site id, not homeSiteId, so a spinner pick
     * never changes what the permanent tab loads.
     */
    private void fetchHomeSitePermission() {
        Log.d(TAG, "fetchHomesitePermission --------------------");
        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v1/organisations/" + organisationId + "/sites/" + user.getHomeSite().getId() + "/users/" + user.getId() + "/homeSite/permissions";
        ApiClient.getInstance(getContext()).getUrl(url, this::handleHomeSitePermissionResponse);


    }

    /**
     * Loads permissions for the site in homeSiteId, which is the spinner pick once one is made.
     * The note is hidden until updateOtherSiteListVisibility finds rows.
     */
    private void fetchOtherSitePermission() {
        notePermission.setVisibility(GONE);

        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v1/organisations/" + organisationId + "/sites/" + homeSiteId + "/users/" + user.getId() + "/otherSite/permissions";
        ApiClient.getInstance(getContext()).getUrl(url, this::handleOtherSitePermissionResponse);
    }

    /**
     * Reads the edited user's visitor privilege flag. This is called only when
     * visitorPrivilegeAvailable is true.
     */
    private void fetchVisitorPrivilege() {
        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/v2/organisationManagement/organisations/" + organisationId + "/users/" + user.getId() + "/visitorPrivilege";
        ApiClient.getInstance(getContext()).getUrl(url, this::handleVisitorPrivilegeResponse);
    }

    /**
     * With at least one other site, the temporary section shows and its empty placeholder is
     * hidden until a reply decides. With none, the whole section is hidden, so the temporary tab
     * has nothing to show.
     */
    private void setOtherSiteLayoutVisibility(boolean isOtherSitePermissionGiven) {
        Log.d(TAG, "isOtherSitePermissionGiven: " + isOtherSitePermissionGiven);

        if (isOtherSitePermissionGiven) {
            temporaryAccessLayout.setVisibility(VISIBLE);
            tempAccessEmptyLayout.setVisibility(GONE);
        } else {
            temporaryAccessLayout.setVisibility(GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        int i;
        // The user field is null only when the system rebuilt the fragment without newInstance.
        // The arguments restore everything except userInfo.
        if (user == null && getArguments() != null) {
            user = (User) getArguments().getSerializable("user");
            organisationId = getArguments().getInt("organisationId");
            userType = getArguments().getInt("userType");
            siteName = getArguments().getString("siteName");
        }
        View view = inflater.inflate(R.layout.fragment_permissions, container, false);
        rootLayout = view.findViewById(R.id.main);
        barrierList = view.findViewById(R.id.barrierList);
        saveLayout = view.findViewById(R.id.saveLayout);
        saveButton = view.findViewById(R.id.saveButton);
        emptyView = view.findViewById(R.id.empty);
        doorPermissionLabel = view.findViewById(R.id.tvDoorPermissionLabel);

        visitorPrivilegeLayout = view.findViewById(R.id.llVisitorPrivilege);
        visitorPrivilegeGroup = view.findViewById(R.id.radioGroupVisitorPrivilege);
        permanentAccessLayout = view.findViewById(R.id.btnPermanentAccess);
        temporaryAccessButtonLayout = view.findViewById(R.id.btnTemporaryAccess);
        siteSpinner = view.findViewById(R.id.spSite);
        temporaryAccessLayout = view.findViewById(R.id.llTemporaryAccess);
        temporaryAccessList = view.findViewById(R.id.temporaryAccessList);
        permanentAccessLabel = view.findViewById(R.id.tvPermanentAccess);
        temporaryAccessLabel = view.findViewById(R.id.tvTemporaryAccess);
        tempAccessEmptyLayout = view.findViewById(R.id.tempAccessEmpty);
        selectedSiteLabel = view.findViewById(R.id.tvSelectedSiteName);
        notePermission = view.findViewById(R.id.note_permission);

        // The save bar and visitor section start hidden. They appear only after a change or after
        // the visitors module check below.
        saveLayout.setVisibility(GONE);
        visitorPrivilegeLayout.setVisibility(GONE);

        saveButton.setTypeface(AppUtils.boldTypeface);
        selectedSiteLabel.setVisibility(VISIBLE);
        temporaryAccessLayout.setVisibility(GONE);
        notePermission.setVisibility(View.GONE);


        emptyView.setVisibility(GONE);

        // Without userInfo, roles stay empty, all three role flags stay false, canEditPermissions
        // stays false and the visitor section stays hidden. The page then loads read-only.
        if (userInfo != null) {
            userRoleId = userInfo.getUserInfo().getOrgUserId();
            for (i = 0; i < userInfo.getUserInfo().getRoles().size(); i++) {

                Log.i(TAG, "Usermanagement onCreateView: ROLES " + userInfo.getUserInfo().getRoles().get(i).getName());
                roles.add(userInfo.getUserInfo().getRoles().get(i).getName());
            }

            // setData must run after roles are filled and before canEditPermissions is computed,
            // because that check reads the role flags.
            setData();

            // Equivalent to (superAdmin or siteAdmin) and not deactivated. For example, a
            // site_admin viewing an active user gets true, while the same admin viewing a
            // deactivated user keeps false.
            if ((superAdmin && user.getDeactivatedOn() == null) || (siteAdmin && user.getDeactivatedOn() == null)) {
                canEditPermissions = true;
            }

            // getFeatures is checked for null, but getVisitorsModule is called on it directly.
            if (userInfo.getFeatures() != null && userInfo.getFeatures().getVisitorsModule().getEnabledState()) {
                Log.d(TAG, "onCreateView: https VisitorPrivilege" + userInfo.getUserInfo());
                visitorPrivilegeAvailable = true;
                visitorPrivilegeLayout.setVisibility(VISIBLE);
                // roleNames is only filled inside this branch, so the frontdesk lock below can
                // apply only when the visitors module is on.
                for (int i1 = 0; i1 < user.getRoles().size(); i1++) {
                    roleNames.add(user.getRoles().get(i1).getName());
                }
            }

        }

        // The lists must exist before the adapters take references to them and before the first
        // fetch. The response handlers mutate these same instances and then call
        // notifyDataSetChanged, so replacing a list with a new object would detach it from its
        // adapter.
        barrierPermissions = new RealmList<>();
        homeSitePermissionList = new RealmList<>();
        homeSiteAllPermissions = new RealmList<>();
        homeSiteAddedPermissions = new RealmList<>();
        homeSiteRemovedPermissions = new RealmList<>();
        homeSiteUnassignedIds = new ArrayList<>();
        homeSiteAssignedIds = new ArrayList<>();
        sites = new ArrayList<>();
        otherSitePermissions = new RealmList<>();
        otherSitePermissionList = new RealmList<>();
        otherSiteAllPermissions = new RealmList<>();
        otherSiteUnassignedIds = new ArrayList<>();
        otherSiteAssignedIds = new ArrayList<>();


        // The adapter receives the display rows and the pending-plus-assigned list, along with the
        // editing right as known at this moment.
        barrierAdapter = new BarrierSelectAdapter(getContext(), canEditPermissions, barrierPermissions, homeSitePermissionList);
        barrierList.setLayoutManager(new LinearLayoutManager(getContext()));
        barrierList.setItemAnimator(new DefaultItemAnimator());
        barrierList.setAdapter(barrierAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.line_divider));
        barrierList.addItemDecoration(dividerItemDecoration);

        // homeSiteName is still empty here. handleSitesResponse and the spinner listener later
        // write the real name into the adapter's public siteName field.
        otherSiteAdapter = new TemporaryAccessAdapter(getContext(), canEditPermissions, otherSitePermissions, homeSiteName, otherSitePermissionList);

        temporaryAccessList.setLayoutManager(new LinearLayoutManager(getContext()));
        temporaryAccessList.setItemAnimator(new DefaultItemAnimator());
        temporaryAccessList.setAdapter(otherSiteAdapter);
        DividerItemDecoration dividerItemDecorationotherTemp = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecorationotherTemp.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.line_divider));
        temporaryAccessList.addItemDecoration(dividerItemDecorationotherTemp);


        // This is registered before the first fetch. When handleVisitorPrivilegeResponse checks a
        // radio and the selection changes, this listener re-evaluates the save bar.
        visitorPrivilegeGroup.setOnCheckedChangeListener(this::onVisitorPrivilegeChanged);
        saveButton.setOnClickListener(this::onSaveClicked);



        // The page opens on the permanent tab. The call loads home-site permissions, the site list
        // and, if available, the visitor privilege.
        temporaryAccessShown = false;
        resetAndFetchPermissions();

        // Receivers are created per view and paired with the unregister calls in onDestroyView.
        registerBarrierReceiver();
        registerOtherSiteBarrierReceiver();


        Log.i(TAG, "onCreateView: Selected site name " + siteName);
        selectedSiteLabel.setText("Site: " + siteName + " (Homesite)");

        // A frontdesk user's visitor privilege is never editable here. For everyone else the radio
        // follows canEditPermissions.
        if (roleNames.contains("frontdesk")) {
            setGroupEnabled(visitorPrivilegeGroup, false);

        } else {
            setGroupEnabled(visitorPrivilegeGroup, canEditPermissions);

        }


        // Picking a site retargets the temporary tab. The site id goes into homeSiteId for the
        // other-site URLs, and the name goes to the adapter.
        siteSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner parent, View view, int position, long id) {

                // This reads getSelection instead of the position argument. Both are expected to
                // index into sites.
                homeSiteId = sites.get(siteSpinner.getSelection()).getId();
                otherSiteAdapter.siteName = sites.get(siteSpinner.getSelection()).getName();

                // Pending other-site toggles are cleared before reloading, so ids picked for the
                // previous site are never saved against the new one. otherSitePermissions itself
                // is cleared by the response handler.
                if (temporaryAccessShown) {
                    otherSiteAssignedIds.clear();
                    otherSiteUnassignedIds.clear();
                    otherSitePermissionList.clear();
                    otherSiteAllPermissions.clear();
                    otherSiteChanged = false;
                    updateSaveLayoutVisibility();
                    fetchOtherSitePermission();
                    Log.d(TAG, "onItemSelected: temporaryAccessList Visibility TRUE");
                } else {

                    Log.d(TAG, "onItemSelected: temporaryAccessList Visibility False");
                }

            }

            @Override
            public void onNothingSelected(MaterialSpinner parent) {
            }
        });

        // Switching to the permanent tab drops any pending other-site change flag, restyles both
        // tab buttons and reloads. The reload refetches the site list too, which resets the
        // spinner.
        permanentAccessLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otherSiteChanged = false;

                barrierList.setVisibility(VISIBLE);
                selectedSiteLabel.setVisibility(VISIBLE);

                siteSpinner.setVisibility(GONE);
                temporaryAccessList.setVisibility(GONE);

                permanentAccessLayout.setBackground(getResources().getDrawable(R.drawable.btn_pressed));
                temporaryAccessButtonLayout.setBackground(getResources().getDrawable(R.drawable.btn_normal));

                permanentAccessLabel.setTextColor(getResources().getColor(R.color.white));
                temporaryAccessLabel.setTextColor(getResources().getColor(R.color.colorAccent));

                temporaryAccessShown = false;
                tempAccessEmptyLayout.setVisibility(GONE);

                resetAndFetchPermissions();
            }
        });

        temporaryAccessButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // temporaryAccessShown must be set before resetAndFetchPermissions, because that
                // method branches on it. Dropping homeSiteChanged keeps the home tab's pending
                // flag from saving while it is hidden.
                temporaryAccessShown = true;
                homeSiteChanged = false;

                emptyView.setVisibility(GONE);
                barrierList.setVisibility(GONE);
                selectedSiteLabel.setVisibility(GONE);

                siteSpinner.setVisibility(VISIBLE);
                temporaryAccessList.setVisibility(VISIBLE);

                permanentAccessLayout.setBackground(getResources().getDrawable(R.drawable.btn_normal));
                temporaryAccessButtonLayout.setBackground(getResources().getDrawable(R.drawable.btn_pressed));

                permanentAccessLabel.setTextColor(getResources().getColor(R.color.colorAccent));
                temporaryAccessLabel.setTextColor(getResources().getColor(R.color.white));

                resetAndFetchPermissions();
            }
        });
        return view;
    }
    // Tracks barriers toggled in the home site list
    public void registerBarrierReceiver() {
        barrierReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isContained = false;

                // A missing or zero id leaves both lists untouched, but the save bar is still
                // re-evaluated below.
                int barrier = intent.getIntExtra("barrierId", 0);
                boolean barrierSelected = intent.getBooleanExtra("barrierStatus", false);

                if (barrier != 0) {
                    // Checking a barrier first cancels a pending unassign of the same id. Only if
                    // there was none is it recorded as an assignment. Example: unchecking barrier
                    // 7 puts 7 in unassigned; checking it again removes it, assigned stays empty,
                    // and the bar hides unless the visitor radio differs.
                    if (barrierSelected) {
                        Iterator<Integer> iterator = homeSiteUnassignedIds.iterator();
                        while (iterator.hasNext()) {
                            int anInt = iterator.next();
                            if (anInt == barrier) {
                                iterator.remove();
                                isContained = true;
                            }

                        }

                        if (!isContained && !homeSiteAssignedIds.contains(barrier)) {
                            homeSiteAssignedIds.add(barrier);
                        }
                    } else {
                        // Unchecking works the same way in reverse: it cancels a pending
                        // assignment or else records an unassignment, skipping duplicates.
                        Iterator<Integer> iterator = homeSiteAssignedIds.iterator();
                        while (iterator.hasNext()) {
                            int anInt = iterator.next();
                            if (anInt == barrier) {
                                iterator.remove();
                                isContained = true;
                            }
                        }
                        if (!isContained && !homeSiteUnassignedIds.contains(barrier)) {
                            homeSiteUnassignedIds.add(barrier);
                        }
                    }
                }
                // Any net change shows the bar and marks the home site as changed. With no net
                // change, the bar stays only while the visitor radio differs from its loaded
                // value.
                if (homeSiteAssignedIds.size() > 0 || homeSiteUnassignedIds.size() > 0) {
                    saveLayout.setVisibility(VISIBLE);
                    homeSiteChanged = true;
                } else {
                    homeSiteChanged = false;
                    if (!isVisitorPrivilegeChanged() && !homeSiteChanged) {
                        saveLayout.setVisibility(GONE);
                    } else {
                        saveLayout.setVisibility(VISIBLE);
                    }
                }
            }

        };

        // The receiver is registered through LocalBroadcastManager for the "barrier-click" action,
        // so only in-process broadcasts reach it.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(barrierReceiver, new IntentFilter("barrier-click"));
    }
    // Tracks barriers toggled in the other site list
    public void registerOtherSiteBarrierReceiver() {
        otherSiteBarrierReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isContained = false;

                // Same bookkeeping as the home-site receiver, but on the other-site lists and with
                // its own extra keys.
                int barrier = intent.getIntExtra("OtherSiteBarrierId", 0);
                boolean barrierSelected = intent.getBooleanExtra("OtherSiteBarrierStatus", false);

                if (barrier != 0) {
                    if (barrierSelected) {
                        Iterator<Integer> iterator = otherSiteUnassignedIds.iterator();
                        while (iterator.hasNext()) {
                            int anInt = iterator.next();
                            if (anInt == barrier) {
                                iterator.remove();
                                isContained = true;
                            }
                        }
                        if (!isContained && !otherSiteAssignedIds.contains(barrier)) {
                            otherSiteAssignedIds.add(barrier);
                        }
                    } else {
                        Iterator<Integer> iterator = otherSiteAssignedIds.iterator();
                        while (iterator.hasNext()) {
                            int anInt = iterator.next();
                            if (anInt == barrier) {
                                iterator.remove();
                                isContained = true;
                            }
                        }
                        if (!isContained && !otherSiteUnassignedIds.contains(barrier)) {
                            otherSiteUnassignedIds.add(barrier);
                        }
                    }
                }

                // Mirrors the home-site rule using otherSiteChanged. The bar hides only when
                // neither these lists nor the visitor radio hold a change.
                if (otherSiteAssignedIds.size() > 0 || otherSiteUnassignedIds.size() > 0) {
                    saveLayout.setVisibility(VISIBLE);
                    otherSiteChanged = true;
                } else {
                    otherSiteChanged = false;
                    if (isVisitorPrivilegeChanged() == false && otherSiteChanged == false) {
                        saveLayout.setVisibility(GONE);

                    } else {

                        saveLayout.setVisibility(VISIBLE);
                    }
                }
            }
        };
        // Registered for the "OtherSiteBarrier-click" action, separate from the home-site toggles.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(otherSiteBarrierReceiver, new IntentFilter("OtherSiteBarrier-click"));

    }

    /**
     * XOR of the loaded value and the radio state. Loaded true with "disabled" checked gives true;
     * loaded true with "enabled" checked gives false. Before it is loaded (a rebuilt page's radio
     * state comes back first) it counts as false.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here matches the per-view registration. Without it, receivers from an
        // earlier view would keep writing to stale views and lists.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(barrierReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(otherSiteBarrierReceiver);
    }

        /**
         * With the visitors module off this always returns false, so the radio can never keep the
         * save bar visible.
         */
        private boolean isVisitorPrivilegeChanged() {
        if (visitorPrivilegeAvailable) {
            return (Boolean.TRUE.equals(visitorPrivilege) ^ (visitorPrivilegeGroup.getCheckedRadioButtonId() == R.id.visitorPrivilegeEnabled));
        } else {
            return false;
        }
    }

    /**
     * Clears only the shown tab's lists and pending ids, hides the bar, then fetches again. The
     * response handlers append to the permission and baseline lists without clearing them, so
     * skipping this clear would double every row on the next load.
     */
    private void resetAndFetchPermissions() {
        if (temporaryAccessShown) {
            saveLayout.setVisibility(GONE);
            otherSitePermissions.clear();
            otherSiteAssignedIds.clear();
            otherSiteUnassignedIds.clear();
            otherSitePermissionList.clear();
            otherSiteAllPermissions.clear();
            fetchOtherSitePermission();
        } else {
            barrierPermissions.clear();
            saveLayout.setVisibility(GONE);
            homeSiteAssignedIds.clear();
            homeSiteUnassignedIds.clear();
            homeSiteAllPermissions.clear();
            homeSitePermissionList.clear();
            homeSiteAddedPermissions.clear();
            homeSiteRemovedPermissions.clear();
            fetchHomeSitePermission();
            // Only the permanent-tab reload refetches the site list. That refetch resets the
            // spinner and homeSiteId.
            fetchSites();

        }

        // The visitor privilege is refetched on either tab, so its baseline matches the server
        // after every reload.
        if (visitorPrivilegeAvailable) {
            fetchVisitorPrivilege();
        }
    }

    /**
     * The visitor privilege, home-site and other-site changes are sent as separate requests. Each
     * change flag is set to false as soon as its request is sent, so a second click before a new
     * toggle does not resend it.
     */
    private void onSaveChanges() {
        Log.i(TAG, "saveChanges: isPermissionUpdated @@@@@@@@ " + homeSiteChanged + " " + isVisitorPrivilegeChanged());

        // All three conditions hold only before any toggle or tab click, since the flags start out
        // null. The bar is then just hidden.
        if (!isVisitorPrivilegeChanged() && homeSiteChanged == null && otherSiteChanged == null) {
            saveLayout.setVisibility(GONE);
        } else {
            if (isVisitorPrivilegeChanged()) {
                saveLayout.setVisibility(GONE);
                sendVisitorPrivilege();
            }
            if (homeSiteChanged != null && homeSiteChanged) {
                Log.i(TAG, "saveChanges: Homesite permission ");
                submitPermissionChanges(false, homeSiteAssignedIds, homeSiteUnassignedIds, barrierPermissions, homeSiteAllPermissions);
                homeSiteChanged = false;
            }

            if (otherSiteChanged != null && otherSiteChanged) {
                Log.i(TAG, "saveChanges: Other permission ");
                submitPermissionChanges(true, otherSiteAssignedIds, otherSiteUnassignedIds, otherSitePermissions, otherSiteAllPermissions);
                otherSiteChanged = false;

            }

        }
    }

    /**
     * Roles must match these exact names. A viewer may hold several, and fetchSites and
     * handleSitesResponse honour them in the order super admin, site admin, manager.
     */
    private void setData() {
        superAdmin = roles.contains("super_admin");
        siteAdmin = roles.contains("site_admin");
        manager = roles.contains("manager");
    }


    /**
     * The reply nests the site array under the same key as the requested field, next to
     * homeSiteId, and is read with the same role order as fetchSites. With none of those roles the
     * array stays empty, homeSiteId keeps its old value and the spinner gets no sites. A reply
     * that comes after the page has left is dropped.
     */
    private void handleSitesResponse(ApiResult result) {
        // A reply arriving after the fragment has detached is ignored, because the spinner adapter
        // needs a context.
        if (result.isSuccess() && getContext() != null) {
            try {
                Gson mapper = new Gson();
                JSONObject jsonObject = result.getJson().getJSONObject("message");
                JSONArray otherSiteArray = new JSONArray();
                JSONObject siteObject;

                if (superAdmin) {
                    otherSiteArray = jsonObject.getJSONObject("sites").getJSONArray("sites");
                    siteObject = jsonObject.getJSONObject("sites");
                    homeSiteId = siteObject.getInt("homeSiteId");
                } else if (siteAdmin) {
                    otherSiteArray = jsonObject.getJSONObject("adminOfSites").getJSONArray("adminOfSites");
                    siteObject = jsonObject.getJSONObject("adminOfSites");
                    homeSiteId = siteObject.getInt("homeSiteId");
                } else if (manager) {
                    otherSiteArray = jsonObject.getJSONObject("allSites").getJSONArray("allSites");
                    siteObject = jsonObject.getJSONObject("allSites");
                    homeSiteId = siteObject.getInt("homeSiteId");
                }

                sites.clear();
                boolean isOtherSitePermissionGiven = false;

                for (int i = 0; i < otherSiteArray.length(); i++) {
                    OrgUnit orgUnit = mapper.fromJson(otherSiteArray.get(i).toString(), OrgUnit.class);
                    // homeSiteName comes from the site matching the reply's homeSiteId. The filter
                    // below uses the edited user's home site id instead.
                    if (orgUnit.getId() == homeSiteId) {
                        homeSiteName = orgUnit.getName();
                    }
                    // Example: reply sites with ids 3, 5 and 8 and a user home site of 5 give a
                    // spinner of 3 and 8.
                    if (orgUnit.getId() != user.getHomeSite().getId()) {
                        sites.add(orgUnit);
                    }

                    // This runs on every iteration, so the adapter ends with homeSiteName as it
                    // stands after the last site.
                    otherSiteAdapter.siteName = homeSiteName;
                }

                // ArrayAdapter renders each OrgUnit through its toString in both the closed and
                // the dropdown layout.
                ArrayAdapter<OrgUnit> siteAdapter = new ArrayAdapter<>(getContext(), R.layout.item_site_spinner, sites);
                siteAdapter.setDropDownViewResource(R.layout.item_site_spinner);
                siteSpinner.setAdapter(siteAdapter);
                siteSpinner.setSelection(0);

                // An empty list, after excluding the home site, hides the temporary section.
                isOtherSitePermissionGiven = sites.size() > 0;

                setOtherSiteLayoutVisibility(isOtherSitePermissionGiven);
            } catch (JSONException e) {
            }
        } else if (getContext() != null && getView() != null) {
            // A result with no JSON is treated as a lost connection, and the retry dialog calls
            // fetchSites again. Any other failure shows the server's message in a snackbar, and a
            // failure to build that snackbar is ignored.
            if (result.getJson() == null) {
                NoConnectivityDialogs.showInFragment(this, this::fetchSites);
            } else {
                Exception exception = new Exception(result.getJson().optString("message"));
                try {
                    SnackbarFactory snackbarFactory = new SnackbarFactory();
                    snackbarFactory.createWarningSnackbar(getContext(), getView(), exception.getMessage()).show();
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * Pending entries are marked selected and added as the same object to the
     * pending-plus-assigned list, the baseline and the display rows. Assigned entries are parsed
     * three separate times, and only the display copy is forced unselected. Unassigned entries go
     * only to the display rows. In the baseline, the entries explicitly marked selected are the
     * pending ones, and submitPermissionChanges relies on that.
     */
    private void handleHomeSitePermissionResponse(ApiResult result) {
        if (result.isSuccess()) {
            JSONArray assignedData, unAssignedData, pendingPermissionsData;
            // Dates are parsed with the given pattern, which includes milliseconds and a zone
            // offset.
            Gson mapper = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
            try {
                JSONObject jsonObject = result.getJson().getJSONObject("message");
                assignedData = jsonObject.getJSONArray("permissionAssigned");
                unAssignedData = jsonObject.getJSONArray("permissionNotAssigned");
                pendingPermissionsData = jsonObject.getJSONArray("pendingPermissions");
                // Only the display rows are cleared here. The other lists depend on
                // resetAndFetchPermissions clearing them before this request.
                barrierPermissions.clear();
                Log.d(TAG, "UserDetails TEST permissions--------------------" + assignedData.length() + unAssignedData.length() + pendingPermissionsData.length());
                for (int i = 0; i < pendingPermissionsData.length(); i++) {
                    AccessPoint accessPointitem = mapper.fromJson(pendingPermissionsData.get(i).toString(), AccessPoint.class);
                    accessPointitem.setSelected(true);
                    homeSitePermissionList.add(accessPointitem);
                    homeSiteAllPermissions.add(accessPointitem);
                    barrierPermissions.add(accessPointitem);

                }
                for (int i = 0; i < assignedData.length(); i++) {
                    homeSitePermissionList.add(mapper.fromJson(assignedData.get(i).toString(), AccessPoint.class));
                    homeSiteAllPermissions.add(mapper.fromJson(assignedData.get(i).toString(), AccessPoint.class));
                    AccessPoint accessPointItem = mapper.fromJson(assignedData.get(i).toString(), AccessPoint.class);
                    accessPointItem.setSelected(false);
                    barrierPermissions.add(accessPointItem);

                }
                for (int i = 0; i < unAssignedData.length(); i++) {
                    AccessPoint accessPointItem1 = mapper.fromJson(unAssignedData.get(i).toString(), AccessPoint.class);
                    accessPointItem1.setSelected(false);
                    barrierPermissions.add(accessPointItem1);

                }

                // Refreshes the adapter and toggles the empty view and the note on the row count.
                updateBarrierListVisibility();

            } catch (JSONException e) {
            }
        } else {
            if (getContext() != null && getView() != null) {
                if (result.getJson() == null) {
                    NoConnectivityDialogs.showInFragment(this, this::fetchHomeSitePermission);

                } else {
                    Exception exception = new Exception(result.getJson().optString("message"));
                    try {
                        SnackbarFactory snackbarFactory = new SnackbarFactory();
                        snackbarFactory.createWarningSnackbar(getContext(), getView(), exception.getMessage()).show();
                    } catch (IllegalArgumentException ignored) {

                    }
                }
            }
        }
    }

    /**
     * Same structure as the home-site handler, filling the other-site lists for the site in
     * homeSiteId.
     */
    private void handleOtherSitePermissionResponse(ApiResult result) {
        Log.d(TAG, "UserDetails Other Site permissions response ---" + result.getJson());
        if (result.isSuccess()) {
            JSONArray assignedData = null, unAssignedData = null, pendingPermissionsData = null;
            DateTypeAdapter dateTypeAdapter = new DateTypeAdapter();
            Gson mapper = new GsonBuilder().registerTypeAdapter(Date.class, dateTypeAdapter).setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
            try {
                Log.d(TAG, "UserDetails Other Site permissions--------------------");
                JSONObject jsonObject = result.getJson().getJSONObject("message");
                assignedData = jsonObject.getJSONArray("permissionAssigned");
                unAssignedData = jsonObject.getJSONArray("permissionNotAssigned");
                pendingPermissionsData = jsonObject.getJSONArray("pendingPermissions");
                // otherSitePermissions is cleared here because the spinner listener does not clear
                // it before fetching.
                otherSitePermissions.clear();
                for (int i = 0; i < pendingPermissionsData.length(); i++) {
                    AccessPoint accessPointitem = mapper.fromJson(pendingPermissionsData.get(i).toString(), AccessPoint.class);
                    accessPointitem.setSelected(true);
                    otherSitePermissionList.add(accessPointitem);
                    otherSiteAllPermissions.add(accessPointitem);
                    otherSitePermissions.add(accessPointitem);
                }
                for (int i = 0; i < assignedData.length(); i++) {
                    otherSitePermissionList.add(mapper.fromJson(assignedData.get(i).toString(), AccessPoint.class));
                    otherSiteAllPermissions.add(mapper.fromJson(assignedData.get(i).toString(), AccessPoint.class));
                    AccessPoint accessPointItem = mapper.fromJson(assignedData.get(i).toString(), AccessPoint.class);
                    accessPointItem.setSelected(false);
                    otherSitePermissions.add(accessPointItem);

                }
                for (int i = 0; i < unAssignedData.length(); i++) {
                    AccessPoint accessPointItem1 = mapper.fromJson(unAssignedData.get(i).toString(), AccessPoint.class);
                    accessPointItem1.setSelected(false);
                    otherSitePermissions.add(accessPointItem1);
                }
                Log.i(TAG, "fetchOtherSitesPermission: COUNT ____> " + otherSitePermissions.size());
                // Refreshes the temporary list and its own empty placeholder.
                updateOtherSiteListVisibility();
            } catch (JSONException e) {
            }
        } else {
            if (getContext() != null && getView() != null) {
                if (result.getJson() == null) {
                    NoConnectivityDialogs.showInFragment(this, this::fetchOtherSitePermission);

                } else {
                    Exception exception = new Exception(result.getJson().optString("message"));
                    try {
                        SnackbarFactory snackbarFactory = new SnackbarFactory();
                        snackbarFactory.createWarningSnackbar(getContext(), getView(), exception.getMessage()).show();
                    } catch (IllegalArgumentException ignored) {

                    }
                }
            }
        }

    }

    private void handleVisitorPrivilegeResponse(ApiResult result) {
        if (result.isSuccess()) {
            try {
                // optBoolean yields false when the key is absent. The value is stored before the
                // radio is checked, so the change listener compares against the new baseline and
                // hides the bar when the two agree.
                visitorPrivilege = result.getJson().getJSONObject("message").optBoolean("visitorPrivilege");
                setVisitorPrivilegeChecked(visitorPrivilege);
            } catch (JSONException e) {
            }
        } else {
            if (getContext() != null && getView() != null) {
                if (result.getJson() == null) {
                    NoConnectivityDialogs.showInFragment(this, this::fetchVisitorPrivilege);

                } else {
                    Exception exception = new Exception(result.getJson().optString("message"));
                    try {
                        SnackbarFactory snackbarFactory = new SnackbarFactory();
                        snackbarFactory.createWarningSnackbar(getContext(), getView(), exception.getMessage()).show();
                    } catch (IllegalArgumentException ignored) {

                    }
                }
            }
        }
    }

    /**
     * Each radio change re-evaluates the save bar against the loaded value and the pending barrier
     * flags.
     */
    private void onVisitorPrivilegeChanged(RadioGroup group, int checkedId) {
        updateSaveLayoutVisibility();

    }

    private void onSaveClicked(View v) {
        onSaveChanges();
    }

    /**
     * Resends the same body to the same target, as chosen by siteHostPermission, after a
     * connectivity failure.
     */
    private void retrySavePermissions(JSONObject body, boolean siteHostPermission) {
        sendPermissions(body, siteHostPermission);
    }

    /**
     * On success the user's access points are replaced by a list built from
     * homeSiteAddedPermissions minus homeSiteRemovedPermissions, and then the page reloads.
     * Example: added A and B with removed B gives A.
     */
    private void handlePermissionSaveResponse(JSONObject body, boolean siteHostPermission, ApiResult result) {
        Log.d(TAG, "UserDetails PATCH Other Site permissions response ---" + result.getJson());
        if (result.isSuccess()) {
            if (getActivity() != null && getView() != null) {
                try {
                    SnackbarFactory snackbarFactory = new SnackbarFactory();
                    snackbarFactory.createCheckedSnackbar(getContext(), rootLayout, "Successfully saved all changes").show();
                } catch (IllegalArgumentException ignored) {
                }
            }

            RealmList<AccessPoint> updatedList = new RealmList<>();

            if (homeSiteAddedPermissions.size() > 0) {
                for (int i = 0; i < homeSiteAddedPermissions.size(); i++) {
                    updatedList.add(homeSiteAddedPermissions.get(i));
                }
                user.setAccessPoints(updatedList);
            }
            if (homeSiteRemovedPermissions.size() > 0) {
                for (int i = 0; i < homeSiteRemovedPermissions.size(); i++) {
                    updatedList.remove(homeSiteRemovedPermissions.get(i));
                }
                user.setAccessPoints(updatedList);
            }

            // The reload clears the added and removed lists only when the permanent tab is
            // showing.
            resetAndFetchPermissions();
        } else {
            if (getContext() != null && getView() != null) {
                if (result.getJson() == null) {
                    // A save with no JSON reply offers a retry dialog that resends the same body.
                    NoConnectivityDialogs.showInDialog(getContext(), () -> retrySavePermissions(body, siteHostPermission));
                } else {
                    if (result.getJson().optJSONObject("message") != null) {
                        // When the message object carries error code 10002, its displayMessage and
                        // skippedAccessPoints names go to showErrorDialog. Any other code shows
                        // displayMessage in a snackbar.
                        if (result.getJson().optJSONObject("message").optInt("errorCode") == 10002) {
                            showErrorDialog(result.getJson().optJSONObject("message").optString("displayMessage"), result.getJson().optJSONObject("message").optJSONArray("skippedAccessPoints"));
                        } else {

                            Exception exception = new Exception(result.getJson().optJSONObject("message").optString("displayMessage"));

                            try {
                                SnackbarFactory snackbarFactory = new SnackbarFactory();
                                snackbarFactory.createWarningSnackbar(getContext(), getView(), exception.getMessage()).show();
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                    } else {
                        Exception exception = new Exception(result.getJson().optString("message"));

                        try {
                            SnackbarFactory snackbarFactory = new SnackbarFactory();
                            snackbarFactory.createWarningSnackbar(getContext(), getView(), exception.getMessage()).show();
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * A successful save reloads the privilege so the baseline and radio agree again. The success
     * snackbar is skipped while homeSiteChanged is true, leaving that message to the permission
     * save.
     */
    private void handleVisitorPrivilegeSaveResponse(ApiResult result) {

        if (result.isSuccess()) {
            if (getActivity() != null && getView() != null) {
                try {
                    fetchVisitorPrivilege();
                    if (homeSiteChanged == null || !homeSiteChanged) {
                        SnackbarFactory snackbarFactory = new SnackbarFactory();
                        snackbarFactory.createCheckedSnackbar(getContext(), rootLayout, "Successfully saved all changes").show();
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        } else {
            if (getContext() != null && getView() != null) {
                if (result.getJson() == null) {
                    // A connectivity failure offers a retry that rereads the radio, so the retry
                    // sends its current state rather than the state at the first attempt.
                    NoConnectivityDialogs.showInFragment(this, this::sendVisitorPrivilege);

                } else {

                    Exception exception = new Exception(result.getJson().optString("message"));

                    try {
                        SnackbarFactory snackbarFactory = new SnackbarFactory();
                        snackbarFactory.createWarningSnackbar(getContext(), getView(), exception.getMessage()).show();
                    } catch (IllegalArgumentException ignored) {
                    }

                }
            }
        }
    }

    /**
     * siteHostPermission true targets the other-site endpoint for the site in homeSiteId. False
     * targets the edited user's own home site. Both use PUT.
     */
    private void sendPermissions(final JSONObject body, boolean siteHostPermission) {
        Log.d(TAG, "savePermissions: Request body" + body + "-----> " + siteHostPermission);
        String url;
        if (siteHostPermission) {
            url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v1/organisations/" + organisationId + "/sites/" + homeSiteId + "/users/" + user.getId() + "/otherSite/permissions";
        } else {
            url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v1/organisations/" + organisationId + "/sites/" + user.getHomeSite().getId() + "/users/" + user.getId() + "/homeSite/permissions";
        }
        ApiClient.getInstance(getContext()).putJson(url, body, result -> handlePermissionSaveResponse(body, siteHostPermission, result));
    }

    private void sendVisitorPrivilege() {
        JSONObject body = new JSONObject();
        try {
            // The body is true only when the enabled radio is checked. With nothing checked,
            // getCheckedRadioButtonId returns -1 and the body sends false.
            body.put("visitorPrivilege", visitorPrivilegeGroup.getCheckedRadioButtonId() == R.id.visitorPrivilegeEnabled);
        } catch (JSONException e) {
        }
        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/v2/organisationManagement/organisations/" + organisationId + "/users/" + user.getId() + "/visitorPrivilege";
        ApiClient.getInstance(getContext()).putJson(url, body, this::handleVisitorPrivilegeSaveResponse);
    }


    /**
     * Disabling a RadioGroup does not disable its child buttons, so each child is set as well.
     */
    private void setGroupEnabled(RadioGroup group, boolean enabled) {
        group.setEnabled(enabled);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setEnabled(enabled);
        }
    }

    /**
     * Checking a radio fires the change listener when the selection actually changes, which then
     * re-evaluates the save bar.
     */
    private void setVisitorPrivilegeChecked(boolean checked) {

        if (checked) {
            visitorPrivilegeGroup.check(R.id.visitorPrivilegeEnabled);
        } else {
            visitorPrivilegeGroup.check(R.id.visitorPrivilegeDisabled);
        }
    }

    /**
     * The spinner is hidden because this runs for the permanent tab. The empty view shows with
     * zero rows, and the note shows only when there are rows.
     */
    private void updateBarrierListVisibility() {
        barrierAdapter.notifyDataSetChanged();

        Log.i(TAG, "notifyBarriersDataSetChanged: fetchHomesitePermission" + barrierAdapter.getItemCount());
        siteSpinner.setVisibility(GONE);
        if (barrierAdapter.getItemCount() == 0) {
            emptyView.setVisibility(VISIBLE);
            notePermission.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(GONE);
            notePermission.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The shared empty view is hidden so that only the temporary tab's own placeholder marks an
     * empty site.
     */
    private void updateOtherSiteListVisibility() {
        otherSiteAdapter.notifyDataSetChanged();

        emptyView.setVisibility(GONE);
        if (otherSiteAdapter.getItemCount() == 0) {

            tempAccessEmptyLayout.setVisibility(VISIBLE);
            notePermission.setVisibility(View.GONE);
        } else {
            tempAccessEmptyLayout.setVisibility(GONE);
            notePermission.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The bar shows when the visitor privilege radio differs from its loaded value or a home-site
     * or other-site change is pending.
     */
    public void updateSaveLayoutVisibility() {
        if (isVisitorPrivilegeChanged() || (homeSiteChanged != null && homeSiteChanged) || (otherSiteChanged != null && otherSiteChanged)) {
            saveLayout.setVisibility(VISIBLE);
        } else {
            saveLayout.setVisibility(GONE);
        }
    }

    /**
     * Each skipped access point name becomes a non-checkable chip, and OK simply dismisses the
     * dialog.
     */
    public void showErrorDialog(String message, JSONArray skippedAccessPoints) {
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_fr_device_add_user);

        TextView errorMessage = dialog.findViewById(R.id.errorMessage);
        MaterialButton okBtn = dialog.findViewById(R.id.okBtn);
        ChipGroup chipGroup = dialog.findViewById(R.id.frChipGroup);

        errorMessage.setText(message);
        Log.d(TAG, "openAddUserDialogForFRDevice: " + skippedAccessPoints);
        try {
            List<String> chipData = new ArrayList<>();
            // All names are read before any chip is added, so a JSONException on any entry leaves
            // the chip group with no added chips.
            for (int i = 0; i < skippedAccessPoints.length(); i++) {
                String accessName = skippedAccessPoints.getString(i);
                chipData.add(accessName);
            }

            chipGroup.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = 0; i < chipData.size(); i++) {
                Chip chip = (Chip) inflater.inflate(R.layout.layout_chip_default, chipGroup, false);
                chip.setText(chipData.get(i));
                chip.setCheckable(false);
                chipGroup.addView(chip);
            }
        } catch (JSONException e) {

        }
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        // The width is set after show so the dialog spans the full screen width with height fitted
        // to content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);


    }

    /**
     * Turns net toggles into a request body by checking each id against the loaded baseline.
     * Example: a baseline holding pending id 4 and assigned id 9, with assigned ids 2 and 9 and
     * unassigned ids 4 and 6, gives permissionsToAdd 2, pendingPermissionsToRemove 4 and an empty
     * permissionsToRemove. Id 9 is already in the baseline and id 6 is not, so neither is sent.
     */
    public void submitPermissionChanges(boolean siteHostPermission, ArrayList<Integer> assignedIds, ArrayList<Integer> unassignedIds, RealmList<AccessPoint> permissions, RealmList<AccessPoint> allPermissions) {
        saveLayout.setVisibility(GONE);
        JSONArray permissionsToAdd = new JSONArray();
        JSONArray permissionsToRemove = new JSONArray();
        JSONArray pendingPermissionsToRemove = new JSONArray();
        boolean isAdded = true;

        // An assigned id is sent only when no baseline entry has it. Re-ticking something already
        // assigned or pending adds nothing.
        for (int id : assignedIds) {
            isAdded = true;
            for (AccessPoint allPermission : allPermissions) {
                if (allPermission.getAccessPointId() == id) {
                    isAdded = false;
                }
            }

            if (isAdded) {
                permissionsToAdd.put(id);
                for (AccessPoint permission : permissions) {
                    if (id == permission.getAccessPointId()) {
                        // Matching display rows are recorded in the home-site added list even when
                        // siteHostPermission is true.
                        homeSiteAddedPermissions.add(permission);
                    }
                }
            }

        }

        // An unassigned id with no baseline match is sent nowhere. A matched baseline entry marked
        // selected, which the loaders set only on pending entries, goes to the pending removal
        // array. Any other match goes to the plain removal array.
        for (int id : unassignedIds) {
            for (AccessPoint allPermission : allPermissions) {
                if (allPermission.getAccessPointId() == id) {
                    if (allPermission.isSelected()) {
                        pendingPermissionsToRemove.put(id);
                    } else {

                        permissionsToRemove.put(id);
                    }

                    for (AccessPoint permission : permissions) {
                        if (id == permission.getAccessPointId()) {
                            homeSiteRemovedPermissions.add(permission);
                        }
                    }
                }
            }

        }

        // All three arrays are always present in the body, empty when nothing applies.
        JSONObject body = new JSONObject();

        try {
            body.put("permissionsToAdd", permissionsToAdd);
            body.put("permissionsToRemove", permissionsToRemove);
            body.put("pendingPermissionsToRemove", pendingPermissionsToRemove);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendPermissions(body, siteHostPermission);
    }
}
