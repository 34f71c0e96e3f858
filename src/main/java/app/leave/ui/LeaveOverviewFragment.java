/*
 * Shows the leave balances of one leave cycle as an expandable list and lets the user apply for
 * leave through a dialog. The fragment is created with a list of cycles, shows the first one, and
 * redraws from whichever cycle is later passed in. populateLeaveSummary rebuilds the list rows and
 * decides whether the apply button shows. The apply dialog collects leave type, duration, dates
 * and reason, checks them, and posts a JSON request using organisation and user ids that the
 * session observer fills in. The response either dismisses the dialog and notifies the listener,
 * offers a retry when no JSON came back, or shows the server's message.
 */
package app.leave.ui;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.pelnetro.smartaccess.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.LeaveBalance;
import app.model.LeaveCycle;
import app.model.LeaveType;
import app.model.UserAccount;

import app.main.AppUtils;
import app.main.NoConnectivityDialogs;
import app.main.SnackbarFactory;

import app.session.SessionManager;

public class LeaveOverviewFragment extends Fragment {

	/**
	 * Set by every newInstance call and returned by getInstance, so it refers to whichever
	 * fragment was created last, not to the one on screen.
	 */
	private static LeaveOverviewFragment instance;
	private ExpandableListView leaveListView;

	private BaseExpandableListAdapter listAdapter;
	private List<LeaveCycle> leaveSummaries;
	/**
	 * Row data for the SimpleExpandableListAdapter: one map per leave keyed "LEAVE_NAME", and a
	 * parallel list of three child maps per leave. Both lists are cleared and refilled in place,
	 * because the adapter keeps these same list objects.
	 */
	private List<Map<String, String>> groupData = new ArrayList<Map<String,String>>();
	private List<List <Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

	/**
	 * The cycle currently shown; its start and end dates also bound the date pickers.
	 */
	private LeaveCycle leaveData;

	private MaterialButton applyButton;

	private EditText startDateInput;
	private EditText endDateInput;
	/**
	 * Dates picked in the open dialog. Both are reset to null each time the dialog opens, and null
	 * means not yet chosen.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * Only meaningful inside populateLeaveSummary, which recomputes it on every call before
	 * setting the apply button's visibility.
	 */
	private boolean canApply = false;
	private LinearLayout emptyView;
	private LeaveAppliedListener appliedListener;
	/**
	 * Held so that Cancel and a successful submit can dismiss it; each opening of the form
	 * replaces it.
	 */
	private Dialog dialog;
	/**
	 * Both stay 0 until the session observer delivers a user account, and both are placed in the
	 * submit URL.
	 */
	private int organisationId;
	private int userId;

	public LeaveOverviewFragment() {
		// Required empty public constructor
	}

	private void onCancelClicked(View view) {
		this.dialog.dismiss();
	}

	private void onStartDateClicked(View view) {
		showDatePicker(true);
	}

	private void onStartDateLayoutClicked(View view) {
		showDatePicker(true);
	}

	private void onEndDateClicked(View view) {
		showDatePicker(false);
	}

	private void onEndDateLayoutClicked(View view) {
		showDatePicker(false);
	}

	private void onApplyLeaveClicked(List<LeaveBalance> leaves, View view) {
		showApplyLeaveDialog(leaves);
	}

