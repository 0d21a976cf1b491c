/*
 * Maps between the housing comparator's period positions, the consumption graph actions and the
 * graph tab names, and computes the user's percentage against the cluster. The position constants
 * tie these mappings together: getPeriodConsumption and getGraphIndexToDisplay read a position,
 * getPeriodToDisplayFunctionOfGraphIndex reverses the graph mapping, and
 * getGraphIndexAssociatedWithHousingComparatorPeriod finds a position from a tab name. Every
 * unknown input falls back to the day period.
 */
package com.selvelor.esoftlink.android.view.housing_comparator.util;

import com.selvelor.esoftlink.android.constant.Constants;
import com.selvelor.esoftlink.android.data.housing_comparator.UserConsumptionByCluster;

/**
 * Links between the housing comparator periods, the consumption graph periods and the comparison
 * with the cluster. The comparator periods are, by position in its period chooser: 0 the last day,
 * 1 the last week, 2 the last month, 3 the last year, the same order as the graph tabs
 * Constants.HOUSING_COMPARATOR_GRAPH_TAB.
 */
public final class HousingComparatorUtils {

    /**
     * These values are both the chooser positions and the indexes into
     * Constants.HOUSING_COMPARATOR_GRAPH_TAB, so changing one order breaks the tab mapping.
     */
    private static final int PERIOD_DAY = 0;
    private static final int PERIOD_WEEK = 1;
    private static final int PERIOD_MONTH = 2;
    private static final int PERIOD_YEAR = 3;

    private HousingComparatorUtils() {
    }

    /**
     * How much more (positive) or less (negative) the user consumes than the cluster, in whole
     * percent of the cluster's consumption: 120 against 100 gives 20, 80 against 100 gives -20.
     * Without a cluster consumption there is nothing to compare and 0 is returned.
     */
    public static int getPercentage(float userConsumption, float clusterConsumption) {
        // Guards the division: a cluster consumption of zero or less would give an infinite or
        // meaningless ratio.
        if (clusterConsumption <= 0) {
            return 0;
        }
        // Rounds to the nearest whole percent, with halves going up: 150 against 120 gives 30 ×
        // 100 / 120 = 25, 100.4 against 100 gives 0, and a result of -20.5 gives -20.
        return Math.round((userConsumption - clusterConsumption) * 100f / clusterConsumption);
    }

    /**
     * The consumption of the period at the chooser position; null when there is no data or the
     * position is not a period.
     */
    public static UserConsumptionByCluster.PeriodConsumption getPeriodConsumption(UserConsumptionByCluster userConsumptionByCluster, int periodPosition) {
        if (userConsumptionByCluster == null) {
            return null;
        }
        // Any position outside 0 to 3 returns null, as a missing period would.
        switch (periodPosition) {
            case PERIOD_DAY:
                return userConsumptionByCluster.lastDay;
            case PERIOD_WEEK:
                return userConsumptionByCluster.lastWeek;
            case PERIOD_MONTH:
                return userConsumptionByCluster.lastMonth;
            case PERIOD_YEAR:
                return userConsumptionByCluster.lastYear;
            default:
                return null;
        }
    }

    /**
     * The consumption graph to show for the chooser position; the day graph by default.
     */
    public static Constants.ActionType getGraphIndexToDisplay(int periodPosition) {
        switch (periodPosition) {
            case PERIOD_WEEK:
                return Constants.ActionType.CONSUMPTION_WIDGET_WITH_GRAPH_WEEK;
            case PERIOD_MONTH:
                return Constants.ActionType.CONSUMPTION_WIDGET_WITH_GRAPH_MONTH;
            case PERIOD_YEAR:
                return Constants.ActionType.CONSUMPTION_WIDGET_WITH_GRAPH_YEAR;
            case PERIOD_DAY:
            default:
                return Constants.ActionType.CONSUMPTION_WIDGET_WITH_GRAPH_DAY;
        }
    }

    /**
     * The chooser position for the consumption graph that opened the comparator, the reverse of
     * getGraphIndexToDisplay; the day for any other action.
     */
    public static int getPeriodToDisplayFunctionOfGraphIndex(Constants.ActionType graphIndex) {
        // Null is handled first because a switch on a null enum would throw.
        if (graphIndex == null) {
            return PERIOD_DAY;
        }
        switch (graphIndex) {
            case CONSUMPTION_WIDGET_WITH_GRAPH_WEEK:
                return PERIOD_WEEK;
            case CONSUMPTION_WIDGET_WITH_GRAPH_MONTH:
                return PERIOD_MONTH;
            case CONSUMPTION_WIDGET_WITH_GRAPH_YEAR:
                return PERIOD_YEAR;
            default:
                return PERIOD_DAY;
        }
    }

    /**
     * The consumption graph action of a graph tab ("day", "week", "month", "year"), to open the
     * comparator on the same period; the day for any other tab.
     */
    public static Constants.ActionType getGraphIndexAssociatedWithHousingComparatorPeriod(String graphTab) {
        // Matches the tab name ignoring case, so "Week" and "week" both give position 1 and the
        // week graph. A null or unknown name matches nothing and ends on the day graph.
        for (int position = 0; position < Constants.HOUSING_COMPARATOR_GRAPH_TAB.length; position++) {
            if (Constants.HOUSING_COMPARATOR_GRAPH_TAB[position].equalsIgnoreCase(graphTab)) {
                return getGraphIndexToDisplay(position);
            }
        }
        return Constants.ActionType.CONSUMPTION_WIDGET_WITH_GRAPH_DAY;
    }
}
