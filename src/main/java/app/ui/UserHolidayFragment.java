/*
 * Shows the signed-in user's holidays grouped by cycle. It fetches the holiday list, fills a
 * spinner with the cycles, and lists the chosen cycle's holidays with a header row before each
 * year. Withdraw and apply actions from the adapter go through a yes/no dialog, then a PUT or
 * POST, and a successful call runs reload(), which clears the list and fetches again.
 * selectedCycleId outlives reloads, so the same cycle is shown again after each refresh. A failure
 * with no JSON body offers a retry dialog; any other failure shows the body's message.
 */
package app.ui;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;
import app.adapter.HolidayAdapter;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;
import app.model.Holiday;
import app.model.LeaveCycle2;
import app.model.UserAccount;
import app.session.SessionManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;
import com.renvinia.smartaccess.Activities.LeaveRequestActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * HolidayAdapter calls back into onWithdraw, onApply and onCardClick through the listener
 * interface.
 */
public class UserHolidayFragment extends Fragment implements HolidayAdapter.HolidayActionListener {
    private static final String TAG = UserHolidayFragment.class.getSimpleName();
    private RecyclerView holidayRecycler;
    private View loadingView, emptyView, progressView;
    private CardView holidaysCardView;
    private TextView totalBalanceText;
    private TextView holidaysUsedText;

    private ArrayList<Holiday> holidays = new ArrayList<>();
    /**
     * The adapter is given this same list object, so it must be cleared and refilled in place and
     * followed by notifyDataSetChanged, never reassigned.
     */
    private HolidayAdapter holidayAdapter = new HolidayAdapter(holidays, this);
    private int organisationId, userId;

    /**
     * Request code for LeaveRequestActivity; onActivityResult compares against it before
     * reloading.
     */
    private static final int APPLY_HOLIDAY_REQUEST = 5;
    private ArrayList<LeaveCycle2> holidayCycles;
    AppCompatSpinner cycleSpinner;
    /**
     * cycleLabels and cycleIds are parallel lists indexed by spinner position, and cycleLabels is
     * the spinner adapter's backing list.
     */
    ArrayList<String> cycleLabels = new ArrayList<>();
    ArrayList<Integer> cycleIds = new ArrayList<>();
    ArrayAdapter<String> cycleAdapter;

    /**
     * -1 means no cycle has been shown yet, so the first load falls back to the first cycle;
     * showCycle sets it on every display.
     */
    private int selectedCycleId = -1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed LeaveRequestActivity leaves the list as it is.
        if (requestCode == APPLY_HOLIDAY_REQUEST && resultCode == Activity.RESULT_OK) {
            reload();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_holiday, container, false);
        setHasOptionsMenu(true);

        cycleSpinner = rootView.findViewById(R.id.holidayCycleSpinner);
        loadingView = rootView.findViewById(R.id.loading);

        totalBalanceText = rootView.findViewById(R.id.total_balance);
        holidaysUsedText = rootView.findViewById(R.id.holiday_used);

        holidaysCardView = rootView.findViewById(R.id.holidaysCardView);

        emptyView = rootView.findViewById(R.id.empty);
        progressView = rootView.findViewById(R.id.progressSpinner);

        holidayRecycler = rootView.findViewById(R.id.holidayList);
        holidayRecycler.setAdapter(holidayAdapter);

