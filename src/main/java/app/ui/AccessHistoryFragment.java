/*
 * Shows a paged, filtered list of access-log entries for one organisation site and one calendar
 * day, with a filter dialog for choosing the site and date. On creation the fragment reads the
 * user's roles from the session and posts one organisation-data request that returns access points
 * and the sites the role may see; the reply fills the site list (home site first) and the access
 * point spinner. History requests come from four places: the access point spinner, the dialog's OK
 * button, swipe-to-refresh and the scroll listener. Each goes through fetchHistory, whose reply
 * handler appends rows and updates the shared total. Page, total and loading state are fields
 * shared by all of these paths, and the date and site chosen in the dialog only take effect on OK.
 */
package app.ui;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;
import app.adapter.AccessHistoryAdapter2;
import com.google.gson.Gson;
import android.content.ContentValues;
import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;
import app.model.AccessLog;
import app.model.OrgUnit;
import app.model.SiteOption;
import app.model.UserAccount;
import app.session.SessionManager;
import androidx.core.content.ContextCompat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.pelnetro.smartaccess.R;
import com.renvinia.smartaccess.Activities.UserDetails;
import com.tiper.MaterialSpinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The history adapter calls back into showLocation and showUserDetails through the
 * AccessOptionListener interface when a row's options are used.
 */
public class AccessHistoryFragment extends Fragment implements AccessHistoryAdapter2.AccessOptionListener {
    int organisationId;
    private Spinner accessPointSpinner;
    private TextView dateText, emptyText;
    private RecyclerView historyList;
    private LottieAnimationView loadingView;

    /**
     * One-based page number for the current query; every new query resets it to 1 and only the
     * scroll listener increments it.
     */
    private int page = 1;
    private int pageSize = 20;

    /**
     * Row count the server reports for the whole query; because it starts at 0 and history starts
     * empty, checkHistoryComplete reports true until the first reply sets it.
     */
    private int total = 0;
    /**
     * Set only when the user starts a drag and cleared as soon as a page is requested, so each
     * drag can request at most one extra page.
     */
    private boolean canLoadMore = false;
    /**
     * True from the moment fetchHistory posts until handleHistoryResponse runs, whether the call
     * succeeds or fails; the scroll listener checks it so page requests do not overlap.
     */
    private boolean loading = false;

    private LinearLayout emptyLayout;

    ArrayAdapter<SiteOption> accessPointAdapter;

    /**
     * Every access point of the organisation as parsed from the data reply; accessPoints is the
     * spinner's list derived from it for the current site.
     */
    List<SiteOption> allAccessPoints;
    Dialog filterDialog;
    List<AccessLog> history;

    AccessHistoryAdapter2 historyAdapter;
    private List<OrgUnit> sites;
    List<SiteOption> accessPoints;
    private List<String> roles = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private EditText selectedDateField;
    private int homeSiteId;
    private MaterialSpinner siteSpinner;
    private LinearLayout filterLayout;
    private View filterView;
    private String homeSiteName;
    /**
     * siteIndex follows the dialog's site spinner as it changes; savedSiteIndex is the position
     * last committed with OK, which Cancel rolls back to.
     */
    private int siteIndex = 0;
    private int savedSiteIndex = 0;
    /**
     * Working date used to build the day's start and end filters; month is zero-based as Calendar
     * returns it, so it is printed as month + 1.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Last committed date, restored into year, month and day when the dialog is cancelled.
     */
    private int savedYear;
    private int savedMonth;
    private int savedDay;
    private boolean isSuperAdmin = false;
    private boolean isSiteAdmin = false;
    private boolean isManager = false;
    private RelativeLayout dateLayout;
    private MaterialButton cancelButton;
    private MaterialButton okButton;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Request body shared by the scroll listener, the date picker and the OK button, so its
     * pagination entry always reflects the latest page those paths set; fetchHistory writes the
     * filters into whichever request it is given.
     */
    private JSONObject paginationRequest;
    private Calendar calendar;

