/*
 * Holds what the chart draws for one period: a label built from the end time in 24-hour format,
 * the type, start and end, consumption, price, color and icon. The first constructor builds it
 * from a UsageDecompositionPeriod, with the angles set to zero and the indicator points at (0, 0).
 * The second copies the listed fields from an existing slice.
 */
package com.selvelor.esoftlink.android.view.decomposition.widgets;

import android.graphics.Color;
import android.graphics.PointF;

import com.selvelor.esoftlink.android.ESoftLinkApplication;
import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.decomposition.UsageDecompositionPeriod;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.view.decomposition.DecompositionFragment;

import org.joda.time.DateTime;

public class PieSlice {
        public String name;
        public UsageDecompositionPeriod.PeriodType type;
        public long startTime;
        public long endTime;
        public double consumption;
        public double price;
        public int color;
        public int drawableId;
        /**
         * Weight supplied by the caller; PieData passes the end minus start difference of the
         * period.
         */
        public int minutesOfDay;
        float startAngle;
        float sweepAngle;
        PointF indicatorCircleLocation;
        PointF indicatorMiddleLocation;
        float sliceSize;

        public PieSlice (UsageDecompositionPeriod usageDecompositionPeriod, int minutesOfDay) {
            // The label shows only the period's end time, not its start.
            name = DateUtils.formatTimeToString(new DateTime(usageDecompositionPeriod.end), DateUtils.TimeFormatType.H24);
            type = usageDecompositionPeriod.name;
            startTime = usageDecompositionPeriod.start;
            endTime = usageDecompositionPeriod.end;
            consumption = usageDecompositionPeriod.energyConsumedTotal;
            price = usageDecompositionPeriod.totalPrice;
            color = getColor(usageDecompositionPeriod);
            drawableId = getDrawableFromPeriodType(type);
            this.minutesOfDay = minutesOfDay;

            startAngle = 0;
            sweepAngle = 0;
            indicatorCircleLocation = new PointF();
            indicatorMiddleLocation = new PointF();
        }

        public PieSlice(PieSlice pieSlice) {
            name = pieSlice.name;
            type = pieSlice.type;
            startTime = pieSlice.startTime;
            endTime = pieSlice.endTime;
            consumption = pieSlice.consumption;
            price = pieSlice.price;
            color = pieSlice.color;
            drawableId = pieSlice.drawableId;
            minutesOfDay = pieSlice.minutesOfDay;
            startAngle = pieSlice.startAngle;
            sweepAngle = pieSlice.sweepAngle;
            indicatorCircleLocation = pieSlice.indicatorCircleLocation;
            indicatorMiddleLocation = pieSlice.indicatorMiddleLocation;
        }

        /**
         * Colors are chosen in this order: black when there is no period or type, then the
         * period's own color string parsed by Color.parseColor (which throws
         * IllegalArgumentException on an unrecognised string), then the resource color that
         * DecompositionFragment picks for the type.
         */
        private int getColor(UsageDecompositionPeriod usageDecompositionPeriod) {
            if (usageDecompositionPeriod == null || usageDecompositionPeriod.name == null)
                return Color.BLACK;
            else if (usageDecompositionPeriod.periodColor != null)
                return Color.parseColor(usageDecompositionPeriod.periodColor);
            else
                return ESoftLinkApplication.getAppContext().getResources().getColor(DecompositionFragment.getColorForType(null, usageDecompositionPeriod.name));
        }

        /**
         * Uses the same icons as PeriodValidatorItem.Type. Null, earlyNight, lateNight and any
         * type not listed here get the night icon.
         */
        public static int getDrawableFromPeriodType(UsageDecompositionPeriod.PeriodType periodType) {
            if (periodType == null)
                return R.drawable.ic_decomposition_night;

            switch (periodType) {
                case breakfast:
                    return R.drawable.ic_decomposition_clock;
                case evening:
                    return R.drawable.ic_decomposition_tv_wireless;
                case diner:
                    return R.drawable.ic_decomposition_serving_dome;
                case lunch:
                    return R.drawable.ic_decomposition_fork_knife;
                case morning:
                    return R.drawable.ic_decomposition_weather;
                case afternoon:
                    return R.drawable.ic_decomposition_sun;
                default:
                    return R.drawable.ic_decomposition_night;
            }
        }
    }