        holidayCycles = new ArrayList<>();
        // The adapter wraps cycleLabels directly, so refilling that list and calling
        // notifyDataSetChanged updates the spinner.
        cycleAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, cycleLabels);
        cycleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cycleSpinner.setAdapter(cycleAdapter);

        // The list, balance card and spinner stay hidden until a fetch returns at least one cycle.
        holidayRecycler.setVisibility(View.GONE);
        holidaysCardView.setVisibility(View.GONE);
        cycleSpinner.setVisibility(View.GONE);

        cycleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is mapped to a cycle id through cycleIds, then matched
                // against holidayCycles; with ids [7, 9], position 1 shows the cycle whose id is
                // 9.
                for (LeaveCycle2 leaveCycle : holidayCycles) {
                    if (leaveCycle.getCycleId() == cycleIds.get(position)) {
                        showCycle(leaveCycle);
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The org and user ids read here are built into every request URL below.
        UserAccount user = SessionManager.getInstance().getUserAccount().getValue();
        organisationId = user.getOrgId();
        userId = user.getUserInfo().getOrgUserId();

        reload();
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.view).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clearing and notifying before the fetch removes stale rows while the request is in flight.
     */
    private void reload() {
        holidays.clear();
        holidayAdapter.notifyDataSetChanged();
        fetchHolidays();
    }

    @Override
    public void onWithdraw(Holiday holiday) {
        // The negative button has no listener and only dismisses; yes runs the withdrawal.
        new AlertDialog.Builder(getActivity()).setTitle("Withdraw holiday request").setMessage("Are you sure?").setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, (dialog, which) -> onCancelConfirmed(holiday, dialog, which)).show();
    }

    @Override
    public void onCardClick(Holiday holiday) {
        // The editor activity's result returns to onActivityResult under APPLY_HOLIDAY_REQUEST.
        Intent intent = new Intent(getActivity(), LeaveRequestActivity.class);
        intent.putExtra("role", "end_user");
        intent.putExtra("organisationId", organisationId);
        intent.putExtra("type", "holiday");
        intent.putExtra("holiday", holiday);
        startActivityForResult(intent, APPLY_HOLIDAY_REQUEST);
    }

    @Override
    public void onApply(Holiday holiday) {
        new AlertDialog.Builder(getActivity()).setTitle("Request holiday").setMessage("Are you sure?").setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, (dialog, which) -> onApplyConfirmed(holiday, dialog, which)).show();
    }

    private void onCancelConfirmed(Holiday holiday, DialogInterface dialog, int which) {
        cancelHoliday(holiday);
    }

    private void cancelHoliday(Holiday holiday) {
        // The progress view stays visible until onCancelResult hides it.
        setLoading(true);
        // Withdrawal addresses the user's holiday record by getId(), while applying uses
        // getHolidayId().
        final String url = ConfigStore.getInstance(getActivity()).getBaseApiUrl() + "/leaveManagement/v2/organisations/" + organisationId + "/users/" + userId + "/holiday/" + holiday.getId() + "/processAppliedHoliday";
        final JSONObject json = new JSONObject();
        try {
            json.put("userHolidayId", holiday.getId());
            json.put("status", "cancelled");
        } catch (JSONException ignored) {

        }
        // The holiday is captured so a connectivity retry can resend the same withdrawal.
        ApiClient.getInstance(getActivity()).putJson(url, json, (result) -> onCancelResult(holiday, result));
    }

    private void retryCancel(Holiday holiday) {
        cancelHoliday(holiday);
    }

    private void onCancelResult(Holiday holiday, ApiResult result) {
        setLoading(false);
        if (result.isSuccess()) {
            reload();
            // The callback can arrive after the fragment is detached, so the snackbar is skipped
            // then; an IllegalArgumentException while building it is swallowed and the reload
            // still stands.
            if (getActivity() != null & getView() != null) {
                try {
                    new SnackbarFactory().createCheckedSnackbar(getActivity(), getView(), "Successfully withdrew holiday").show();
                } catch (IllegalArgumentException e) {
                }
            }
        } else {
            if (getActivity() != null && getView() != null) {
                // A result with no JSON body counts as a connectivity failure, and the dialog's
                // retry reruns cancelHoliday.
                if (result.getJson() == null) {
                    NoConnectivityDialogs.showInDialog(getActivity(), () -> retryCancel(holiday));
                } else {
                    // The Exception only carries the server's message text into the dialog.
                    Exception e = new Exception(result.getJson().optString("message"));
                    new AlertDialog.Builder(getActivity()).setTitle("Error").setMessage(e.getMessage()).setPositiveButton(android.R.string.ok, null).show();
                }
            }
        }
    }

    private void onApplyConfirmed(Holiday holiday, DialogInterface dialog, int which) {
        applyHoliday(holiday);
    }

    private void applyHoliday(Holiday holiday) {
        setLoading(true);
        // Applying posts the holiday's id and its validFrom value as the date.
        final String url = ConfigStore.getInstance(getActivity()).getBaseApiUrl() + "/leaveManagement/v2/organisations/" + organisationId + "/users/" + userId + "/leaves/discretionaryHolidays";
        final JSONObject json = new JSONObject();
        try {
            json.put("holidayId", holiday.getHolidayId());
            json.put("date", holiday.getValidFrom());
        } catch (JSONException ignored) {

        }
        // The holiday is captured so retryApply can resend the same request.
        ApiClient.getInstance(getActivity()).postJson(url, json, (result) -> onApplyResult(holiday, result));
    }

    private void retryApply(Holiday holiday) {
        applyHoliday(holiday);
    }

    private void onApplyResult(Holiday holiday, ApiResult result) {
        setLoading(false);
        if (result.isSuccess()) {
            reload();
            if (getActivity() != null & getView() != null) {
                try {
                    new SnackbarFactory().createCheckedSnackbar(getActivity(), getView(), "Successfully applied for holiday").show();
                } catch (IllegalArgumentException e) {
                }
            }
        } else {
            if (getActivity() != null && getView() != null) {
                if (result.getJson() == null) {
                    NoConnectivityDialogs.showInDialog(getActivity(), () -> retryApply(holiday));
                } else {
                    // The raw error body is logged before its message is shown.
                    Log.d(TAG, result.getJson().toString());
                    Exception e = new Exception(result.getJson().optString("message"));
                    new AlertDialog.Builder(getActivity()).setTitle("Error").setMessage(e.getMessage()).setPositiveButton(android.R.string.ok, null).show();
                }
            }
        }
    }

    // Fills the list with the cycle's holidays, inserting a year header whenever the year changes
    private void showCycle(LeaveCycle2 cycle) {
        // Recording the id lets onHolidayListResult reselect this cycle after a reload.
        selectedCycleId = cycle.getCycleId();
        // Appending "" turns the numbers into strings, so setText doesn't treat them as resource
        // ids.
        totalBalanceText.setText(cycle.getAssigned() + "");
        holidaysUsedText.setText(cycle.getUsed() + "");
        holidays.clear();
        if (cycle.getHolidays().size() > 0) {
            // The first four characters of validFrom are taken as the year. A header is added only
            // when the year differs from the previous row's, so years Y1, Y1, Y2 give five rows:
            // header Y1, two holidays, header Y2, one holiday. An unsorted list can repeat a
            // header.
            String currentYear = cycle.getHolidays().get(0).getValidFrom().substring(0, 4);
            // A Holiday built from the year string alone serves as the header row.
            holidays.add(new Holiday(currentYear));
            for (Holiday holiday : cycle.getHolidays()) {
                String year = holiday.getValidFrom().substring(0, 4);
                if (currentYear.equals(year)) {
                    holidays.add(holiday);
                } else {
                    currentYear = holiday.getValidFrom().substring(0, 4);
                    holidays.add(new Holiday(currentYear));
                    holidays.add(holiday);
                }
            }
        }
        holidayAdapter.notifyDataSetChanged();
        // Any cycle with holidays yields at least one header plus one holiday, so this is empty
        // only for a cycle with no holidays.
        if (holidays.size() > 0) {
            emptyView.setVisibility(View.GONE);
            holidayRecycler.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            holidayRecycler.setVisibility(View.GONE);
        }
    }


    private void fetchHolidays() {
        // loadingView is hidden again at the start of onHolidayListResult.
        loadingView.setVisibility(View.VISIBLE);
        final String url = ConfigStore.getInstance(getActivity()).getBaseApiUrl() + "/leaveManagement/v2/organisations/" + organisationId + "/users/" + userId + "/holidayList";
        ApiClient.getInstance(getActivity()).getUrl(url, this::onHolidayListResult);
    }

    private void onHolidayListResult(ApiResult result) {
        loadingView.setVisibility(View.GONE);
        if (result.isSuccess()) {
            // All three lists are cleared together so spinner positions stay aligned with cycle
            // ids.
            holidayCycles.clear();
            cycleLabels.clear();
            cycleIds.clear();
            Gson jsonMapper = new GsonBuilder().create();
            // The cycles are read from the holidayCycles array inside the response's message
            // object.
            JSONArray cycles = result.getJson().optJSONObject("message").optJSONArray("holidayCycles");
            for (int i = 0; i < cycles.length(); i++) {
                // Each array element is turned back into a JSON string and parsed by Gson into a
                // LeaveCycle2.
                LeaveCycle2 cycle = jsonMapper.fromJson(cycles.optJSONObject(i).toString(), LeaveCycle2.class);
                holidayCycles.add(cycle);
                cycleLabels.add(cycle.getCycleName());
                cycleIds.add(cycle.getCycleId());
            }
            if (holidayCycles.size() > 0) {
                emptyView.setVisibility(View.GONE);
                holidayRecycler.setVisibility(View.VISIBLE);
                holidaysCardView.setVisibility(View.VISIBLE);
                cycleSpinner.setVisibility(View.VISIBLE);
                // If no cycle still has the saved id, showCycle isn't called and the list keeps
                // its current contents, which are empty after reload().
                if (selectedCycleId > -1) {
                    for (LeaveCycle2 cycle : holidayCycles) {
                        if (selectedCycleId == cycle.getCycleId()) {
                            showCycle(cycle);
                            break;
                        }
                    }
                } else {
                    showCycle(holidayCycles.get(0));
                }
                // The spinner is notified only after the parallel lists are fully refilled.
                cycleAdapter.notifyDataSetChanged();
                // The list is empty when the shown cycle has no holidays, so the empty view is
                // chosen from holidays rather than from the cycle count.
                if (holidays.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    holidayRecycler.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    holidayRecycler.setVisibility(View.GONE);
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                holidayRecycler.setVisibility(View.GONE);
                holidaysCardView.setVisibility(View.GONE);
                cycleSpinner.setVisibility(View.GONE);
            }
        } else {
            if (getActivity() != null && getView() != null) {
                if (result.getJson() == null) {
                    // Retrying calls fetchHolidays directly, without the clear that reload() does.
                    NoConnectivityDialogs.showInFragment(UserHolidayFragment.this, () -> fetchHolidays());
                } else {
                    Exception e = new Exception(result.getJson().optString("message"));
                    try {
                        new SnackbarFactory().createWarningSnackbar(getActivity(), getView(), e.getMessage()).show();
                    } catch (IllegalArgumentException ex) {
                    }
                }
            }
        }
    }

    /**
     * Only progressView, the overlay for apply and withdraw, is toggled here; the list fetch uses
     * loadingView.
     */
    private void setLoading(final boolean isLoading) {
        if (isLoading) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
        }
    }
}
