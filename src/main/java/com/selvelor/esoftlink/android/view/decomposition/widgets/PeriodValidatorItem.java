/*
 * A checkbox row that lets the user set where one period of the day ends, within a chain of such
 * rows linked through previousPeriod and nextPeriod. Each row keeps its end in currentTime. An
 * enabled period starts where the nearest enabled row before it ends, and consecutive ends stay at
 * least PERIOD_DIFF_IN_MINUTE apart, capped at END_OF_DAY. The expected call order is configure,
 * then init, then verify: configure sets the type and neighbours that updateViewState needs, and
 * verify installs the checkbox listener only after the initial state is set. After that, toggling
 * the checkbox or picking a time recomputes this row and walks notifyFollowingPeriod down the
 * chain, pushing later rows forward or disabling them.
 */
package com.selvelor.esoftlink.android.view.decomposition.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.decomposition.UsageDecompositionPeriod;
import com.selvelor.esoftlink.android.view.common.EslView;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.function.Consumer;
import java.util.function.Supplier;

import java.util.ArrayList;
import java.util.Collection;

import org.joda.time.DateTime;

public class PeriodValidatorItem extends EslView {

    /**
     * Each constant ties a PeriodType to its title string, icon and color resources, a default
     * hour range and whether the row may be unchecked. The constructor takes color before hourMin
     * and hourMax, unlike the field order, so a new constant must follow the argument order.
     */
    public enum Type {
        EARLY_NIGHT(UsageDecompositionPeriod.PeriodType.earlyNight, R.string.decomposition_period_night, R.drawable.ic_decomposition_night, R.color.decomposition_night, 0, 8, true),
        BREAKFAST(UsageDecompositionPeriod.PeriodType.breakfast, R.string.decomposition_period_breakfast, R.drawable.ic_decomposition_clock, R.color.decomposition_breakfast, 6, 10, true),
        MORNING(UsageDecompositionPeriod.PeriodType.morning, R.string.decomposition_period_morning, R.drawable.ic_decomposition_weather, R.color.decomposition_morning, 8, 12, true),
        LUNCH(UsageDecompositionPeriod.PeriodType.lunch, R.string.decomposition_period_fork_knife, R.drawable.ic_decomposition_fork_knife, R.color.decomposition_lunch, 11, 14, true),
        AFTERNOON(UsageDecompositionPeriod.PeriodType.afternoon, R.string.decomposition_period_sun, R.drawable.ic_decomposition_sun, R.color.decomposition_afternoon, 12, 21, true),
        DINER(UsageDecompositionPeriod.PeriodType.diner, R.string.decomposition_period_serving_dome, R.drawable.ic_decomposition_serving_dome, R.color.decomposition_diner, 18, 22, true),
        EVENING(UsageDecompositionPeriod.PeriodType.evening, R.string.decomposition_period_tv_wireless, R.drawable.ic_decomposition_tv_wireless, R.color.decomposition_evening, 22, 24, true),
        LATE_NIGHT(UsageDecompositionPeriod.PeriodType.lateNight, R.string.decomposition_period_night, R.drawable.ic_decomposition_night, R.color.decomposition_night, 21, 24, true);

        UsageDecompositionPeriod.PeriodType type;
        int stringId;
        int resIconId;
        /**
         * hourMin gives the picker's starting hour when no time has been set yet.
         */
        int hourMin;
        int hourMax;
        boolean canBeDisable;
        int color;

        Type(UsageDecompositionPeriod.PeriodType periodType, int stringId, int resIconId, int color, int hourMin, int hourMax, boolean canBeDisable) {
            this.type = periodType;
            this.stringId = stringId;
            this.resIconId = resIconId;
            this.color = color;
            this.hourMin = hourMin;
            this.hourMax = hourMax;
            this.canBeDisable = canBeDisable;
        }
    }

    /**
     * Numbers below this get a leading zero in intTimeAsString, so 7 shows as "07".
     */
    public static final int START_NUMBER_LIMIT = 10;

    public static final Timepoint START_OF_DAY = new Timepoint(0, 0 , 0);
    public static final Timepoint END_OF_DAY = new Timepoint(23, 59 , 59);
    /**
     * Ceiling for pushing an end forward. An end may only move by the gap while it lies at least
     * PERIOD_DIFF_IN_MINUTE before this point, that is at 23:29 or earlier; otherwise it snaps to
     * END_OF_DAY.
     */
    public static final Timepoint PREVIOUS_TIME_END_OF_DAY = new Timepoint(23, 45 , 0);

