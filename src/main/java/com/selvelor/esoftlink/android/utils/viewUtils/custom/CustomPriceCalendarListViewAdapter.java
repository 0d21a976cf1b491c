/*
 * Shows one row per time string in a RecyclerView and colors each row with the price period that
 * covers that time. setDayPriceProfile stores the periods, orders them by start and refreshes the
 * list. onBindViewHolder looks up a period for each row through getPricingForHour, then fills in
 * the label, hours, cost, color and indicator width, or clears them when no period applies. The
 * adapter holds the selected row index, which decides whether a row uses the ViewHolder's normal
 * or selected layout.
 */
package com.selvelor.esoftlink.android.utils.viewUtils.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.PricePeriod;
import com.selvelor.esoftlink.android.entity.Pricing;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.PriceUtils;

import java.util.List;

/**
 * Custom adapter to handle calendar list style
 *
 */
@SuppressWarnings("all")
public class CustomPriceCalendarListViewAdapter extends RecyclerView.Adapter<CustomPriceCalendarListViewAdapter.ViewHolder> {
    /**
     * Static, so it is shared by every adapter instance and replaced each time an adapter is
     * constructed.
     */
    private static LayoutInflater inflater = null;
    private Activity mActivity;
    private List<String> mValues;
    private List<PricePeriod> mPeriodPrices;
    /**
     * Position of the selected row; the starting value -1 matches no row, so every row binds in
     * normal view.
     */
    private int mSelectedItem = -1;

