/*
 * Shows a scrolling banner of signal-price messages by leapfrogging two TextViews across the view.
 * animate turns each type/price pair into a message and a background color, and gives both views
 * the width of the widest message. It then starts an endless linear ValueAnimator: its update
 * listener moves the views and its repeat listener reloads their texts. A shared index, advanced
 * with wrap-around, picks the message each view shows next. hide cancels the animator and clears
 * the remembered list, so the next animate call restarts the scroll.
 */
package com.selvelor.esoftlink.android.view.pricing_signal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.entity.PricePeriod;
import com.selvelor.esoftlink.android.entity.SignalPrice;
import com.selvelor.esoftlink.android.harmony.util.DateUtils;
import com.selvelor.esoftlink.android.utils.PercentUtils;
import com.selvelor.esoftlink.android.utils.PriceUtils;
import com.selvelor.esoftlink.android.view.common.EslView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

public class SignalPriceBandeau extends EslView {

    /**
     * Time for one pass of the animated value from the text width W down to -W; each pass is one
     * full cycle of both views.
     */
    private static final long BANDEAU_DURATION_IN_MS = 20_000;
    /**
     * Widens the text views by 10% beyond the widest message or screen width, e.g. 1500 px becomes
     * 1650 px.
     */
    private static final float RATIO_WIDTH_EXTENDED = 1.1f;
    private TextView scrollingText1;
    private TextView scrollingText2;
    private ValueAnimator currentAnimator;
    /**
     * Messages and colors of the running animation; null while hidden, and compared by animate to
     * skip redundant restarts.
     */
    private List<Pair<String, Integer>> currentDisplayedList;

    public SignalPriceBandeau(Context context) {
        super(context);
    }

    public SignalPriceBandeau(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SignalPriceBandeau(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_signal_price_bandeau, this);
        scrollingText1 = view.findViewById(R.id.bandeau_first_text);
        scrollingText2 = view.findViewById(R.id.bandeau_second_text);
        // Starts hidden; nothing shows until animate is called with a list.
        hide();
    }

    public void hide() {
        stopCurrentAnimation();
        currentDisplayedList = null;
        setVisibility(GONE);
    }

