/*
 * Shows one day's visitor access history for the signed-in user's organisation as a paged list,
 * with a date picker and a filter dialog for visitor, kiosk, access point, access mode and
 * direction. onCreateView reads the session account, builds the list and a shared request body,
 * then starts two requests: one for the filter options that fill the spinners and one for the
 * first history page. Every history request goes through loadHistory, which stamps the selected
 * day range into the shared filters object and posts it; handleHistoryResponse appends the mapped
 * rows and records the server total. Scrolling, pull to refresh, the date picker and the dialog's
 * Apply button all reset or advance currentPage and call loadHistory again. The dialog keeps a
 * working and a saved copy of every filter choice so Cancel can roll back.
 */
package app.ui;

import static android.content.ContentValues.TAG;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;
import app.adapter.VisitorLogAdapter;
import androidx.core.content.ContextCompat;
import com.google.gson.Gson;
import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;
import app.model.AccessLog;
import app.model.AccessPoint;
import app.model.IdName;
import app.model.UserAccount;
import app.model.VisitorRequest;
import app.session.SessionManager;
import app.util.AppLogTags;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.pelnetro.smartaccess.R;
import com.tiper.MaterialSpinner;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All screen state lives in fields: the selected* values are the dialog's working choices, the
 * saved* values are the last applied ones, and filters is one JSONObject reused by every request.
 */
public class VisitorLogFragment extends Fragment {

    private EditText visitorNameInput;
    private TextView dateText, emptyText;
    private RecyclerView historyRecycler;
    private VisitorLogAdapter historyAdapter;
    /**
     * Rows shown by historyAdapter. The adapter is built on this same list, so the list is redrawn
     * by clearing or appending here and then calling notifyDataSetChanged.
     */
    private RealmList<AccessLog> historyItems;
    private MaterialSpinner visitorSpinner;
    private MaterialSpinner kioskSpinner;
    private MaterialSpinner accessPointSpinner;
    private MaterialSpinner accessModeSpinner;
    private MaterialSpinner directionSpinner;
    private ImageButton cancelButton;
    private LinearLayout emptyLayout;
    private LottieAnimationView loadingView;
    private LinearLayoutManager layoutManager;
    private Calendar calendar;
    /**
     * Body posted by the initial load and by Apply. It holds a filters entry that points at the
     * same filters object below, and a pagination entry that is only ever written for page 1.
     */
    private JSONObject requestBody = new JSONObject();
    /**
     * Single filters object shared by every request. The spinner listeners, Reset and Cancel write
     * selection keys into it, and loadHistory overwrites startDate and endDate on each call.
     */
    JSONObject filters = new JSONObject();
    /**
     * Working id arrays for the current dialog choices. Each holds at most one id, because a
     * selection replaces the array rather than adding to it.
     */
    private JSONArray accessPointIds = new JSONArray();
    private JSONArray visitorIds = new JSONArray();
    private JSONArray kioskIds = new JSONArray();
    /**
     * Snapshot of the last applied id choices, taken by Apply and restored by Cancel.
     */
    private JSONArray savedVisitorIds = new JSONArray();
    private JSONArray savedKioskIds = new JSONArray();
    private JSONArray savedAccessPointIds = new JSONArray();
    private String accessMode = "";
    private String direction = "";
    private String savedAccessMode = "";
    private String savedDirection = "";
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    /**
     * True from the start of loadHistory until its response is handled. While it is set, the
     * scroll listener requests no further pages.
     */
    private boolean loading = false;
    /**
     * Set only when the user starts dragging and cleared once a page is requested, so each drag
     * gesture can trigger at most one next-page load.
     */
    private boolean canPaginate = false;
    private int currentPage = 1;
    /**
     * Page size sent to the server. It is also the minimum number of loaded rows before scrolling
     * may ask for more.
     */
    private int pageSize = 20;
    /**
     * Server-reported total for the current filters. It starts at 0, so hasLoadedAllItems is true
     * for the empty list and no paging happens before the first response arrives.
     */
    private int totalCount = 0;

