/*
 * Holds the usage decomposition and the result of a period validation as LiveData, and fetches and
 * posts them through the subscription web service client. postPeriodValidation keeps the enabled
 * items in their given order and checks that the last one ends at END_OF_DAY. It then builds a
 * PeriodValidation that carries the items' periods only when the user changed something, and sends
 * it, and the boolean result lands in the validation live data. A reference counter lets one
 * instance be shared, running the release callback only when the last holder clears it.
 */
package com.selvelor.esoftlink.android.view.decomposition;

import android.content.Context;

import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.api.ApiStatus;
import com.selvelor.esoftlink.android.data.decomposition.PeriodValidation;
import com.selvelor.esoftlink.android.data.decomposition.UsageDecompositionPeriod;
import com.selvelor.esoftlink.android.data.decomposition.UsagesDecomposition;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.entity.base.Code;
import com.selvelor.esoftlink.android.view.decomposition.widgets.PeriodValidatorItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class UsagesDecompositionViewModel extends ViewModel {
    public enum PeriodValidationCheck {
        VALID,
        WRONG_END_OF_DAY
    }

    private final MutableLiveData<UsagesDecomposition> usagesDecompositionLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> periodValidationUpdatedLiveData = new MutableLiveData<>();
    /**
     * Counts holders of this shared instance; incRefCount adds one and each onCleared removes one.
     */
    private final AtomicInteger refCounter = new AtomicInteger(0);
    private final Runnable onShareCleared;

    public UsagesDecompositionViewModel(Runnable onShareCleared) {
        this.onShareCleared = onShareCleared;
    }

    @Override
    protected void onCleared() {
        // With two incRefCount calls the count is 2: the first clear drops it to 1 and does
        // nothing, and the second drops it to 0 and runs the callback. A clear with no prior
        // increment gives -1, which is reset to 0 without running the callback.
        final int minValue = refCounter.decrementAndGet();
        if (minValue == 0) {
            if (onShareCleared != null) {
                onShareCleared.run();
            }
            super.onCleared();
        } else if (minValue < 0) {
            refCounter.set(0);
        }
    }

    public final int incRefCount() {
        return refCounter.incrementAndGet();
    }

    public void refreshUsagesDecomposition(final Context context) {
        if (context != null) {
            // The task is given the decomposition live data; the lambda returns the success body,
            // or null when the status code is not a success.
            EslWebServiceTask.executeTask(usagesDecompositionLiveData, () -> {
                final SubscriptionWebServiceClientAdapter client = new SubscriptionWebServiceClientAdapter(context);
                ApiStatus<UsagesDecomposition> apiStatus = client.getUsagesDecomposition();
                if (Code.isSuccess(apiStatus.apiStatusCode)) {
                    return apiStatus.successBody;
                }
                return null;
            });
        }
    }

    /**
     * Returns null when context is null, WRONG_END_OF_DAY without sending anything when the last
     * enabled item ends elsewhere, and otherwise VALID after starting the post. With no enabled
     * items, the check passes and an empty list is built.
     */
    public PeriodValidationCheck postPeriodValidation(final Context context,
                                                      long currentDayTimestamp,
                                                      Collection<PeriodValidatorItem> validatorItems) {
        if (context != null) {
            final PeriodValidation periodValidation = new PeriodValidation();
            List<UsageDecompositionPeriod> expectedUsageDecompositionPeriods = new ArrayList<>();
            final Pair<Boolean, List<PeriodValidatorItem>> validPeriods = extractValidPeriod(validatorItems);
            final PeriodValidationCheck validationCheck = verifyPeriods(validPeriods.second);
            if (validationCheck != PeriodValidationCheck.VALID) {
                return validationCheck;
            }
            if (validPeriods.second != null) {
                for (PeriodValidatorItem item : validPeriods.second) {
                    final UsageDecompositionPeriod usageDecompositionPeriod = item.toUsageDecompositionPeriod(currentDayTimestamp);
                    if (item.isEnable() && usageDecompositionPeriod != null) {
                        expectedUsageDecompositionPeriods.add(usageDecompositionPeriod);
                    }
                }
            }
            final boolean isChanged = validPeriods.first != null ? validPeriods.first : false;
            // When nothing was changed, only a positive feedback status is sent; when the user
            // changed anything, the status is false and the enabled periods are attached.
            periodValidation.feedbackStatus = isChanged ? false : true; // Feedback status is true if the periods are not changed.
            if (isChanged) { // Expected periods are only sent when the user changed them.
                periodValidation.expectedPeriods = expectedUsageDecompositionPeriods;
            }
            sendPeriodValidation(context, periodValidation);
            return PeriodValidationCheck.VALID;
        }
        return null;
    }

    private void sendPeriodValidation(final Context context, final PeriodValidation periodValidation) {
        // The old result is cleared before the new request so observers ignore it; since this uses
        // setValue, it must run on the main thread.
        restPeriodValidationResponse();
        EslWebServiceTask.executeTask(periodValidationUpdatedLiveData, () -> {
            final SubscriptionWebServiceClientAdapter client = new SubscriptionWebServiceClientAdapter(context);
            ApiStatus status = client.postUsagesDecompositionPeriodValidation(periodValidation);
            // Only success or failure of the status code is published, so any error detail in the
            // response is dropped.
            return Code.isSuccess(status.apiStatusCode);
        });
    }

    public void restPeriodValidationResponse() {
        periodValidationUpdatedLiveData.setValue(null);
    }

    /**
     * A change to any item counts, even a disabled one, while only enabled items are kept, in the
     * collection's order.
     */
    private Pair<Boolean, List<PeriodValidatorItem>> extractValidPeriod(Collection<PeriodValidatorItem> validatorItems) {
        List<PeriodValidatorItem> validPeriods = new ArrayList<>();
        boolean isChanged = false;
        if (validatorItems != null) {
            for (PeriodValidatorItem item : validatorItems) {
                if (item.hasBeenUpdatedByUser()) {
                    isChanged = true;
                }
                if (item.isEnable()) {
                    validPeriods.add(item);
                }
            }
        }
        return Pair.create(isChanged, validPeriods);
    }

    /**
     * Verify that the last enabled period ends at the end of the day.
     *
     * @param periods periods to verify.
     * @return VALID if the last period ends at the end of the day, WRONG_END_OF_DAY otherwise.
     */
    private PeriodValidationCheck verifyPeriods(List<PeriodValidatorItem> periods) {
        if (periods != null && periods.size() > 0) {
            final PeriodValidatorItem lastValidPeriod = periods.get(periods.size() - 1);
            // Only hour and minute are compared, so an item whose current time differs from
            // END_OF_DAY in either field fails the check.
            if (PeriodValidatorItem.END_OF_DAY.getHour() != lastValidPeriod.getCurrentTime().getHour()
                    || PeriodValidatorItem.END_OF_DAY.getMinute() != lastValidPeriod.getCurrentTime().getMinute()) {
                return PeriodValidationCheck.WRONG_END_OF_DAY;
            }
        }
        return PeriodValidationCheck.VALID;
    }

    public LiveData<UsagesDecomposition> observeUsagesDecomposition() {
        return usagesDecompositionLiveData;
    }

    public LiveData<Boolean> observePeriodValidationUpdated() {
        return periodValidationUpdatedLiveData;
    }

}