    // Minimal gap in minutes between the ends of two consecutive periods
    private static final int PERIOD_DIFF_IN_MINUTE = 16;

    /**
     * HOUR_END_OF_DAY and MAX_MINUTE bound the loops in getTimeIntervals.
     */
    private static final int HOUR_END_OF_DAY = 24;
    private static final int MAX_MINUTE = 60;

    // Pickers interval
    private static final int PICKER_HOUR_INTERVAL = 1;
    private static final int PICKER_MINUTE_INTERVAL = 1;

    /**
     * Converts the minute gap to seconds for comparison with Timepoint.toSeconds differences: 16 *
     * 60 = 960.
     */
    private static final int UNIT_SECONDS = 60;

    /**
     * currentType stays null until configure runs, and updateViewState and launchTimeSelection do
     * nothing while it is.
     */
    private Type currentType;
    /**
     * End of this period. While the row is disabled it is overwritten with the end of the nearest
     * enabled row before it (or 00:00), so the next row can read it directly as its lower bound.
     */
    private Timepoint currentTime;

    /**
     * Set by the checkbox listener and by the time picker callback; configure resets it.
     */
    private boolean hasBeenUpdatedByUser;

    private FragmentManager fragmentManager;

    private CheckBox enable;
    private ImageView icon;
    private TextView title;
    private TextView time;

    /**
     * Neighbours in the chain, null at either end. Lookups skip disabled neighbours by recursing
     * further in the same direction.
     */
    private PeriodValidatorItem previousPeriod;
    private PeriodValidatorItem nextPeriod;

    /**
     * Receives a string resource id to display. It is optional, since showErrorMessageIfPossible
     * checks for null.
     */
    private Consumer<Integer> errorMessageDisplayer;

    public PeriodValidatorItem(Context context) {
        super(context);
    }

