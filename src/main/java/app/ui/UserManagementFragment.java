/*
 * Shows an organisation's users in a paged, searchable list with a site filter, an add-user screen
 * and a user-details screen. onCreateView reads the signed-in account's roles and calls
 * resetAndReload. That calls fetchFormData, which asks the server for the sites the role may see.
 * onFormDataResponse builds the site list and spinner adapter, then calls requestUsers, whose
 * reply onUsersResponse parses into the shared users list. Scrolling to the end bumps currentPage
 * and requests more. Search, the filter dialog and the two activity results reset to page 1 or
 * reload everything. Every request reads the shared currentPage, searchQuery and selectedSiteId
 * fields.
 */
package app.ui;

import app.access.ConfigStore;
import app.access.ApiClient;
import app.access.ApiResult;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pelnetro.smartaccess.R;
import com.renvinia.smartaccess.Activities.AddUser;
import com.renvinia.smartaccess.Activities.UserDetails;
import com.tiper.MaterialSpinner;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;

import app.model.User;
import app.model.UserAccount;
import app.model.OrgUnit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.main.SnackbarFactory;
import app.main.NoConnectivityDialogs;
import app.main.AppUtils;

import adapters.UserViewHolder;
import app.adapter.UserListAdapter;
import com.google.gson.internal.bind.DateTypeAdapter;
import app.session.SessionManager;

/**
 * Implements the row click callback so that tapping a user in the adapter reaches onUserSelected.
 */
public class UserManagementFragment extends Fragment implements UserViewHolder.UserClickListener {

    private SearchView searchView;
    private RecyclerView usersList;
    private FloatingActionButton addUserButton;
    private Handler searchHandler;
    /**
     * Current search text; an empty string leaves the search key out of the user request.
     */
    private String searchQuery = "";
    private LottieAnimationView loadingAnimation;
    private UserListAdapter userAdapter;
    private ArrayList<User> users;
    private LinearLayoutManager layoutManager;
    /**
     * Page number sent to the server, starting at 1; onUsersResponse overwrites it with the page
     * the server reports.
     */
    private int currentPage = 1;
    /**
     * Page size sent with each request; the scroll listener also uses it as the minimum list size
     * before it loads more pages.
     */
    private int pageSize = 20;
    /**
     * Total user count reported by the server; hasLoadedAllUsers compares it with the loaded list
     * size.
     */
    private int totalUsers = 0;
    /**
     * Set when the user starts a drag, so that only a real drag (not a programmatic layout) can
     * trigger the next page.
     */
    private boolean isScrolling = false;
    /**
     * True while a user request is in flight, which blocks a second page request from the scroll
     * listener.
     */
    private boolean isFetchingUsers = false;
    private int organisationId;
    private TextView dateText;
    private TextView stepText;
    private TextView emptyText;
    private LinearLayout emptyLayout;
    private UserAccount currentOrganisation;
    private LinearLayout filterLayout;
    private EditText visitorNameInput;
    private boolean isSuperAdmin = false;
    private boolean isSiteAdmin = false;
    private boolean isManager = false;
    private List<OrgUnit> sites;
    private MaterialSpinner siteSpinner;
    ArrayAdapter<OrgUnit> siteAdapter;
    /**
     * Site id used as the filter; -1 means "All sites" and is the value set after every form-data
     * load.
     */
    private int selectedSiteId;
    private RelativeLayout accessPointLayout;
    private RelativeLayout kioskNameLayout;
    private RelativeLayout accessModeLayout;
    private RelativeLayout directionLayout;
    private ImageButton cancelButton;
    /**
     * Every site returned by the form-data call, without the "All sites" entry; used to list site
     * ids when no single site is chosen.
     */
    private List<OrgUnit> allSites = new ArrayList<>();
    MaterialButton resetFilterButton;
    MaterialButton applyFilterButton;
    /**
     * True for super_admin or site_admin; decides whether the add-user button is shown.
     */
    private boolean hasSiteFilter;
    private java.util.List<String> roles = new ArrayList<>();
    Dialog filterDialog;
    private int homeSiteId;
    private String homeSiteName;
    /**
     * Request code 1 comes from UserDetails and needs a non-null result Intent; code 3 comes from
     * AddUser; either success reloads sites and users from scratch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        resetAndReload();
                    }
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    resetAndReload();
                }
                break;
        }
    }

    /**
     * Endless scroll: asks for the next page when a downward drag brings the last item into view.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                isScrolling = true;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Upward scrolls never load more.
            if (dy < 0) return;

            int visibleItems = layoutManager.getChildCount();
            int totalItems = layoutManager.getItemCount();
            int firstVisible = layoutManager.findFirstVisibleItemPosition();

            // Load the next page once the end of the list is reached while the user scrolls
            if (!hasLoadedAllUsers() && !isFetchingState() && isScrolling &&
                    (visibleItems + firstVisible) >= totalItems && firstVisible >= 0 && totalItems >= pageSize) {

                // Incremented before the request so requestUsers sends the next page number; the
                // server's reply then confirms it.
                currentPage++;
                isScrolling = false;
                requestUsers(organisationId, allSites);
                isScrolling = false;
            }
        }
    };

    /**
     * Empties the list at once so stale rows don't show while the site list and users are fetched
     * again.
     */
    private void resetAndReload() {

        users.clear();
        userAdapter.notifyDataSetChanged();

        if ( hasSiteFilter) {
            addUserButton.show();
        }
        else {
            addUserButton.hide();
        }
        // Site data must arrive first, because onFormDataResponse sets selectedSiteId and allSites
        // before it requests users.
        fetchFormData();
    }

