package com.selvelor.esoftlink.android.view.expert_mode.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.decomposition.UsageDecompositionPeriod;
import com.selvelor.esoftlink.android.data.decomposition.UsagesDecomposition;
import com.selvelor.esoftlink.android.utils.PercentUtils;
import com.selvelor.esoftlink.android.view.decomposition.model.ExpertModeDecompositionData;
import com.selvelor.esoftlink.android.view.decomposition.widgets.DecompositionCircleItem;
import com.selvelor.esoftlink.android.view.decomposition.widgets.PeriodBarPercentageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Card showing how consumption is split across day periods, with a percentage bar and up to eight
 * circles whose ids are found by name.
 */
public class DecompositionExpertHomeItem extends AExpertHomeItemView {

    private static final String XML_ID_PREFIX_ITEM_CIRCLE = "expert_decomposition_item_circle";
    private static final int START_PERIOD_INDEX = 1;
    private static final int END_PERIOD_INDEX = 8;

    public DecompositionExpertHomeItem(Context context) {
        super(context);
    }

    public DecompositionExpertHomeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DecompositionExpertHomeItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private View mainView;
    private TextView titleTextView;
    private TextView subTitleTextView;
    private PeriodBarPercentageView periodBarPercentageView;

    @Override
    protected View inflateLayout(Context context) {
        return LayoutInflater.from(context).inflate(getExpertViewLayoutId(), this);
    }

    @Override
    protected void onViewInflated(View mainView) {
        this.mainView = mainView;
        titleTextView = mainView.findViewById(R.id.expert_decomposition_item_title);
        subTitleTextView = mainView.findViewById(R.id.expert_decomposition_item_subtitle);
        periodBarPercentageView = mainView.findViewById(R.id.expert_decomposition_percent_bar);
    }

    @Override
    protected int getExpertViewLayoutId() {
        return R.layout.view_decomposition_home_item;
    }

    public void configure(UsagesDecomposition cachedDecomposition) {
        titleTextView.setText(R.string.decomposition_tab_title);
        subTitleTextView.setText(R.string.decomposition_expert_subtitle);

        if (cachedDecomposition != null) {
            if (cachedDecomposition.needToBeRecalculate) { // show recalculation message
                subTitleTextView.setText(R.string.decomposition_period_recalculation);
            }
            final List<ExpertModeDecompositionData> listOfDataToDisplay = buildListOfDataToDisplay(cachedDecomposition);
            // First we configure the bar percentage
            periodBarPercentageView.configure(listOfDataToDisplay);
            // If we found a View with the Id expert_decomposition_item_circleX (X between 1 to 8) we configure it
            int circleId = START_PERIOD_INDEX;
            for (ExpertModeDecompositionData expertModeDecompositionData : listOfDataToDisplay) {
                int circleViewId = getCircleViewByIndex(circleId);
                if (circleViewId > 0) {
                    DecompositionCircleItem decompositionCircleItemView = mainView.findViewById(circleViewId);
                    // This assumes that any id that resolves belongs to a DecompositionCircleItem
                    // present in this view; otherwise findViewById returns null and the next call
                    // throws.
                    decompositionCircleItemView.setVisibility(View.VISIBLE);
                    decompositionCircleItemView.configure(expertModeDecompositionData);
                }
                circleId++;
            }
            // Then, if there is still some circle id not used, we set these to GONE
            while (circleId <= END_PERIOD_INDEX) {
                int circleViewId = getCircleViewByIndex(circleId);
                if (circleViewId > 0) {
                    mainView.findViewById(circleViewId).setVisibility(View.GONE);
                }
                circleId++;
            }
        }
    }

    /**
     * Build a list of ExpertModeDecompositionData to display on widget
     */
    private List<ExpertModeDecompositionData> buildListOfDataToDisplay(UsagesDecomposition usagesDecomposition) {
        final List<ExpertModeDecompositionData> listOfDataToDisplay = new ArrayList<>();
        if (usagesDecomposition != null) {
            final float totalConsumptionValue = getTotalConsumption(usagesDecomposition);
            final List<Float> percentageList = new ArrayList<>();
            // Throws on an empty periods list. The late-night check looks only at the final
            // period.
            UsageDecompositionPeriod lastPeriodWithAverage = usagesDecomposition.periods.get(usagesDecomposition.periods.size() - 1);
            UsageDecompositionPeriod periodWhereLastPeriodWasAdded = null;
            for (UsageDecompositionPeriod usageDecompositionPeriod : usagesDecomposition.periods) {
                float energyConsumedTotal = usageDecompositionPeriod.energyConsumedTotal;
                // A trailing late-night period is merged into the first period only. It is then
                // dropped from the list, so the displayed periods still cover the whole total.
                if (periodWhereLastPeriodWasAdded == null &&
                        lastPeriodWithAverage.name == UsageDecompositionPeriod.PeriodType.lateNight) {
                    // if the last period is the late night, its value is added to the first period
                    energyConsumedTotal += lastPeriodWithAverage.energyConsumedTotal;
                    // remember it so that no other period adds energyConsumed of lastPeriodWithAverage again
                    periodWhereLastPeriodWasAdded = usageDecompositionPeriod;
                }
                // if it's not the late night
                if (usageDecompositionPeriod.name != UsageDecompositionPeriod.PeriodType.lateNight) {
                    percentageList.add(PercentUtils.getPercentage(energyConsumedTotal, totalConsumptionValue));
                    listOfDataToDisplay.add(new ExpertModeDecompositionData(getContext(), usageDecompositionPeriod));
                }
            }
            // Compute percentages of the displayed periods so that their sum equals 100
            List<AtomicInteger> percentageWithSumEquals100 = PercentUtils.computePercentagesWithSumEqualsTo100(percentageList);
            for (int i = 0; i < listOfDataToDisplay.size(); i++) {
                listOfDataToDisplay.get(i).updatePercentage(percentageWithSumEquals100.get(i).get());
            }
        }
        return listOfDataToDisplay;
    }

    /**
     * Looks up the id of a circle item view by its index, built from the xml id prefix
     *
     * @param index the id of the item we would like to get
     * @return 0 if no id is found
     */
    private int getCircleViewByIndex(int index) {
        final String idToGet = XML_ID_PREFIX_ITEM_CIRCLE + index;
        // getIdentifier returns 0 when no resource with that name exists.
        return getResources().getIdentifier(idToGet, "id", getContext().getPackageName());
    }

    /**
     * Return the total of consumption over all periods
     */
    private float getTotalConsumption(UsagesDecomposition usagesDecomposition) {
        float totalCount = 0;
        for (UsageDecompositionPeriod usageDecompositionPeriod : usagesDecomposition.periods) {
            totalCount += usageDecompositionPeriod.energyConsumedTotal;
        }
        return totalCount;
    }

}
