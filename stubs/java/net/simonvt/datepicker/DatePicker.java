// Stand-in for SimonVT's DatePicker backport (net.simonvt.datepicker.DatePicker), which no
// registry serves: year, month and day spinners (NumberPickers whose ids are the app's id/year,
// id/month and id/day) that report every change of date to the listener.
package net.simonvt.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Keeps one date in current, held between 1 January 1900 and 31 December 2100 unless setMaxDate
 * lowers the top, and shows it on three NumberPickers in a row. Every spinner change goes through
 * setDate, which cuts the day to the month's length, clamps the date to the bounds, and then has
 * updateSpinners reset each spinner's range and value from it. In the first or last allowed year
 * the month range and its short names narrow, and so does the day range. The listener hears only
 * spinner changes made after init, and only when the date actually moves.
 */
public class DatePicker extends FrameLayout {

    public interface OnDateChangedListener {
        void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final NumberPicker yearSpinner;
    private final NumberPicker monthSpinner;
    private final NumberPicker daySpinner;
    private final String[] monthNames = new DateFormatSymbols().getShortMonths();
    private final Calendar minDate = Calendar.getInstance();
    private final Calendar maxDate = Calendar.getInstance();
    private final Calendar current = Calendar.getInstance();
    private OnDateChangedListener onDateChangedListener;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        minDate.clear();
        minDate.set(1900, Calendar.JANUARY, 1);
        maxDate.clear();
        maxDate.set(2100, Calendar.DECEMBER, 31);

        LinearLayout spinners = new LinearLayout(context);
        spinners.setOrientation(LinearLayout.HORIZONTAL);
        addView(spinners, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        yearSpinner = addSpinner(spinners, "year");
        monthSpinner = addSpinner(spinners, "month");
        daySpinner = addSpinner(spinners, "day");

        NumberPicker.OnValueChangeListener onChange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                setDate(yearSpinner.getValue(), monthSpinner.getValue(), daySpinner.getValue(), true);
            }
        };
        yearSpinner.setOnValueChangedListener(onChange);
        monthSpinner.setOnValueChangedListener(onChange);
        daySpinner.setOnValueChangedListener(onChange);
        updateSpinners();
    }

    private NumberPicker addSpinner(LinearLayout parent, String idName) {
        NumberPicker spinner = new NumberPicker(getContext());
        int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
        spinner.setId(id != 0 ? id : View.generateViewId());
        spinner.setWrapSelectorWheel(false);
        parent.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return spinner;
    }

    /** Sets the date shown, without a callback, and the listener for later changes. */
    public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener listener) {
        setDate(year, monthOfYear, dayOfMonth, false);
        onDateChangedListener = listener;
    }

    public void setMaxDate(long maxDateMillis) {
        maxDate.setTimeInMillis(maxDateMillis);
        if (current.after(maxDate)) {
            current.setTimeInMillis(maxDateMillis);
        }
        updateSpinners();
    }

    public int getYear() {
        return current.get(Calendar.YEAR);
    }

    public int getMonth() {
        return current.get(Calendar.MONTH);
    }

    public int getDayOfMonth() {
        return current.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Moves to the given date, kept within the minimum and maximum dates and with the day cut to
     * the length of the month, and tells the listener when it changed.
     */
    private void setDate(int year, int monthOfYear, int dayOfMonth, boolean notify) {
        int oldYear = getYear();
        int oldMonth = getMonth();
        int oldDay = getDayOfMonth();
        Calendar target = Calendar.getInstance();
        target.clear();
        target.set(year, monthOfYear, 1);
        target.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, target.getActualMaximum(Calendar.DAY_OF_MONTH)));
        if (target.before(minDate)) {
            target.setTimeInMillis(minDate.getTimeInMillis());
        } else if (target.after(maxDate)) {
            target.setTimeInMillis(maxDate.getTimeInMillis());
        }
        current.setTimeInMillis(target.getTimeInMillis());
        updateSpinners();
        if (notify && onDateChangedListener != null
                && (getYear() != oldYear || getMonth() != oldMonth || getDayOfMonth() != oldDay)) {
            onDateChangedListener.onDateChanged(this, getYear(), getMonth(), getDayOfMonth());
        }
    }

    private void updateSpinners() {
        yearSpinner.setMinValue(minDate.get(Calendar.YEAR));
        yearSpinner.setMaxValue(maxDate.get(Calendar.YEAR));
        yearSpinner.setValue(getYear());

        boolean maxYear = getYear() == maxDate.get(Calendar.YEAR);
        boolean minYear = getYear() == minDate.get(Calendar.YEAR);
        int firstMonth = minYear ? minDate.get(Calendar.MONTH) : Calendar.JANUARY;
        int lastMonth = maxYear ? maxDate.get(Calendar.MONTH) : Calendar.DECEMBER;
        monthSpinner.setDisplayedValues(null);
        monthSpinner.setMinValue(firstMonth);
        monthSpinner.setMaxValue(lastMonth);
        String[] shown = new String[lastMonth - firstMonth + 1];
        System.arraycopy(monthNames, firstMonth, shown, 0, shown.length);
        monthSpinner.setDisplayedValues(shown);
        monthSpinner.setValue(getMonth());

        boolean minMonth = minYear && getMonth() == minDate.get(Calendar.MONTH);
        boolean maxMonth = maxYear && getMonth() == maxDate.get(Calendar.MONTH);
        daySpinner.setMinValue(minMonth ? minDate.get(Calendar.DAY_OF_MONTH) : 1);
        daySpinner.setMaxValue(maxMonth ? maxDate.get(Calendar.DAY_OF_MONTH)
                : current.getActualMaximum(Calendar.DAY_OF_MONTH));
        daySpinner.setValue(getDayOfMonth());
    }
}