    /**
     * Example: with a total of 45, pages of 20, 20 and 5 bring the list to 45 and paging stops.
     */
    private boolean hasLoadedAllUsers() {
        return totalUsers == users.size();
    }

    private boolean isFetchingState() {
        return isFetchingUsers;
    }

    // ==========================================
    // Lifecycle & Initialization
    // ==========================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_management, container, false);

        setHasOptionsMenu(true);

        // Bind Views
        usersList = rootView.findViewById(R.id.usersList);
        searchView = rootView.findViewById(R.id.search);
        addUserButton = rootView.findViewById(R.id.addUser);
        loadingAnimation = rootView.findViewById(R.id.loading);
        emptyLayout = rootView.findViewById(R.id.empty);
        emptyText = rootView.findViewById(R.id.emptyText);
        filterLayout = rootView.findViewById(R.id.llFilter);

        emptyText.setTypeface(AppUtils.mediumTypeface);
        // Hidden until the first user response arrives and makes it visible.
        usersList.setVisibility(View.GONE);

        TextView searchTextView = searchView.findViewById(R.id.search_src_text);
        searchTextView.setTypeface(AppUtils.regularTypeface);

        // Initializations
        searchHandler = new Handler();
        users = new ArrayList<>();
        sites = new ArrayList<>();
        allSites = new ArrayList<>();
        // The adapter holds this same users list, so later adds and clears only need
        // notifyDataSetChanged.
        userAdapter = new UserListAdapter(getContext(), users, this);
        layoutManager = new LinearLayoutManager(getContext());

        usersList.setLayoutManager(layoutManager);
        usersList.setItemAnimator(new DefaultItemAnimator());
        usersList.setAdapter(userAdapter);