	/**
	 * Validates the form in order and stops at the first problem, which is shown in an alert
	 * instead of sending anything. Duration position 0 is full day and needs start, end and
	 * reason; position 1 is half day and needs one date and a reason, with first or second half
	 * taken from the radio group.
	 */
	private void submitLeaveForm(AppCompatSpinner leaveSelector, AppCompatSpinner durationSelector,
			EditText reasonEditText, RadioGroup halfDaySelector, List<LeaveBalance> leaves, View view) {
		if (getActivity() != null) {
			AppUtils.hideKeyboard(getActivity());
		}
		Exception exception = null;
		boolean isFullDay = false;
		boolean isFirstHalf = false;

		// Position 0 is the disabled hint entry, so anything below 1 means no real leave type has
		// been chosen.
		if(leaveSelector.getSelectedItemPosition() < 1) {
			exception = new Exception("Please select leave type");
		} else if(durationSelector.getSelectedItemPosition() < 0) {
			exception = new Exception("Please select duration");
		} else if(durationSelector.getSelectedItemPosition() == 0) {
			isFullDay = true;
			if (startDate == null) {
				exception = new Exception("Please select start date");
			} else if (endDate == null) {
				exception = new Exception("Please select end date");
			} else if (reasonEditText.getText() == null || reasonEditText.getText().toString().equals("")) {
				exception = new Exception("Please enter reason for leave");
			}
		} else if(durationSelector.getSelectedItemPosition() == 1) {
			isFirstHalf = halfDaySelector.getCheckedRadioButtonId() == R.id.firstHalf;
			if (startDate == null) {
				exception = new Exception("Please select date");
			} else if (reasonEditText.getText() == null || reasonEditText.getText().toString().equals("")) {
				exception = new Exception("Please enter reason for leave");
			}
		}

		if (exception == null) {
			// The spinner's item id equals its position, and position 0 is the hint, so the list
			// index is one less: position 2 picks leaves.get(1).
			LeaveBalance leave = leaves.get((int) leaveSelector.getSelectedItemId() - 1);
			if (isFullDay) {
				submitLeaveRequest(leave.getLeave(), true, false, startDate, endDate, reasonEditText.getText().toString());
			} else {
				// A half day is a single day, so the start date is sent as both the start and the
				// end of the range.
				submitLeaveRequest(leave.getLeave(), false, isFirstHalf, startDate, startDate, reasonEditText.getText().toString());
			}
		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
			alertDialogBuilder.setTitle("Error")
					.setMessage(exception.getMessage())
					.setPositiveButton(android.R.string.ok, null)
					.show();
		}

	}

	/**
	 * Stores the picked day as startDate or endDate and writes it, formatted, into the matching
	 * field. The picker's month is zero-based, so it is incremented first: month index 0 becomes
	 * "1" in the "yyyy:M:d" string.
	 */
	private void onDateSet(boolean isStart, DatePicker datePicker, int i, int i1, int i2) {
		Date date;
		EditText inputEdit;
		if (isStart) {
			date = AppUtils.parseDate(i + ":" + (i1 + 1) + ":" + i2, "yyyy:M:d");
			startDate = date;
			inputEdit = startDateInput;
		} else {
			// The end date is set to the last second of its day, so an end date picked on the same
			// day as the start still comes after the start's midnight.
			date = AppUtils.parseDate(i + ":" + (i1 + 1) + ":" + i2 + " 23:59:59", "yyyy:M:d H:m:s");
			endDate = date;
			inputEdit = endDateInput;
		}
		inputEdit.setText(AppUtils.formatDate(date, "EEEE, dd MMM `yy"));
	}

	/**
	 * Tells the host that a leave request was accepted by the server, so it can reload its data.
	 */
	public interface LeaveAppliedListener {

		void onLeaveApplied();

	}

	/**
	 * The first cycle in the list is shown by default, so the list must hold at least one entry.
	 * It is also kept in the arguments for a recreated page. The static instance always refers to
	 * the most recently created fragment.
	 */
	public static LeaveOverviewFragment newInstance(List<LeaveCycle> leaves, LeaveAppliedListener appliedListener) {
		instance = new LeaveOverviewFragment();
		instance.leaveSummaries = leaves;
		instance.appliedListener = appliedListener;
		instance.leaveData = leaves.get(0);
		Bundle args = new Bundle();
		args.putSerializable("leaveData", instance.leaveData);
		instance.setArguments(args);
		return instance;
	}

	public static LeaveOverviewFragment getInstance() {
		return instance;
	}

