/*
 * Shows how far a timestamp is from now as a count followed by a unit label, computed from the
 * clock at each setDate call; the text does not update by itself later. The absolute difference is
 * bucketed into minutes, hours, days, weeks, 30-day months or 365-day years and floored by integer
 * division. Any time later than now is replaced by the time_view_negative string.
 */
package by.obtevan.gifstory.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import by.obtevan.gifstory.R;
import by.obtevan.gifstory.utils.Time;

import com.google.common.base.Preconditions;

import java.util.Date;

public class TimeTextView extends TextView {

    /**
     * Thirty DAY units, used both as the upper limit of the week bucket and as the month divisor.
     */
    private static final long APPROXIMATELY_MONTH_MILLIS = Time.DAY.millis(30);

    private static final long APPROXIMATELY_YEAR_MILLIS = Time.DAY.millis(365);

    public TimeTextView(Context context) {
        this(context, null);
    }

    /**
     * Chains to the three-argument constructor so timeTextViewStyle supplies the default styling.
     */
    public TimeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.timeTextViewStyle);
    }

    public TimeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDate(Date date) {
        Preconditions.checkNotNull(date, "Date must not be null!");
        setDate(date.getTime());
    }

    public void setDate(long dateTimeMillis) {
        long currentMillis = System.currentTimeMillis();
        long diff = Math.abs(currentMillis - dateTimeMillis);

        int labelRes;
        int intervalValue;
        // Anything under a minute, including zero, shows as one minute.
        if (diff < Time.MINUTE.millis) {
            labelRes = R.string.time_view_minute_1;
            intervalValue = 1;
        } else if (diff < Time.HOUR.millis) {
            intervalValue = (int) (diff / Time.MINUTE.millis);
            labelRes = intervalValue == 1 ? R.string.time_view_minute_1 : R.string.time_view_minutes;
        } else if (diff < Time.DAY.millis) {
            intervalValue = (int) (diff / Time.HOUR.millis);
            labelRes = intervalValue == 1 ? R.string.time_view_hour_1 : R.string.time_view_hours;
        } else if (diff < Time.WEEK.millis) {
            intervalValue = (int) (diff / Time.DAY.millis);
            labelRes = intervalValue == 1 ? R.string.time_view_day_1 : R.string.time_view_days;
        } else if (diff < APPROXIMATELY_MONTH_MILLIS) {
            // Weeks cover 7 to 29 days: 10 days gives 10 / 7 = 1 and the singular week label.
            intervalValue = (int) (diff / Time.WEEK.millis);
            labelRes = intervalValue == 1 ? R.string.time_view_week_1 : R.string.time_view_weeks;
        } else if (diff < APPROXIMATELY_YEAR_MILLIS) {
            // 45 days gives 45 / 30 = 1 month; 364 days gives 12 months, and the year branch
            // starts at 365.
            intervalValue = (int) (diff / APPROXIMATELY_MONTH_MILLIS);
            labelRes = intervalValue == 1 ? R.string.time_view_month_1 : R.string.time_view_months;
        } else {
            intervalValue = (int) (diff / APPROXIMATELY_YEAR_MILLIS);
            labelRes = intervalValue == 1 ? R.string.time_view_year_1 : R.string.time_view_years;
        }

        String labelString = getResources().getString(labelRes);
        String text = intervalValue + " " + labelString;
        // The signed values are compared because diff is absolute; without this check a future
        // date would read like an equally old past one.
        if (currentMillis < dateTimeMillis) {
            text = getContext().getString(R.string.time_view_negative);
        }

        setText(text);
    }

}
