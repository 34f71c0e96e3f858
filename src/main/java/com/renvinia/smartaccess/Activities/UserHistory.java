/*
 * Shows one user's access history as a paginated list, filtered to a single site that the user
 * picks from a spinner. When a session exists, it checks the user's roles to decide whether to
 * request every site in the organisation or only the user's own sites. It loads those sites, lists
 * the home site first and selects the first entry, and that selection starts the first history
 * fetch. Dragging to the end of the list requests the next page, while swipe-to-refresh starts
 * again at page one. Every fetch raises a generation counter so that only the latest response
 * updates the shared list, page number and flags.
 */
package com.renvinia.smartaccess.Activities;

import app.access.ApiClient;
import app.access.ConfigStore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.pelnetro.smartaccess.R;
import com.renvinia.smartaccess.Shared.CognitoConfig;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import app.adapter.HistoryAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AccessLog;
import app.model.Item;
import app.model.OrgUnit;
import app.model.UserAccount;

import com.google.gson.Gson;

import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

import app.session.SessionManager;

public class UserHistory extends androidx.appcompat.app.AppCompatActivity{

    private CoordinatorLayout rootLayout;
    private RecyclerView historyList;
    private LottieAnimationView loadingView;

    private LinearLayout emptyView;
    private androidx.appcompat.widget.Toolbar toolbar;
    private TextView titleView;
    private UserAccount session;
    HistoryAdapter adapter;
    RealmList<AccessLog> historyItems;
    SwipeRefreshLayout refreshLayout;

    private LinearLayoutManager layoutManager;

    /**
     * One-based page number of the latest history request. Spinner selection and refresh reset it
     * to 1, scroll paging increments it, and a server error on the page just requested rolls it
     * back.
     */
    private int pageNumber = 1;
    private int pageSize = 20;
    /**
     * Total number of entries reported by the last response's pagination. Scroll paging stops once
     * the list holds this many.
     */
    private int totalCount = 0;
    /**
     * Set by a drag and cleared once a next page is requested, so each drag asks for at most one
     * page.
     */
    private boolean isLoadingMore = false;
    /**
     * homeSiteId is first taken from the site response and then overwritten by every spinner
     * selection. It is sent as the only site filter.
     */
    private int organisationId, userId, homeSiteId;
    private String userName;

