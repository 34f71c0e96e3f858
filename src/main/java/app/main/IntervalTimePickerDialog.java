/*
 * A time picker dialog whose minute spinner moves in fixed steps. The spinner holds step indices
 * rather than minutes, and index × minuteInterval gives the minute: with interval 15, index 2 is
 * 30. The constructor passes the base dialog a minute already divided by the interval, and on API
 * 24–25 it uses reflection to force the spinner delegate. onAttachedToWindow then relabels the
 * framework's minute NumberPicker with the interval values. Every change goes through
 * onTimeChanged, which keeps a new time only if it lies within the optional bounds and otherwise
 * restores the last kept time; the positive button reports the time in real minutes.
 */
package app.main;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class IntervalTimePickerDialog extends TimePickerDialog {

    /**
     * When the interval divides 60, the spinner's index range and its labels match one to one:
     * interval 10 gives indices 0–5 and labels 00–50.
     */
    private final int minuteInterval;
    private final OnTimeSetListener timeSetListener;
    /**
     * The last accepted time, with the minute in real minutes rather than as an index;
     * onTimeChanged restores it when a change falls outside the bounds.
     */
    private int hour;
    private int minute;
    private TimePicker timePicker;
    /**
     * Optional bounds stored as {hour, minute}; null means that side is unbounded.
     */
    private int[] minTime;
    private int[] maxTime;

    public IntervalTimePickerDialog(Context context,android.app.TimePickerDialog.OnTimeSetListener listener, int hour, int minute, boolean is24HourView, int minuteInterval) {
        // The base dialog gets no listener, so only this class's onClick reports the time. Its
        // minute is the spinner index minute / minuteInterval: 37 with interval 15 gives index 2.
        super(context, THEME_HOLO_LIGHT, null,hour, minute / minuteInterval, is24HourView);

        this.timeSetListener = listener;
        this.hour = hour;
        this.minute = minute;
        this.minuteInterval = minuteInterval < 1 ? 0 : minuteInterval;

        // Runs after the fields are set because the rebuilt spinner reads the minuteInterval field
        // to turn the minute into an index.
        useSpinnerDelegate(context, hour, minute, is24HourView);
    }

    /**
     * Finds a field by type even if the implementation name has changed.
     *
     * @param type The class holding the definition of the field.
     * @param fieldType The type of the field.
     * @param fieldName The expected name of the field. If the field with this name does not exist then the first one of type {@code fieldType} is returned.
     * @return the accessible field, or null if none matches
     */
    private static Field findField(Class type, Class fieldType, String fieldName) {
        try {
            Field field = type.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            // The fallback searches only fields declared directly on type, not inherited ones, and
            // it needs an exact type match rather than a subtype.
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == fieldType) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * On API 24 and 25, swaps the picker's delegate for a spinner delegate when the theme
     * requests the spinner mode but another delegate was created.
     */
    private void useSpinnerDelegate(Context context, int hour, int minute, boolean is24HourView) {
        if (Build.VERSION.SDK_INT != 24 && Build.VERSION.SDK_INT != 25) {
            return;
        }
        try {
            // Check the android:timePickerMode to know if SPINNER is used.
            Class<?> styleableClass = Class.forName("com.android.internal.R$styleable");
            Field timePickerField = styleableClass.getField("TimePicker");
            int[] styleableTimePicker = (int[]) timePickerField.get(null);
            TypedArray a = context.obtainStyledAttributes(null, styleableTimePicker, android.R.attr.timePickerStyle, 0);
            Field timePickerMode = styleableClass.getField("TimePicker_timePickerMode");
            int mode = a.getInt(timePickerMode.getInt(null), /*MODE_SPINNER*/ 2);
            a.recycle();
            // Any mode other than the spinner leaves the framework's delegate untouched.
            if (mode != 2) {
                return;
            }
            Field pickerField = findField(TimePickerDialog.class, TimePicker.class, "mTimePicker");
            TimePicker picker = (TimePicker) pickerField.get(this);
            Field delegateField = findField(TimePicker.class, Class.forName("android.widget.TimePicker$TimePickerDelegate"), "mDelegate");
            Object delegate = delegateField.get(picker);
            Class<?> spinnerDelegateClass = Class.forName("android.widget.TimePickerSpinnerDelegate");
            if (delegate.getClass() == spinnerDelegateClass) {
                return;
            }
            // The old delegate is detached and the picker's child views removed before the spinner
            // delegate is built on the same picker.
            delegateField.set(picker, null);
            picker.removeAllViews();
            Constructor spinnerDelegateConstructor = spinnerDelegateClass.getConstructor(TimePicker.class, Context.class, AttributeSet.class, int.class, int.class);
            spinnerDelegateConstructor.setAccessible(true);
            // Instantiate a TimePickerSpinnerDelegate
            delegate = spinnerDelegateConstructor.newInstance(picker, context, null, android.R.attr.timePickerStyle, 0);
            delegateField.set(picker, delegate);
            // Set up the TimePicker again, with the TimePickerSpinnerDelegate
            picker.setIs24HourView(is24HourView);
            picker.setCurrentHour(hour);
            picker.setCurrentMinute(minute / minuteInterval);
            picker.setOnTimeChangedListener(this);
        } catch (Exception ignored) {
        }
    }
    /**
     * Checked in onTimeChanged; minutes is in real minutes and is compared with index ×
     * minuteInterval.
     */
    public void setMinTime(int hour, int minutes) {
        minTime = new int[]{ hour, minutes };
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        try
        {
            // The picker and its minute NumberPicker are looked up by their framework id names. A
            // failed lookup or cast is caught and logged, and the minute spinner is left as the
            // framework built it.
            timePicker = (TimePicker) findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));

            NumberPicker minuteSpinner = (NumberPicker) this.timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
            minuteSpinner.setMinValue(0);
            // The highest index is 60 / interval − 1, so interval 15 gives indices 0–3, displayed
            // as 00, 15, 30 and 45.
            minuteSpinner.setMaxValue((60 / this.minuteInterval) - 1);
            List<String> displayedValues = new ArrayList<>();
            for (int i = 0; i < 60; i += this.minuteInterval) {
                displayedValues.add(String.format("%02d", i));
            }
            minuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));

            // Passes the spinner index together with the last accepted hour; onTimeChanged
            // multiplies the index back into minutes.
            minuteSpinner.setOnValueChangedListener((spinner, oldVal, newVal) -> onTimeChanged(timePicker, this.hour, newVal));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                if (this.timeSetListener != null) {
                    // Turns the spinner index back into minutes before reporting: index 3 with
                    // interval 15 reports 45.
                    this.timeSetListener.onTimeSet(this.timePicker, this.timePicker.getCurrentHour(), this.timePicker.getCurrentMinute() * this.minuteInterval);
                }
                break;
            case BUTTON_NEGATIVE:
                cancel();
                break;
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        Log.d(getClass().getSimpleName(), "currentTime: " + hour + ":" +this.minute+ "onTimeChanged: " + hourOfDay + ":" + minute);
        boolean isAfterMinTime = true;
        if (minTime != null) {
            Log.d(getClass().getSimpleName(), "minTime: " + minTime[0] + ":" + minTime[1]);
            // Passes when the hour is later than the bound, or equal to it with the minutes not
            // earlier. With minTime 9:30 and interval 15, hour 9 at index 1 (15) fails, index 2
            // (30) passes, and hour 10 passes at any index.
            isAfterMinTime = hourOfDay >= minTime[0] && (hourOfDay != minTime[0] || minute*minuteInterval >= minTime[1]);
        }
        boolean isBeforeMaxTime = true;
        if (maxTime != null) {
            Log.d(getClass().getSimpleName(), "maxTime: " + maxTime[0] + ":" + maxTime[1]);
            // The upper bound is inclusive in the same way: with maxTime 17:00 and interval 15,
            // hour 17 at index 0 passes and at index 1 fails.
            isBeforeMaxTime = hourOfDay <= maxTime[0] && (hourOfDay != maxTime[0] || minute*minuteInterval <= maxTime[1]);
        }

        if (isAfterMinTime && isBeforeMaxTime) {
            this.hour = hourOfDay;
            this.minute = minute * this.minuteInterval;
        }

        // Writes back on every call: an accepted time is applied again unchanged, and a rejected
        // one moves the picker back to the last valid time.
        updateTime(this.hour, this.minute);
    }

    @Override
    public void updateTime(int hourOfDay, int minutes) {
        Log.d(getClass().getSimpleName(), "updateTime " + hourOfDay + " " + minutes);
        this.timePicker.setCurrentHour(hourOfDay);
        // Turns real minutes into a spinner index by integer division, so a minute that is not a
        // multiple rounds down: 37 with interval 15 gives index 2, shown as 30.
        this.timePicker.setCurrentMinute(minutes / this.minuteInterval);
    }
}
