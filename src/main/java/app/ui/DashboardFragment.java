/*
 * Shows organisation totals and, when the attendance module is enabled, per-shift attendance for
 * today or the previous day. Loading starts from the observed user account: onOrganisationUpdated
 * sets adminFeatureEnabled, then loadDashboard sends the statistics request and, if enabled, the
 * attendance request. Their callbacks fill the count views and the two attendance arrays.
 * showAttendance turns the array chosen in the spinner into ShiftInfo items in attendanceRecords,
 * the list the adapter displays. Tapping an item opens DashboardShiftData with the shift, type and
 * date.
 */
package app.ui;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;
import app.adapter.ShiftDashboardAdapter;
import app.session.SessionManager;
import com.google.gson.Gson;
import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;
import app.model.Shift;
import app.model.ShiftInfo;
import app.model.UserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;
import com.renvinia.smartaccess.Activities.DashboardShiftData;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment implements Observer, ShiftDashboardAdapter.AttendanceClickListener {
    private final String title = "Dashboard";
    private int organisationId;
    private TextView usersCountView, barriersCountView;
    private TextView usersLabel, barriersLabel;
    private LinearLayout attendanceLayout, mainLayout;
    private RecyclerView shiftsList;
    private AppCompatSpinner daySelector;

    /**
     * Holds the forToday flag passed to showAttendance, so true means today's data is shown;
     * onAttendanceClick reads it to pick the date.
     */
    private boolean showingPreviousDay;

    private View loadingView;
    private View totalLayout;

    /**
     * Kept so that switching the spinner re-renders from these arrays without a new request.
     */
    JSONArray todayAttendance, previousDayAttendance;
    /**
     * The same list instance the adapter was given, so it is cleared and refilled in place, never
     * replaced.
     */
    private ArrayList<ShiftInfo> attendanceRecords = new ArrayList<>();
    private UserAccount organisation;
    private LinearLayoutManager layoutManager;
    private int siteId;

    private ShiftDashboardAdapter shiftsAdapter;

    /**
     * Mirrors the attendance module's enabled state; it decides whether the attendance request is
     * sent and which response ends the loading state.
     */
    private boolean adminFeatureEnabled = false;

    /**
     * The isAdmin flag decides whether the totals panel is shown.
     */
    public static DashboardFragment newInstance(boolean isAdmin, int siteId) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isAdmin", isAdmin);
        bundle.putInt("siteId", siteId);
        fragment.setArguments(bundle);
        // Both values go into the arguments Bundle; siteId is also kept in the field.
        fragment.siteId = siteId;
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // Paired with deleteObserver in onDestroy.
        AppUtils.configService.addObserver(this);
        // The organisation selected in the drawer, as stored under CURRENT_ORG_ID.
        organisationId = Integer.parseInt(ConfigStore.getInstance(getContext()).getCurrentOrgId());

        barriersLabel = (TextView) view.findViewById(R.id.tvTotalBarriers);
        usersLabel = (TextView) view.findViewById(R.id.tvTotalUsers);
        barriersCountView = (TextView) view.findViewById(R.id.tvTotalBarriersCount);
        usersCountView = (TextView) view.findViewById(R.id.tvTotalUsersCount);
        shiftsList = (RecyclerView) view.findViewById(R.id.shiftsList);
        mainLayout = view.findViewById(R.id.main);
        loadingView = view.findViewById(R.id.loading);
        daySelector = view.findViewById(R.id.attendanceDaySelector);
        totalLayout = view.findViewById(R.id.totalLayout);
        attendanceLayout = (LinearLayout) view.findViewById(R.id.attendanceLayout);

        barriersLabel.setTypeface(AppUtils.mediumTypeface);
        usersLabel.setTypeface(AppUtils.mediumTypeface);
        barriersCountView.setTypeface(AppUtils.mediumTypeface);
        usersCountView.setTypeface(AppUtils.mediumTypeface);

        // Bound to the view lifecycle; each account value runs onOrganisationUpdated, which is
        // what triggers the first load.
        SessionManager.getInstance().getUserAccount().observe(getViewLifecycleOwner(), this::onOrganisationUpdated);
        // The adapter shares attendanceRecords and reports taps back through onAttendanceClick.
        shiftsAdapter = new ShiftDashboardAdapter(getContext(), attendanceRecords);

        shiftsAdapter.setListener(this);

        layoutManager = new LinearLayoutManager(getContext());

        shiftsList.setLayoutManager(layoutManager);
        shiftsList.setItemAnimator(new DefaultItemAnimator());
        shiftsList.setAdapter(shiftsAdapter);

        String[] attendanceDays = new String[]{"Today's Attendance", "Yesterday's Attendance"};
        // Position 0 is today and 1 the previous day; the selected row is drawn in the bold
        // typeface.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.large_simple_spinner_item, attendanceDays) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = ((TextView) view);
                tv.setTypeface(AppUtils.boldTypeface);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySelector.setAdapter(adapter);
        daySelector.setSelection(0);

        daySelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only position 0 counts as today; any other position shows the previous day.
                showAttendance(position == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        final boolean isAdmin = getArguments().getBoolean("isAdmin");
        // The argument wins when present; the field value set by newInstance is only the fallback.
        siteId = getArguments().getInt("siteId", siteId);
        totalLayout.setVisibility(isAdmin ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from configService so the shared service no longer refers to this fragment
        // after destruction.
        AppUtils.configService.deleteObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {

    }

    private void resetAndReload() {
        // The cleared list is not shown as empty until showAttendance calls notifyDataSetChanged.
        attendanceRecords.clear();
        loadDashboard();
    }

    @Override
    public void onAttendanceClick(Shift shift, String type) {
        // Open dashboard activity to view attendance data
        Intent attendanceData = new Intent(getContext(), DashboardShiftData.class);
        attendanceData.putExtra("type", type);
        // A null shift sends only type and date, without shiftId or shiftName.
        if (shift != null) {
            attendanceData.putExtra("shiftId", shift.getId());
            attendanceData.putExtra("shiftName", shift.getShiftName());
        }
        // With showingPreviousDay true (today shown) the date is now; otherwise it is now minus
        // 86,400,000 ms (24*60*60*1000), one day earlier, formatted as year-month-day.
        String forDate = AppUtils.formatDate(showingPreviousDay ? new Date() :
                new Date(System.currentTimeMillis() - (24 * 60 * 60 * 1000)), "yyyy-MM-dd");

        attendanceData.putExtra("forDate", forDate);
        getContext().startActivity(attendanceData);
    }

    public void showAttendance(boolean forToday) {
        this.showingPreviousDay = forToday;
        Gson mapper = new Gson();
        // Shows nothing until a successful attendance response fills the matching array, since both
        // stay null until then.
        attendanceRecords.clear();
        try {

            if (forToday) {
                // Each element is serialised back to JSON text and parsed by Gson into a
                // ShiftInfo.
                for (int i = 0; todayAttendance != null && i < todayAttendance.length(); i++) {
                    ShiftInfo shiftInfo = mapper.fromJson(todayAttendance.get(i).toString(), ShiftInfo.class);
                    attendanceRecords.add(shiftInfo);
                }
            } else {
                for (int i = 0; previousDayAttendance != null && i < previousDayAttendance.length(); i++) {
                    ShiftInfo shiftInfo = mapper.fromJson(previousDayAttendance.get(i).toString(), ShiftInfo.class);
                    attendanceRecords.add(shiftInfo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        shiftsAdapter.notifyDataSetChanged();
    }

    /**
     * Statistics are always requested; attendance only when the feature is enabled. The attendance
     * response, or the statistics response when attendance is disabled, hides the loading view and
     * shows the main layout.
     */
    public void loadDashboard() {
        // Loading view on and main layout off until a response arrives.
        setLoadingVisibility(true);
        setMainVisibility(false);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nHistoryRecords", 10);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Skipped when the module is off, which leaves onStatisticsResponse to end the loading
        // state.
        if (adminFeatureEnabled) {
            String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/attendanceManagement/v2/organisations/" + organisationId + "/dashboard-data/forAdmin";
            ApiClient.getInstance(getContext()).getUrl(url, apiResponse -> onAttendanceResponse(apiResponse));
        }

        String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/organisationManagement/v2/organisations/" + organisationId + "/statistics";
        JSONObject requestBody = new JSONObject();
        try {
            // The body limits statistics to this page's site; for example siteId 7 gives
            // {"sites":[7]}.
            requestBody.put("sites", new JSONArray().put(siteId));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        ApiClient.getInstance(getContext()).postJson(url, requestBody, apiResponse -> onStatisticsResponse(apiResponse));
    }

    public void setMainVisibility(boolean mainVisibility) {
        mainLayout.setVisibility(mainVisibility ? View.VISIBLE : View.GONE);
    }

    public void setLoadingVisibility(boolean visibility) {
        loadingView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public void onOrganisationUpdated(UserAccount organisation) {
        Log.i("Dashboard", "updateOrganisation called::::: " + adminFeatureEnabled);
        // A null account skips the feature check but still reloads, using the previous
        // adminFeatureEnabled.
        if (organisation != null) {
            this.organisation = organisation;
            // Without features, the flag and the attendance views keep their current state.
            if (this.organisation.getFeatures() != null) {
                this.adminFeatureEnabled = this.organisation.getFeatures().getAttendanceModule().getEnabledState();
                Log.i("Dashboard", "feature::::: " + adminFeatureEnabled);
                attendanceLayout.setVisibility((adminFeatureEnabled) ? View.VISIBLE : View.GONE);
                shiftsList.setVisibility((adminFeatureEnabled) ? View.VISIBLE : View.GONE);
            }
        }
        resetAndReload();
    }

    /**
     * Retry from the no-connectivity dialog reloads the whole dashboard, both requests, not just
     * attendance.
     */
    private void retryLoadAttendance() {
        loadDashboard();
    }

    private void onAttendanceResponse(ApiResult apiResponse) {
        // Loading ends on either outcome, but the main layout is shown only on success.
        setLoadingVisibility(false);
        if (apiResponse.isSuccess()) {
            setMainVisibility(true);
            try {
                JSONObject message = apiResponse.getJson().optJSONObject("message");
                // Both arrays are replaced together, then the spinner's current choice is
                // rendered, so a reload keeps the chosen day.
                todayAttendance = message.getJSONArray("todayAttendanceData");
                previousDayAttendance = message.getJSONArray("previousDayAttendanceData");
                showAttendance(daySelector.getSelectedItemPosition() == 0);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            // A reply arriving after the view is gone is ignored, since the dialog and the
            // snackbar need a context and a view.
            if (getContext() == null || getView() == null) {
                return;
            }

            // A missing JSON body is treated as lost connectivity and offers a retry; otherwise
            // the server's message string is shown.
            if (apiResponse.getJson() == null) {
                NoConnectivityDialogs.showInFragment(this, this::retryLoadAttendance);
                return;
            }
            Exception e = new Exception(apiResponse.getJson().optString("message"));

            try {
                // An IllegalArgumentException from building or showing the snackbar is swallowed,
                // so a failed warning cannot crash the screen.
                new SnackbarFactory().createWarningSnackbar(getContext(), getView(), e.getMessage()).show();
            } catch (IllegalArgumentException err) {
            }
        }
    }

    /**
     * Like retryLoadAttendance, this repeats both requests through loadDashboard.
     */
    private void retryLoadStatistics() {
        loadDashboard();
    }

    private void onStatisticsResponse(ApiResult apiResponse) {
        // Without the attendance module this is the only response, so it ends loading; with the
        // module, onAttendanceResponse does that.
        if (!adminFeatureEnabled) {
            setLoadingVisibility(false);
            setMainVisibility(true);
        }

        if (apiResponse.isSuccess()) {
            JSONObject message = apiResponse.getJson().optJSONObject("message");
            try {
                // Converted to String first because TextView.setText(int) would treat the number
                // as a resource id.
                barriersCountView.setText(((message.getJSONObject("statistics").getInt("totalAccessPoints") + "")));
                usersCountView.setText(((message.getJSONObject("statistics").getInt("totalUsers") + "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } else {

            // Same failure handling as onAttendanceResponse, with retryLoadStatistics as the retry
            // action.
            if (getContext() == null || getView() == null) {
                return;
            }

            if (apiResponse.getJson() == null) {
                NoConnectivityDialogs.showInFragment(this, this::retryLoadStatistics);
                return;
            }
            Exception e = new Exception(apiResponse.getJson().optString("message"));

            try {
                new SnackbarFactory().createWarningSnackbar(getContext(), getView(), e.getMessage()).show();
            } catch (IllegalArgumentException err) {
            }
        }
    }
}