    private int organisationId;
    private int userId;
    /**
     * Spinner positions of the choices being edited in the dialog. They are restored into the
     * spinners each time the dialog opens.
     */
    private int selectedVisitorIndex;
    private int selectedKioskIndex;
    private int selectedAccessPointIndex;
    private int selectedAccessModeIndex;
    private int selectedDirectionIndex;

    /**
     * Spinner positions captured by Apply. Cancel copies them back into the selected* fields.
     */
    private int savedVisitorIndex;
    private int savedKioskIndex;

    private int savedAccessPointIndex;
    private int savedAccessModeIndex;
    private int savedDirectionIndex;

    //Spinner Lists
    List<AccessPoint> accessPoints;
    /**
     * Spinner option lists. After handleFilterData succeeds, each list starts with a None entry
     * whose id is -1. The adapters below wrap these same lists.
     */
    List<VisitorRequest> visitors;
    List<IdName> kiosks;
    ArrayAdapter<VisitorRequest> visitorAdapter;
    ArrayAdapter<AccessPoint> accessPointAdapter;
    ArrayAdapter<IdName> kioskAdapter;
    Dialog filterDialog;
    LinearLayout datePickerLayout;
    public LinearLayout filterLayout;
    MaterialButton resetButton, applyFilterButton;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Role flags. When either is set, loadHistory uses the organisation-wide history endpoint
     * instead of the per-user one.
     */
    boolean isAdmin = false, isFrontdesk = false;