    /**
     * Loads the next page when a downward scroll that began with a user drag reaches the end of
     * the loaded rows.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // user started dragging the list
            if (newState == 1) {
                // A value of 1 is RecyclerView's dragging state, so only a scroll the user started
                // can arm the next page load.
                canLoadMore = true;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // dy is the vertical offset; negative values are upward scrolls, which never trigger
            // loading.
            if(dy>= 0) {
                // The names stand as written: pastVisibleItems holds the number of attached child
                // views, visibleItemCount holds the adapter's total item count and totalItemCount
                // holds the first visible position.
                int pastVisibleItems = layoutManager.getChildCount();
                int visibleItemCount = layoutManager.getItemCount();
                int totalItemCount = layoutManager.findFirstVisibleItemPosition();
                // Step 1: Do not load more data if history is complete.
                if(checkHistoryComplete())
                    return;
                // Step 2: Do not load more data if loading.
                if(checkLoading())
                    return;
                // Fires when the first visible position plus the child count reaches the item
                // count; for example 8 children starting at position 12 with 20 items gives 20 >=
                // 20, so the next page loads.
                if ( canLoadMore && (pastVisibleItems + totalItemCount) >= visibleItemCount) {
                    // When the view reaches the end,
                    if(totalItemCount < 0 || visibleItemCount < pageSize) {
                        // A first visible position below 0 means no item is laid out, and fewer
                        // items than one page means the server had no further page to give.
                        return;
                    }
                    // Increase Page Number and Load More
                    page++;
                    try {
                        // The incremented page is written into the shared request so the next
                        // fetch asks for, say, page 2 of 20 rows.
                        paginationRequest.put("pagination", AppUtils.createPaginationJson(page, pageSize));
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                    // Cleared before the request so further scroll events during the same drag do
                    // not request the page again.
                    canLoadMore = false;
                    Log.d("Operations", "Fetching......");
                    // updateLatest is false here, so appending an older page does not move the
                    // adapter's latest marker.
                    fetchHistory(organisationId, paginationRequest, false);
                    Log.d(ContentValues.TAG, "fetchHistoryData: FILTER***** " + "SiteId From onScrolled " + homeSiteId);

                }
            }
        }
    };

    /**
     * Inflates the layout, wires the spinner, list, refresh and filter views, reads roles from the
     * session, then starts the organisation-data request that supplies sites and access points.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_access_history, container, false);
        setHasOptionsMenu(true);
        accessPointSpinner = (Spinner) view.findViewById(R.id.spAccessPoint);
        dateText = (TextView) view.findViewById(R.id.date);
        historyList = (RecyclerView) view.findViewById(R.id.historyList);
        loadingView = (LottieAnimationView) view.findViewById(R.id.loading);
        emptyLayout = (LinearLayout) view.findViewById(R.id.empty);
        emptyText = (TextView) view.findViewById(R.id.emptyText);

        dateText.setTypeface(AppUtils.mediumTypeface);
        emptyText.setTypeface(AppUtils.mediumTypeface);

        filterView = view.findViewById(R.id.filter_view);
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);

        filterLayout = (LinearLayout) view.findViewById(R.id.llFilter);

        // Working and saved dates both start at today, so cancelling the dialog before any OK
        // returns to today.
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

       savedYear = calendar.get(Calendar.YEAR);
       savedMonth = calendar.get(Calendar.MONTH);
       savedDay = calendar.get(Calendar.DAY_OF_MONTH);

        // The filter bar stays hidden until handleOrganisationResponse has filled the site and
        // access point lists.
        filterView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        allAccessPoints = new ArrayList<>();
        history = new ArrayList<>();
        sites = new ArrayList<OrgUnit>();
        paginationRequest = new JSONObject();


        accessPoints = new ArrayList<SiteOption>();

        // Both overrides cast to TextView because the platform's simple spinner item layouts are
        // single TextViews; they only restyle the typeface and colour.
        accessPointAdapter = new ArrayAdapter<SiteOption>(getContext(), android.R.layout.simple_spinner_item, accessPoints) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTypeface(AppUtils.regularTypeface);
                tv.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setTypeface(AppUtils.regularTypeface);
                tv.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                return view;
            }
        };
        accessPointAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accessPointSpinner.setAdapter(accessPointAdapter);
        // The adapter is handed the same history and sites lists that this fragment later clears
        // and fills, and the spinner position that selects its row view type.
        historyAdapter = new AccessHistoryAdapter2(getContext(), history, accessPointSpinner.getSelectedItemPosition(), this, sites);
        layoutManager = new LinearLayoutManager(getContext());
        historyList.setLayoutManager(layoutManager);
        historyList.setItemAnimator(new DefaultItemAnimator());
        historyList.setAdapter(historyAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.line_divider));
        historyList.addItemDecoration(dividerItemDecoration);
        Log.d(ContentValues.TAG, "543onCreateView: "+ history.size());
        historyList.addOnScrollListener(scrollListener);
        // The refresh layout holding the list stays hidden until a history reply decides between
        // the list and the empty view.
        swipeRefresh.setVisibility(View.GONE);

        UserAccount payload = SessionManager.getInstance().getUserAccount().getValue();
        organisationId = payload.getOrgId();

        for (int i = 0; i < payload.getUserInfo().getRoles().size(); i++) {
            Log.i("ContentValues", "Usermanagement onCreateView: ROLES "+payload.getUserInfo().getRoles().get(i).getName());
            roles.add(payload.getUserInfo().getRoles().get(i).getName());
        }

        // Roles are matched by exact name; requestOrganisationData and handleOrganisationResponse
        // check them in the order super admin, site admin, manager, so the first match wins.
        isSuperAdmin = roles.contains("super_admin");
        isSiteAdmin = roles.contains("site_admin");
        isManager = roles.contains("manager");

        accessPointSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A new local request is built here, leaving the shared paginationRequest field
                // untouched, with page reset to 1.
                JSONObject paginationRequest = new JSONObject();
                page = 1;
                try {
                    paginationRequest.put("pagination", AppUtils.createPaginationJson(page, pageSize));
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                // homeSiteId stays 0 until the organisation data supplies one, so selections
                // before that, or for a user with none of the three roles, fetch nothing.
                if (homeSiteId != 0) {
                    history.clear();
                    historyList.setVisibility(View.GONE);
                    swipeRefresh.setVisibility(View.GONE);
                    fetchHistory(organisationId, paginationRequest, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts at page 1 with a fresh request and drops the loaded rows;
                // updateLatest is false, so the adapter's latest marker is not recomputed.
                JSONObject paginationRequest = new JSONObject();
                page = 1;
                try {
                    paginationRequest.put("pagination", AppUtils.createPaginationJson(page, pageSize));
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                history.clear();
                swipeRefresh.setVisibility(View.GONE);
                fetchHistory(organisationId,paginationRequest,false);
                // The pull indicator is stopped at once; progress is shown by the loading
                // animation that fetchHistory makes visible.
                swipeRefresh.setRefreshing(false);
            }
        });

        // Must run after roles are read, because the requested fields depend on the role flags.
        requestOrganisationData();

        // The list starts empty and the adapter is told so before any reply arrives.
        history.clear();

        historyAdapter.notifyDataSetChanged();

        filterLayout.setOnClickListener(this::onFilterButtonClick);

        return view;
    }


    /**
     * Posts a "fields" list naming what to return: for example a super admin sends accessPoints
     * and sites, while a user with none of the three roles sends only accessPoints.
     */
    private void requestOrganisationData() {


        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        jsonArray.put("accessPoints");

        if (isSuperAdmin)
            jsonArray.put("sites");
        else if (isSiteAdmin)
            jsonArray.put("adminOfSites");
        else if (isManager)
            jsonArray.put("allSites");

        try {
            jsonObject.put("fields", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String baseUrl = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v3/organisations/" + organisationId + "/data";

        // The reply is handled asynchronously by handleOrganisationResponse.
        ApiClient.getInstance(getContext()).postJson(baseUrl, jsonObject, this::handleOrganisationResponse);
    }
    /**
     * Returns the largest id in history by a linear scan; for ids 5, 9 and 7 it returns 9. It
     * reads element 0 unconditionally, so the caller must ensure the list is not empty, as
     * handleHistoryResponse does.
     */
    private int findLatestHistoryId() {
        int latest = history.get(0).getId();
        int itemTimestamp;
        for(int i = 1; i < history.size(); i++) {
            itemTimestamp = history.get(i).getId();
            if(itemTimestamp > latest)
                latest = itemTimestamp;
        }
        return latest;
    }

    /**
     * True when the loaded row count equals the server's total; with total 45 and 45 rows loaded,
     * no further page is requested.
     */
    private boolean checkHistoryComplete() {
        if(total == history.size())
            return true;
        else
            return false;
    }
    private boolean checkLoading() {
        return loading;
    }

    /**
     * On success, hides the loading animation, parses access points and the role's site block,
     * sets homeSiteId from that block, and builds the spinner and site lists. On failure it offers
     * a connectivity retry or shows the server message, then notifies the spinner adapter after
     * clearing allAccessPoints.
     */
    private void handleOrganisationResponse(ApiResult result) {
        if (result.isSuccess()) {
            // Slides the animation up by its own height while fading it out over 300 ms, and marks
            // it GONE only when the animation ends.
            loadingView.animate().translationY(-loadingView.getHeight()).alpha(0.0f).setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            loadingView.setVisibility(View.GONE);
                        }
                    });

            try {
                allAccessPoints.clear();
                Gson Gson = new Gson();
                JSONObject message = result.getJson().getJSONObject("message");
                JSONArray jsonArray = message.getJSONArray("accessPoints");

                // With no matching role the site array stays empty and homeSiteId keeps its
                // previous value.
                JSONArray siteJsonArray = new JSONArray();
                if (isSuperAdmin) {
                    siteJsonArray = message.getJSONObject("sites").getJSONArray("sites");
                    homeSiteId = message.getJSONObject("sites").getInt("homeSiteId");
                }
                else if (isSiteAdmin) {
                    siteJsonArray = message.getJSONObject("adminOfSites").getJSONArray("adminOfSites");
                    homeSiteId = message.getJSONObject("adminOfSites").getInt("homeSiteId");
                }
                else if (isManager) {
                    siteJsonArray = message.getJSONObject("allSites").getJSONArray("allSites");
                    homeSiteId = message.getJSONObject("allSites").getInt("homeSiteId");
                }

                // The spinner list always starts with a synthetic "all access points" entry whose
                // id is -1, so position 0 means no access point filter.
                accessPoints.clear();
                SiteOption sp = new SiteOption();
                if (getActivity() != null) {
                    sp.setName(getString(R.string.all_access_points));

                }
                sp.setId(-1);
                accessPoints.add(sp);
                for (int i = 0; i < jsonArray.length(); i++) {
                    SiteOption accessPoint = Gson.fromJson(jsonArray.get(i).toString(), SiteOption.class);
                    allAccessPoints.add(accessPoint);
                }

                // Only access points whose siteId equals homeSiteId are offered; the full list is
                // kept in allAccessPoints so showSite can refilter for another site.
                for (int j = 0; j < allAccessPoints.size(); j++) {
                    if (allAccessPoints.get(j).getSiteId() == homeSiteId)
                        accessPoints.add(allAccessPoints.get(j));


                }

                List<OrgUnit> homeSitelist = new ArrayList<>();
                List<OrgUnit> sitesList = new ArrayList<>();

                for (int k = 0; k < siteJsonArray.length(); k++) {
                    OrgUnit orgUnit = Gson.fromJson(siteJsonArray.get(k).toString(), OrgUnit.class);
                    // The home site gets the " (Homesite)" suffix, and homeSiteName keeps that
                    // suffixed name, which is passed on to the user details screen.
                    if (homeSiteId == orgUnit.getId()) {
                        orgUnit.setName(orgUnit.getName()+" (Homesite)");
                        homeSitelist.add(orgUnit);
                        homeSiteName = orgUnit.getName();
                    } else {
                        sitesList.add(orgUnit);
                    }
                }

                //Add homelist and site list to show home site on top of the list
                sites.addAll(homeSitelist);
                sites.addAll(sitesList);

                accessPointAdapter.notifyDataSetChanged();
                // The filter bar is shown only after a fully parsed reply; a JSONException leaves
                // it hidden.
                filterView.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                // no action
            }
        } else {
            // A null JSON body is treated as no connectivity, and the dialog's retry repeats the
            // whole organisation request.
            if (result.getJson() == null) {
                NoConnectivityDialogs.showInFragment(AccessHistoryFragment.this, AccessHistoryFragment.this::requestOrganisationData);
            } else {
                Exception e = new Exception(result.getJson().optString("message"));
                SnackbarFactory snackbarFactory = new SnackbarFactory();
                snackbarFactory.createWarningSnackbar(getContext(), getView(), e.getMessage()).show();
            }
            // After a failed request the parsed access point list is emptied and the spinner
            // adapter is notified.
            allAccessPoints.clear();
            accessPointAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Marks loading, adds the day's time range, the optional access point and the current site as
     * filters to the given request, then posts it. The reply is handled by handleHistoryResponse
     * along with the same arguments, so a retry can resend the identical request.
     */
    public void fetchHistory(final int organisationId, JSONObject paginationRequest, final boolean updateLatest) {
        loading = true;
        loadingView.setVisibility(View.VISIBLE);
        JSONObject filters = new JSONObject();
        JSONArray sitesJsonArray = new JSONArray();
        JSONArray accessPointsJsonArray = new JSONArray();
        historyAdapter.setViewType(accessPointSpinner.getSelectedItemPosition());
        try {
            // Builds year-month-day strings without zero padding, with month shifted to 1-based,
            // covering 00:00:00 to 23:59:59, each followed by the zone suffix AppUtils formats for
            // the current time.
            filters.put("start", year + "-" + (month + 1) + "-" + day + " 00:00:00 "+ AppUtils.formatDate(new Date(), "ZZZZZ"));
            filters.put("end", year + "-" + (month + 1) + "-" + day + " 23:59:59 "+ AppUtils.formatDate(new Date(), "ZZZZZ"));

            // Position 0 is the "all" entry, so an access point id is added only for a real
            // selection; otherwise the accessPoints key is simply absent.
            if (accessPointSpinner.getSelectedItemPosition() > 0) {
                SiteOption accessPoint = accessPoints.get(accessPointSpinner.getSelectedItemPosition());
                accessPointsJsonArray.put(accessPoint.getId());
                filters.put("accessPoints", accessPointsJsonArray);
            }
            // The sites filter always holds exactly one id, the current homeSiteId.
            sitesJsonArray.put(homeSiteId);
            filters.put("sites", sitesJsonArray);
            paginationRequest.put("filters", filters);
            Log.d(ContentValues.TAG, "fetchHistoryData: FILTER***** " + paginationRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String baseUrl = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v11/organisations/" + organisationId + "/accessHistory";
        ApiClient.getInstance(getContext())
                .postJson(baseUrl, paginationRequest, result -> handleHistoryResponse(updateLatest, organisationId, paginationRequest, result));
    }

    /**
     * Used as the connectivity dialog's retry action and simply repeats fetchHistory with the
     * original arguments.
     */
    private void retryFetchHistory(final int organisationId, JSONObject paginationRequest, final boolean updateLatest) {

        fetchHistory(organisationId, paginationRequest, updateLatest);
    }

    /**
     * Appends the reply's rows to history and refreshes the adapter, or shows the empty view when
     * the first page has no rows. On failure it offers a retry or a warning, but only while the
     * fragment still has a context and a view.
     */
    private void handleHistoryResponse(boolean updateLatest, int organisationId, JSONObject paginationRequest, ApiResult result) {
        // Cleared before the result is inspected, so a failed or unparsable reply still lets the
        // scroll listener request again.
        loading = false;
        loadingView.setVisibility(View.GONE);
        if (result.isSuccess()) {
            try {
                Gson Gson = new Gson();
                JSONObject message = result.getJson().getJSONObject("message");
                JSONArray jsonArray = message.getJSONArray("accessHistory");

                // The total is updated from every successful reply, which is what
                // checkHistoryComplete compares against.
                total = message.getJSONObject("pagination").getInt("total");

                // An empty later page leaves the current rows displayed; only an empty first page
                // switches to the empty layout, while the refresh container stays visible so the
                // user can still pull to refresh.
                if (jsonArray.length() < 1 && page == 1) {
                    Log.d(ContentValues.TAG, "fetchHistoryData: %%%%%%%%" + jsonArray);
                    swipeRefresh.setVisibility(View.VISIBLE);
                    historyList.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);

                } else {
                    swipeRefresh.setVisibility(View.VISIBLE);
                    historyList.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Log.d(ContentValues.TAG, "fetchHistoryData: History[" + i + "]: " + jsonArray.get(i).toString());
                        AccessLog accessLog = Gson.fromJson(jsonArray.get(i).toString(), AccessLog.class);
                        history.add(accessLog);
                        Log.d(ContentValues.TAG, "fetchHistoryData: HISTORYJSON-----" + jsonArray.get(i));
                    }
                    // Only new queries pass true, so the adapter's latest id is recomputed over
                    // all loaded rows; it gets -1 when none are loaded.
                    if (updateLatest) {
                        if (history.size() > 0) {
                            historyAdapter.setLatestTime(findLatestHistoryId());
                        } else {
                            historyAdapter.setLatestTime(-1);
                        }
                    }
                    historyAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
            }

        } else {
            // Skipping the dialog and snackbar when the fragment has no context or view avoids
            // touching UI of a fragment that is no longer attached.
            if (getContext() != null && getView() != null) {
                if (result.getJson() == null) {
                    NoConnectivityDialogs.showInFragment(AccessHistoryFragment.this,
                            () -> retryFetchHistory(organisationId, paginationRequest, updateLatest));
                } else {
                    Exception e = new Exception(result.getJson().optString("message"));
                    try {
                        SnackbarFactory snackbarFactory = new SnackbarFactory();
                        snackbarFactory.createWarningSnackbar(getContext(), getView(), e.getMessage()).show();
                    } catch (IllegalArgumentException ie) {
                        //  no action
                    }
                }
            }
        }
    }
    private void onFilterButtonClick(View view) {
        showFilterDialog();
    }



    /**
     * Tries a geo: URI carrying the coordinates first; if no installed app handles it, the same
     * coordinates are opened as a web map search.
     */
    private void openMap(AccessLog history, DialogInterface dialog, int which) {
        try {
            Uri uri = Uri.parse("geo:" + history.getLocationCoordinates() + "?q=" + history.getLocationCoordinates());
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            Uri uri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + history.getLocationCoordinates());
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(mapIntent);
        }
    }



    /**
     * Makes the site at this index the filter's site: homeSiteId, homeSiteName and the access
     * point list, led by "all", follow it.
     */
    private void showSite(int index) {
        homeSiteId = sites.get(index).getId();
        homeSiteName = sites.get(index).getName();
        accessPoints.clear();
        SiteOption sp = new SiteOption();
        if (getActivity() != null) {
            sp.setName(getString(R.string.all_access_points));
        }
        sp.setId(-1);
        accessPoints.add(sp);
        for (int j = 0; j < allAccessPoints.size(); j++) {
            if (allAccessPoints.get(j).getSiteId() == homeSiteId)
                accessPoints.add(allAccessPoints.get(j));
        }
        // The selection goes back to "all" because positions from the previous site's list do not
        // match entries in the new one; no history is fetched here.
        accessPointSpinner.setSelection(0);
        accessPointAdapter.notifyDataSetChanged();
    }

    private void onDateLayoutClick(View view) {
        showDatePicker();
    }

    private void onDateFieldClick(View view) {
        showDatePicker();
    }


    public void showDatePicker() {
        // Only updates the field text and the working date and resets the shared request to page
        // 1; the new date is used once OK triggers a fetch.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                selectedDateField.setText(String.valueOf(dayOfMonth) + "-" + (monthOfYear + 1) + "-" + year);
                day = dayOfMonth;
                month = monthOfYear;
                // The qualified name is needed because the callback's year parameter shadows the
                // field.
                AccessHistoryFragment.this.year = year;
                page = 1;

                try {
                    paginationRequest.put("pagination", AppUtils.createPaginationJson(page, pageSize));


                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }
        }, year, month, day);
        // Days after today cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        datePickerDialog.show();
    }

    /**
     * Only entries whose access type is "geo" open the dialog; its text uses the entry's direction
     * upper-cased, or ACCESS when the direction is null.
     */
    @Override
    public void showLocation(AccessLog history) {
        if ("geo".equals(history.getAccessType())) {
            String action = "ACCESS";
            if (history.getDirection() != null) {
                action = history.getDirection().toUpperCase();
            }
            new androidx.appcompat.app.AlertDialog.Builder(requireActivity())
                    .setTitle("GPS Access")
                    .setMessage(action + " done at " + history.getLocationCoordinates())
                    .setNeutralButton("Show on map", (dialog, which) -> openMap(history, dialog, which))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Builds a new dialog on each call over the shared sites list. Changing the site spinner
     * applies the site at once through showSite, and the date picker writes the working date
     * directly. OK commits these values and fetches, while Cancel restores the saved ones.
     */
    public void showFilterDialog() {
        filterDialog = new Dialog(getContext());
        filterDialog.setContentView(R.layout.dialog_access_history_filter);
        filterDialog.setCanceledOnTouchOutside(false);

        cancelButton = (MaterialButton)filterDialog.findViewById(R.id.cancelBtn);
        okButton = (MaterialButton)filterDialog.findViewById(R.id.okBtn);
        siteSpinner = (MaterialSpinner) filterDialog.findViewById(R.id.spSiteName);
        dateLayout = (RelativeLayout) filterDialog.findViewById(R.id.rlDate);
        selectedDateField = (EditText) filterDialog.findViewById(R.id.selectedDate);
        // A null input type keeps the keyboard away, so the date can only be changed through the
        // picker.
        selectedDateField.setInputType(InputType.TYPE_NULL);
        selectedDateField.setText(day + "-" + (month + 1) + "-" + year);
        ArrayAdapter<OrgUnit> spinnerArray = new ArrayAdapter<OrgUnit>(getContext(), R.layout.item_site_spinner, sites);
        spinnerArray.setDropDownViewResource(R.layout.item_site_spinner);
        siteSpinner.setAdapter(spinnerArray);
        siteSpinner.setTypeface(AppUtils.regularTypeface);
        siteSpinner.setSelection(this.siteIndex);
        siteSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner spinner, View view, int i, long l) {
                // showSite runs immediately on each selection, so homeSiteId and the access point
                // list already follow the dialog before OK is pressed.
                showSite(siteSpinner.getSelection());
                siteIndex=i;
            }


            @Override
            public void onNothingSelected(MaterialSpinner spinner) {

            }
        });

        dateLayout.setOnClickListener(this::onDateLayoutClick);
        selectedDateField.setOnClickListener(this::onDateFieldClick);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the working site index and date into the saved fields so a later Cancel
                // returns to this choice.
                savedSiteIndex = siteIndex;
                savedYear = year;
                savedMonth = month;
                savedDay = day;
                history.clear();
                historyList.setVisibility(View.GONE);
                swipeRefresh.setVisibility(View.GONE);
                // Uses the shared request, reset here to the first page.
                page = 1;
                try {
                    paginationRequest.put("pagination", AppUtils.createPaginationJson(page, pageSize));
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                // updateLatest is true because this is a new query whose first page defines the
                // latest entry.
                fetchHistory(organisationId,paginationRequest,true);
                filterDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rolls back the site, site index and date to the last committed values.
                if (siteIndex != savedSiteIndex) {
                    // showSite runs only when the site actually changed, since it also rebuilds
                    // the access point list and resets its selection.
                    showSite(savedSiteIndex);
                }
                siteIndex = savedSiteIndex;
                year = savedYear;
                month = savedMonth;
                day = savedDay;
                filterDialog.dismiss();
            }
        });
        // A transparent window background lets the dialog layout's own background show.
        filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        filterDialog.show();
        // The width is set after show(), widening the dialog to the full screen width while
        // keeping its height to its content.
        filterDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Opens the user details screen for the entry's user, passing the current filter site's id and
     * name, which may carry the " (Homesite)" suffix, with request code 1.
     */
    @Override
    public void showUserDetails(AccessLog history) {
        Intent userDetailsIntent = new Intent(getActivity(), UserDetails.class);
        userDetailsIntent.putExtra("userId", history.getUser().getId());
        userDetailsIntent.putExtra("siteId", homeSiteId);
        userDetailsIntent.putExtra("siteName", homeSiteName);
        startActivityForResult(userDetailsIntent, 1);
    }
}