        // Decoration
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.line_divider));
        usersList.addItemDecoration(divider);

        usersList.addOnScrollListener(scrollListener);

        // Listeners
        addUserButton.setOnClickListener(this::onAddUserClick);
        searchView.setOnClickListener(this::onSearchIconClick);

        // Each pause in typing restarts the user list at page 1 with the new text.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView; searching happens only
                // through the debounced text-change path.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Debounce: search only after typing has paused for a second
                // Cancels any pending search so only the last text, after a 1000 ms pause, runs.
                searchHandler.removeCallbacksAndMessages(null);
                // Text whose trimmed form equals the current query, such as the same text with a
                // trailing space, schedules nothing.
                if (!newText.trim().equals(searchQuery)) {
                    searchHandler.postDelayed(() -> runSearch(newText), 1000);
                }

                return true;
            }

            // Runs on the main thread through searchHandler after the delay.
            private void runSearch(String query) {
                usersList.setVisibility(View.GONE);
                // Page 1 makes onUsersResponse clear the old rows before it adds the results.
                currentPage = 1;

                searchQuery = query;
                requestUsers(organisationId, allSites);
                searchQuery = query;
            }
        });

        // State Setup
        currentOrganisation = SessionManager.getInstance().getUserAccount().getValue();
        // organisationId is later passed as the first argument of requestUsers and so goes into
        // the users URL path.
        organisationId = currentOrganisation.getOrgId();
        selectedSiteId = currentOrganisation.getUserInfo().getHomeSiteId();

        // Copies role names into roles so the three flags below can be found with contains.
        for (int i = 0; i < currentOrganisation.getUserInfo().getRoles().size(); i++) {
            Log.i("ContentValues", "Usermanagement onCreateView: ROLES " +  currentOrganisation.getUserInfo().getRoles().get(i).getName());
            roles.add(currentOrganisation.getUserInfo().getRoles().get(i).getName());
        }

        isSuperAdmin = roles.contains("super_admin");
        isSiteAdmin = roles.contains("site_admin");
        isManager = roles.contains("manager");

         // Must be set before resetAndReload, which uses it to show or hide the add-user button.
         hasSiteFilter = isSuperAdmin || isSiteAdmin;
        Log.i("ContentValues", "Usermanagement onCreateView: isSuperAdmin or isSiteAdmin TOP !!! " + isSuperAdmin + isSiteAdmin + hasSiteFilter);

        resetAndReload();
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });
        return rootView;
    }

    /**
     * Reuses the visitor log filter layout, hides every control except the site spinner and
     * relabels the title and buttons.
     */
    public void showFilterDialog() {

        // The adapter exists only after onFormDataResponse succeeds, so taps before then do
        // nothing.
        if (siteAdapter == null) {
            return;
        }

        filterDialog = new Dialog(getContext());
        filterDialog.setContentView(R.layout.dialog_visitor_log_filter);
        filterDialog.setCanceledOnTouchOutside(false);
        cancelButton = filterDialog.findViewById(R.id.cancelBtn);
        resetFilterButton = filterDialog.findViewById(R.id.resetBtn);
        applyFilterButton = filterDialog.findViewById(R.id.applyFilterBtn);
        siteSpinner = filterDialog.findViewById(R.id.spVisitorName);
        kioskNameLayout = filterDialog.findViewById(R.id.rlKioskName);
        accessPointLayout = filterDialog.findViewById(R.id.rlAccessPoint);
        accessModeLayout = filterDialog.findViewById(R.id.rlAccessMode);
        directionLayout = filterDialog.findViewById(R.id.rlDirection);
        visitorNameInput = filterDialog.findViewById(R.id.visitorName);
        dateText = filterDialog.findViewById(R.id.tvSelectDate);
        stepText = filterDialog.findViewById(R.id.step);

        siteSpinner.setHint("Select site");
        stepText.setText("Filter");
        resetFilterButton.setText("Cancel");
        applyFilterButton.setText("Ok");
        stepText.setTextAppearance(getContext(), android.R.style.TextAppearance_DeviceDefault_Medium);
        stepText.setTextColor(getResources().getColor(R.color.colorBlack));

        kioskNameLayout.setVisibility(View.GONE);
        accessPointLayout.setVisibility(View.GONE);
        accessModeLayout.setVisibility(View.GONE);
        directionLayout.setVisibility(View.GONE);
        visitorNameInput.setVisibility(View.GONE);
        dateText.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        siteAdapter.setDropDownViewResource(R.layout.item_site_spinner);
        siteSpinner.setAdapter(siteAdapter);

        // Preselects the spinner row whose site id matches the current filter; after a fresh load
        // that is "All sites" at index 0.
        for (int i = 0; i < sites.size(); i++) {
            if (sites.get(i).getId() == selectedSiteId) {
                siteSpinner.setSelection(i);
            }
        }

        applyFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Spinner positions index directly into sites because the adapter is built over
                // that same list.
                selectedSiteId = sites.get(siteSpinner.getSelection()).getId();
                // homeSiteName takes the chosen site's name, which onUserSelected later passes on,
                // even when it is not the home site.
                homeSiteName = sites.get(siteSpinner.getSelection()).getName();
                filterDialog.dismiss();
                // Page 1 makes the reply replace the current rows.
                currentPage = 1;

                JSONObject paramsObject= new JSONObject();
                JSONObject filterObject= new JSONObject();
                JSONArray jsonArray = new JSONArray();

                try {
                    filterObject.put("search", searchQuery);

                    paramsObject.put("pagination",  AppUtils.createPaginationJson(currentPage, pageSize));

                    jsonArray = selectedSiteId == -1 ? new JSONArray() : jsonArray.put(selectedSiteId);
                    filterObject.put("sites", jsonArray);

                    paramsObject.put("filters",filterObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                usersList.setVisibility(View.GONE);
                Log.i("ContentValues", "Usermanagement fetchUsers openFilterDialogSetup: siteId " + selectedSiteId);
                // requestUsers builds its own request body from selectedSiteId and searchQuery, so
                // the new filter takes effect here.
                requestUsers(organisationId, allSites);
            }
        });
        resetFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterDialog.dismiss();
            }
        });
        // The window background is cleared and the width set after show so the dialog's own layout
        // supplies the look and spans the screen.
        filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        filterDialog.show();
        filterDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    // ==========================================
    // Data Fetching
    // ==========================================

    private void buildSiteArrayAdapter() {

        Log.i("ContentValues", "buildSiteArrayAdapter: " + sites);
        // Built over the sites list itself; the inherited ArrayAdapter views show each OrgUnit's
        // toString, and both overrides only restyle that text.
        siteAdapter = new ArrayAdapter<OrgUnit>(getContext(), R.layout.item_site_spinner, sites) {
            @Override
            public View getDropDownView(int postion, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(postion, convertView, parent);
                TextView tv = (TextView) v;
                tv.setTypeface(AppUtils.regularTypeface);
                tv.setTextColor(UserManagementFragment.this.getResources().getColor(R.color.colorPrimaryDark));
                return v;

            }

            @Override
            public View getView(int postion, View convertView, ViewGroup parent) {
                View v = super.getView(postion, convertView, parent);
                TextView tv = (TextView) v;
                tv.setTypeface(AppUtils.regularTypeface);
                tv.setTextColor(UserManagementFragment.this.getResources().getColor(R.color.colorPrimaryDark));
                return v;

            }
        };
    }
    /**
     * Asks for the site list the role may see, in priority super_admin, then site_admin, then
     * manager; with none of these roles the fields array is sent empty.
     */
    private void fetchFormData() {

        JSONObject requestBody = new JSONObject();
        JSONArray fields = new JSONArray();

        Log.d("ContentValues", "fetchFormData isSuperAdmin , isSiteAdmin : " + isSuperAdmin + " " + isSiteAdmin + " " + isManager);
        if (isSuperAdmin) {
            fields.put("sites");
        } else if (isSiteAdmin) {
            fields.put("adminOfSites");
        }
        else if (isManager) {
            fields.put("sites");
        }

        try {
            requestBody.put("fields", fields);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("ContentValues", "fetchFormData Request body: " + requestBody);
        // Uses the organisation-level data endpoint; the reply is handled by onFormDataResponse.
        String formBaseUrl = ConfigStore.getInstance(getContext()).getBaseApiUrl()
                + "/organisationManagement/v3/organisations/"
                + organisationId + "/data";

        emptyLayout.setVisibility(View.GONE);
        ApiClient.getInstance(getContext()).postJson(
                formBaseUrl,
                requestBody,
                result -> onFormDataResponse(result)
        );
    }

    /**
     * The first argument goes into the URL path, and allSites supplies site ids when no single
     * site is chosen; the reply goes to onUsersResponse.
     */
    private void requestUsers(int siteId, List<OrgUnit> allSites) {

        JSONObject paramsObject= new JSONObject();
        JSONObject filterObject= new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
           // An empty query leaves out the search key entirely.
           if(!searchQuery.equals("")){
               filterObject.put("search", searchQuery);
           }

            // Example: selectedSiteId 7 sends sites [7]; -1 sends every id in allSites for a
            // site_admin or manager, and an empty array for a super_admin.
            if(selectedSiteId != -1) {
                jsonArray = jsonArray.put(selectedSiteId);
            }
           else { // -1 selectedSite id
               if(isSiteAdmin || isManager) {
                   for (int i = 0; i < allSites.size(); i++) {
                       jsonArray.put(allSites.get(i).getId());
                   }
               }
           }
           filterObject.put("sites", jsonArray);

            paramsObject.put("pagination",  AppUtils.createPaginationJson(currentPage, pageSize));
        paramsObject.put("filters",filterObject);

    } catch (JSONException e) {
        e.printStackTrace();
    }
        Log.i("ContentValues", "Usermanagement fetchUsers: siteId " + paramsObject);


        // Set before the call and cleared in onUsersResponse whatever the outcome, so a failed
        // request doesn't stop later paging.
        isFetchingUsers = true;
        loadingAnimation.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);

        String baseUrl = ConfigStore.getInstance(getContext()).getBaseApiUrl()
                + "/organisationManagement/v3/organisations/"
                + siteId + "/users/list";

        ApiClient.getInstance(getContext()).postJson(
                baseUrl,
                paramsObject,
                result -> onUsersResponse(siteId, allSites,result));
    }

    /**
     * On success, builds the site choices and then starts the first user request; on failure,
     * shows a retry dialog or the server's message.
     */
    private void onFormDataResponse(ApiResult result) {
        if (result.isSuccess()) {

            // Handle Loading Animations
            loadingAnimation.animate().translationY(-loadingAnimation.getHeight())
                    .alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            loadingAnimation.setVisibility(View.GONE);
                            loadingAnimation.setAlpha(1.0f);
                            loadingAnimation.setTranslationY(0);
                        }
                    });

            try {
                Gson jsonMapper = new Gson();
                JSONObject responseJson = result.getJson();
                JSONObject messageObj = (JSONObject) responseJson.getJSONObject("message");
                Log.d("ContentValues", "fetchFormData: MESSAGE" +  messageObj.toString());
                // Parse Sites based on Role
                JSONArray sitesArray = new JSONArray();
                JSONObject siteObj = new JSONObject();

               // The JSON key used here must match the one fetchFormData asked for with the same
               // role checks; each reply also carries the home site id.
               if (isSuperAdmin) {
                    sitesArray = messageObj.getJSONObject("sites").getJSONArray("sites");
                    siteObj = messageObj.getJSONObject("sites");
                    homeSiteId = siteObj.getInt("homeSiteId");
                } else if (isSiteAdmin) {

                    sitesArray = messageObj.getJSONObject("adminOfSites").getJSONArray("adminOfSites");
                    siteObj = messageObj.getJSONObject("adminOfSites");
                    homeSiteId = siteObj.getInt("homeSiteId");
                }
               else if (isManager) {
                   sitesArray = messageObj.getJSONObject("sites").getJSONArray("sites");
                   siteObj = messageObj.getJSONObject("sites");
                   homeSiteId = siteObj.getInt("homeSiteId");
                }

                // Both lists are emptied before refilling so a reload doesn't duplicate sites.
                sites.clear();
                allSites.clear();

               List<OrgUnit> homeAccess = new ArrayList<>();
                List<OrgUnit> homeAccess2 = new ArrayList<>();
                List<OrgUnit> homeAccess1 = new ArrayList<>();

                for (int i = 0; i < sitesArray.length(); i++) {
                    homeAccess1.add(jsonMapper.fromJson(sitesArray.get(i).toString(), OrgUnit.class));
                }

                // allSites holds the same objects as homeAccess1, so the "(Homesite)" renaming
                // below also shows in allSites.
                allSites.addAll(homeAccess1);
                // Splits the sites into the home site and the rest. Example: ids 5, 7, 9 with home
                // 7 give sites = [All sites, 7 (Homesite), 5, 9].
                for (int i = 0; i < homeAccess1.size(); i++) {
                    if (homeAccess1.get(i).getId() != homeSiteId) {
                        homeAccess2.add(homeAccess1.get(i));
                        continue;
                    }

                    homeAccess1.get(i).setName(homeAccess1.get(i).getName() + " (Homesite)");
                    homeAccess.add(homeAccess1.get(i));
                    homeSiteName= homeAccess1.get(i).getName();
                }

                // The synthetic entry with id -1 is always first, so a fresh load always starts
                // with the "All sites" filter.
                sites.add(new OrgUnit(-1, "All sites"));
                selectedSiteId = -1;
                sites.addAll(homeAccess);
                sites.addAll(homeAccess2);

                Log.d("ContentValues", "Usermanagement fetchFormData: MESSAGE" +  sites + " " + selectedSiteId);

                // Rebuilt after sites is filled; showFilterDialog waits for this adapter before it
                // opens.
                buildSiteArrayAdapter();
                currentPage = 1;

                // Starts the user list only once sites are known, because requestUsers may need
                // allSites.
                requestUsers(organisationId, allSites);

            } catch (JSONException e) {
                Log.e(UserManagementFragment.class.getSimpleName(), "fetchFormData: ", e);
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // A missing JSON body is treated as no connectivity; the dialog's retry runs the whole
            // form-data fetch again.
            if (result.getJson() == null) {
                // Show global no-connectivity dialog for this fragment
                NoConnectivityDialogs.showInFragment(this, () -> fetchFormData());
            } else {
                Exception exception = new Exception((result.getJson()).optString("message"));
                new SnackbarFactory().createWarningSnackbar(getContext(), getView(), exception.getMessage()).show();
            }
        }
    }
    /**
     * Retry callback for the connectivity dialog, which repeats the same request with the page,
     * search and filter current at retry time.
     */
    private void retryFetchUsers(int siteId, List<OrgUnit> allSites) {
        requestUsers(siteId, allSites);
    }
    /**
     * Applies one page of users: page 1 replaces the list and later pages append; the pagination
     * block updates currentPage and totalUsers.
     */
    private void onUsersResponse(int siteId, List<OrgUnit> allSites, ApiResult result) {

        isFetchingUsers = false;
        loadingAnimation.setVisibility(View.GONE);

        if (result.isSuccess()) {
            usersList.setVisibility(View.VISIBLE);
            try {
                JSONObject returnObject = (JSONObject) result.getJson().getJSONObject("message");
                final DateTypeAdapter adapter = new DateTypeAdapter();
                // Dates use an RFC 822 numeric offset pattern, which is why a trailing Z is
                // rewritten below.
                Gson jsonMapper = new GsonBuilder().registerTypeAdapter(Date.class, adapter).setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

                JSONObject pagination = returnObject.getJSONObject("pagination");
                // Values from the server override the local ones, keeping paging and
                // hasLoadedAllUsers in line with what was actually returned.
                currentPage = pagination.getInt("currentPage");
                totalUsers = pagination.getInt("total");

                if (currentPage == 1) {
                    users.clear();
                    userAdapter.notifyDataSetChanged();
                }

                JSONArray jsonArray = (JSONArray) returnObject.getJSONArray("users");

                // The empty view appears only when the first page has no rows; an empty later page
                // changes nothing.
                if (jsonArray.length() < 1 && currentPage == 1) {
                    loadingAnimation.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject userObj = jsonArray.getJSONObject(i);
                        // Example: "2020-01-01T10:00:00.000Z" becomes "...000+0000" so the Z in
                        // the date pattern can parse the offset.
                        if (userObj.has("createdAt")) {
                            userObj.put("createdAt", userObj.getString("createdAt").replaceAll("Z$", "+0000"));
                        }
                        User user = (User) jsonMapper.fromJson(userObj.toString(), User.class);
                        users.add(user);
                    }
                    userAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                Log.e(UserManagementFragment.class.getSimpleName(), "fetchUsers: ", e);
            }

        } else {
            // The reply may arrive after the view is gone, so dialogs and snackbars are skipped
            // when detached.
            if (getContext() == null || getView() == null) return;
            if (result.getJson() == null) {
                NoConnectivityDialogs.showInFragment(this, () -> retryFetchUsers(siteId, allSites));


            } else {

                Exception exception = new Exception((result.getJson()).optString("message"));

                // An IllegalArgumentException while building or showing the warning snackbar is
                // ignored, so the failure stays silent.
                try {
                    new SnackbarFactory().createWarningSnackbar(getContext(), getView(), exception.getMessage()).show();
                }
                catch (IllegalArgumentException iae) {
                }
            }
        }
    }

    // ==========================================
    // UI Interactions & Click Listeners
    // ==========================================

    private void onAddUserClick(View view) {
        // Request code 3 is the one onActivityResult reloads on.
        startActivityForResult(new Intent(getContext(), AddUser.class), 3);
    }

    private void onSearchIconClick(View view) {
        searchView.setIconified(false);
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending debounced search so runSearch can't touch views that have been
        // destroyed.
        searchHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onUserSelected(User user) {
        Intent intent = new Intent(getActivity(), UserDetails.class);
        intent.putExtra("userId", user.getId());
        // Passes the current filter, which may be -1 for "All sites", and the site name last
        // stored in homeSiteName; request code 1 reloads on success.
        intent.putExtra("siteId", selectedSiteId );
        intent.putExtra("siteName", homeSiteName);
        startActivityForResult(intent, 1);
    }
}
