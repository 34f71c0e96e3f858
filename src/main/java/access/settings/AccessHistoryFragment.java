/*
 * Shows one user's access-log entries for a chosen organisation site as a paged list, using JSON
 * requests posted through ApiClient. When the view is created, the account's role names decide
 * which site list is requested. The reply fills a site spinner with the home site first, and each
 * spinner selection resets to page 1 and requests that site's history. History replies fill
 * accessLogs, which HistoryAdapter displays, and the scroll listener asks for the next page when
 * the user drags to the end while fewer entries than the server total are held. Pull-to-refresh
 * reloads from page 1, and tapping a "geo" entry opens a dialog that can show its coordinates on a
 * map.
 */
package access.settings;

import app.access.ConfigStore;
import app.access.ApiClient;
import app.access.ApiResult;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import app.adapter.HistoryAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AccessLog;
import app.model.User;
import app.model.UserAccount;
import app.model.OrgUnit;

import com.google.gson.Gson;

import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

public class AccessHistoryFragment extends Fragment {
    private CoordinatorLayout mainLayout;
    private LinearLayout emptyLayout;
    private LottieAnimationView loadingView;
    private TextView emptyText;
    private User user;
    /**
     * The same instance is handed to HistoryAdapter in onCreateView, and later code only clears it
     * and adds to it, so the adapter always renders this list.
     */
    private RealmList<AccessLog> accessLogs;
    private HistoryAdapter historyAdapter;
    private RecyclerView historyRecycler;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager layoutManager;
    private int orgId;
    /**
     * Set only by newInstance and not stored in the arguments bundle, so a fragment restored from
     * arguments has it null and all three role flags stay false.
     */
    private UserAccount accountDetails;
    /**
     * One-based page number: the scroll listener increments it, while refresh and spinner
     * selection reset it to 1.
     */
    private int page = 1;
    private List<OrgUnit> sites;
    /**
     * Page size sent in every request, and also the smallest item count at which scroll paging can
     * start.
     */
    private int pageSize = 20;

    /**
     * Total reported by the last history reply. For example, a total of 45 with 20 entries held
     * means more pages remain; after pages 2 and 3 arrive, 45 entries are held and paging stops.
     */
    private int totalItems = 0;
    /**
     * Set when a drag begins and cleared when a page is requested, so each further page needs a
     * fresh drag.
     */
    private boolean userScrolled = false;
    /**
     * True from the moment a history request is sent until its reply is handled, which stops the
     * scroll listener from starting a second request.
     */
    private boolean loading = false;
    /**
     * Site whose history is requested: first from newInstance or the arguments, then the
     * homeSiteId from the sites reply, then each spinner choice.
     */
    private int siteId;
    private int initialSiteId;
    private AppCompatSpinner siteSpinner;
    private boolean isSuperAdmin=false;
    private boolean isSiteAdmin=false;
    private boolean isManager=false;
    private List<String> roles=new ArrayList<>();
    /**
     * A single object reused for every history call; its "filters" and "pagination" keys are
     * overwritten each time, so it holds the latest request.
     */
    private JSONObject historyRequest = new JSONObject();
    private RecyclerView.OnScrollListener scrollListener = new HistoryScrollListener();

    class HistoryScrollListener extends RecyclerView.OnScrollListener {
        HistoryScrollListener() {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // State 1 is RecyclerView.SCROLL_STATE_DRAGGING, so only a scroll started by the
            // user's finger arms paging.
            if (newState == 1) {
                AccessHistoryFragment.this.userScrolled = true;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Upward scrolls (negative dy) never load more.
            if (dy < 0) {
                return;
            }
            int visibleItemCount = AccessHistoryFragment.this.layoutManager.getChildCount();
            int totalItemCount = AccessHistoryFragment.this.layoutManager.getItemCount();
            // Example: 8 visible children starting at position 12 in a list of 20 gives 8 + 12 >=
            // 20, so the end is reached; a list shorter than pageSize never pages.
            int firstVisibleItemPosition = AccessHistoryFragment.this.layoutManager.findFirstVisibleItemPosition();
            // Load the next page once the user has scrolled to the end of the list
            if (!AccessHistoryFragment.this.isAllItemsLoaded() && !AccessHistoryFragment.this.isLoading() && AccessHistoryFragment.this.userScrolled && visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= AccessHistoryFragment.this.pageSize) {
                // The page is incremented before loadHistory so the pagination it builds asks for
                // the new page; false leaves the adapter's latest marker unchanged.
                AccessHistoryFragment.this.page++;
                AccessHistoryFragment.this.userScrolled = false;
                AccessHistoryFragment.this.loadHistory(false);
            }
        }
    }

