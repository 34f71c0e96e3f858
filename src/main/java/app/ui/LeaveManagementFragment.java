/*
 * Shows leave requests and holiday entries for the signed-in user's organisation, fetched from the
 * leave management API with a filter built from search text, date range, view type, category and
 * status. onCreateView wires the views, works out the user's role, sets the default range of now
 * to three weeks ahead, and starts the first load. Later reloads come from typing in search, the
 * filter dialog, the view popup, and a RESULT_OK return from the detail activity. onLeavesResponse
 * parses both arrays into the leaves and holidays lists, and sortPendingFirst merges them into
 * items, the list the adapter displays, with pending entries first.
 */
package app.ui;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;
import app.adapter.AppliedLeaveAdapter2;
import app.dialog.LeaveFilterDialog;
import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;
import app.model.Categorized;
import app.model.Holiday;
import app.model.Item;
import app.model.LeaveRequest;
import app.model.UserAccount;
import app.session.SessionManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.pelnetro.smartaccess.R;
import com.renvinia.smartaccess.Activities.LeaveRequestActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class LeaveManagementFragment extends Fragment implements AppliedLeaveAdapter2.LeaveActionListener {
    private static final String TAG = LeaveManagementFragment.class.getSimpleName();
    /**
     * Delays name searches. onDestroyView drops anything still pending.
     */
    private Handler handler = new Handler();
    private RecyclerView leaveList;
    private List<LeaveRequest> leaves = new ArrayList<>();
    private List<Holiday> holidays = new ArrayList<>();
    /**
     * Shared with the adapter by reference. Only sortPendingFirst rebuilds it.
     */
    private List<Categorized> items = new ArrayList<>();
    private AppliedLeaveAdapter2 leaveAdapter;
    private SearchView searchView;
    private LottieAnimationView loadingView;
    private LinearLayout emptyLayout;
    private LinearLayoutManager layoutManager;
    private int organisationId;
    private PopupMenu popupMenu;
    private LinearLayout filterLayout;
    /**
     * Either "Admin view" or "Manager view". It decides which popup entry starts checked.
     */
    private String viewLabel = "";
    private int page = 1;
    private int pageSize = 20;
    private int pageOffset = 0;
    /**
     * Starts as "manager" and is raised to an admin role in onCreateView when the account has one.
     */
    private String role = "manager";
    private boolean isRefreshing = false;
    /**
     * The last name sent in a filter. onQueryTextChange compares new text against it.
     */
    String searchName = "";
    /**
     * Request dates are sent as yyyy-MM-dd with a US locale, so digits do not depend on the device
     * language.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    Date startDate = new Date();
    /**
     * Set in onCreateView before the first load. buildFilter formats it, so it must not be null
     * when loadLeaves runs.
     */
    Date endDate;
    Calendar calendar = Calendar.getInstance();
    /**
     * Holds the user's admin and manager role names. More than one entry makes the view switch
     * menu item visible.
     */
    ArrayList<String> roles = new ArrayList<>();
    String viewType = "super_admin";
    /**
     * Sent lowercased, so "All" goes out as "all".
     */
    String category = "All";
    String categoryStatus = "All";

    /**
     * Shows the loader, hides the empty state and posts {"filter": {...}} to the organisation's
     * applied-leaves URL. The answer arrives asynchronously in onLeavesResponse.
     */
    private void loadLeaves() {
        loadingView.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        JSONObject body = new JSONObject();
        try {
            body.put("filter",buildFilter());
        } catch (JSONException e) {
            // A failure to build the body is rethrown unchecked rather than sending an empty
            // request.
            throw new RuntimeException(e);
        }
        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl()
                + "/leaveManagement/v2/organisations/" + organisationId + "/users/appliedUserLeaves";
        ApiClient.getInstance(getContext()).postJson(url, body, this::onLeavesResponse);
    }
    /**
     * Reads all six keys from the current fields, so every load reflects the latest search, dates,
     * view and category. A put error is only printed, and the partly filled filter is still
     * returned.
     */
    private JSONObject buildFilter() {
        JSONObject filter = new JSONObject();
        try {
            filter.put("name", searchName);
            filter.put("startDate", dateFormat.format(startDate));
            filter.put("endDate",dateFormat.format(endDate));
            filter.put("viewType",viewType);
            filter.put("category",category.toLowerCase());
            filter.put("categoryStatus",categoryStatus.toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return filter;
    }

    private void onLeavesResponse(ApiResult r) {
        // The loader is hidden on both success and failure.
        loadingView.setVisibility(View.GONE);
        if (r.isSuccess()) {
            leaves.clear();
            holidays.clear();
            Gson gson = new GsonBuilder().create();
            // A successful body is expected to hold a message object with leaves and holidays
            // arrays.
            JSONObject message=r.getJson().optJSONObject("message");
            JSONArray data=message.optJSONArray("leaves");
            for (int i = 0; i < data.length(); i++) {
                JSONObject leaveObject=data.optJSONObject(i);
                try {
                    leaveObject.put("appliedOn",leaveObject.getString("appliedOn").replaceAll("Z$","+0000"));
                } catch (JSONException exp) {
                    // entries without appliedOn stay unchanged
                }
                LeaveRequest leave = gson.fromJson(data.optJSONObject(i).toString(), LeaveRequest.class);
                leaves.add(leave);
            }
            JSONArray holidaysData = message.optJSONArray("holidays");
            for (int i = 0; i < holidaysData.length(); i++) {
                JSONObject holidayObject=holidaysData.optJSONObject(i);
                try {
                    // Holidays get the same appliedOn rewrite before Gson reads them.
                    holidayObject.put("appliedOn",holidayObject.getString("appliedOn").replaceAll("Z$","+0000"));
                } catch (JSONException exp) {
                    // entries without appliedOn stay unchanged
                }
                Holiday holiday = gson.fromJson(holidaysData.optJSONObject(i).toString(), Holiday.class);
                holidays.add(holiday);
            }
            // The empty state depends on the combined count of leaves and holidays.
            sortPendingFirst();
            if (leaves.size() > 0 || holidays.size() > 0) {
                emptyLayout.setVisibility(View.GONE);
                leaveList.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                leaveList.setVisibility(View.GONE);
            }
            leaveAdapter.notifyDataSetChanged();
        } else {
            // Failure feedback is skipped once the fragment has no context or view, since the
            // dialog and snackbar need them.
            if (getContext() == null || getView() == null) return;
            // A result without JSON is treated as lost connectivity, and the dialog's retry calls
            // loadLeaves again.
            if (r.getJson() == null) {
                NoConnectivityDialogs.showInFragment(this, this::loadLeaves);
            } else {
                // The server's message text is shown in a warning snackbar. An
                // IllegalArgumentException while building or showing it is ignored.
                Exception reason = new Exception(r.getJson().optString("message"));
                try {
                    SnackbarFactory snackbarFactory = new SnackbarFactory();
                    snackbarFactory.createWarningSnackbar(getContext(), getView(), reason.getMessage()).show();
                } catch (IllegalArgumentException exp) {
                }
            }
        }
    }

    /**
     * Stores the dialog's choices and reloads without clearing first. A successful response
     * replaces both lists anyway, while a failed one leaves the old entries on screen.
     */
    private void applyFilter(String cat, String stat, Date fromDate, Date toDate) {
        this.category = cat;
        this.categoryStatus = stat;
        this.startDate = fromDate;
        this.endDate = toDate;
        loadLeaves();
    }

    private void onSearchClicked(View view) {
        searchView.onActionViewExpanded();
    }

    //this method is used to sort the leaves and holidays, pending ones on top

    private void sortPendingFirst() {
        // Stable partition: order within leaves and within holidays is kept, with leaves ahead of
        // holidays in each group. For example, leaves [approved A, pending B] and holidays
        // [pending H] give items [B, H, A]. The match is exact and case-sensitive, so "Pending"
        // falls into others.
        List<Categorized> pending = new ArrayList<>();
        List<Categorized> others = new ArrayList<>();
        for (LeaveRequest leave : leaves) {
            if ("pending".equals(leave.getStatus()))
                pending.add(leave);
            else
                others.add(leave);
        }
        for (Holiday holiday : holidays) {
            if ("pending".equals(holiday.getStatus()))
                pending.add(holiday);
            else
                others.add(holiday);
        }
        items.clear();
        items.addAll(pending);
        items.addAll(others);
        leaveAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the source lists before fetching. items still holds the old rows until the next
     * successful response rebuilds it.
     */
    private void clearAndReload() {
        leaves.clear();
        holidays.clear();
        loadLeaves();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5 matches startActivityForResult in onItemClick. Only a RESULT_OK return
        // triggers a reload.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            clearAndReload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leave_management, container, false);
        // Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
        filterLayout = view.findViewById(R.id.leaveFilterLL);
        leaveList = view.findViewById(R.id.appliedLeaveList);
        emptyLayout = view.findViewById(R.id.empty);
        loadingView = view.findViewById(R.id.loading);
        emptyLayout.setVisibility(View.GONE);
        // The list and empty state stay hidden until the first response decides which one to show.
        leaveList.setVisibility(View.GONE);

        searchView=view.findViewById(R.id.search);
        // search_src_text is the SearchView's inner text field, restyled here with the regular
        // typeface.
        TextView searchTextView=searchView.findViewById(R.id.search_src_text);
        searchTextView.setTypeface(AppUtils.regularTypeface);
        leaveAdapter = new AppliedLeaveAdapter2(getContext(), items, this);
        layoutManager = new LinearLayoutManager(getContext());
        leaveList.setLayoutManager(layoutManager);
        leaveList.setItemAnimator(new DefaultItemAnimator());
        leaveList.setAdapter(leaveAdapter);
        // Assumes the session already holds a signed-in account.
        UserAccount userAccount = SessionManager.getInstance().getUserAccount().getValue();
        organisationId = userAccount.getOrgId();
        // The first role in list order that is super_admin or site_admin, compared
        // case-insensitively, wins. Roles [site_admin, super_admin] therefore give site_admin.
        for (Item r : userAccount.getUserInfo().getRoles()) {
            if (r.getName().equalsIgnoreCase("super_admin")) {
                role = "super_admin";
                break;
            }else if(r.getName().equalsIgnoreCase("site_admin")){
                role = "site_admin";
                break;
            }
        }
        // Unlike the loop above, names here must match exactly in case. Duplicates are kept, and
        // each counts toward the menu visibility check.
        for (Item r : userAccount.getUserInfo().getRoles()) {
            Log.d(TAG, "onCreateView: role: " + r.getName());
            if (r.getName().equals("super_admin") || r.getName().equals("site_admin") || r.getName().equals("manager")) {
                roles.add(r.getName());
            }
        }

        searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {

            // Handle query when user submits
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView. Searches are driven
                // only by text changes.
                return false;
            }

            // Resets page and records the text as searchName before loading, so buildFilter sends
            // it. The list is hidden until a response shows it again.
            private void applyNameSearch(String text) {
                page = 1;
                JSONObject query = new JSONObject();
                try {
                    JSONObject filter = new JSONObject().put("name", text);
                    query.put("filter", filter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                searchName = text;
                leaveList.setVisibility(View.GONE);
                loadLeaves();
            }

            // Handle query when the text is changed by user; searches after a 1 second pause
            @Override
            public boolean onQueryTextChange(String newText) {
                // The text is compared after trimming, so adding only spaces to the last search
                // does not refetch. applyNameSearch still receives the untrimmed text.
                // Each change cancels the pending search, so only text left unchanged for 1000 ms
                // is sent.
                handler.removeCallbacksAndMessages(null);
                if (!newText.trim().equals(searchName)) {
                    handler.postDelayed(() -> applyNameSearch(newText), 1000);
                }
                return true;
            }
        });
        searchView.setOnClickListener(this::onSearchClicked);
        // The default range ends three weeks from now; startDate was already set to now.
        calendar.setTime(new Date());
        calendar.add(Calendar.WEEK_OF_YEAR,3);
        endDate = calendar.getTime();
        // The first view follows the role. Either admin role is labelled "Admin view".
        viewType = role;
        viewLabel = (viewType.equals("super_admin")||viewType.equals("site_admin")) ? "Admin view" : "Manager view";
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeaveFilterDialog dialog = new LeaveFilterDialog();
                // The dialog opens with the current filter values, and filterCallback applies
                // whatever the user picks.
                dialog.createDialog(getActivity(), category, categoryStatus, startDate, endDate, filterCallback).show();
            }
        });

        // Starts the initial load once every view, field and the date range are ready.
        clearAndReload();
        return view;
    }
    /**
     * Forwards dialog choices to applyFilter, which stores them and reloads.
     */
    LeaveFilterDialog.FilterCallback filterCallback = (cat, stat, fromDate, toDate) -> {
        applyFilter(cat, stat, fromDate, toDate);
    };
    @Override
    public void onDestroyView() {
        // Removes any delayed search so it cannot touch views after they are destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.view) {
            showViewPopup(getActivity().findViewById(R.id.view));
        } else {

            // Other items return false so they can be handled elsewhere.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The view switch is offered only when the user holds more than one of the three roles.
        menu.findItem(R.id.view).setVisible(roles.size()>1);
        super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onItemClick(Categorized item) {

        // The detail screen receives the role, the organisation id and either the leave or the
        // holiday, tagged by "type". It is started for result so a change there reloads this list.
        Intent intent = new Intent(getContext(), LeaveRequestActivity.class);
        intent.putExtra("role", role);
        intent.putExtra("organisationId", organisationId);
        if (item instanceof LeaveRequest) {
            intent.putExtra("type", "leave");
            intent.putExtra("leave", (LeaveRequest) item);
        } else if (item instanceof Holiday) {
            intent.putExtra("type", "holiday");
            intent.putExtra("holiday", (Holiday) item);
        }

        startActivityForResult(intent, 5);
    }

    /**
     * Pre-checks the entry matching viewLabel, assuming admin is menu item 0 and manager is item
     * 1.
     */
    public void showViewPopup(View v) {
        popupMenu = new PopupMenu(getContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.leave_view_pop_up, popupMenu.getMenu());
        if(viewLabel.equals("Admin view")) {
            MenuItem item = popupMenu.getMenu().getItem(0);
            item.setChecked(true);
        }else if(viewLabel.equals("Manager view")) {
            MenuItem item = popupMenu.getMenu().getItem(1);
            item.setChecked(true);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                item.setChecked(true);
                switch (item.getItemId()) {
                    case R.id.manager:
                        viewLabel = "Manager view";
                        viewType = "manager";
                        clearAndReload();
                        return true;
                    case R.id.admin:
                        viewLabel = "Admin view";
                        // An account whose role string does not contain super_admin is switched to
                        // site_admin.
                        viewType = role.contains("super_admin") ? "super_admin" : "site_admin";
                        clearAndReload();
                        return true;
                }
                // Any other menu id is consumed with no change.
                return true;
            }
        });

        popupMenu.show();
    }
}
