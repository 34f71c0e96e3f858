package app.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnetro.smartaccess.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.main.AppUtils;

/**
 * The filter of the leave approvals list: category (All, Leave, Holiday), status (All, Pending,
 * Approved, Rejected, Cancelled) and a date range. Apply hands the choices to the callback; the
 * caller sends category and status lower-cased.
 */
public class LeaveFilterDialog {

    private Date fromDate;
    private Date toDate;

    public interface FilterCallback {
        void onFilter(String category, String categoryStatus, Date fromDate, Date toDate);
    }

    public Dialog createDialog(Activity activity, String category, String categoryStatus, Date startDate, Date endDate,
                               FilterCallback callback) {
        fromDate = startDate;
        toDate = endDate;
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_leave_filter);
        Spinner categorySpinner = dialog.findViewById(R.id.categorySpinner);
        Spinner statusSpinner = dialog.findViewById(R.id.statusSpinner);
        TextView fromInput = dialog.findViewById(R.id.fromDate);
        TextView toInput = dialog.findViewById(R.id.toDate);

        List<String> categories = Arrays.asList(activity.getResources().getStringArray(R.array.leave_filter_categories));
        List<String> statuses = Arrays.asList(activity.getResources().getStringArray(R.array.leave_filter_statuses));
        categorySpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, categories));
        statusSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, statuses));
        categorySpinner.setSelection(Math.max(0, indexOf(categories, category)));
        statusSpinner.setSelection(Math.max(0, indexOf(statuses, categoryStatus)));

        fromInput.setText(AppUtils.formatDate(fromDate, "dd MMM, yyyy"));
        toInput.setText(AppUtils.formatDate(toDate, "dd MMM, yyyy"));
        fromInput.setOnClickListener(v -> pickDate(activity, true, fromInput));
        toInput.setOnClickListener(v -> pickDate(activity, false, toInput));

        ((Button) dialog.findViewById(R.id.cancel)).setOnClickListener(v -> dialog.dismiss());
        ((Button) dialog.findViewById(R.id.apply)).setOnClickListener(v -> {
            dialog.dismiss();
            callback.onFilter((String) categorySpinner.getSelectedItem(), (String) statusSpinner.getSelectedItem(), fromDate, toDate);
        });
        return dialog;
    }

    private static int indexOf(List<String> values, String value) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each end is bounded by the other, so the range never runs backwards.
     */
    private void pickDate(Activity activity, boolean isFrom, TextView input) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(isFrom ? fromDate : toDate);
        DatePickerDialog picker = new DatePickerDialog(activity, (view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            picked.set(year, month, day);
            if (isFrom) {
                fromDate = picked.getTime();
            } else {
                toDate = picked.getTime();
            }
            input.setText(AppUtils.formatDate(picked.getTime(), "dd MMM, yyyy"));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (isFrom) {
            picker.getDatePicker().setMaxDate(toDate.getTime());
        } else {
            picker.getDatePicker().setMinDate(fromDate.getTime());
        }
        picker.show();
    }
}