    /**
     * Adapter constructor
     */
    public CustomPriceCalendarListViewAdapter(Activity a, List<String> values) {
        this.mActivity = a;
        this.mValues = values;
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public String getItem(int position) {
        return mValues.get(position);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.price_calendar_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String displayedHour = mValues.get(position);
        holder.time.setText(displayedHour);
        holder.timeSelected.setText(displayedHour);

        // The lookup is by row position, not by the displayed string; with no profile set the
        // result is null.
        PricePeriod pricePeriod = getPricingForHour(position);
        Pricing pricing = null;

        if (pricePeriod != null) {
            pricing = pricePeriod.getPricing();
        }

        // Rows with no matching period have the pricing detail of the recycled holder cleared.
        if (pricing == null) {
            holder.indexLabel.setText("");
            holder.indexTime.setText("");
            holder.indexPrice.setText("");
            holder.indexImg.setBackgroundColor(Color.TRANSPARENT);
            ((GradientDrawable) holder.timeSelected.getBackground()).setColor(ContextCompat.getColor(mActivity, R.color.gray));
        }
        // Each pricing color is a string passed to Color.parseColor, which throws on a value it
        // cannot parse. The same color tints the label, hours, cost, selected time background and
        // indicator, and the cast requires the selected time view's background to be a
        // GradientDrawable.
        if (mActivity != null && pricing != null) {
            holder.indexDetail.setVisibility(View.VISIBLE);
            holder.indexLabel.setTextColor(Color.parseColor(pricing.getColor()));
            holder.indexTime.setTextColor(Color.parseColor(pricing.getColor()));
            holder.indexPrice.setTextColor(Color.parseColor(pricing.getColor()));
            ((GradientDrawable) holder.timeSelected.getBackground()).setColor(Color.parseColor(pricing.getColor()));
            holder.indexLabel.setText(PriceUtils.getLabelForPriceCode(pricing.getCode(), mActivity.getApplicationContext()));
            // The hours line fills the formatted string resource with the period start and end,
            // both in 24-hour form.
            holder.indexTime.setText(String.format(mActivity.getString(R.string.logpricing_hours_section), DateUtils.formatTimeToString(pricePeriod.getStart(), DateUtils.TimeFormatType.H24), DateUtils.formatTimeToString(pricePeriod.getEnd(), DateUtils.TimeFormatType.H24)));
            holder.indexPrice.setText(mActivity.getApplicationContext().getString(R.string.price_kwh, pricing.getCost()));
            ViewGroup.LayoutParams params = holder.indexImg.getLayoutParams();

            // The indicator width depends on the price type: HP and HSC each have their own
            // dimension, and every other type uses the default width.
            switch (PriceUtils.getPriceTypeForPriceCode(pricing.getCode())) {
                case HP:
                    params.width = mActivity.getResources().getDimensionPixelSize(R.dimen.calendar_clock_border_hp_width);
                    break;
                case HSC:
                    params.width = mActivity.getResources().getDimensionPixelSize(R.dimen.calendar_clock_border_hsc_width);
                    break;
                default:
                    params.width = mActivity.getResources().getDimensionPixelSize(R.dimen.calendar_clock_border_default_width);
                    break;
            }
            holder.indexImg.setLayoutParams(params);
            holder.indexImg.setBackgroundColor(Color.parseColor(pricing.getColor()));
        }

        // The selected layout makes the detail block visible, so a selected row without pricing
        // hides it again to keep the cleared fields from showing.
        if (mSelectedItem == position) {
            holder.switchToSelectedView();
            if (pricing == null) {
                holder.indexDetail.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.switchToNormalView();
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Get the appropriate pricing according to the provided hour
     *
     * @param hour : provided hour
     * @return : appropriate pricepriod
     */
    private PricePeriod getPricingForHour(int hour) {
        // Stays null when no profile is set, the profile is empty, or no period covers the row's
        // time string.
        PricePeriod pricingToReturn = null;

        if (mPeriodPrices != null && mPeriodPrices.size() > 0) {
            for (PricePeriod pricePeriod : mPeriodPrices) {
                // Get hour
                boolean isPricingApplicable = DateUtils.staticeTimeWithNoTimeZoneIsBetweenDateTimes(getItem(hour), pricePeriod.getStart(), pricePeriod.getEnd());

                // Every period is tested and a later match overwrites an earlier one, so after the
                // start-order sort the matching period with the latest start wins. For example, if
                // a row's time reports as inside both 00:00–08:00 and 06:00–22:00, the second
                // period is returned.
                if (isPricingApplicable) {
                    pricingToReturn = pricePeriod;
                }
            }
        }

        return pricingToReturn;
    }

    /**
     * Set day price profile for adapter
     *
     * @param dayPriceProfile : list of period pricing
     */
    public void setDayPriceProfile(List<PricePeriod> dayPriceProfile) {
        // The list is kept by reference and handed to PriceUtils for ordering before the full
        // refresh; getPricingForHour relies on that order.
        mPeriodPrices = dayPriceProfile;

        // Order prices
        PriceUtils.orderPricePeriodListByStartDate(mPeriodPrices);
        notifyDataSetChanged();
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Only stores the index; rows change state on their next bind, so the caller has to trigger a
     * refresh.
     */
    public void setSelectedItem(int selectedItem) {
        this.mSelectedItem = selectedItem;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView time;
        TextView timeSelected;
        TextView indexTime;
        TextView indexPrice;
        TextView indexLabel;
        RelativeLayout item;
        LinearLayout indexDetail;
        LinearLayout priceLayout;
        ImageView indexImg;

        ViewHolder(View convertView) {
            super(convertView);
            time = convertView.findViewById(R.id.time_tv);
            timeSelected = convertView.findViewById(R.id.time_tv_selected);
            indexTime = convertView.findViewById(R.id.index_time_interval_tv);
            indexPrice = convertView.findViewById(R.id.index_price_tv);
            indexLabel = convertView.findViewById(R.id.index_label_tv);
            indexImg = convertView.findViewById(R.id.price_img);
            item = convertView.findViewById(R.id.item_layout);
            indexDetail = convertView.findViewById(R.id.index_detail_layout);
            priceLayout = convertView.findViewById(R.id.price_info_layout);
        }

        /**
         * Shows the plain time, hides the selected time and the detail block, and makes the price
         * area background transparent.
         */
        public void switchToNormalView() {
            int color = ContextCompat.getColor(mActivity, android.R.color.transparent);
            priceLayout.setBackgroundColor(color);
            item.setVisibility(View.VISIBLE);
            time.setVisibility(View.VISIBLE);
            timeSelected.setVisibility(View.GONE);
            color = ContextCompat.getColor(mActivity, android.R.color.transparent);
            priceLayout.setBackgroundColor(color);
            indexDetail.setVisibility(View.INVISIBLE);
        }

        /**
         * Shows the selected time, gives the price area the opacity_white color and reveals the
         * detail block; onBindViewHolder hides the block again when the row has no pricing.
         */
        public void switchToSelectedView() {
            int color = ContextCompat.getColor(mActivity, R.color.opacity_white);
            priceLayout.setBackgroundColor(color);
            timeSelected.setVisibility(View.VISIBLE);
            time.setVisibility(View.GONE);
            indexDetail.setVisibility(View.VISIBLE);
        }
    }
}