    /**
     * Expects a non-empty list: item 0 is read without a size check, and the index wraps against
     * this size.
     */
    public void animate(List<Pair<SignalPrice.Type, SignalPrice>> list) {

        int listSize = list.size();
        // currentMax starts at the screen width, so the text views are never narrower than the
        // screen before the 10% extension; maxWidth only holds each measured message width.
        int maxWidth, currentMax = getResources().getDisplayMetrics().widthPixels;
        // Used as a mutable index holder that both listener closures share and advance.
        AtomicInteger firstItemIndex = new AtomicInteger(0);
        List<Pair<String, Integer>> displayItems = new ArrayList<>();
        for (Pair<SignalPrice.Type, SignalPrice> item : list) {
            maxWidth = calculateTextWidth(item);
            currentMax = Math.max(currentMax, maxWidth);
            Pair<String, Integer> pair = Pair.create(buildMessage(item), getBandeauLayoutBackground(item.first));
            displayItems.add(pair);
        }

        // Skip restarting the animation when the same messages are already displayed
        if (currentDisplayedList != null) {
            // Only message strings are compared, not colors: each current message must occur in
            // the new list and both lists must have the same size. Example: current [A, B] and new
            // [B, A] count as identical, so a reorder does not restart the scroll.
            boolean isIdentical = true;
            for (Pair<String, Integer> currentPair : currentDisplayedList) {
                boolean containsInNewList = false;
                for (Pair<String, Integer> newPair : displayItems) {
                    if (currentPair.first == null || !currentPair.first.equals(newPair.first)) {
                        continue;
                    }
                    containsInNewList = true;
                    break;
                }
                if (!containsInNewList) {
                    isIdentical = false;
                    break;
                }
            }
            if (isIdentical && currentDisplayedList.size() == displayItems.size()) {
                return;
            }
        }
        // Stored before restarting so a later call with the same messages returns early.
        currentDisplayedList = displayItems;
        stopCurrentAnimation();
        // Both views get the same width W, which is also the travel distance of the animation, so
        // one view ends exactly where the other starts.
        final int textViewWidth = (int) (currentMax * RATIO_WIDTH_EXTENDED);
        scrollingText2.setWidth(textViewWidth);
        scrollingText1.setWidth(textViewWidth);
        scrollingText1.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollingText2.setGravity(Gravity.CENTER_HORIZONTAL);
        // Initial state: the second view shows item 0 and the first view item 1, or item 0 again
        // for a one-item list since the index wraps.
        updateTextViewForSignalPrice(scrollingText2, displayItems.get(firstItemIndex.get()));
        updateTextViewForSignalPrice(scrollingText1, displayItems.get(incrementAndGet(firstItemIndex, listSize)));
        // The first view's translation follows this value directly, from W down to -W.
        currentAnimator = ValueAnimator.ofInt(textViewWidth, -textViewWidth);
        currentAnimator.setRepeatCount(ValueAnimator.INFINITE);
        currentAnimator.setRepeatMode(ValueAnimator.RESTART);
        currentAnimator.setInterpolator(new LinearInterpolator());
        currentAnimator.setDuration(BANDEAU_DURATION_IN_MS);
        currentAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // On each repeat the second view takes the message at the current index and the
                // first view the next one, mirroring the setup before start.
                updateTextViewForSignalPrice(scrollingText2, displayItems.get(firstItemIndex.get()));
                int index = incrementAndGet(firstItemIndex, listSize);
                updateTextViewForSignalPrice(scrollingText1, displayItems.get(index));
            }
        });
        currentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Set once the value turns negative in a pass, so the second view's text is swapped
            // only once per pass; cleared when the value is back at or above zero.
            boolean third = false;

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // The ofInt animator yields an Integer, unboxed and widened to float.
                float currentValue = (int) animator.getAnimatedValue();
                scrollingText1.setTranslationX(currentValue);
                // In [0, W] the second view sits one width left of the first; once negative it
                // jumps one width to its right with the next message, entering as the first view
                // leaves. Example with W = 1650: value 500 puts the views at 500 and -1150, value
                // -500 at -500 and 1150.
                if (currentValue >= 0.0f) {
                    scrollingText2.setTranslationX(currentValue - textViewWidth);
                    third = false;
                } else {
                    if (!third) {
                        // With three items the index goes 1 to 2 here; the next repeat then shows
                        // items 2 and 0.
                        incrementAndGet(firstItemIndex, listSize);
                        third = true;
                        updateTextViewForSignalPrice(scrollingText2, displayItems.get(firstItemIndex.get()));
                    }
                    scrollingText2.setTranslationX(currentValue + textViewWidth);
                }
            }
        });
        setVisibility(VISIBLE);
        currentAnimator.start();
    }

    /**
     * Cancelling and dropping the reference lets animate and hide run repeatedly without an old
     * animator still moving the views.
     */
    private void stopCurrentAnimation() {
        if (currentAnimator != null) {
            currentAnimator.cancel();
            currentAnimator = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        return true;
    }

    private int calculateTextWidth(Pair<SignalPrice.Type, SignalPrice> signalPricePair) {
        String message = buildMessage(signalPricePair);
        // Measured with the first view's paint; a null message, for a missing type or price or an
        // unlisted type, counts as 0 px.
        return message == null ? 0 : (int) scrollingText1.getPaint().measureText(message);
    }

    private void updateTextViewForSignalPrice(TextView textView, Pair<String, Integer> pair) {
        textView.setText(pair.first);
        // A null color leaves the previous background in place.
        if (pair.second != null) {
            textView.setBackgroundColor(pair.second);
        }
        textView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Wraps to 0 at maxSize and stores the wrapped value, e.g. with size 3, 2 goes to 0; with size
     * 1 it returns 0 each time.
     */
    private int incrementAndGet(AtomicInteger atomicInteger, int maxSize) {
        int newValue = atomicInteger.incrementAndGet();
        if (newValue >= maxSize) {
            newValue = 0;
        }
        atomicInteger.set(newValue);
        return newValue;
    }

    /**
     * Returns null when the type or price is missing, or for a type the switch does not list.
     */
    private String buildMessage(Pair<SignalPrice.Type, SignalPrice> signalPricePair) {
        SignalPrice.Type type = signalPricePair.first;
        SignalPrice signalPrice = signalPricePair.second;
        if (type != null && signalPrice != null) {
            String dateStart = DateUtils.formatTimeToString(signalPrice.startDate, DateUtils.TimeFormatType.DAY);
            String dateEnd = DateUtils.formatTimeToString(signalPrice.endDate, DateUtils.TimeFormatType.DAY);
            String hourStart = DateUtils.formatTimeToString(signalPrice.startDate, DateUtils.TimeFormatType.H24);
            String hourEnd = DateUtils.formatTimeToString(signalPrice.endDate, DateUtils.TimeFormatType.H24);
            DateTime dateTime = DateUtils.getDayDateTime();
            // Uses the later of DateUtils.getDayDateTime() and the signal start, so a future
            // signal is compared with the normal price in effect when it begins.
            if (!dateTime.isAfter(signalPrice.startDate)) {
                dateTime = signalPrice.startDate;
            }
            PricePeriod pricePeriod = PriceUtils.getNormalPriceForDateAndTime(getContext(), dateTime);
            // Falls back to 0 when no normal period, pricing or cost is found, so the message then
            // shows 0 percent.
            float comparisonPercentage = pricePeriod != null && pricePeriod.getPricing() != null &&
                    pricePeriod.getPricing().getCost() != null ? PercentUtils.getComparisonPercentage(signalPrice.price, pricePeriod.getPricing().getCost().floatValue()) : 0;
            // The sign is dropped; lower or higher is carried by the chosen string resource.
            // String.valueOf on a float gives e.g. "12.5" or "0.0".
            String percent = String.valueOf(Math.abs(comparisonPercentage));
            String dateEndDayText = "";
            // The end-day phrase, with a trailing space, is added only when the formatted start
            // and end days differ.
            if (!dateStart.equalsIgnoreCase(dateEnd)) {
                dateEndDayText = getResources().getString(R.string.signal_price_end_date_message, dateEnd) + " ";
            }

            // Announcements show the start day and both hours, current tariffs only the end,
            // today's upcoming tariffs both hours without a day.
            switch (type) {
                case ANNOUNCEMENT_LOW:
                    return getResources().getString(R.string.signal_price_announcement_message_low, dateStart, percent, String.valueOf(signalPrice.price), hourStart, dateEndDayText, hourEnd);
                case ANNOUNCEMENT_HIGH:
                    return getResources().getString(R.string.signal_price_announcement_message_high, dateStart, percent, String.valueOf(signalPrice.price), hourStart, dateEndDayText, hourEnd);
                case TARIFF_LOW:
                    return getResources().getString(R.string.signal_price_tariff_message_low, percent, String.valueOf(signalPrice.price), dateEndDayText, hourEnd);
                case TARIFF_HIGH:
                    return getResources().getString(R.string.signal_price_tariff_message_high, percent, String.valueOf(signalPrice.price), dateEndDayText, hourEnd);
                case TODAY_TARIFF_LOW:
                    return getResources().getString(R.string.signal_price_today_tariff_message_low, percent, String.valueOf(signalPrice.price), hourStart, hourEnd);
                case TODAY_TARIFF_HIGH:
                    return getResources().getString(R.string.signal_price_today_tariff_message_high, percent, String.valueOf(signalPrice.price), hourStart, hourEnd);
            }
        }

        return null;
    }

    private int getBandeauLayoutBackground(SignalPrice.Type type) {
        // A null type falls back to the high-tariff color, as do types not listed as low below.
        if (type == null) {
            return getResources().getColor(R.color.signal_price_tariff_high);
        }
        switch (type) {
            case ANNOUNCEMENT_LOW:
            case TARIFF_LOW:
            case TODAY_TARIFF_LOW:
                return getResources().getColor(R.color.signal_price_tariff_low);
            default:
                return getResources().getColor(R.color.signal_price_tariff_high);
        }
    }
}