    private List<OrgUnit> siteList;
    private AppCompatSpinner siteSpinner;
    /**
     * Body shared by spinner loads and scroll paging. Its pagination entry is replaced before each
     * request, and fetchUserHistoryData rewrites its filters.
     */
    private JSONObject requestBody;
    /**
     * isRequestInFlight is true from the start of a fetch until the latest request's callback
     * runs, and it blocks scroll paging in the meantime.
     */
    private boolean showAllSites = false, isRequestInFlight = false;
    /**
     * Raised by each fetch, and each callback compares it with the value captured when its request
     * was sent.
     */
    private int requestGeneration = 0;
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Allow loading more only once the user has dragged the list
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                isLoadingMore = true;
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Ignore scrolling up
            if (dy < 0) {
                return;
            }
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItemPos = layoutManager.findFirstVisibleItemPosition();
            // Before any response, totalCount is 0 and the list is empty, so this is true and no
            // paging happens. With a total of 45 and 45 items, paging also stops.
            boolean haveAllItemsLoaded = totalCount == historyItems.size();
            boolean isLoading = isRequestInFlight;
            // Check if we're near the end of the list
            if (!haveAllItemsLoaded && !isLoading) {
                // The last visible position must reach the item count, for example 8 visible rows
                // starting at 12 with 20 items gives 20 >= 20. The pageSize check keeps a list
                // shorter than one full page from asking for more.
                if (isLoadingMore && (visibleItemCount + firstVisibleItemPos) >= totalItemCount
                        && firstVisibleItemPos >= 0
                        && totalItemCount >= pageSize) {
                    // Load more items by fetching additional data from the server
                    pageNumber++;
                    try {
                        // Only pagination is replaced here, and the filters are rebuilt inside
                        // fetchUserHistoryData.
                        requestBody.put("pagination", AppUtils.createPaginationJson(pageNumber, pageSize));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    isLoadingMore = false;
                    Log.d("Operations", "Fetching......");
                    // Passes false so appending a page leaves the adapter's latest time unchanged.
                    fetchUserHistoryData(organisationId, userId, requestBody, false);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_history);

        rootLayout = findViewById(R.id.main);
        historyList = findViewById(R.id.userHistoryList);
        loadingView = findViewById(R.id.loading);
        emptyView = findViewById(R.id.empty);
        toolbar = findViewById(R.id.toolbar);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        siteSpinner = findViewById(R.id.spSite);
        siteList = new ArrayList<>();
        requestBody = new JSONObject();
        // The session is read once. If it is null, no sites are requested and the ids stay 0.
        session = SessionManager.getInstance().getUserAccount().getValue();

        if(session!=null) {
            organisationId = session.getOrgId();
            userId = session.getUserInfo().getOrgUserId();
            // Managers may pick from all sites of the organisation
            for (int i = 0; i < session.getUserInfo().getRoles().size(); i++) {
                // The flag is overwritten on each pass, but the break stops at the first role
                // whose name contains "manager" (a case-sensitive substring match), so it ends
                // true if any role matches.
                showAllSites = ((Item) session.getUserInfo().getRoles().get(i)).getName().contains("manager");
                if (showAllSites) break;
            }
            getOrgLevels();
        }
        Log.d("UserHistory", "fetchUserHistoryData: UserId "+  userId+" "+session);
        userName = getIntent().getStringExtra("userName");
        historyItems = new RealmList<>();
        // The adapter is given historyItems itself. Later code clears and appends to this same
        // list and then calls notifyDataSetChanged, so the list must not be replaced by a new one.
        adapter = new HistoryAdapter(this,historyItems);
        adapter.setListener(this::onItemClicked);
        layoutManager = new LinearLayoutManager(this);
        historyList.setLayoutManager(layoutManager);
        historyList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        historyList.addOnScrollListener(scrollListener);
        historyList.setAdapter(adapter);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        titleView = findViewById(R.id.toolTitle);
        titleView.setText(userName);
        titleView.setTypeface(AppUtils.mediumTypeface);
        toolbar.setNavigationOnClickListener(this::onClicked);
        // Stays hidden until the first history response shows either the list or the empty view.
        refreshLayout.setVisibility(View.GONE);
        siteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // This runs for any selected entry, including the first one selected after sites
                // load. It restarts paging at page 1 for the chosen site.
                homeSiteId = siteList.get(siteSpinner.getSelectedItemPosition()).getId();
                pageNumber = 1;
                try {
                    requestBody.put("pagination", AppUtils.createPaginationJson(pageNumber,pageSize));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("UserHistory", "onItemSelected: spSite fetchUserHistoryData" );
                // Clears the list before the request so the new site's entries are not mixed with
                // the old ones. Passing true lets the adapter's latest time be updated.
                historyItems.clear();
                refreshLayout.setVisibility(View.GONE);
                fetchUserHistoryData(organisationId,userId,requestBody,true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });



        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A fresh body is built here, so requestBody is not touched. Later scroll pages
                // still use requestBody, which now receives page 2 onward because pageNumber was
                // reset.
                JSONObject pagesObj = new JSONObject();

                pageNumber = 1;
                try {
                    pagesObj.put("pagination", AppUtils.createPaginationJson(pageNumber,pageSize));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                historyItems.clear();
                refreshLayout.setVisibility(View.GONE);
                fetchUserHistoryData(organisationId,userId,pagesObj,false);
                // The spinner indicator is stopped at once, and the loading animation shows
                // progress instead.
                refreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Adds user and site filters to pagesObj, posts it to the access-history endpoint and, on
     * success, appends the parsed entries to historyItems. Callers set the pagination and, for a
     * fresh load, reset pageNumber and clear the list first.
     */
    public void fetchUserHistoryData(int organisationId, int userId, JSONObject pagesObj, boolean isLatestUpdate)
    {
        isRequestInFlight = true;
        int generation = ++requestGeneration;
        // Cancelling the fade-out started in getOrgLevels can run its end listener, which hides
        // the loader. Resetting alpha and translation and making the view visible afterwards keeps
        // the loader shown for this fetch.
        loadingView.animate().cancel();
        loadingView.setAlpha(1f);
        loadingView.setTranslationY(0f);
        loadingView.setVisibility(View.VISIBLE);

        JSONObject filters = null;
        try {
            // With organisationId 0, filters stays null, and org.json's put with a null value
            // removes the "filters" key instead of sending one.
            if(organisationId != 0)
            {
                filters = new JSONObject();
                JSONArray array = new JSONArray();
                array.put(userId);
                JSONArray siteArray = new JSONArray();
                siteArray.put(homeSiteId);
                filters.put("users", array);
                filters.put("sites", siteArray);
                filters.put("isUserConsole", true);
            }
            pagesObj.put("filters", filters);
            Log.d("UserHistory", "fetchUserHistoryData: Filters "+ userId +" "+pagesObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int finalOrganisationId = organisationId;
        int finalUserId = userId;
        // Captures the page this request asks for, so the error branch can check whether
        // pageNumber still points at it.
        int requestedPage = pageNumber;
        ApiClient
                .getInstance(getApplicationContext())
                .postJson(ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl()+"/organisationManagement/v11"+"/organisations/"+ organisationId + "/accessHistory", pagesObj, result -> {
                    // A response to a request that a later one has replaced is dropped.
                    if (generation != requestGeneration) return;
                    // Cleared on every outcome of the latest request, failures included, so
                    // scrolling can ask again.
                    isRequestInFlight = false;
                    loadingView.setVisibility(View.GONE);
                    if (result.isSuccess()) {
                        try {
                            Gson json = new Gson();
                            JSONObject res = result.getJson().getJSONObject("message");
                            Log.d("UserHistory", "fetchUserHistoryData: RESPONSE"+res);
                            JSONArray historyArray = res.getJSONArray("accessHistory");
                            // Updated on every successful response and read by the scroll
                            // listener's end-of-data check.
                            totalCount = res.getJSONObject("pagination").getInt("total");
                            // The empty view appears only when page 1 comes back empty. An empty
                            // later page falls through to the else branch, adds nothing and leaves
                            // the list showing.
                            if(historyArray.length()<1 && pageNumber==1)
                            {

                                refreshLayout.setVisibility(View.VISIBLE);
                                historyList.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                                historyList.setVisibility(View.GONE);

                            } else {

                                refreshLayout.setVisibility(View.VISIBLE);
                                historyList.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);

                                for (int i=0; i<historyArray.length();i++)
                                {
                                    // Each element is turned back into a JSON string so Gson can
                                    // map it to AccessLog, then appended to the shared list.
                                    historyItems.add(json.fromJson(historyArray.get(i).toString(), AccessLog.class));
                                }
                                // Only spinner loads pass true. Refresh and paging keep the
                                // adapter's previous latest time.
                                if(isLatestUpdate) {
                                    if(historyItems.size()>0)
                                    {
                                        adapter.setLatestTime(getTopStartTime());
                                    }
                                    else
                                        adapter.setLatestTime(-1);
                                }
                                adapter.notifyDataSetChanged();

                            }
                        } catch (JSONException ignored) {
                        }
                    } else if(result.getJson()==null){
                        // A failure with no JSON body is treated as lost connectivity. The retry
                        // re-sends the same body and flag and gets a new generation of its own.
                        NoConnectivityDialogs.showInActivity(this, () ->fetchUserHistoryData(finalOrganisationId,finalUserId,pagesObj,isLatestUpdate));
                    } else {
                        // If page 3 fails while pageNumber is still 3, it drops to 2, so the next
                        // scroll asks for page 3 again. If a reset to page 1 has happened since,
                        // pageNumber is left alone.
                        if (requestedPage > 1 && pageNumber == requestedPage) {
                            pageNumber--;
                        }
                        // optString gives an empty message when the server's JSON has no "message"
                        // entry.
                        Exception error = new Exception(result.getJson().optString("message"));
                        SnackbarFactory s = new SnackbarFactory();
                        s.createWarningSnackbar(this, rootLayout,error.getMessage()).show();
                    }
                });
    }

    /**
     * Returns the largest row id, not the first row's: the adapter compares each row's id with it.
     * For example, ids 5, 9, 7 give 9. Needs at least one item, because it reads index 0.
     */
    private int getTopStartTime()
    {
        int top = historyItems.get(0).getId();
        for(int i=1; i<historyItems.size(); i++) {
            if (historyItems.get(i).getId() > top) {
                top = historyItems.get(i).getId();
            }
        }
        return top;

    }

    private void onItemClicked(AccessLog item)
    {
        // Only entries whose access type is exactly "geo" open a dialog, and every other tap does
        // nothing.
        if(!"geo".equals(item.getAccessType())) return;
        String type = item.getAccessType() != null ? item.getAccessType().toUpperCase() : "ACCESS";
        new AlertDialog.Builder(this)
                .setTitle("GPS Access")
                .setMessage(type + " done at " + item.getLocationCoordinates())
                .setNeutralButton("Show on map", (dialog, which) -> {
                    try {
                        // The raw coordinate text is placed unencoded into the geo URI, both as
                        // the position and as the query.
                        Uri gmmIntentUri = Uri.parse("geo:" + item.getLocationCoordinates() + "?q=" + item.getLocationCoordinates());
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        startActivity(mapIntent);
                    } catch (ActivityNotFoundException e) {
                        // No maps app installed, fall back to the browser
                        Uri gmmIntentUri = Uri.parse(
                                "https://www.google.com/maps/search/?api=1&query=" + item.getLocationCoordinates()
                        );
                        // Used only when no activity can handle the geo URI, and it opens a web
                        // maps search for the same coordinates.
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        startActivity(mapIntent);
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
    /**
     * The toolbar's up arrow just closes this screen.
     */
    private void onClicked(View view) {
        finish();
    }
    /**
     * Asks for a single field, "allSites" for managers or "sites" otherwise, and reads the
     * response under that same key. On success it fills the site spinner.
     */
    private void getOrgLevels()
    {
        JSONObject level = new JSONObject();
        JSONArray fields = new JSONArray();
        if(showAllSites)
            fields.put("allSites");
        else
            fields.put("sites");
        try {
            level.put("fields", fields);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient
                .getInstance(this)
                .postJson(ConfigStore.getInstance(this).getBaseApiUrl()+"/organisationManagement/v3"+"/organisations/"+ organisationId + "/data", level, result -> {

                    if (result.isSuccess()) {

                        // On success the loader slides up and fades out over 300 ms and is set to
                        // GONE when the animation ends.
                        loadingView.animate()
                                .translationY(-loadingView.getHeight())
                                .alpha(0f)
                                .setDuration(300)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        loadingView.setVisibility(View.GONE);

                                    }
                                });


                        try {
                            Gson json = new Gson();
                            JSONObject ret = result.getJson().getJSONObject("message");
                            JSONArray sites = null;
                            if(showAllSites)
                            {
                                sites = ret.getJSONObject("allSites").getJSONArray("allSites");
                                // This home site id is used to order the list and is then replaced
                                // by whichever site the spinner selects.
                                homeSiteId = ret.getJSONObject("allSites").getInt("homeSiteId");
                            }
                            else
                            {
                                sites = ret.getJSONObject("sites").getJSONArray("sites");
                                homeSiteId = ret.getJSONObject("sites").getInt("homeSiteId");
                            }
                            // The home site is listed first
                            List<OrgUnit> homeSite = new ArrayList<>();
                            List<OrgUnit> otherSite = new ArrayList<>();
                            for (int s=0; s<sites.length(); s++) {
                                OrgUnit site = json.fromJson(sites.get(s).toString(), OrgUnit.class);
                                // The home site is marked and placed first, so the selection of
                                // position 0 below picks it when it is present. For example, sites
                                // A (id 3) and B (id 7) with home site 7 give "B (Homesite)"
                                // followed by A.
                                if (homeSiteId == site.getId()) {
                                    site.setName(site.getName() + " (Homesite)");
                                    homeSite.add(site);
                                }
                                else
                                    otherSite.add(site);
                            }
                            // Sites are appended to siteList, which the spinner listener indexes
                            // by selected position.
                            siteList.addAll(homeSite);
                            siteList.addAll(otherSite);
                            // ArrayAdapter shows each OrgUnit in the spinner using its toString
                            // text.
                            ArrayAdapter<OrgUnit> siteAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, siteList);
                            siteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            siteSpinner.setAdapter(siteAdapter);
                            // Selecting position 0 leads to the spinner listener, which starts the
                            // first history fetch.
                            siteSpinner.setSelection(0);
                        } catch (JSONException ignored) {
                        }
                    } else if(result.getJson()==null) {
                        // With no response body, the dialog's retry repeats the whole site
                        // request.
                        NoConnectivityDialogs.showInActivity(this, this::getOrgLevels);
                    } else {
                        Exception error = new Exception(result.getJson().optString("message"));
                        SnackbarFactory s = new SnackbarFactory();
                        s.createWarningSnackbar(this, rootLayout,error.getMessage()).show();
                    }
                });
    }

}
