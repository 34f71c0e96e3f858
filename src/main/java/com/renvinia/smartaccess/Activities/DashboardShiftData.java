/*
 * Loads and lists the current organisation's attendance records for one category chosen by the
 * intent's "type" extra, optionally narrowed to a shift and a date. onCreate wires the toolbar,
 * the recycler view and its adapter around the shared items list, then calls fetchAttendance.
 * fetchAttendance sets the title, builds the JSON filter request and posts it. The reply reaches
 * onAttendanceResponse, which parses the rows into items and refreshes what is visible. A reply
 * with no JSON opens a connectivity dialog whose retry sends the same request again.
 */
package com.renvinia.smartaccess.Activities;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.AttendanceAdapter;

import androidx.core.content.ContextCompat;

import app.model.AttendanceRecord;

import com.google.gson.Gson;

import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

public class DashboardShiftData extends AppCompatActivity {
    private CoordinatorLayout coordinatorLayout;

    private Toolbar toolbar;
    private LinearLayout emptyLayout;
    private TextView emptyTextView, titleView;

    private View loadingView;


    private int organisationId;

    /**
     * Handed to the adapter in onCreate; onAttendanceResponse appends parsed rows here, and
     * updateListVisibility then calls notifyDataSetChanged so the list redraws.
     */
    ArrayList<AttendanceRecord> items;
    AttendanceAdapter adapter;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;

    private void retryFetch(Integer shiftId, String forDate) {
        fetchAttendance(shiftId, forDate);
    }