	/**
	 * Builds the apply form in a new dialog and wires its inputs. The leave spinner's entries line
	 * up with the leaves list shifted by one for the hint entry, and Save passes that same list on
	 * to submitLeaveForm.
	 */
	private void showApplyLeaveDialog(List<LeaveBalance> leaves) {
		dialog = new Dialog(getContext());
		dialog.setContentView(R.layout.apply_leave);
		startDateInput = dialog.findViewById(R.id.input_start_date);
		TextInputLayout startDateInputLayout = dialog.findViewById(R.id.input_layout_start_date);
		endDateInput = dialog.findViewById(R.id.input_end_date);
		TextInputLayout endDateInputLayout = dialog.findViewById(R.id.input_layout_end_date);
		EditText editTextReason = dialog.findViewById(R.id.reason);
		Button cancelButton = dialog.findViewById(R.id.cancel);
		Button saveButton = dialog.findViewById(R.id.saveChanges);
		AppCompatSpinner leaveSelector = dialog.findViewById(R.id.leaveSelector);
		AppCompatSpinner durationSelector = dialog.findViewById(R.id.durationSelector);
		RadioGroup halfDaySelector = dialog.findViewById(R.id.halfDaySelection);

		this.startDateInput.setOnClickListener(view -> {
			onStartDateClicked(view);
		});
		startDateInputLayout.setOnClickListener(view -> {
			onStartDateLayoutClicked(view);
		});
        endDateInput.setOnClickListener(view -> {
			onEndDateClicked(view);
		});
        endDateInputLayout.setOnClickListener(view -> {
			onEndDateLayoutClicked(view);
		});

        // One extra slot for the hint at index 0; entry i shows the name of leaves.get(i - 1).
        String[] leaveNames = new String[leaves.size() + 1];
        leaveNames[0] = "---Select Leave Type---";
        for (int i = 1; i < leaveNames.length; i++) {
            leaveNames[i] = leaves.get(i - 1).getLeave().getLeaveName();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, leaveNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView mTextView = (TextView) super.getDropDownView(position, convertView, parent);
                if (position == 0) {
                    // Set the hint text color gray .
                    mTextView.setTextColor(Color.GRAY);
                } else {
                    mTextView.setTextColor(Color.BLACK);
                }
                return mTextView;
            }

            @Override
            public boolean isEnabled(int position) {
                // A disabled hint entry cannot be picked from the drop-down, so a real choice
                // always has position 1 or more.
                if (position == 0) {
                    // Disable the first item from Spinner than first Item will be use for hint.
                    return false;
                } else {
                    return true;
                }
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        leaveSelector.setAdapter(adapter);

		// The order here matches the positions that submitLeaveForm and the listener below test: 0
		// is full day and 1 is half day.
		String[] durations = new String[] {"Full day", "Half day"};
		ArrayAdapter<String> durationAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, durations) {
		};
		durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		durationSelector.setAdapter(durationAdapter);

		durationSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Full day shows both date fields; half day hides the end date, relabels the start
				// field and shows the first-half/second-half choice.
				switch (i) {
					case 0:
						startDateInputLayout.setVisibility(View.VISIBLE);
						endDateInputLayout.setVisibility(View.VISIBLE);
						startDateInputLayout.setHint(getString(R.string.start_date));
						halfDaySelector.setVisibility(View.GONE);
						break;
					case 1:
						startDateInputLayout.setVisibility(View.VISIBLE);
						endDateInputLayout.setVisibility(View.GONE);
						startDateInputLayout.setHint("Date");
						halfDaySelector.setVisibility(View.VISIBLE);
						break;
                    default:
                        startDateInputLayout.setVisibility(View.GONE);
                        endDateInputLayout.setVisibility(View.GONE);
						halfDaySelector.setVisibility(View.GONE);
                        break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				startDateInputLayout.setVisibility(View.GONE);
				endDateInputLayout.setVisibility(View.GONE);
				halfDaySelector.setVisibility(View.GONE);
			}
		});
		// Selects full day at the start so the layout matches the default duration.
		durationSelector.setSelection(0);

		cancelButton.setOnClickListener(view -> {
			onCancelClicked(view);
		});

		saveButton.setOnClickListener(view -> {
			submitLeaveForm(leaveSelector, durationSelector, editTextReason, halfDaySelector, leaves, view);
		});

		// Clears dates left over from an earlier opening of the form, so they do not carry into
		// validation or picker bounds.
		startDate = null;
		endDate = null;
		// Makes the dialog 90% of the screen width: on a display 1080 px wide, 1080 * 0.9 = 972
		// px.
		dialog.getWindow().setLayout((int) (getDisplayWidth(getActivity()) * 0.9), WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.show();
	}

	/**
	 * Returns the width in pixels of the activity's default display.
	 */
	public static int getDisplayWidth(Activity context) {
		Point size = new Point();
		context.getWindowManager().getDefaultDisplay().getSize(size);
		return size.x;
	}

	/**
	 * Opens a date picker on today's date, limited to the shown cycle's date range. When the other
	 * end of the range has already been picked, it narrows the limit further, so a start cannot
	 * come after the chosen end and an end cannot come before the chosen start.
	 */
	private void showDatePicker(boolean isStart) {

		final Calendar c = Calendar.getInstance();
		DatePickerDialog datePicker = new DatePickerDialog(
				getContext(),
				(datePicker1, i, i1, i2) -> {
					onDateSet(isStart, datePicker1, i, i1, i2);
				},
				c.get(Calendar.YEAR),
				c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH)
		);
		// Cycle dates arrive as "yyyy-MM-dd" strings.
		Date maxDate = AppUtils.parseDate(leaveData.getEndDate(), "yyyy-MM-dd");
		Date minDate = AppUtils.parseDate(leaveData.getStartDate(), "yyyy-MM-dd");

		Log.d("ContentValues", "openDatePicker MAX DATE " + maxDate);
		Log.d("ContentValues", "openDatePicker MIN DATE " + minDate);
		if (isStart && endDate != null) {
			maxDate = endDate;
		} else if (!isStart && startDate != null){
			minDate = startDate;
		}

		datePicker.getDatePicker().setMaxDate(maxDate.getTime());
		datePicker.getDatePicker().setMinDate(minDate.getTime());
		datePicker.show();
	}

	/**
	 * Switches the fragment to another cycle and redraws the list and apply button at once, so the
	 * views must already exist.
	 */
	public void setLeaveData(LeaveCycle leaves) {
		this.leaveData = leaves;
		populateLeaveSummary();
	}

	/**
	 * Rebuilds the rows from leaveData and recomputes whether applying is allowed. Applying is
	 * blocked when the cycle reports its end of cycle as completed, when it has no leaves, or when
	 * none of its leaves qualify; otherwise the apply button opens the form with only the
	 * qualifying leaves.
	 */
	private void populateLeaveSummary() {
		groupData.clear();
		childData.clear();
		// A cycle whose applicable year is not set has no leaves: it shows as empty.
		List<LeaveBalance> balances = leaveData.getLeaves() != null ? leaveData.getLeaves() : new ArrayList<>();

		for (LeaveBalance leaveBalance : balances) {

			// Each leave gives one group row with its name and three child rows for its assigned,
			// used and balance counts.
			Map<String, String> curGroupMap = new HashMap<String,String>();
			groupData.add(curGroupMap);
			curGroupMap.put("LEAVE_NAME", leaveBalance.getLeave().getLeaveName());

			List<Map<String, String>> children = new ArrayList<Map<String, String>>();

			Map<String, String> curChildMap = new HashMap<String,String>();
			children.add(curChildMap);
			curChildMap.put("LEAVE_SUMMARY", "Assigned");
			curChildMap.put("LEAVE_SUMMARY_COUNT", leaveBalance.getAssigned() + "");

			curChildMap = new HashMap<String,String>();
			children.add(curChildMap);
			curChildMap.put("LEAVE_SUMMARY", "Used");
			curChildMap.put("LEAVE_SUMMARY_COUNT", leaveBalance.getUsed() + "");

			curChildMap = new HashMap<String,String>();
			children.add(curChildMap);
			curChildMap.put("LEAVE_SUMMARY", "Balance");
			curChildMap.put("LEAVE_SUMMARY_COUNT",  leaveBalance.getBalance() + "");

			childData.add(children);
		}

		// The rows were changed inside the adapter's own lists, so the adapter only needs
		// notifying to redraw.
		listAdapter.notifyDataSetChanged();
		if(leaveData.isEocCompleted()) {
			canApply = false;
		} else {
			canApply = true;
		}
		if(balances.size() == 0) {
			leaveListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			canApply = false;
		}
		else {
			leaveListView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			// Only leaves with an assigned count or unpaid leaves can be applied for
			final List<LeaveBalance> leaves = new ArrayList<>();
			for (LeaveBalance leave : balances) {
				if (leave.getAssigned() > 0 || !leave.getLeave().isPaid()) {
					leaves.add(leave);
				}
			}
			// The click listener is set only when there is something to apply for; otherwise the
			// button is hidden below.
			if (leaves.size() > 0) {
				applyButton.setOnClickListener(view -> {
					onApplyLeaveClicked(leaves, view);
				});
			} else {
				canApply = false;
			}
		}
		// The button is hidden rather than disabled, so a cycle that does not allow applying shows
		// no apply option at all.
		if(canApply) {
			applyButton.setVisibility(View.VISIBLE);
		} else {
			applyButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts the request to the leave endpoint for the stored organisation and user. Dates go out
	 * as "yyyy-MM-dd", and the callback receives every argument so the same request can be sent
	 * again on retry.
	 */
	private void submitLeaveRequest(LeaveType leaveType, boolean isFullDay, boolean isFirstHalf, Date from, Date to,
								   String reason) {
		String url = ConfigStore.getInstance(getContext()).getBaseApiUrl() + "/leaveManagement/v2/organisations/" +
				organisationId + "/users/" + userId + "/leaves";
		JSONObject postParams = new JSONObject();
		try {
			postParams.put("leaveId", leaveType.getId());
			postParams.put("validFrom", AppUtils.formatDate(from, "yyyy-MM-dd"));
			postParams.put("validTill", AppUtils.formatDate(to, "yyyy-MM-dd"));
			postParams.put("isFullDay", isFullDay);
			// The half flag is sent only for half-day requests.
			if (!isFullDay) {
				postParams.put("isFirstHalf", isFirstHalf);
			}
			postParams.put("userRemark", reason);
		} catch (JSONException e) {
		}

		Log.d("Leave overview", "applyLeave: "+postParams);
		// The call returns at once; the outcome arrives later in onLeaveSubmitResponse.
		ApiClient.getInstance(getContext()).postJson(
				url,
				postParams,
				apiResult -> {
					onLeaveSubmitResponse(leaveType, isFullDay, isFirstHalf, from, to, reason, apiResult);
				}
		);
	}

	/**
	 * Handles the server reply. Success closes the form, notifies the listener and shows a
	 * confirmation; failure keeps the form open. Messages are shown only while the fragment still
	 * has a context and a view.
	 */
	private void onLeaveSubmitResponse(LeaveType leaveType, boolean isFullDay, boolean isFirstHalf, Date from, Date to,
									   String reason, ApiResult apiResult) {
		if (apiResult.isSuccess()) {
			// The form is closed only on success, so after an error the user can edit and save
			// again.
			dialog.dismiss();
			if (appliedListener != null) {
				appliedListener.onLeaveApplied();
			}
			if (getContext() != null && getView() != null) {
				try {
					new SnackbarFactory().createCheckedSnackbar(getContext(), getView(), "Leave applied successfully").show();
				} catch (IllegalArgumentException e) {
				}
			}
		} else {
			if (getContext() != null && getView() != null) {
				// A failure with no JSON body is treated as a connectivity problem, and the
				// dialog's retry action resends the identical request.
				if (apiResult.getJson() == null) {
					NoConnectivityDialogs.showInDialog(getContext(), () -> {
						retrySubmitLeave(leaveType, isFullDay, isFirstHalf, from, to, reason);
					});
				} else {
					// Shows the "message" field from the server's error body; optString gives an
					// empty string when that field is absent.
					Exception exception = new Exception(apiResult.getJson().optString("message"));
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
					alertDialogBuilder.setTitle("Error")
							.setMessage(exception.getMessage())
							.setPositiveButton(android.R.string.ok, null)
							.show();
				}
			}
		}
	}

	/**
	 * Resends a failed request with the same values; it serves as the retry action of the
	 * connectivity dialog.
	 */
	private void retrySubmitLeave(LeaveType leaveType, boolean isFullDay, boolean isFirstHalf, Date from, Date to,
								  String reason) {
		submitLeaveRequest(leaveType, isFullDay, isFirstHalf, from, to, reason);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment recreated by the system has none of the fields set by newInstance, so the
		// shown cycle is restored from the arguments.
		if (leaveData == null && getArguments() != null) {
			leaveData = (LeaveCycle) getArguments().getSerializable("leaveData");
		}
		// Inflate the layout for this fragment
		View fragmentView = inflater.inflate(R.layout.fragment_leave_overview, container, false);

		leaveListView = fragmentView.findViewById(R.id.leaveExpandableListView);
		applyButton = fragmentView.findViewById(R.id.applyLeave);
		emptyView = fragmentView.findViewById(R.id.empty);
		// The observer is tied to this fragment's view lifecycle and fills in the ids used in the
		// request URL.
		SessionManager.getInstance().getUserAccount().observe(getViewLifecycleOwner(), this::onUserLoaded);
		// A cycle without a leaves list gets a disabled grey button; populateLeaveSummary then
		// decides whether the button is shown at all.
		if(leaveData.getLeaves() != null) {
			applyButton.setEnabled(true);
			applyButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
			applyButton.setTextColor(getResources().getColor(R.color.colorWhite));
		} else {
			applyButton.setEnabled(false);
			applyButton.setBackgroundColor(getResources().getColor(R.color.colorGrey));
			applyButton.setTextColor(getResources().getColor(R.color.colorBlack));
		}

		String[] groupFrom = new String[] {"LEAVE_NAME"};
		int[] groupTo = new int[] { R.id.leaveName };
		String[] childFrom = new String[] {"LEAVE_SUMMARY", "LEAVE_SUMMARY_COUNT"};
		int[] childTo = new int[] { R.id.leaveSummary, R.id.leaveSummaryCount };

		// Binds the group maps to the header layout and the child maps to the summary-and-count
		// layout, using the keys filled in populateLeaveSummary.
		listAdapter = new SimpleExpandableListAdapter(
				getContext(),
				groupData,
				R.layout.leave_overview_list_group_header,
				groupFrom,
				groupTo,
				childData,
				R.layout.leave_overview_list_group_child,
				childFrom,
				childTo
		);

		leaveListView.setAdapter(listAdapter);
		// Must come after the adapter and views above are set, because it notifies the adapter and
		// changes their visibility.
		populateLeaveSummary();
		return fragmentView;
	}

	/**
	 * Keeps the ids needed to build the submit URL whenever the session's user account changes.
	 */
	private void onUserLoaded(UserAccount userInfo) {
		organisationId = userInfo.getOrgId();
		userId = userInfo.getUserInfo().getOrgUserId();
	}
}
