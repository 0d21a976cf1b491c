/*
 * Places an instantaneous power reading, relative to the subscribed power, on one of eight gauge
 * levels, and maps each level to a colour resource. The subscribed power sets thresholds at 80%,
 * 100% and FILTERED_POWER_LIMIT_FACTOR times its value. Each band is halved into a level 1 and a
 * level 2. GaugeLevel carries the bar position of each level and the order used for display.
 */
package com.selvelor.esoftlink.android.view.expert_mode.widgets.utils;

import android.content.res.Resources;
import android.graphics.Color;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.constant.Constants;

import java.util.Arrays;
import java.util.List;

public class PowerExpertGaugeUtils {

    /**
     * With a subscribed power of 6000: 2000 is below 2400, giving LOW_LEVEL_1; 4000 gives
     * LOW_LEVEL_2; 5000 is below 5400, giving MEDIUM_LEVEL_1; 5500 gives MEDIUM_LEVEL_2. Negative
     * or NaN readings match no branch and return NONE.
     */
    public static GaugeLevel getGaugeLevel(double instantPower, double subscribedPower) {
        double lowLevelTransition = subscribedPower * 0.8;
        double mediumLevelTransition = subscribedPower * 1;
        double highLevelTransition = subscribedPower * Constants.FILTERED_POWER_LIMIT_FACTOR;

        double level1Transition;

        if (instantPower >= 0 && instantPower < lowLevelTransition) {
            level1Transition = lowLevelTransition / 2;
            if (instantPower < level1Transition) {
                return GaugeLevel.LOW_LEVEL_1;
            } else {
                return GaugeLevel.LOW_LEVEL_2;
            }
        } else if (instantPower >= lowLevelTransition && instantPower < mediumLevelTransition) {
            level1Transition = lowLevelTransition + (mediumLevelTransition - lowLevelTransition) / 2;
            if (instantPower < level1Transition) {
                return GaugeLevel.MEDIUM_LEVEL_1;
            } else {
                return GaugeLevel.MEDIUM_LEVEL_2;
            }
        } else if (instantPower >= mediumLevelTransition) {
            level1Transition = mediumLevelTransition + (highLevelTransition - mediumLevelTransition) / 2;

            // ALERT is tested before the half split. It is never returned when the subscribed
            // power is 0. In that case every non-negative reading reaches this branch with all
            // thresholds at 0 and returns HIGH_LEVEL_2.
            if (instantPower >= highLevelTransition && subscribedPower > 0) {
                return GaugeLevel.ALERT;
            }

            if (instantPower < level1Transition) {
                return GaugeLevel.HIGH_LEVEL_1;
            } else {
                return GaugeLevel.HIGH_LEVEL_2;
            }
        }
        return GaugeLevel.NONE;
    }

    public static int getColorFunctionOfGaugeLevel(Resources resources, GaugeLevel gaugeLevel) {
        // Without resources, a fixed parsed colour is returned whatever the level.
        if(resources == null) {
            return Color.parseColor("#7caf39");
        }

        switch (gaugeLevel) {
            case ALERT:
            case HIGH_LEVEL_1:
            case HIGH_LEVEL_2:
                return resources.getColor(R.color.expert_mode_widget_red);
            case LOW_LEVEL_1:
            case LOW_LEVEL_2:
                return resources.getColor(R.color.expert_mode_widget_green);
            case MEDIUM_LEVEL_1:
            case MEDIUM_LEVEL_2:
                return resources.getColor(R.color.expert_mode_widget_orange);
            // NONE takes this gray branch.
            default:
                return resources.getColor(R.color.expert_mode_widget_gray);
        }
    }

    public enum GaugeLevel {
        NONE(0),
        LOW_LEVEL_1(1),
        LOW_LEVEL_2(2),
        MEDIUM_LEVEL_1(3),
        MEDIUM_LEVEL_2(4),
        HIGH_LEVEL_1(5),
        HIGH_LEVEL_2(6),
        ALERT(7);

        /**
         * Runs from 0 for NONE up to 7 for ALERT, following declaration order.
         */
        private int barPosition;

        GaugeLevel(int barPosition) {
            this.barPosition = barPosition;
        }

        public int getBarPosition() {
            return barPosition;
        }

        /**
         * @return a list of level in inverse order.
         */
        public static List<GaugeLevel> getDisplayableLevels() {
            // Besides reversing the order, the list leaves out NONE and ALERT.
            return Arrays.asList(HIGH_LEVEL_2, HIGH_LEVEL_1, MEDIUM_LEVEL_2, MEDIUM_LEVEL_1, LOW_LEVEL_2, LOW_LEVEL_1);
        }
    }

}