    /**
     * Success reads rows from message.attendanceData.table.data. A failure with no JSON body is
     * treated as lost connectivity, and any other failure shows the server's "message" text.
     */
    private void onAttendanceResponse(Integer shiftId, String forDate, ApiResult result) {
        setLoading(false);
        if (result.isSuccess()) {
            try {
                Gson s = new Gson();
                JSONArray data = result.getJson().optJSONObject("message").optJSONObject("attendanceData").optJSONObject("table").optJSONArray("data");
                // An empty array shows the empty view at once; updateListVisibility below checks
                // the adapter count and settles the final state.
                if(data != null && data.length() == 0){
                    emptyLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
                for(int i=0; data != null && i< data.length(); ++i) {
                    // Gson maps each element's JSON text onto the AttendanceRecord fields.
                    AttendanceRecord attendanceRecord = s.fromJson(data.get(i).toString(), AttendanceRecord.class);
                    items.add(attendanceRecord);

                }
                updateListVisibility(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (result.getJson() == null) {
            NoConnectivityDialogs.showInActivity(this, () -> retryFetch(shiftId, forDate));
        } else {
            Exception e = new Exception(result.getJson().optString("message"));
            // An IllegalArgumentException while building the warning snackbar is swallowed, so the
            // warning is skipped and nothing else happens.
            try {
                new SnackbarFactory().createWarningSnackbar(this, coordinatorLayout, e.getMessage()).show();
            } catch (IllegalArgumentException ignored) {

            }
        }

    }

    private void onNavigationClick(View v) {
        this.finish();
    }

    public void fetchAttendance(Integer shiftId, String forDate) {
        setLoading(true);
        // Passing false hides both the list and the empty view while the request is pending.
        updateListVisibility(false);
        JSONObject params = new JSONObject();
        try {
            JSONObject tableOptionsObject = new JSONObject();
            JSONObject paginationObject = new JSONObject();
            // Only page 1, holding at most 1000 rows sorted by user_id ascending, is requested.
            paginationObject.put("page",1);
            paginationObject.put("per_page", 1000);
            JSONObject orderObject = new JSONObject();
            orderObject.put("user_id", "ASC");
            tableOptionsObject.put("pagination",paginationObject);
            tableOptionsObject.put("order",orderObject);
            params.put("tableOptions",tableOptionsObject);
            JSONObject filtersObject = new JSONObject();
            String suffix = "";
            // A shift name becomes a title prefix, so shiftName "Morning" with type "late" gives
            // "Morning - Late entry".
            if(this.getIntent().hasExtra("shiftName")){
                suffix = this.getIntent().getExtras().getString("shiftName") + " - ";
            }
            // The type extra picks both the title and the filter, and any value other than the
            // four listed falls to the absent filter.
            switch (getIntent().getExtras().getString("type")) {
                case "onTime":
                    titleView.setText(suffix+"On time");
                    filtersObject.put("lateEntry", false);
                    break;
                case "late":
                    titleView.setText(suffix+"Late entry");
                    filtersObject.put("lateEntry", true);
                    break;
                case "inside":
                    titleView.setText(suffix+"Inside");
                    filtersObject.put("currentStatus", "inside");
                    break;
                case "outside":
                    titleView.setText(suffix+"Outside");
                    filtersObject.put("currentStatus", "outside");
                    break;
                default:
                    titleView.setText(suffix+"Absent");
                    filtersObject.put("absent", true);
                    break;
            }
            // With no shiftId, no shiftIds filter is sent, so records of every shift match.
            if(shiftId!= null){
                JSONArray shiftIds =  new JSONArray();
                shiftIds.put(shiftId);
                filtersObject.put("shiftIds",shiftIds);
            }
            params.put("filters",filtersObject);

            params.put("forDate", forDate);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // organisationId is the organisation selected in the drawer (CURRENT_ORG_ID), read in onCreate.
        String url = ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl() + "/attendanceManagement/v2/organisations/" + organisationId + "/attendance-data/fetch";
        // The callback captures shiftId and forDate so the retry dialog can resend the same
        // request.
        ApiClient.getInstance(this).postJson(url, params, (ApiResult result) -> onAttendanceResponse(shiftId, forDate, result));
    }


    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }


    /**
     * Passing false hides both views for loading. Passing true shows the list when the adapter has
     * items, or else shows the empty view and hides the list.
     */
    public void updateListVisibility(boolean itemsUpdated) {
        adapter.notifyDataSetChanged();
        if(itemsUpdated){
            if(adapter.getItemCount()!=0){
                emptyLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                return;
            }else{
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }else{
            emptyLayout.setVisibility(View.GONE);
        }
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard_shift_data);

        // The stored organisation id is a string and is parsed here. A non-numeric value throws
        // NumberFormatException before the layout views are looked up.
        this.organisationId = Integer.parseInt(ConfigStore.getInstance(this).getCurrentOrgId());

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        recyclerView = (RecyclerView) findViewById(R.id.userList);

        emptyLayout = (LinearLayout) findViewById(R.id.empty);

        emptyTextView = (TextView) findViewById(R.id.emptyText);

        loadingView = findViewById(R.id.loading);

        items = new ArrayList<>();

        this.setSupportActionBar(toolbar);
        try {
            // The toolbar's own title is blanked because fetchAttendance writes the visible title
            // into the toolTitle view.
            this.getSupportActionBar().setTitle("");
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);


        titleView = findViewById(R.id.toolTitle);
        titleView.setTypeface(AppUtils.mediumTypeface);

        emptyTextView.setTypeface(AppUtils.mediumTypeface);

        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        // The same type extra goes to the adapter, so the rows can be shown to match the chosen
        // category.
        adapter = new AttendanceAdapter(this, this.items, getIntent().getExtras().getString("type"));
        layoutManager = new LinearLayoutManager(this);


        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);


        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.line_divider));
        recyclerView.addItemDecoration(divider);
        // shiftId is passed only when the extra is present, else null. forDate falls back to today
        // formatted as yyyy-MM-dd, for example 2024-03-07.
        fetchAttendance(getIntent().hasExtra("shiftId")?getIntent().getExtras().getInt("shiftId"):null, getIntent().getExtras().getString("forDate", AppUtils.formatDate(new Date(), "yyyy-MM-dd")));

    }
}