    public VisitorLogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_visitor_logs, container, false);

        setHasOptionsMenu(true);

        filterLayout = view.findViewById(R.id.filterLl);
        historyRecycler = view.findViewById(R.id.historyList);
        emptyLayout = view.findViewById(R.id.empty);
        loadingView = view.findViewById(R.id.loading);
        dateText = view.findViewById(R.id.date);
        datePickerLayout = view.findViewById(R.id.datePicker);
        emptyText = view.findViewById(R.id.emptyText);
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);

        dateText.setTypeface(AppUtils.mediumTypeface);
        emptyText.setTypeface(AppUtils.mediumTypeface);
        historyItems = new RealmList<>();
        accessPoints = new ArrayList<>();
        visitors = new ArrayList<>();
        kiosks = new ArrayList<>();

        // Assumes the session already holds an account. Its organisation id and org-user id go
        // into every request URL.
        UserAccount userAccount = SessionManager.getInstance().getUserAccount().getValue();
        organisationId = userAccount.getOrgId();
        userId = userAccount.getUserInfo().getOrgUserId();
        Log.d(TAG, "setupViewPager: " + userAccount.getUserInfo().getRoles().get(0));

        // Each pass overwrites both flags. The loop stops at the first role whose name contains
        // admin or frontdesk, so the flags reflect that role; if no role matches, both flags end
        // false.
        for (int i = 0; i < userAccount.getUserInfo().getRoles().size(); i++) {

            isAdmin = userAccount.getUserInfo().getRoles().get(i).getName().contains("admin");
            isFrontdesk = userAccount.getUserInfo().getRoles().get(i).getName().contains("frontdesk");

            if (isAdmin || isFrontdesk) {
                break;
            }

        }

        // The list starts on today's date. The month is zero-based as Calendar returns it, so the
        // display and request strings add 1.
        calendar = Calendar.getInstance();
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

        historyAdapter = new VisitorLogAdapter(getContext(), historyItems);
        layoutManager = new LinearLayoutManager(getContext());
        historyRecycler.setLayoutManager(layoutManager);

        historyRecycler.setItemAnimator(new DefaultItemAnimator());
        historyRecycler.setAdapter(historyAdapter);

        final DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.line_divider));
        historyRecycler.addItemDecoration(itemDecoration);

        // scrollListener drives next-page loading.
        historyRecycler.addOnScrollListener(scrollListener);

        // Hidden until the first history response arrives; handleHistoryResponse shows it again on
        // both success and failure.
        swipeRefresh.setVisibility(View.GONE);

        // The initial body carries page 1. loadHistory adds the date range to filters before
        // sending.
        try {
            requestBody.put("filters", filters);
            requestBody.put("pagination", AppUtils.createPaginationJson(currentPage, pageSize));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "fetchVisitorHistoryData: Filters  " + requestBody);

        // Loads the spinner options. handleFilterData notifies the adapters that initAdapters
        // creates further down, so it depends on the response being delivered after initAdapters
        // has run.
        fetchFilterData();
        historyItems.clear();
        historyAdapter.notifyDataSetChanged();
        // The first load marks rows as seen by passing the highest loaded id to the adapter.
        loadHistory(requestBody, true);

        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });

        // Shown as day-month-year without zero padding; for example, day 5 of month index 2
        // displays as 5-3 followed by the year.
        dateText.setText(selectedDay + "-" + (selectedMonth + 1) + "-" + selectedYear);
        datePickerLayout.setOnClickListener(this::onDatePickerClicked);
        dateText.setOnClickListener(this::onDateTextClicked);

        // The adapters must exist before showFilterDialog is opened, because the dialog attaches
        // them to its spinners.
        initAdapters();

        // A pull to refresh resends the current filters from page 1 without marking rows as seen. The
        // swipe indicator stops at once, and loadingView shows progress instead.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Rebuilds the pagination for page 1, so the refreshed list replaces the rows
                // already loaded rather than following them.
                currentPage = 1;
                try {
                    requestBody.put("filters", filters);
                    requestBody.put("pagination", AppUtils.createPaginationJson(currentPage, pageSize));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "fetchVisitorHistoryData: Filters  " + requestBody);
                // Rows are cleared before the request so the response appends to an empty list.
                // The adapter is not notified until the response arrives.
                historyItems.clear();
                swipeRefresh.setVisibility(View.GONE);
                loadHistory(requestBody, false);
                swipeRefresh.setRefreshing(false);
            }
        });

        return view;
    }

    private void onDatePickerClicked(View view) {
        showDatePicker();
    }

    private void onDateTextClicked(View view) {
        showDatePicker();
    }

    /**
     * Loads the next page when the user drags the list down to its last row.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Only a user drag re-arms paging; the settling state after a fling does not.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                canPaginate = true;
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Upward scrolls never trigger paging.
            if (dy < 0)
                return;

            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();


            // Stops when all server rows are loaded, when a request is running, or when no new
            // drag has begun since the last page request.
            if (hasLoadedAllItems() || isLoading() || !canPaginate)
                return;

            // True when the last visible row reaches the end of the list. For example, with 20
            // rows loaded, the first visible at position 12 and 8 visible, 12 + 8 = 20, which is
            // >= 20.
            if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                // Requires a real first position (findFirstVisibleItemPosition returns -1 when
                // nothing is shown) and at least one full page of loaded rows, so a short first
                // page never asks for page 2.
                if (pastVisibleItems >= 0 && totalItemCount >= pageSize) {

                    currentPage++;
                    // A fresh object is sent instead of requestBody, so requestBody keeps its page
                    // 1 pagination; loadHistory attaches the shared filters to it. Rows from this
                    // page are not marked as seen.
                    JSONObject pagination = new JSONObject();

                    try {
                        pagination.put("pagination", AppUtils.createPaginationJson(currentPage, pageSize));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    canPaginate = false;
                    loadHistory(pagination, false);
                }
            }
        }
    };

    /**
     * Returns the highest id among the loaded rows. The list must not be empty, because the scan
     * starts from the first element; the only caller checks the size first.
     */
    private int getMaxHistoryId() {
        int maxId = historyItems.get(0).getId();

        for (int i = 1; i < historyItems.size(); i++) {
            int id = historyItems.get(i).getId();
            if (id > maxId)
                maxId = id;
        }

        return maxId;
    }

    /**
     * Compares the server total with the loaded rows. For example, a total of 45 with 40 loaded
     * allows another page, while 45 loaded stops paging.
     */
    private boolean hasLoadedAllItems() {
        return totalCount == historyItems.size();
    }

    private boolean isLoading() {
        return loading;
    }

    /**
     * Builds a new array with the same elements, so a saved snapshot is a different array object
     * from the working one.
     */
    private JSONArray copyIds(JSONArray source) {
        JSONArray copy = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            copy.put(source.opt(i));
        }
        return copy;
    }

    /**
     * Builds three spinner adapters over the shared option lists. Each restyles both the closed
     * view and the dropdown rows with the app's regular typeface and primary dark color. They are
     * created once and reattached by every filter dialog.
     */
    private void initAdapters() {

        visitorAdapter = new ArrayAdapter<VisitorRequest>(getContext(), android.R.layout.simple_spinner_item, visitors) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The cast relies on the framework spinner item layouts, whose root view is a
                // TextView.
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(AppUtils.regularTypeface);
                ((TextView) v).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(AppUtils.regularTypeface);
                ((TextView) v).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                return v;
            }
        };

        accessPointAdapter = new ArrayAdapter<AccessPoint>(getContext(), android.R.layout.simple_spinner_item, accessPoints) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(AppUtils.regularTypeface);
                ((TextView) v).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(AppUtils.regularTypeface);
                ((TextView) v).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                return v;
            }
        };

        kioskAdapter = new ArrayAdapter<IdName>(getContext(), android.R.layout.simple_spinner_item, kiosks) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setTypeface(AppUtils.regularTypeface);
                ((TextView) v).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(AppUtils.regularTypeface);
                ((TextView) v).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                return v;
            }
        };
    }


    /**
     * Posts paginationObject, with the current filters and day range, to the history endpoint. The
     * object is changed in place and kept for a retry from the no-connectivity dialog. markAsSeen
     * is passed unchanged to the response handler.
     */
    private void loadHistory(JSONObject paginationObject, final boolean markAsSeen) {

        // Set before the request so the scroll listener ignores further paging until
        // handleHistoryResponse clears it.
        loading = true;

        loadingView.setVisibility(View.VISIBLE);

        try {
            // Both bounds cover the whole selected day. Each is formatted as year-month-day, with
            // the month index plus 1 and no zero padding, and ends with a zone offset. AppUtils
            // formats that offset with pattern ZZZZZ from the current moment, not from the
            // selected day.
            filters.put("startDate",
                    selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay + " 00:00:00 " +
                            AppUtils.formatDate(new Date(), "ZZZZZ"));

            filters.put("endDate",
                    selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay + " 23:59:59 " +
                            AppUtils.formatDate(new Date(), "ZZZZZ"));

            // Attaches the shared filters object, so any spinner change made before this call is
            // included.
            paginationObject.put("filters", filters);
            Log.d(AppLogTags.TAG, "fetchHistoryData: FILTER***** " + paginationObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url;
        // Admin and frontdesk roles query the organisation-wide history. Other users query only
        // their own visitors through the user-scoped path.
        if ((isAdmin || isFrontdesk)) {
            url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/v2/visitorManagement" +
                    "/organisations/" + organisationId + "/visitors/accessHistory";
        } else {
            url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/v2/visitorManagement" +
                    "/organisations/" + organisationId + "/users/" + userId + "/visitors/accessHistory";
        }

        ApiClient.getInstance(getContext()).postJson(url, paginationObject, result -> {
            handleHistoryResponse(markAsSeen, paginationObject, result);
        });
    }

    /**
     * Retry entry used by the no-connectivity dialog. It resends the same body with the same seen
     * flag.
     */
    private void reloadHistory(JSONObject pagination, boolean markAsSeen) {
        loadHistory(pagination, markAsSeen);
    }

    /**
     * Builds a new filter dialog on every call and restores each spinner to its working selection.
     * It then wires listeners that edit filters as the user changes them. Apply commits the
     * choices and reloads; Reset clears the working choices without reloading; Cancel restores the
     * last applied choices.
     */
    public void showFilterDialog() {

        filterDialog = new Dialog(getContext());
        filterDialog.setContentView(R.layout.dialog_visitor_log_filter);
        cancelButton = filterDialog.findViewById(R.id.cancelBtn);
        resetButton = filterDialog.findViewById(R.id.resetBtn);
        applyFilterButton = filterDialog.findViewById(R.id.applyFilterBtn);

        visitorSpinner = filterDialog.findViewById(R.id.spVisitorName);
        kioskSpinner = filterDialog.findViewById(R.id.spKioskName);
        accessPointSpinner = filterDialog.findViewById(R.id.spAccessPoint);
        accessModeSpinner = filterDialog.findViewById(R.id.spAccessMode);
        directionSpinner = filterDialog.findViewById(R.id.spDirection);

        visitorNameInput = filterDialog.findViewById(R.id.visitorName);


        // Position 0 in both fixed lists is None, which maps to an empty string in filters.
        final String[] directionList = {"None","Entry", "Exit"};

        final ArrayAdapter<String> directionAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, directionList);
        directionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        directionSpinner.setAdapter(directionAdapter);
        directionSpinner.setTypeface(AppUtils.regularTypeface);

        final String[] accessModeList = {"None","Card", "Qr"};

        final ArrayAdapter<String> accessModeAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, accessModeList);
        accessModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accessModeSpinner.setAdapter(accessModeAdapter);
        accessModeSpinner.setTypeface(AppUtils.regularTypeface);

        visitorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        visitorSpinner.setAdapter(visitorAdapter);

        kioskAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        kioskSpinner.setAdapter(kioskAdapter);

        accessPointAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accessPointSpinner.setAdapter(accessPointAdapter);

        // Restores the working selections. After a Cancel these equal the last applied ones.
        visitorSpinner.setSelection(selectedVisitorIndex);
        accessPointSpinner.setSelection(selectedAccessPointIndex);
        kioskSpinner.setSelection(selectedKioskIndex);
        accessModeSpinner.setSelection(selectedAccessModeIndex);
        directionSpinner.setSelection(selectedDirectionIndex);


        visitorSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, View v, int position, long id) {
                try {
                    selectedVisitorIndex = position;
                    visitorIds = new JSONArray();
                    // Replaces the visitor filter with the chosen request id. The None entry added
                    // by handleFilterData has id -1, so picking it leaves a fresh empty array and
                    // the request sends no visitor ids.
                    if (visitors.get(position).getRequestId() > 0) {
                        visitorIds.put(visitors.get(position).getRequestId());
                    } else {
                        visitorIds.remove(position);
                    }

                    filters.put("visitors", visitorIds);
                    requestBody.put("filters",filters);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(MaterialSpinner view) {

            }
        });

        accessPointSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, View v, int position, long id) {
                try {
                    selectedAccessPointIndex = position;
                    accessPointIds = new JSONArray();
                    // Same rule as the visitor spinner: an id of 0 or below, including the -1 None
                    // entry, sends an empty accessPoints array.
                    if (accessPoints.get(position).getAccessPointId() > 0) {
                        accessPointIds.put(accessPoints.get(position).getAccessPointId());
                    } else {
                        accessPointIds.remove(position);
                    }
                    filters.put("accessPoints", accessPointIds);
                    requestBody.put("filters",filters);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(MaterialSpinner view) {

            }
        });

        kioskSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, View v, int position, long id) {
                try {
                    selectedKioskIndex = position;

                    kioskIds = new JSONArray();
                    // Same rule again: the -1 None kiosk sends an empty kiosks array.
                    if (kiosks.get(position).getId() > 0) {
                        kioskIds.put(kiosks.get(position).getId());
                    } else {
                        kioskIds.remove(position);
                    }

                    filters.put("kiosks", kioskIds);
                    requestBody.put("filters",filters);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(MaterialSpinner view) {

            }
        });

        accessModeSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, View v, int position, long id) {
                try {
                    selectedAccessModeIndex = position;
                    // None maps to an empty string; other entries are lowercased, so Qr becomes qr
                    // and Card becomes card.
                    accessMode = accessModeList[position].equals("None") ? "" : accessModeList[position].toLowerCase();
                    filters.put("accessMode",accessMode);
                    requestBody.put("filters",filters);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(MaterialSpinner view) {

            }
        });

        directionSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, View v, int position, long id) {
                try {
                    selectedDirectionIndex = position;
                    // Entry becomes entry, Exit becomes exit, and None becomes an empty string.
                    direction = directionList[position].equals("None") ? "" : directionList[position].toLowerCase();
                    filters.put("direction", direction);
                    requestBody.put("filters",filters);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(MaterialSpinner view) {

            }
        });

        applyFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Snapshots the working choices as the applied state, so a later Cancel can return
                // to them.
                savedVisitorIndex = selectedVisitorIndex;
                savedKioskIndex = selectedKioskIndex;
                savedAccessPointIndex = selectedAccessPointIndex;
                savedAccessModeIndex = selectedAccessModeIndex;
                savedDirectionIndex = selectedDirectionIndex;

                // Copies the working arrays rather than sharing them, so the snapshot stays a
                // separate object from visitorIds and its siblings.
                savedVisitorIds = copyIds(visitorIds);
                savedKioskIds = copyIds(kioskIds);
                savedAccessPointIds = copyIds(accessPointIds);

                savedAccessMode = accessMode;
                savedDirection = direction;

                filterDialog.dismiss();

                // Clears the rows and hides the refresh container until the response arrives.
                historyItems.clear();
                swipeRefresh.setVisibility(View.GONE);

                currentPage = 1;
                // requestBody's pagination is only written with page 1, in onCreateView and in the
                // refresh listener, so this reload starts at the first page and matches
                // currentPage. Rows are not marked as seen.
                loadHistory(requestBody, false);

            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Resets only the working choices and the shared filters. Nothing is saved or
                // reloaded until Apply, and Cancel still returns to the last applied state.
                visitorIds = new JSONArray();
                accessPointIds = new JSONArray();
                kioskIds = new JSONArray();
                accessMode = "";
                direction = "";

                visitorSpinner.setSelection(0);
                selectedVisitorIndex = 0;

                kioskSpinner.setSelection(0);
                selectedKioskIndex = 0;

                accessModeSpinner.setSelection(0);
                selectedAccessModeIndex = 0;

                accessPointSpinner.setSelection(0);
                selectedAccessPointIndex = 0;

                directionSpinner.setSelection(0);
                selectedDirectionIndex = 0;


                try {
                    filters.put("visitors", visitorIds);
                    filters.put("accessPoints", accessPointIds);
                    filters.put("kiosks", kioskIds);
                    filters.put("accessMode", accessMode);
                    filters.put("direction", direction);

                    requestBody.put("filters",filters);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Rolls the working choices back to the snapshot from the last Apply, or to the
                // initial empty state if Apply was never used. It then writes them into filters,
                // undoing the changes the spinner listeners made as the user edited.
                selectedVisitorIndex = savedVisitorIndex;
                selectedKioskIndex = savedKioskIndex;
                selectedAccessPointIndex = savedAccessPointIndex;
                selectedAccessModeIndex = savedAccessModeIndex;
                selectedDirectionIndex = savedDirectionIndex;

                // The working arrays now point at the saved arrays themselves. A later spinner
                // change replaces the working array with a new one rather than editing it.
                visitorIds = savedVisitorIds;
                accessPointIds = savedAccessPointIds;
                kioskIds = savedKioskIds;
                accessMode = savedAccessMode;
                direction = savedDirection;

                try {
                    filters.put("visitors", visitorIds);
                    filters.put("accessPoints", accessPointIds);
                    filters.put("kiosks", kioskIds);
                    filters.put("accessMode", accessMode);
                    filters.put("direction", direction);

                    requestBody.put("filters",filters);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                filterDialog.dismiss();
            }
        });

        // Clears the window background to transparent; after show, the window is sized to full
        // width and content height.
        filterDialog
                .getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        filterDialog.show();
        filterDialog
                .getWindow()
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }


    /**
     * Requests the option lists for the filter spinners from the organisation's filter-data
     * endpoint. The result goes to handleFilterData, and the no-connectivity dialog reuses this
     * method as its retry.
     */
    public void fetchFilterData() {
        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl()
                + "/v2/visitorManagement/organisations/" + organisationId + "/visitors/filter-data";

        ApiClient.getInstance(getContext()).getUrl(url, result -> handleFilterData(result));
    }

    /**
     * Clears the loading state first, so scrolling can page again whatever the outcome. It then
     * either appends the returned page or reports the failure.
     */
    private void handleHistoryResponse(boolean markAsSeen, JSONObject paginationObject, ApiResult result) {
        loading = false;

        loadingView.setVisibility(View.GONE);


        if (result.isSuccess()) {
            // A body that lacks the expected keys is dropped silently, and the list stays as it
            // was.
            try {

                Gson mapper = new Gson();
                JSONObject jsonObject = result.getJson();
                JSONObject message = jsonObject.getJSONObject("message");

                JSONArray historyArray = message.getJSONArray("visitorsHistory");
                JSONObject pagination = message.getJSONObject("pagination");

                // The server total drives hasLoadedAllItems and is refreshed on every page.
                totalCount = pagination.getInt("total");
                // The empty state is shown only for an empty first page; an empty later page
                // leaves the list as it is.
                if (historyArray.length() < 1 && currentPage == 1) {
                    swipeRefresh.setVisibility(View.VISIBLE);
                    historyRecycler.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    swipeRefresh.setVisibility(View.VISIBLE);
                    historyRecycler.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);

                    // Rows are appended, not replaced; callers that start over clear historyItems
                    // before requesting.
                    for (int index = 0; index < historyArray.length(); index++) {
                        historyItems.add(mapper.fromJson(historyArray.get(index).toString(), AccessLog.class));
                    }


                    // The seen threshold is the highest id among all loaded rows, or -1 when
                    // nothing is loaded.
                    if (markAsSeen) {
                        if (historyItems.size() > 0)
                            historyAdapter.setSeenThreshold(getMaxHistoryId());
                        else
                            historyAdapter.setSeenThreshold(-1);
                    }

                    historyAdapter.notifyDataSetChanged();
                }

            } catch (JSONException ignored) {
            }
        } else if (getContext() != null && getView() != null) {
            // Failures are reported only while the fragment is attached and has a view.
            swipeRefresh.setVisibility(View.VISIBLE);
            // A result with no JSON body is treated as a connectivity failure and offers a retry
            // of this same request. Otherwise, the server's message field is shown in a warning
            // snackbar, and an IllegalArgumentException from building the snackbar is swallowed.
            if (result.getJson() == null) {
                NoConnectivityDialogs.showInFragment(this, () -> reloadHistory(paginationObject, markAsSeen));
            } else {
                final Exception failCause = new Exception(result.getJson().optString("message"));
                try {
                    new SnackbarFactory().createWarningSnackbar(getContext(), getView(), failCause.getMessage()).show();
                } catch (IllegalArgumentException ignored) {
                }

            }
        }


    }


    /**
     * Rebuilds the three option lists from the filter-data response. Each list starts with a None
     * entry with id -1, so spinner position 0 means no filter for that field.
     */
    private void handleFilterData(ApiResult result) {
        if (result.isSuccess()) {
            try {
                // The lists are cleared first, so a repeated fetch does not duplicate options.
                accessPoints.clear();
                accessPointAdapter.notifyDataSetChanged();

                visitors.clear();
                visitorAdapter.notifyDataSetChanged();

                kiosks.clear();
                kioskAdapter.notifyDataSetChanged();

                Gson jsonMapper = new Gson();
                JSONObject jsonObject = result.getJson();
                JSONObject message = jsonObject.getJSONObject("message");
                JSONArray visitorsJson = message.getJSONArray("visitors");

                VisitorRequest visitorNone = new VisitorRequest();
                visitorNone.setRequestId(-1);
                visitorNone.setVisitorName("None");
                visitors.add(visitorNone);

                for (int i = 0; i < visitorsJson.length(); i++) {
                    visitors.add(jsonMapper.fromJson(visitorsJson.get(i).toString(), VisitorRequest.class));
                }
                visitorAdapter.notifyDataSetChanged();
                Log.d(TAG, "fetchHistoryData: visitorsJson ^^^^^" + visitors);
                IdName kioskNone = new IdName();
                kioskNone.setId(-1);
                kioskNone.setName("None");
                kiosks.add(kioskNone);
                JSONArray kiosksJson = message.getJSONArray("kiosks");
                for (int i = 0; i < kiosksJson.length(); i++) {
                    kiosks.add(jsonMapper.fromJson(kiosksJson.get(i).toString(), IdName.class));
                }
                kioskAdapter.notifyDataSetChanged();

                AccessPoint accessPointNone = new AccessPoint();
                // The access point id is set through its string setter; -1 marks the None entry,
                // as in the other lists.
                accessPointNone.setAccessPointIdFromString(String.valueOf(-1));
                accessPointNone.setName("None");
                accessPoints.add(accessPointNone);
                JSONArray accessPointsJson = message.getJSONArray("accessPoints");
                for (int i = 0; i < accessPointsJson.length(); i++) {
                    accessPoints.add(jsonMapper.fromJson(accessPointsJson.get(i).toString(), AccessPoint.class));
                    Log.d(TAG, "fetchHistoryData: accessPointsJSON-----" + accessPoints);
                }
                accessPointAdapter.notifyDataSetChanged();

            } catch (JSONException e) {
                // A missing key in the response shows the parse error message in a snackbar.
                // Options parsed before the failure stay in their lists.
                new SnackbarFactory().createWarningSnackbar(getContext(), getView(), e.getMessage()).show();
            }
        } else {
            // On request failure, only the access points are cleared; visitors and kiosks keep
            // whatever they held.
            if (result.getJson() == null) {
                NoConnectivityDialogs.showInFragment(this, this::fetchFilterData);
            } else {
                final Exception failCause = new Exception(result.getJson().optString("message"));
                try {
                    new SnackbarFactory().createWarningSnackbar(getContext(), getView(), failCause.getMessage()).show();
                } catch (IllegalArgumentException ignored) {
                }
            }

            //Clear Fields on Failure
            accessPoints.clear();
            accessPointAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Lets the user pick a day no later than today. Choosing one resets paging and reloads the
     * history for that day, with rows marked as seen.
     */
    public void showDatePicker() {
        // A fresh body holding only pagination is used; loadHistory adds the filters, including
        // the new day range.
        final JSONObject pagination = new JSONObject();
        final DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                dateText.setText(dayOfMonth + "-" + (month + 1) + "-" + year);
                // Stored before loadHistory runs, because it reads these fields to build startDate
                // and endDate.
                selectedDay = dayOfMonth;
                selectedMonth = month;
                selectedYear = year;

                currentPage = 1;

                try {
                    pagination.put("pagination", AppUtils.createPaginationJson(currentPage, pageSize));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                historyItems.clear();
                swipeRefresh.setVisibility(View.GONE);
                loadHistory(pagination, true);

            }
        }, selectedYear, selectedMonth, selectedDay);


        // Future days cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        datePickerDialog.show();
    }

}