    public PeriodValidatorItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PeriodValidatorItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the row layout into this view and caches its four child views; every other method
     * assumes these fields are set.
     */
    @Override
    protected void init(Context context, AttributeSet attrs) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_period_validator_item, this);
        title = rootView.findViewById(R.id.validator_item_title);
        icon = rootView.findViewById(R.id.validator_item_img);
        time = rootView.findViewById(R.id.validator_item_time);
        enable = rootView.findViewById(R.id.validator_item_checkbox);
    }

    /**
     * Stores the type, callbacks and neighbours and applies the title and icon, but leaves colors
     * and the time text untouched until verify. The checkbox is reset to unchecked before any
     * listener exists, so this is not counted as a user change.
     */
    public void configure(Type type, Consumer<Integer> errorMessageDisplayer, PeriodValidatorItem previousPeriod, PeriodValidatorItem nextPeriod, FragmentManager fragmentManager) {
        currentType = type;
        this.fragmentManager = fragmentManager;
        this.errorMessageDisplayer = errorMessageDisplayer;
        this.previousPeriod = previousPeriod;
        this.nextPeriod = nextPeriod;

        enable.setChecked(false);

        title.setText(type.stringId);
        icon.setImageResource(type.resIconId);

        // Init the event has not been created by the user
        hasBeenUpdatedByUser = false;
    }

    /**
     * Sets the stored end and checked state without touching the display; verify renders them
     * afterwards.
     */
    public void init(Timepoint eventTime, boolean enable) {
        this.currentTime = eventTime;
        this.enable.setChecked(enable);
    }

    /**
     * Renders the current state with updateTime false, so the stored end is kept and no neighbour
     * is notified. The listener is attached last so the setChecked calls in configure and init are
     * not treated as user actions.
     */
    public void verify() {
        updateDisplayTime();
        updateViewState(isEnable(), false);

        // A user toggle recomputes this row from the previous enabled row and, when enabling,
        // cascades through the following rows.
        enable.setOnCheckedChangeListener((buttonView, isChecked) -> {
            hasBeenUpdatedByUser = true;
            updateViewState(isChecked, true);
        });
    }

    /**
     * This element will be modified when the element below is modified from the user
     */
    public void notifyFollowingPeriod() {
        // Re-checks this row against its direct predecessor, then recurses into nextPeriod so the
        // rest of the chain is adjusted in order. The predecessor's currentTime is read directly;
        // for a disabled predecessor that value already mirrors the last enabled end.
        if (previousPeriod != null) {
            Timepoint previousTimepoint = previousPeriod.currentTime;
            // When the previous period is the end of the day
            if (previousTimepoint.compareTo(END_OF_DAY) == 0) {
                // No room is left after a predecessor ending at 23:59:59, so this row is unchecked
                // and redrawn as disabled.
                enable.setChecked(false);
                updateViewState(false, true);

            // When the current time is the end of day
            } else if (currentTime.compareTo(END_OF_DAY) == 0) {
            // Nothing to do

            } else if (currentTime.toSeconds() - previousTimepoint.toSeconds() < PERIOD_DIFF_IN_MINUTE * UNIT_SECONDS && isEnable()) {
                // Ends closer than the gap: a predecessor at 10:00 and this row at 10:05 differ by
                // 300 s, less than 960, so this end is pushed to 10:21 (or to END_OF_DAY near
                // midnight).
                updateCurrentTimePeriodWithLimit();

            } else if (!isEnable()) {
                // A disabled row copies the predecessor's end so it keeps passing that boundary on
                // to the next row.
                currentTime = new Timepoint(previousTimepoint);
            }
            // For a disabled row this also resets currentTime to the nearest enabled end before
            // it.
            updateDisplayTime();
        }

        if (nextPeriod != null) {
            // Recursion stops at the last row, whose nextPeriod is null.
            nextPeriod.notifyFollowingPeriod();
        }
    }

    public Timepoint getCurrentTime() {
        return currentTime;
    }

    public boolean isEnable() {
        return enable.isChecked();
    }

    public boolean hasBeenUpdatedByUser() {
        return hasBeenUpdatedByUser;
    }

    /**
     * Returns null when the row is unconfigured, has no time or is unchecked. Otherwise the period
     * runs from one minute after the nearest enabled end before it (or from 00:00) to currentTime:
     * a previous end of 10:00 and this end of 12:30 give 10:01 to 12:30 on the given date.
     */
    @Nullable
    public UsageDecompositionPeriod toUsageDecompositionPeriod(long date) {
        if (currentType == null || currentTime == null || !isEnable()) {
            return null;
        }

        UsageDecompositionPeriod usageDecompositionPeriod = new UsageDecompositionPeriod();
        usageDecompositionPeriod.name = currentType.type;

        // findTimepoint returns a copy, so adding a minute below does not move the neighbour's
        // stored end.
        Timepoint timepoint = getPreviousActiveTimepoint();

        if (timepoint == null) {
            timepoint = START_OF_DAY;
        } else {
            // The period starts one minute after the end of the previous one
            timepoint.add(Timepoint.TYPE.MINUTE, 1);
        }

        usageDecompositionPeriod.start = timestampFromTimepoint(date, timepoint);
        usageDecompositionPeriod.end = timestampFromTimepoint(date, currentTime);

        return usageDecompositionPeriod;
    }

    /**
     * Keeps the calendar day of date in Joda's default time zone and replaces hour and minute,
     * with seconds set to 0, so END_OF_DAY becomes 23:59:00.
     */
    private long timestampFromTimepoint(long date, Timepoint timepoint) {
        return new DateTime(date).withHourOfDay(timepoint.getHour())
                .withMinuteOfHour(timepoint.getMinute())
                .withSecondOfMinute(0)
                .getMillis();
    }

    /**
     * A missing time or an unchecked row falls back to the nearest enabled end before it, or to
     * 00:00.
     */
    private void updateDisplayTime() {
        if (currentTime == null || !isEnable()) {
            currentTime = getMinTimepoint();
        }
        time.setText(getTimeAsString(currentTime));
    }

    /**
     * Does nothing until both currentType and fragmentManager are set. With updateTime true and
     * the row enabled, the end is recomputed as the previous enabled end plus the gap and the
     * change is cascaded; with false the stored end is kept.
     */
    private void updateViewState(boolean enable, boolean updateTime) {
        if (currentType != null && fragmentManager != null) {
            Timepoint minTimepoint = getMinTimepoint();
            // If the previous enabled row already ends at 23:59:59 this row cannot be enabled. It
            // is unchecked, an error is shown, and the rest of this call proceeds as disabled.
            if (enable && minTimepoint.compareTo(END_OF_DAY) == 0) {
                this.enable.setChecked(false);
                showErrorMessageIfPossible(R.string.decomposition_dialog_end_of_day_reached);
                enable = false;
            }
            // Enabled rows use the type's color and disabled rows use gray, for both the icon tint
            // and the title.
            int colorId = enable ? getResources().getColor(currentType.color) : getResources().getColor(R.color.gray_disable);
            icon.setColorFilter(colorId, PorterDuff.Mode.SRC_ATOP);
            title.setTextColor(colorId);
            time.setEnabled(enable);

            if (!currentType.canBeDisable) {
                this.enable.setVisibility(View.INVISIBLE);
                enable = true;
            }

            if (enable) {
                if (updateTime) {
                    // minTimepoint is a fresh copy from getMinTimepoint, so advancing it leaves
                    // the neighbour alone; a previous end of 08:30 makes this row 08:46.
                    currentTime = minTimepoint;
                    updateCurrentTimePeriodWithLimit();
                    notifyFollowingPeriod();
                }
                // Only enabled rows open the picker; otherwise the click listener is removed.
                time.setOnClickListener(view -> launchTimeSelection(fragmentManager));

            } else {
                time.setOnClickListener(null);
            }

            updateDisplayTime();
        }
    }

    /**
     * Advances currentTime in place by the gap when it is at 23:29 or earlier (at least 960 s
     * before 23:45); anything later becomes 23:59:59. For example 23:20 becomes 23:36, while 23:35
     * becomes 23:59:59.
     */
    private void updateCurrentTimePeriodWithLimit() {
        if (currentTime.compareTo(PREVIOUS_TIME_END_OF_DAY) != 0 &&
                PREVIOUS_TIME_END_OF_DAY.toSeconds() - currentTime.toSeconds() >= PERIOD_DIFF_IN_MINUTE * UNIT_SECONDS) {

            // Move the end of the current period by the minimal period gap
            currentTime.add(Timepoint.TYPE.MINUTE, PERIOD_DIFF_IN_MINUTE);

        } else {
            // The current period can't be set and must finish at the end of the day
            currentTime = new Timepoint(END_OF_DAY);
        }
    }

    /**
     * Opens a 24-hour picker that starts at the current end, or at the type's hourMin on the hour
     * when none is set.
     */
    private void launchTimeSelection(FragmentManager fragmentManager) {
        if (currentType != null && fragmentManager != null) {
            int hourOfDay = currentTime != null ? currentTime.getHour(): currentType.hourMin;
            int minOfDay = currentTime != null ? currentTime.getMinute(): 0;

            Timepoint minTimepoint = getMinTimepoint();

            // The dialog opens only when the previous enabled end is at 23:29 or earlier. A
            // previous end of 23:30 leaves 15 minutes before 23:45, so the max-time error is shown
            // instead.
            if (minTimepoint.compareTo(PREVIOUS_TIME_END_OF_DAY) != 0 && PREVIOUS_TIME_END_OF_DAY.toSeconds() - minTimepoint.toSeconds() >= PERIOD_DIFF_IN_MINUTE * UNIT_SECONDS) {
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance((view, hourOfDay1, minute, second) -> {
                    hasBeenUpdatedByUser = true;
                    // The chosen time replaces the end. notifyFollowingPeriod then rechecks this
                    // row against its predecessor and cascades to the later rows.
                    currentTime = new Timepoint(hourOfDay1, minute, second);
                    time.setText(getTimeAsString(currentTime));
                    notifyFollowingPeriod();
                }, hourOfDay, minOfDay, true);

                // The current end must be at least the minimal gap after the end of the previous period
                minTimepoint.add(Timepoint.TYPE.MINUTE, PERIOD_DIFF_IN_MINUTE);
                // The lower bound is the previous enabled end plus 16 minutes, so 09:00 allows
                // 09:16 onwards.
                timePickerDialog.setMinTime(minTimepoint);

                // The upper bound is the next enabled end minus 16 minutes, leaving room for the
                // next row: 14:00 gives 13:44. With no enabled next row, or one ending at
                // 23:59:59, the limit is 23:59:59 itself.
                Timepoint maxTimepoint = getMaxTimepoint();

                if (maxTimepoint.compareTo(END_OF_DAY) != 0) {
                    // Same as min time, last possible timepoint for the next period to match
                    maxTimepoint.add(Timepoint.TYPE.MINUTE, -PERIOD_DIFF_IN_MINUTE);
                }

                timePickerDialog.setMaxTime(maxTimepoint);
                // Restricts choices to getTimeIntervals, which has no minutes between 23:42 and
                // 23:59:59.
                timePickerDialog.setSelectableTimes(getTimeIntervals());
                timePickerDialog.setVersion(TimePickerDialog.Version.VERSION_2);
                timePickerDialog.setAccentColor(getResources().getColor(R.color.cherry));
                timePickerDialog.showNow(fragmentManager, TimePickerDialog.class.getCanonicalName());

            } else {
                showErrorMessageIfPossible(R.string.decomposition_dialog_max_time);
            }
        }
    }

    /**
     * Both branches return a new Timepoint, so callers may mutate the result.
     */
    private Timepoint getMinTimepoint() {
        Timepoint timepoint = getPreviousActiveTimepoint();
        return timepoint != null ? timepoint : new Timepoint(START_OF_DAY);
    }

    /**
     * Same as getMinTimepoint for the next enabled end, defaulting to 23:59:59.
     */
    private Timepoint getMaxTimepoint() {
        Timepoint timepoint = getNextActiveTimepoint();
        return timepoint != null ? timepoint : new Timepoint(END_OF_DAY);
    }

    /**
     * Walks backwards past disabled rows until it finds an enabled one with a time, and returns
     * null when none exists.
     */
    @Nullable
    Timepoint getPreviousActiveTimepoint() {
        return findTimepoint(previousPeriod, () -> previousPeriod.getPreviousActiveTimepoint());
    }

    /**
     * Mirror of getPreviousActiveTimepoint, walking forward.
     */
    @Nullable
    Timepoint getNextActiveTimepoint() {
        return findTimepoint(nextPeriod, () -> nextPeriod.getNextActiveTimepoint());
    }

    /**
     * Returns a copy of the neighbour's end when that neighbour is enabled and has a time.
     * Otherwise it defers to the supplier, which repeats the search one step further; a null
     * neighbour ends the search with null.
     */
    @Nullable
    private Timepoint findTimepoint(@Nullable PeriodValidatorItem nextOrPreviousPeriod, Supplier<Timepoint> potentialTimepointFromParsedPeriod) {
        if (nextOrPreviousPeriod != null) {
            if (nextOrPreviousPeriod.isEnable() && nextOrPreviousPeriod.getCurrentTime() != null) {
                return new Timepoint(nextOrPreviousPeriod.getCurrentTime());
            } else {
                // Try to find the first enabled period above us
                return potentialTimepointFromParsedPeriod.get();
            }
        }
        return null;
    }

    /**
     * Formats the time as a two-digit hour and minute through a string resource, or returns the
     * no-hour string for null.
     */
    private String getTimeAsString(Timepoint timepoint) {
        if (timepoint != null) {
            return getResources().getString(R.string.decomposition_validator_displayable_hour, intTimeAsString(timepoint.getHour()), intTimeAsString(timepoint.getMinute()));
        }
        return getResources().getString(R.string.decomposition_validator_no_displayable_hour);
    }

    private void showErrorMessageIfPossible(@StringRes int messageId) {
        if (errorMessageDisplayer != null) {
            errorMessageDisplayer.accept(messageId);
        }
    }

    /**
     * Zero-pads values below 10: 7 gives "07" and 12 gives "12".
     */
    private static String intTimeAsString(int time) {
        return time >= START_NUMBER_LIMIT ? String.valueOf(time) : "0" + time;
    }

    /**
     * Lists every minute from 00:00 to 22:59, then 23:00 to 23:42 (lastMinute is 60 - 16 - 1 = 43
     * and the loop stops before it), then 23:59:59: 1380 + 43 + 1 = 1424 entries.
     */
    private static Timepoint[] getTimeIntervals() {
        Collection<Timepoint> timepoints = new ArrayList<>();
        for (int i = 0; i < HOUR_END_OF_DAY; i += PICKER_HOUR_INTERVAL) {
            // Restrict to the last timepoint of the day
            int lastMinute = i == HOUR_END_OF_DAY - 1 ? MAX_MINUTE - PERIOD_DIFF_IN_MINUTE - 1 : MAX_MINUTE;
            for (int j = 0; j < lastMinute; j += PICKER_MINUTE_INTERVAL) {
                timepoints.add(new Timepoint(i, j, 0));
            }
            if (i == HOUR_END_OF_DAY - 1) {
                timepoints.add(new Timepoint(END_OF_DAY));
            }
        }
        return timepoints.toArray(new Timepoint[0]);
    }
}