    /**
     * Builds single-element "sites" and "users" filters from siteId and the user id, adds
     * pagination for page and pageSize, and posts the request; the reply goes to
     * handleHistoryResponse with updateDash passed through. 0 and 8 are View.VISIBLE and
     * View.GONE.
     */
    private void loadHistory(final boolean updateDash) {
        this.loading = true;
        this.loadingView.setVisibility(0);
        this.emptyLayout.setVisibility(8);
        JSONObject payload = new JSONObject();

        try {
            JSONArray siteArray = new JSONArray();
            siteArray.put(siteId);
            JSONArray usersArray = new JSONArray();
            usersArray.put(user.getId());
            payload.put("sites", siteArray);
            payload.put("users", usersArray);
            historyRequest.put("filters", payload);
            historyRequest.put("pagination", AppUtils.createPaginationJson(page,pageSize));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // History endpoint for the current orgId; historyRequest is posted with whatever keys were
        // set above.
        String endpoint = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v11/organisations/" + this.orgId + "/accessHistory";
        ApiClient.getInstance(getContext()).postJson(endpoint, historyRequest, result -> handleHistoryResponse(updateDash, result));

    }

    /**
     * Linear scan for the largest id among loaded entries, e.g. ids 5, 9, 7 give 9. It reads index
     * 0 first, so callers must ensure the list is non-empty, as handleHistoryResponse does.
     */
    private int getLatestId() {
        int latest = this.accessLogs.get(0).getId();
        for (int i2 = 1; i2 < this.accessLogs.size(); i2++) {
            int time = this.accessLogs.get(i2).getId();
            if (time > latest) {
                latest = time;
            }
        }
        return latest;
    }

    /**
     * Before the first reply, both the total and the list size are 0, so this reports true.
     */
    private boolean isAllItemsLoaded() {
        return this.totalItems == this.accessLogs.size();
    }

    private boolean isLoading() {
        return this.loading;
    }
    /**
     * Requests one field chosen by the first role that matches, in the order super_admin,
     * site_admin, manager; with no matching role, the fields array is sent empty.
     */
    private void loadSites() {
        JSONObject payload = new JSONObject();
        JSONArray fieldsArray = new JSONArray();
        if(isSuperAdmin){
            fieldsArray.put("sites");
        } else if(isSiteAdmin){
            fieldsArray.put("adminOfSites");
        }else if(isManager){
            fieldsArray.put("allSites");
        }
        try {
            payload.put("fields",fieldsArray);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        String endpoint = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v3/organisations/" + this.orgId + "/data";
        ApiClient.getInstance(getContext()).postJson(endpoint, payload, result -> handleSitesResponse(result));

    }

    private void handleSitesResponse(ApiResult result) {
        // A reply that comes after the page has left is dropped.
        if (result.isSuccess() && getContext() != null) {
            try {
                Gson mapper = new Gson();
                JSONObject json = result.getJson();
                JSONObject message = json.getJSONObject("message");
                JSONArray sitesArray = new JSONArray();
                JSONObject loginInfo = null;
                // The reply key mirrors the requested field, and each section holds both the site
                // array and a homeSiteId that becomes the current siteId.
                if(isSuperAdmin){
                    sitesArray= message.getJSONObject("sites").getJSONArray("sites");
                    loginInfo= message.getJSONObject("sites");
                    int homeSiteId = loginInfo.getInt("homeSiteId");
                    siteId = homeSiteId;
                } else if(isSiteAdmin){
                    sitesArray= message.getJSONObject("adminOfSites").getJSONArray("adminOfSites");
                    loginInfo= message.getJSONObject("adminOfSites");
                    int homeSiteId = loginInfo.getInt("homeSiteId");
                    siteId = homeSiteId;
                }else if(isManager){
                    sitesArray= message.getJSONObject("allSites").getJSONArray("allSites");
                    loginInfo= message.getJSONObject("allSites");
                    int homeSiteId = loginInfo.getInt("homeSiteId");
                    siteId = homeSiteId;
                }
                initialSiteId = siteId;
                ArrayList<OrgUnit> homeSites=new ArrayList<>();
                ArrayList<OrgUnit> allSites=new ArrayList<>();
                // Cleared in place because this list is the one given to the ArrayAdapter, so a
                // repeated reply replaces entries instead of adding them twice.
                sites.clear();

                // The user's home site goes first in the spinner
                for (int i = 0; i < sitesArray.length(); i++) {
                    OrgUnit site = mapper.fromJson(sitesArray.get(i).toString(), OrgUnit.class);
                    // Entries matching the user's own home site id are collected separately and
                    // added first, keeping server order within each group: ids 4, 7, 9 with home
                    // site 7 become 7, 4, 9.
                    if(site.getId()== user.getHomeSite().getId()) {

                        site.setName(site + " (Homesite)");
                        homeSites.add(site);
                    } else {
                        allSites.add(site);
                    }

                }
                sites.addAll(homeSites);
                sites.addAll(allSites);
                // ArrayAdapter shows each OrgUnit through its toString().
                ArrayAdapter<OrgUnit> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, sites);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                siteSpinner.setAdapter(arrayAdapter);
                // The first history load starts from the spinner's selection listener. Before a
                // site is chosen, the swipe layout is hidden and the list is empty. With no sites
                // (no role branch), the history of siteId loads at once instead.
                siteSpinner.setSelection(0);
                siteSpinner.setVisibility(View.VISIBLE);
                if (sites.isEmpty()) {
                    loadHistory(true);
                }
            } catch (JSONException e2) {

            }
        } else if (getContext() != null && getView()!=null) {
            // A failure with no JSON body is treated as lost connectivity, and the dialog's retry
            // calls loadSites again; otherwise the body's "message" is shown in a warning
            // snackbar.
            if (result.getJson() == null) {
                NoConnectivityDialogs.showInFragment(this, this::loadSites);
            } else {
                Exception exception = new Exception(result.getJson().optString("message"));

                try {
                    new SnackbarFactory().createWarningSnackbar(getContext(),getView(), exception.getMessage()).show();

                } catch (IllegalArgumentException ise) {

                }

            }
        }
    }
    /**
     * Clears loading and hides the animation before checking success, so a failed request also
     * lets scrolling request pages again.
     */
    private void handleHistoryResponse(boolean updateDash, ApiResult result) {
           this.loading = false;
        this.loadingView.setVisibility(View.GONE);
        if (result.isSuccess()) {
            try {
                Gson mapper = new Gson();
                JSONObject json2 = result.getJson();
                JSONObject responseObj = json2.getJSONObject("message");
                JSONArray historyArray = responseObj.getJSONArray("accessHistory");
                JSONObject paginationObj = responseObj.getJSONObject("pagination");
                // Stored before rendering so that isAllItemsLoaded compares against the newest
                // total.
                this.totalItems = paginationObj.getInt("total");
                // An empty first page shows the empty layout; an empty later page goes to the else
                // branch and adds nothing.
                if (historyArray.length() < 1 && this.page == 1) {
                    this.swipeRefreshLayout.setVisibility(View.VISIBLE);
                    this.historyRecycler.setVisibility(View.GONE);
                    this.emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    this.swipeRefreshLayout.setVisibility(View.VISIBLE);
                    this.historyRecycler.setVisibility(View.VISIBLE);
                    // The first page replaces the list contents; later pages are appended, so the
                    // end test (total against the list size) counts every entry received.
                    if (this.page == 1) {
                        this.accessLogs.clear();
                    }
                    for (int cnt = 0; cnt < historyArray.length(); cnt++) {
                        this.accessLogs.add(mapper.fromJson(historyArray.get(cnt).toString(), AccessLog.class));

                    }
                    // Only spinner-driven loads, the no-sites load and their retries pass true;
                    // the adapter then receives the largest loaded id, or -1 when nothing is
                    // loaded.
                    if (updateDash) {
                        if (this.accessLogs.size() > 0) {
                            this.historyAdapter.setLatestTime(getLatestId());
                        } else {
                            this.historyAdapter.setLatestTime(-1);
                        }
                    }
                    // Redraws the whole list, since both clearing and appending happened above.
                    this.historyAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e2) {

            }
        } else if (getContext() != null && getView()!=null) {
                if (result.getJson() == null) {
                    // The retry keeps the same updateDash and the current page number.
                    NoConnectivityDialogs.showInFragment(this, () -> retryLoadHistory(updateDash));
                } else {
                    Exception exception = new Exception(result.getJson().optString("message"));

                    try {
                        new SnackbarFactory().createWarningSnackbar(getContext(),getView(), exception.getMessage()).show();

                    } catch (IllegalArgumentException ise) {

                    }

                }
            }
        }

    private void retryLoadHistory(boolean updateDash) {
        loadHistory(updateDash);
    }

    /**
     * Opens a geo: URI with the coordinates as both position and query; if no activity handles it,
     * a web map search URL with the same coordinates is opened instead.
     */
    private void openMap(AccessLog accessLog, DialogInterface dialog, int which) {
        try {
            Uri gmmIntentUri = Uri.parse("geo:" + accessLog.getLocationCoordinates() + "?q=" + accessLog.getLocationCoordinates());
            startActivity(new Intent("android.intent.action.VIEW", gmmIntentUri));
        } catch (ActivityNotFoundException e) {
            // No map app installed, fall back to the browser
            Uri gmmIntentUri2 = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + accessLog.getLocationCoordinates());
            startActivity(new Intent("android.intent.action.VIEW", gmmIntentUri2));
        }
    }

    /**
     * Only entries whose access type is "geo" open a dialog; a direction of "in" gives the message
     * "IN done at " followed by the coordinates, and a null direction gives "ACCESS".
     */
    private void showGpsAccessDialog(AccessLog accessLog) {
        if ("geo".equals(accessLog.getAccessType())) {
            String message = "ACCESS";
            if (accessLog.getDirection() != null) {
                message = accessLog.getDirection().toUpperCase();
            }
            new AlertDialog.Builder(requireActivity())
                    .setTitle("GPS Access")
                    .setMessage(message + " done at " + accessLog.getLocationCoordinates())
                    .setNeutralButton("Show on map", (dialog, which) -> openMap(accessLog, dialog, which))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Puts user, orgId and homeSiteId into the arguments for later restoration and also sets them
     * directly on the fields; accountDetails goes only into its field.
     */
    public static AccessHistoryFragment newInstance(UserAccount accountDetails, int orgId, User user, int homeSiteId) {
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        args.putInt("orgId", orgId);
        args.putInt("homeSiteId", homeSiteId);
        AccessHistoryFragment fragment = new AccessHistoryFragment();
        fragment.setArguments(args);
        fragment.accountDetails=accountDetails;
        fragment.orgId = orgId;
        fragment.user = user;
        fragment.siteId = homeSiteId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.pelnetro.smartaccess.R.layout.fragment_history, container, false);
        // A null user means the fields from newInstance are absent, so they are read back from the
        // arguments bundle.
        if (this.user == null && getArguments() != null) {
            this.user = (User) getArguments().getSerializable("user");
            this.orgId = getArguments().getInt("orgId");
            this.siteId = getArguments().getInt("homeSiteId");
        }
        this.mainLayout = (CoordinatorLayout) view.findViewById(com.pelnetro.smartaccess.R.id.main);
        this.historyRecycler = (RecyclerView) view.findViewById(com.pelnetro.smartaccess.R.id.historyList);
        this.emptyLayout = (LinearLayout) view.findViewById(com.pelnetro.smartaccess.R.id.empty);
        this.emptyText = (TextView) view.findViewById(com.pelnetro.smartaccess.R.id.emptyText);
        this.loadingView = (LottieAnimationView) view.findViewById(com.pelnetro.smartaccess.R.id.loading);
        this.swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(com.pelnetro.smartaccess.R.id.swipeRefreshLayout);
        this.siteSpinner = (AppCompatSpinner) view.findViewById(com.pelnetro.smartaccess.R.id.spSite);

        this.emptyText.setTypeface(AppUtils.mediumTypeface);

        // List, empty view and spinner stay hidden until the site and history replies decide what
        // to show.
        this.historyRecycler.setVisibility(View.GONE);
        this.emptyLayout.setVisibility(View.GONE);
        this.siteSpinner.setVisibility(View.GONE);

        // A new list and adapter are made each time the view is created, so entries from an
        // earlier view are not reused.
        this.accessLogs = new RealmList<>();
        sites=new ArrayList<>();
        this.historyAdapter = new HistoryAdapter(getContext(), this.accessLogs);

        this.historyAdapter.setListener(this::showGpsAccessDialog);
        this.layoutManager = new LinearLayoutManager(getContext());
        this.historyRecycler.setLayoutManager(this.layoutManager);
        this.historyRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        this.historyRecycler.setAdapter(this.historyAdapter);
        this.historyRecycler.addOnScrollListener(this.scrollListener);

        // Role names are appended to the roles field, and each flag only checks whether a name is
        // present, so repeated names do not change the flags.
        if(accountDetails!=null){
            for(int i=0; i<accountDetails.getUserInfo().getRoles().size();i++){
                Log.i("HISTORY", "Usermanagement onCreateView: ROLES "+accountDetails.getUserInfo().getRoles().get(i).getName());
                roles.add(accountDetails.getUserInfo().getRoles().get(i).getName());

            }
            isSuperAdmin = roles.contains("super_admin");
            isSiteAdmin = roles.contains("site_admin");
            isManager = roles.contains("manager");
        }
        Log.d("HISTORY", "fetchUserHistoryData: Filters "+user.getId() + " "+historyRequest);


        // Stays hidden until a history reply makes it visible again.
        this.swipeRefreshLayout.setVisibility(View.GONE);
        loadSites();
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Resets to page 1, clears the list and hides it, then requests again; the refresh
                // spinner is stopped at once while loadingView shows progress instead.
                AccessHistoryFragment.this.page = 1;
                Log.d("HISTORY", "fetchUserHistoryData: Filters "+user.getId() + " "+historyRequest);
                AccessHistoryFragment.this.accessLogs.clear();
                AccessHistoryFragment.this.swipeRefreshLayout.setVisibility(8);
                AccessHistoryFragment.this.loadHistory(false);
                AccessHistoryFragment.this.swipeRefreshLayout.setRefreshing(false);
            }
        });

        this.siteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen entry's id becomes siteId, and history reloads from page 1 with
                // updateDash true so the adapter's latest marker is recomputed.
                AccessHistoryFragment.this.siteId = sites.get(AccessHistoryFragment.this.siteSpinner.getSelectedItemPosition()).getId();

                    AccessHistoryFragment.this.page = 1;
                AccessHistoryFragment.this.accessLogs.clear();
                AccessHistoryFragment.this.swipeRefreshLayout.setVisibility(View.GONE);
                    AccessHistoryFragment.this.loadHistory(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        Log.i("HISTORY", "History On createView: ");
        return view;
    }

    @Override
    public void onResume() {
        Log.i("HISTORY", "onCreateView: History FRAGMENT  onResume @@@@@@@");
        // Returning to the fragment moves the spinner back to its first entry, which is the home
        // site when one was found.
        siteSpinner.setSelection(0);
        super.onResume();
    }
}
