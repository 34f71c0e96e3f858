/*
 * Shows a paged, date-filtered list of visitors for the signed-in user's organisation, and lets
 * the user add visitors, open details, view a photo and check a visitor out. onCreateView reads
 * the session, picks the starting view from role names, sets up the list, date picker and
 * debounced search, then calls reloadVisitors. Every load goes through fetchVisitors, which adds
 * search and day-range filters to the request and posts it; handleHistoryResponse parses the reply
 * into the shared visitors list that the adapter displays. The scroll listener appends further
 * pages to that list, while reloads, date changes, view switches and returning activities clear it
 * and start again from page one.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.VisitorCardViewHolder;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnetro.smartaccess.R;
import com.renvinia.smartaccess.Activities.AddVisitor;
import com.renvinia.smartaccess.Activities.VisitorCheckIn;
import com.renvinia.smartaccess.Activities.VisitorDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;
import app.adapter.VisitorListAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;
import app.model.User;
import app.model.UserAccount;
import app.model.VisitorRequest;

import androidx.core.content.ContextCompat;

import com.google.gson.internal.bind.DateTypeAdapter;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.session.SessionManager;

/**
 * Card callbacks from the list (photo, details, check-out) arrive through the VisitorCardListener
 * methods showVisitorImage, openVisitorDetails and showCheckOutDialog.
 */
public class VisitorManagementFragment extends Fragment implements
        VisitorCardViewHolder.VisitorCardListener {
    private CoordinatorLayout coordinatorLayout;
    private LottieAnimationView loadingAnimation;
    private LinearLayout emptyLayout;
    private PopupMenu viewPopupMenu;
    private FloatingActionButton addVisitorButton;
    private RecyclerView visitorRecyclerView;
    private ImageView visitorImageView;
    private LinearLayout viewSelectorLayout, visitorListLayout;
    private com.google.android.material.button.MaterialButton cancelCheckoutButton,
            confirmCheckoutButton;
    private Dialog checkoutDialog, visitorImageDialog;
    private TextView checkoutMessageText, dateText, dialogDateText;
    private LinearLayoutManager layoutManager;
    private VisitorListAdapter visitorAdapter;
    private SearchView searchView;
    private LinearLayout datePickerLayout;
    /**
     * One-based page last requested. The scroll listener increments it, reloads and searches reset
     * it to 1, and a server error steps it back so the next scroll asks for the same page again.
     */
    private int pageNumber = 1;
    private int pageSize = 20;
    /**
     * Total reported in pagination.total of the latest history response; paging stops once the
     * visitors list reaches this size.
     */
    private int totalVisitorCount = 0;
    private int organisationId;
    private int userId;
    private int userOrganisationId;

    private String currentView;
    /**
     * Recomputed from role names on every fetchVisitors call; showViewMenu uses them to decide
     * which view choices are offered.
     */
    private Boolean isAdmin = false, isFrontdesk = false;
    /**
     * Incremented for each history request so that only the newest request's response is applied.
     */
    private int historyRequestId = 0;
    /**
     * isPageLoading is set when a drag scroll starts and cleared when a page fetch begins;
     * isLoading is true while a history request is in flight.
     */
    private boolean isPageLoading = false, isLoading = false;
    private Handler uiHandler;
    private UserAccount userSession;
    private User currentUserInfo;
    private List<VisitorRequest> visitors;
    /**
     * Params object reused by every search; fetchVisitors overwrites its filters key on each call.
     */
    private JSONObject paginationFilters = new JSONObject();
    // Date
    private int selectedYear;
    /**
     * Zero-based month, as Calendar and DatePickerDialog supply it, so it is shifted by one
     * wherever it is shown or sent.
     */
    private int selectedMonth;
    private int selectedDay;
    /**
     * An empty string means no search filter is sent.
     */
    private String searchQuery = "";
    private ArrayList<String> roleNames = new ArrayList<>();

    public VisitorManagementFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 2 comes from VisitorDetails and reloads on any result. Codes 4 (AddVisitor) and 6
        // (VisitorCheckIn) reload only when the result is RESULT_OK, which is -1.
        if ((requestCode == 2)) {
            reloadVisitors();
        } else if ((requestCode == 4)) {
            if (resultCode == -1) {
                reloadVisitors();
            }
        } else if ((requestCode == 6)) {
            if (resultCode == -1) {
                reloadVisitors();
            }
        }
    }

    private void fetchVisitors(int organisationId, JSONObject params, String sourceView
    ) {
        // While this flag is set, the scroll listener will not request another page;
        // handleHistoryResponse clears it.
        isLoading = true;
        loadingAnimation.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        JSONObject filters = new JSONObject();
        try {
            // The search key is only added for a non-empty query, so reloads after clearing the
            // search fetch the whole day.
            if (!searchQuery.equals(""))
                filters.put("search", searchQuery);
            // Both bounds cover the single selected day; for example, day 5 of month index 0 gives
            // a start of year-1-5 00:00:00 and an end of year-1-5 23:59:59. Neither month nor day
            // is zero-padded, and the offset comes from AppUtils.formatDate with pattern ZZZZZ.
            filters.put("startDate", selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay
                    + " 00:00:00 " + AppUtils.formatDate(new Date(), "ZZZZZ"));
            filters.put("endDate", selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay
                    + " 23:59:59 " + AppUtils.formatDate(new Date(), "ZZZZZ"));
            // The caller's params object is modified in place, so a reused object such as
            // paginationFilters keeps these filters.
            params.put("filters", filters);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (userSession != null) {
            // isAdmin ends true if any role name contains the substring admin; the loop stops at
            // the first match so a later role cannot reset it to false.
            for (int i = 0; i < userSession.getUserInfo().getRoles().size(); i++) {
                isAdmin = userSession.getUserInfo().getRoles().get(i).getName().
                        contains("admin");
                if (isAdmin) {
                    break;
                }
            }
            // Same scan for the substring frontdesk. If the session is null, both flags keep their
            // previous values.
            for (int i = 0; i < userSession.getUserInfo().getRoles().size(); i++) {
                isFrontdesk = userSession.getUserInfo().getRoles().get(i).getName().
                        contains("frontdesk");
                if (isFrontdesk) {
                    break;
                }
            }
        }


        String url = "";
        // User view scopes the history to this user's own visitors under the organisation; every
        // other view fetches the whole organisation.
        if (sourceView.equals("User view")) {
            url = ConfigStore.getInstance(getContext()).getBaseApiUrl() +
                    "/v2/visitorManagement" +
                    "/organisations/" + organisationId +
                    "/users/" + userId;
        } else {
            url = ConfigStore.getInstance(getContext()).getBaseApiUrl() +
                    "/v2/visitorManagement" +
                    "/organisations/" + organisationId;
        }
        String fetchUrl = url + "/visitors/history";
        // The callback compares the captured id with the field. For example, if a page fetch gets
        // id 5 and a reload then gets id 6, the late response for id 5 is dropped and cannot
        // append stale rows.
        final int requestId = ++historyRequestId;
        ApiClient.getInstance(getActivity()).postJson(fetchUrl, params,
                (ApiResult result) -> {
                    if (requestId == historyRequestId) {
                        handleHistoryResponse(sourceView, organisationId, params, result);
                    }
                });
    }

    /**
     * Before the first response, both the total and the list are zero, so this returns true and
     * paging stays blocked until data has arrived. After total 45 and three pages of 20, 20 and 5
     * rows, it is true again.
     */
    private boolean isAllVisitorsLoaded() {
        return totalVisitorCount == visitors.size();
    }

    private boolean isLoading() {
        return isLoading;
    }

    private void fetchCurrentView(int organisationId, JSONObject params) {
        fetchVisitors(organisationId, params, currentView);
    }

    private void handleHistoryResponse(
            String sourceView,
            int organisationId,
            JSONObject params,
            ApiResult result
    ) {
        // Cleared first so the list can page again whatever the outcome.
        isLoading = false;
        loadingAnimation.setVisibility(View.GONE);
        JSONObject response;
        if (result.isSuccess()) {
            try {
                // The body is expected to hold a message object with a visitorsHistory array and a
                // pagination.total count; a missing key lands in the JSONException branch.
                response = result.getJson().getJSONObject("message");

                DateTypeAdapter adapter;
                adapter = new DateTypeAdapter();
                Gson mapper = new GsonBuilder()
                        .registerTypeAdapter(java.sql.Date.class, adapter)
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                        .create();
                JSONArray visitorsArray = response.getJSONArray("visitorsHistory");
                totalVisitorCount =
                        response.getJSONObject("pagination").getInt("total");
                // The empty placeholder shows only for an empty first page. An empty later page
                // just adds nothing.
                if (visitorsArray.length() < 1 && pageNumber == 1) {
                    loadingAnimation.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    visitorRecyclerView.setVisibility(View.VISIBLE);
                    for (int i = 0; i < visitorsArray.length(); i++) {
                        JSONObject visitorJSON = visitorsArray.getJSONObject(i);
                        // Gson parses dates with the pattern ending in Z, which takes a numeric
                        // offset such as +0000 and not a literal trailing Z, so that suffix is
                        // rewritten before mapping.
                        if (visitorJSON.has("createdAt")) {
                            visitorJSON.put("createdAt",
                                    visitorJSON.getString("createdAt")
                                            .replaceAll("Z$", "+0000"));}
                        VisitorRequest visitor =
                                mapper.fromJson(visitorJSON.toString(),
                                VisitorRequest.class);
                        visitors.add(visitor);
                    }
                    // currentView is only switched to the requesting view once that view returned
                    // rows.
                    currentView = sourceView;
                    visitorAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Refreshes the list with whatever rows were added before the parse failed.
                visitorAdapter.notifyDataSetChanged();
                // The snackbar needs an attached fragment; building it can also throw
                // IllegalArgumentException, which is swallowed so the handler finishes.
                if (getContext() != null && getView() != null) {
                    try {
                        new SnackbarFactory()
                                .createWarningSnackbar(getContext(), getView(), e.getMessage())
                                .show();
                    } catch (IllegalArgumentException ignored) {

                    }
                }
            }
        } else if (
                getContext() != null && getView() != null) {
            // A missing JSON body is treated as no connectivity. The retry dialog re-fetches with
            // the current view rather than sourceView.
            if (result.getJson() == null) {
                NoConnectivityDialogs
                        .showInFragment(this, () -> fetchCurrentView(organisationId, params));
            } else {
                // Undoes the increment made by the scroll listener so the failed page is requested
                // again next time.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                Exception exception =
                        new Exception(result.getJson().optString("message"));
                try {
                    new SnackbarFactory()
                            .createWarningSnackbar(getContext(), getView(), exception.getMessage())
                            .show();
                } catch (IllegalArgumentException ignored) {

                }
            }
        }
    }

    private void dismissCheckoutDialog(View v) {
        checkoutDialog.dismiss();
    }

    private void onCheckoutConfirmClicked(VisitorRequest visitor, View v) {
        checkOutVisitor(visitor);
    }
    /**
     * Frontdesk view opens VisitorCheckIn with request code 6; any other view opens AddVisitor
     * with code 4. onActivityResult reloads for both when the result is OK.
     */
    private void openAddVisitor(View v) {
        Intent intent;
                int requestCode;
                if (currentView.equals("Frontdesk view")) {
                            intent = new Intent(getActivity(), VisitorCheckIn.class);
                            requestCode =6;
                        } else {
                                intent = new Intent(getActivity(), AddVisitor.class);
                                requestCode =4;
                            }
                startActivityForResult(intent, requestCode);
           }

    private void openDatePicker(View v) {
        showDatePicker();
    }

    private void onSearchClicked(View v) {
        searchView.onActionViewExpanded();
    }

    /**
     * The picker delivers a zero-based month, so it is shown plus one, and the new day triggers a
     * full reload.
     */
    private void onDateSelected(DatePicker view, int year, int month, int dayOfMonth) {
        dateText.setText(dayOfMonth + "-" + (month + 1) + "-" + year);
        selectedDay = dayOfMonth;
        selectedMonth = month;
        selectedYear = year;
        reloadVisitors();
    }

    private void retryCheckOut(VisitorRequest visitor) {
        checkOutVisitor(visitor);
    }

    /**
     * The dialog is closed and the list reloaded whether check-out succeeded or not, so the list
     * reflects the server state.
     */
    private void handleCheckOutResponse(VisitorRequest visitor, ApiResult result) {
        isLoading = false;
        loadingAnimation.setVisibility(View.GONE);
        checkoutDialog.dismiss();
        reloadVisitors();
        if (result.isSuccess()) {
            try {
                new SnackbarFactory()
                        .createCheckedSnackbar(getContext(), coordinatorLayout,
                                result.getJson().optString("message"))
                        .show();
            } catch (IllegalArgumentException ignored) {

            }
        } else {
            // As with history, a null JSON body means no connectivity, and the retry dialog
            // repeats the same check-out.
            if (result.getJson() == null) {
                NoConnectivityDialogs.showInFragment(this, () -> retryCheckOut(visitor));
            } else {
                Exception exception =
                        new Exception(result.getJson().optString("message"));
                new SnackbarFactory()
                        .createWarningSnackbar(getContext(), coordinatorLayout,
                                exception.getMessage())
                        .show();
            }
        }
    }

    private void showDatePicker() {
        DatePickerDialog dpd = new DatePickerDialog(getContext(), this::onDateSelected,
                selectedYear, selectedMonth, selectedDay);
        dpd.show();
    }

    /**
     * Clears the list and tells the adapter before fetching, so old rows vanish at once. The fresh
     * params carry only pagination; fetchVisitors adds the filters. If building the pagination
     * JSON throws, no fetch happens.
     */
    private void reloadVisitors() {
        visitors.clear();
        visitorAdapter.notifyDataSetChanged();
        pageNumber = 1;
        JSONObject params = new JSONObject();
        Log.d("ContentValues", "currentView refreshPage: " + currentView);
        try {
            params.put(
                    "pagination",
                    AppUtils.createPaginationJson(
                            pageNumber,
                            pageSize
                    )
            );
            fetchVisitors(organisationId, params, currentView);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Loads the next page when the user drags to the end of the list.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                                         int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Only a touch drag arms paging, so layout passes and programmatic scrolls never
            // trigger a fetch.
            if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                isPageLoading = true;
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // negative value indicates that user is scrolling up
            if (dy < 0) {
                return;
            }

            // lastSeenItemPosition holds the number of attached child views, and visibleItemCount
            // holds the adapter position of the first visible row.
            int lastSeenItemPosition = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int visibleItemCount = layoutManager.findFirstVisibleItemPosition();

            // For example, with 20 rows loaded, 8 children attached and row 12 first visible, 12 +
            // 8 = 20 reaches the total and a fetch starts. totalItemCount >= pageSize skips paging
            // when the first page was not full, and -1 from findFirstVisibleItemPosition is
            // rejected.
            if (
                    !isAllVisitorsLoaded()
                            && !isLoading()
                            && isPageLoading
                            && (lastSeenItemPosition + visibleItemCount) >= totalItemCount
                            && (visibleItemCount >= 0)
                            && totalItemCount >= pageSize
            ) {
                // The page is advanced before the request; handleHistoryResponse steps it back on
                // a server error.
                pageNumber++;
                JSONObject pagination = new JSONObject();
                try {
                    pagination.put(
                            "pagination",
                            AppUtils.createPaginationJson(
                                    pageNumber,
                                    pageSize
                            )
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Load next page items
                isPageLoading = false;
                fetchVisitors(organisationId, pagination, currentView);
            }
        }
    };

    @SuppressLint("ResourceType")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitor_management, container, false);
        setHasOptionsMenu(true);
        // find view by id
        coordinatorLayout = view.findViewById(R.id.main);
        searchView = view.findViewById(R.id.search);
        visitorRecyclerView = view.findViewById(R.id.visitorList);
        addVisitorButton = view.findViewById(R.id.addVisitor);
        loadingAnimation = view.findViewById(R.id.loading);
        emptyLayout = view.findViewById(R.id.empty);
        datePickerLayout = view.findViewById(R.id.datePicker);
        dateText = view.findViewById(R.id.date);
        viewSelectorLayout = view.findViewById(R.id.viewLl);
        visitorListLayout = view.findViewById(R.id.llVisitorList);

        //get logged in user info
        userSession = SessionManager.getInstance().getUserAccount().getValue();
        // Assumes a logged-in account is already present in SessionManager; userId goes into the
        // User view URL.
        userId = userSession.getUserInfo().getOrgUserId();
        organisationId = userSession.getOrgId();
        // Reads the first stored User from the default Realm, and the instance is closed right
        // after its id is read.
        Realm realm = Realm.getDefaultInstance();
        currentUserInfo = realm
                .where(User.class).findFirst();
        userOrganisationId = currentUserInfo.getId();
        realm.close();

        //Set current view
        for (int i = 0; i < userSession.getUserInfo().getRoles().size(); i++) {
            roleNames.add(userSession.getUserInfo().getRoles().get(i).getName());
        }

        // Exact role names pick the starting view, with admin taking precedence over frontdesk and
        // User view as the fallback.
        if (roleNames.contains("admin")) {
            currentView = "Admin view";
        } else if (roleNames.contains("frontdesk")) {
            currentView = "Frontdesk view";
        } else {
            currentView = "User view";
        }

        //Setup recycler adapters
        visitors = new ArrayList<>();
        // The adapter shares the visitors list, so every add or clear elsewhere only needs a
        // notify call to show up.
        visitorAdapter = new VisitorListAdapter(getContext(), visitors, this,
                currentView);
        layoutManager = new LinearLayoutManager(getContext());
        visitorRecyclerView.setLayoutManager(layoutManager);
        visitorRecyclerView.setItemAnimator(new DefaultItemAnimator());
        visitorRecyclerView.setAdapter(visitorAdapter);
        // Add a horizontal divider line
        DividerItemDecoration itemDecoration =
                new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(
                ContextCompat.getDrawable(
                        getContext(),
                        R.drawable.line_divider));

        visitorRecyclerView.addItemDecoration(itemDecoration);
        visitorRecyclerView.addOnScrollListener(scrollListener);
        // The list stays hidden until a response with rows makes it visible.
        visitorRecyclerView.setVisibility(View.GONE);

        //Initialize click listeners
        addVisitorButton.setOnClickListener(this::openAddVisitor);
        //Current date
        Calendar cal = Calendar.getInstance();
        // The date filter starts on today's date.
        selectedYear = cal.get(Calendar.YEAR);
        selectedMonth = cal.get(Calendar.MONTH);
        selectedDay = cal.get(Calendar.DAY_OF_MONTH);
        datePickerLayout.setOnClickListener(this::openDatePicker);
        dateText.setText(selectedDay + "-" + (selectedMonth + 1) + "-" +
                selectedYear);

        //Setup search
        uiHandler = new Handler();
        // Text changes are debounced: only the last query typed within one second is searched.
        searchView.setOnQueryTextListener(
                new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
                    @SuppressLint("RestrictedApi")
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submit handling to SearchView; searching happens
                        // only through onQueryTextChange.
                        return false;
                    }

                    // A search restarts at page 1 with an emptied list and hides it until the
                    // response arrives.
                    private void runSearch(String query) {
                        pageNumber = 1;
                        try {
                            paginationFilters.put(
                                    "pagination",
                                    AppUtils.createPaginationJson(
                                            pageNumber,
                                            pageSize
                                    )
                            );
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        searchQuery = query;
                        visitors.clear();
                        visitorRecyclerView.setVisibility(View.GONE);
                        fetchVisitors(organisationId, paginationFilters, currentView);
                    }

                    @SuppressLint("RestrictedApi")
                    @Override
                    public boolean onQueryTextChange(String p1) {
                        // Any pending search is cancelled on every keystroke. For example, typing
                        // a then b quickly drops the search for a and runs only ab, one second
                        // after the last key.
                        uiHandler.removeCallbacksAndMessages(null);
                        // A trimmed query equal to the one last searched schedules nothing.
                        if (p1.trim().equals(searchQuery)) {
                            // Same query, no need to search again
                            return true;
                        }

                        uiHandler.postDelayed(() -> {
                            runSearch(p1);
                        }, 1000);

                        return true;
                    }
                }
        );
        searchView.setOnClickListener(this::onSearchClicked);

        // Starts the first load once views, adapter and date are ready.
        reloadVisitors();
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the view menu item is handled here; any other item returns false.
        if (item.getItemId() != R.id.view) {
            return false;
        }
        // The popup anchors to the toolbar view that carries the same id as the menu item.
        View v = getActivity()
                .findViewById(R.id.view);
        showViewMenu(v);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Menu items 0, 1 and 2 stand for admin, frontdesk and user views, in that order. The user
     * item is never hidden here.
     */
    public void showViewMenu(View v) {
        viewPopupMenu = new PopupMenu(getContext(), v);
        viewPopupMenu.getMenuInflater().inflate(R.menu.view_pop_up, viewPopupMenu.getMenu());
        // Visibility depends on the flags set by the most recent fetchVisitors call.
        if (isAdmin) {
            viewPopupMenu.getMenu().getItem(0).setVisible(true);
        } else {
            viewPopupMenu.getMenu().getItem(0).setVisible(false);
        }
        if (isFrontdesk) {
            viewPopupMenu.getMenu().getItem(1).setVisible(true);
        } else {
            viewPopupMenu.getMenu().getItem(1).setVisible(false);
        }
        // Pre-checks the item that matches the view now in use.
        if (currentView.equals("Admin view")) {
            viewPopupMenu.getMenu().getItem(0).setChecked(true);
        } else if (currentView.equals("Frontdesk view")) {
            viewPopupMenu.getMenu().getItem(1).setChecked(true);
        } else if (currentView.equals("User view")) {
            viewPopupMenu.getMenu().getItem(2).setChecked(true);
        }
        viewPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Choosing a view updates currentView and the adapter, then reloads from page one;
                // an unknown item returns without reloading.
                item.setChecked(true);
                switch (item.getItemId()) {
                    case R.id.admin:
                        currentView = "Admin view";
                        break;
                    case R.id.frontdesk:
                        currentView = "Frontdesk view";
                        break;
                    case R.id.user:
                        currentView = "User view";
                        break;
                    default:
                        return true;
                }
                visitorAdapter.setCurrentView(currentView);
                reloadVisitors();
                return true;
            }
        });
        viewPopupMenu.show();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Keeps the view switcher shown in the options menu whenever it is prepared.
        menu.findItem(R.id.view).setVisible(true);
    }

    /**
     * Sends a PUT for this visitor's meeting with the current time as checkoutTime;
     * handleCheckOutResponse deals with the reply. Called from the confirm button and the retry
     * dialog.
     */
    public void checkOutVisitor(VisitorRequest visitor) {
        JSONObject visitorInfo = new JSONObject();
        try {
            // The pattern ending in XXX writes the offset in colon form, such as +05:30.
            visitorInfo.put("checkoutTime", AppUtils.formatDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() +
                "/v2/visitorManagement/organisations/" +
                organisationId +
                "/visitors/" +
                visitor.getVisitorId() +
                "/meeting/" +
                visitor.getMeetingId() +
                "/checkOut/mobileApp";
        ApiClient.getInstance(getContext()).putJson(url, visitorInfo,
                (ApiResult result) -> handleCheckOutResponse(visitor, result));
    }

    /**
     * Builds a new dialog for each call and shows the visitor's name above the photo.
     */
    @Override
    public void showVisitorImage(VisitorRequest visitor) {
        visitorImageDialog = new Dialog(getContext());
        visitorImageDialog.setContentView(R.layout.dialog_visitor_image);
        visitorImageView = visitorImageDialog.findViewById(R.id.visitorProfile_imageView);
        dialogDateText = visitorImageDialog.findViewById(R.id.tvSelectDate);
        dialogDateText.setText(visitor.getVisitorName());
        // The photo is Base64 text decoded into a bitmap; a null photo falls back to the profile
        // drawable.
        if (visitor.getVisitorPhoto() != null) {
            String encodedImage = visitor.getVisitorPhoto();
            byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
                    decodedString.length);
            visitorImageView.setImageBitmap(decodedByte);
        } else {
            Drawable visitorImage = visitorImageView.getContext().
                    getResources().getDrawable(R.drawable.profile);
            visitorImageView.setImageDrawable(visitorImage);
        }
        // The dialog window wraps its content in both directions.
        visitorImageDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        visitorImageDialog.show();
    }

    @Override
    public void onDestroyView() {
        // Drops any pending debounced search so runSearch cannot run after the view is gone.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void openVisitorDetails(VisitorRequest visitor) {
        // Passes the ids and current view to the details screen; request code 2 makes
        // onActivityResult reload on any return.
        Intent intent = new Intent(getActivity(), VisitorDetails.class);
        intent.putExtra("visitorId", visitor.getVisitorId());
        intent.putExtra("meetingId", visitor.getMeetingId());
        intent.putExtra("currentView", currentView);
        startActivityForResult(intent, 2);
    }

    @Override
    public void showCheckOutDialog(VisitorRequest visitor) {
        // Builds a fresh dialog each time, so the buttons capture the visitor for this card.
        checkoutDialog = new Dialog(getContext());
        checkoutDialog.setContentView(R.layout.dialog_visitor_check_out);
        cancelCheckoutButton = checkoutDialog.findViewById(R.id.cancelBtn);
        confirmCheckoutButton = checkoutDialog.findViewById(R.id.checkoutBtn);
        checkoutMessageText = checkoutDialog.findViewById(R.id.tvMessage);
        String dialogMessage = "You " +
                "are about to checkout for " +
                visitor.getVisitorName() + " visitor.";
        checkoutMessageText.setText(dialogMessage);
        cancelCheckoutButton.setOnClickListener(this::dismissCheckoutDialog);
        // Confirming starts the PUT; the dialog stays open until handleCheckOutResponse dismisses
        // it.
        confirmCheckoutButton.setOnClickListener(v -> onCheckoutConfirmClicked(visitor, v)
        );
        checkoutDialog.show();
        // Widens the shown dialog to full screen width, with height wrapping its content.
        checkoutDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
