/*
 * Runs a timed on/off test cycle for a device and builds the timestamps sent for meter detection.
 * prepareNewTests must run first: it resets to cycle 1 at INTRO, creates fresh offsets for the
 * device, and fetches an NTP/phone time pair into ntpSyncTsLiveData in the background. Each
 * nextStep call then moves through ASK_ON, WAIT_ON, ASK_OFF and WAIT_OFF, stamps the matching
 * offset field with NTP-corrected seconds, and posts the (cycle, step) pair to observers.
 * launchMeterDetectionForDevice sends the filled offsets and publishes the reply in
 * meterDetectionResult, while refreshDeviceList loads the detection parameters on its own.
 */
package com.selvelor.esoftlink.android.view.meter_detection;

import android.app.Application;
import android.os.SystemClock;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.selvelor.esoftlink.android.data.SubscriptionWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.api.ConfigApi;
import com.selvelor.esoftlink.android.data.meter_detection.MeterDetectionOffsets;
import com.selvelor.esoftlink.android.data.meter_detection.MeterDetectionResult;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.SntpClient;
import com.selvelor.esoftlink.android.view.meter_detection.data.MeterDetectionParameters;

public class MeterDetectionTestViewModel extends AndroidViewModel {

    private static final int DEFAULT_METER_DETECTION_MAX_CYCLE = 5;
    private static final int DEFAULT_METER_DETECTION_HOME_SELLER_MAX_CYCLE = 1;

    /**
     * Starts at 1; it exceeds meterDetectionMaxCycle only once the run has reached FINISHED.
     */
    private int cycleNumber;
    private int meterDetectionMaxCycle;
    /**
     * Seconds subtracted from every start stamp and added to every end stamp; the setter falls
     * back to 5 for non-positive values.
     */
    private int meterDetectionWaitingTime = 5;
    private CycleStep cycleStep;
    private MeterDetectionParameters.Device testedDevice;
    private MeterDetectionOffsets meterDetectionOffsets;

    private final SubscriptionWebServiceClientAdapter subscriptionWebServiceClientAdapter;
    private final MutableLiveData<Pair<Integer, CycleStep>> cycleLiveData;
    private final MutableLiveData<Pair<Long, Long>> ntpSyncTsLiveData;
    private final MutableLiveData<MeterDetectionParameters> meterDetectionParameters;
    private final MutableLiveData<MeterDetectionResult> meterDetectionResult;

    public MeterDetectionTestViewModel(Application application) {
        super(application);
        subscriptionWebServiceClientAdapter = new SubscriptionWebServiceClientAdapter(application);
        meterDetectionResult = new MutableLiveData<>();
        cycleLiveData = new MutableLiveData<>();
        ntpSyncTsLiveData = new MutableLiveData<>();
        meterDetectionParameters = new MutableLiveData<>();

        // Home sellers get a single cycle and everyone else gets five; fillMeterDetectionOffsets
        // only has fields for cycles 1 to 5.
        meterDetectionMaxCycle = PreferencesUtils.getInstance().isHomeSeller(application) ? DEFAULT_METER_DETECTION_HOME_SELLER_MAX_CYCLE : DEFAULT_METER_DETECTION_MAX_CYCLE;
    }

    void prepareNewTests(MeterDetectionParameters.Device testedDevice) {
        this.testedDevice = testedDevice;
        cycleStep = CycleStep.INTRO;
        cycleNumber = 1;
        meterDetectionOffsets = new MeterDetectionOffsets();
        meterDetectionOffsets.deviceToRecognize = testedDevice.id;

        cycleLiveData.postValue(Pair.create(cycleNumber, cycleStep));
        // Clearing the sync pair makes nextStep report SYNC_TIME_ERROR until syncTime delivers a
        // new pair. Clearing the result drops the previous run's outcome.
        ntpSyncTsLiveData.setValue(null);
        meterDetectionResult.setValue(null);
        syncTime();
    }

    void nextStep() {
        Pair<Long, Long> ntpSyncTs = ntpSyncTsLiveData.getValue();

        // Without a complete sync pair no timestamp can be computed, so cycleStep is left
        // unchanged and SYNC_TIME_ERROR is posted with the current cycle number.
        if ((ntpSyncTs != null) && (ntpSyncTs.first != null) && (ntpSyncTs.second != null)) {
            long currentTimeInSeconds = getTimeOffset(ntpSyncTs);

            CycleStep previousCycleStep = cycleStep;
            cycleStep = getNextStep(cycleStep);

            // A new cycle begins only when the loop wraps back to ASK_ON. The first move from
            // INTRO to ASK_ON keeps cycle 1 because INTRO is not a wrapping step.
            if (((previousCycleStep == CycleStep.WAIT_OFF) || (previousCycleStep == CycleStep.RUN_DETECTION)) && (cycleStep == CycleStep.ASK_ON)) {
                ++cycleNumber;
            }

            // Stamping happens before the FINISHED check. With a maximum of 1, the final wrap
            // still writes timeOnStart2 before the step becomes FINISHED. With a maximum of 5,
            // cycle 6 matches no case and writes nothing.
            fillMeterDetectionOffsets(cycleStep, currentTimeInSeconds, cycleNumber);

            // Example with maximum 5: after cycle 5's RUN_DETECTION the wrap makes cycle 6, so
            // FINISHED is posted instead of ASK_ON. Later calls stay FINISHED, because FINISHED
            // maps to ASK_ON without incrementing the cycle.
            if (cycleNumber > this.meterDetectionMaxCycle) {
                cycleStep = CycleStep.FINISHED;
            }

            cycleLiveData.postValue(Pair.create(cycleNumber, cycleStep));
        } else {
            cycleLiveData.postValue(Pair.create(cycleNumber, CycleStep.SYNC_TIME_ERROR));
        }
    }

    void launchMeterDetectionForDevice() {
        // Sends whatever offsets have been stamped so far; EslWebServiceTask is given the LiveData
        // that observeMeterDetectionResult exposes.
        EslWebServiceTask.executeTask(meterDetectionResult, () -> subscriptionWebServiceClientAdapter.launchMeterDetection(meterDetectionOffsets));
    }

    void refreshDeviceList() {
        EslWebServiceTask.executeTask(meterDetectionParameters, subscriptionWebServiceClientAdapter::getMeterDetectionParameters);
    }

    /**
     * INTRO, RUN_DETECTION and any unlisted step fall through to the default ASK_ON. WAIT_OFF
     * leads to RUN_DETECTION once cycleNumber reaches the maximum minus 2. With a maximum of 5,
     * cycles 1 and 2 loop straight back, while cycles 3, 4 and 5 run detection first. With a
     * maximum of 1, every cycle qualifies.
     */
    private CycleStep getNextStep(CycleStep currentStep) {
        CycleStep result = CycleStep.ASK_ON;

        switch (currentStep) {
            case ASK_ON:
                result = CycleStep.WAIT_ON;
                break;
            case WAIT_ON:
                result = CycleStep.ASK_OFF;
                break;
            case ASK_OFF:
                result = CycleStep.WAIT_OFF;
                break;
            case WAIT_OFF:
                if (cycleNumber >= meterDetectionMaxCycle - 2) {
                    result = CycleStep.RUN_DETECTION;
                } else {
                    result = CycleStep.ASK_ON;
                }
                break;
        }

        return result;
    }

    /**
     * Tries the first pool server, then the second. If both fail, the task yields null, which
     * keeps nextStep in SYNC_TIME_ERROR.
     */
    private void syncTime() {
        EslWebServiceTask.executeTask(ntpSyncTsLiveData, () -> {
            Pair<Long, Long> result = getNtpTime(ConfigApi.POOL_NTP_0);

            if (result == null) {
                result = getNtpTime(ConfigApi.POOL_NTP_1);
            }

            return result;
        });
    }

    /**
     * Returns (phone wall-clock ms, NTP ms at that moment), or null if the request fails within
     * 2000 ms. The NTP value is advanced by the elapsedRealtime that has passed since the reply,
     * so both members describe the same instant.
     */
    private Pair<Long, Long> getNtpTime(String ntpServerAddress) {
        final SntpClient sntpClient = new SntpClient();

        if (sntpClient.requestTime(ntpServerAddress, 2000)) {
            long phoneTimeMs = System.currentTimeMillis();
            long ntpTimeMs = sntpClient.getNtpTime() + SystemClock.elapsedRealtime() - sntpClient.getNtpTimeReference();
            return Pair.create(phoneTimeMs, ntpTimeMs);
        } else {
            return null;
        }
    }

    /**
     * Yields the current NTP time in whole seconds: the NTP value plus the phone time elapsed
     * since the sync, truncated. Example: the pair (1,000,000, 1,003,000) with the phone now at
     * 1,010,500 gives (1,003,000 + 10,500) / 1000 = 1013.
     */
    private long getTimeOffset(Pair<Long, Long> ntpSyncTs) {
        return (ntpSyncTs.second + (System.currentTimeMillis() - ntpSyncTs.first)) / 1000L;
    }

    /**
     * Start stamps are moved earlier and end stamps later by the waiting time, which widens each
     * window. Example with wait 5: ASK_ON at 1013 stores timeOnStart1 = 1008, and a later WAIT_ON
     * at 1040 stores timeOnEnd1 = 1045. RUN_DETECTION, FINISHED and cycles outside 1 to 5 write
     * nothing.
     */
    private void fillMeterDetectionOffsets(CycleStep cycleStep, long currentTimeInSeconds, int cycle) {
        switch (cycle) {
            case 1 :
                if (cycleStep == CycleStep.ASK_ON) {
                    meterDetectionOffsets.timeOnStart1 = currentTimeInSeconds - meterDetectionWaitingTime;
                } else if (cycleStep == CycleStep.WAIT_ON) {
                    meterDetectionOffsets.timeOnEnd1 = currentTimeInSeconds + meterDetectionWaitingTime;
                } else if (cycleStep == CycleStep.ASK_OFF) {
                    meterDetectionOffsets.timeOffStart1 = currentTimeInSeconds - meterDetectionWaitingTime;
                } else if (cycleStep == CycleStep.WAIT_OFF) {
                    meterDetectionOffsets.timeOffEnd1 = currentTimeInSeconds + meterDetectionWaitingTime;
                }
                break;
            case 2 :
                if (cycleStep == CycleStep.ASK_ON) {
                    meterDetectionOffsets.timeOnStart2 = currentTimeInSeconds - meterDetectionWaitingTime;
                } else if (cycleStep == CycleStep.WAIT_ON) {
                    meterDetectionOffsets.timeOnEnd2 = currentTimeInSeconds + meterDetectionWaitingTime;
                } else if (cycleStep == CycleStep.ASK_OFF) {
                    meterDetectionOffsets.timeOffStart2 = currentTimeInSeconds - meterDetectionWaitingTime;
                } else if (cycleStep == CycleStep.WAIT_OFF) {
                    meterDetectionOffsets.timeOffEnd2 = currentTimeInSeconds + meterDetectionWaitingTime;
                }
                break;
            case 3 :
                if (cycleStep == CycleStep.ASK_ON) {
                    meterDetectionOffsets.timeOnStart3 = currentTimeInSeconds - meterDetectionWaitingTime;
                } else if (cycleStep == CycleStep.WAIT_ON) {
                    meterDetectionOffsets.timeOnEnd3 = currentTimeInSeconds + meterDetectionWaitingTime;
                } else if (cycleStep == CycleStep.ASK_OFF) {
                    meterDetectionOffsets.timeOffStart3 = currentTimeInSeconds - meterDetectionWaitingTime;
                } else if (cycleStep == CycleStep.WAIT_OFF) {
                    meterDetectionOffsets.timeOffEnd3 = currentTimeInSeconds + meterDetectionWaitingTime;
                }
                break;
            case 4 :
                if (cycleStep == CycleStep.ASK_ON) {
                    this.meterDetectionOffsets.timeOnStart4 = currentTimeInSeconds - meterDetectionWaitingTime;
                } else if (cycleStep == CycleStep.WAIT_ON) {
                    this.meterDetectionOffsets.timeOnEnd4 = currentTimeInSeconds + meterDetectionWaitingTime;
                } else if (cycleStep == CycleStep.ASK_OFF) {
                    this.meterDetectionOffsets.timeOffStart4 = currentTimeInSeconds - meterDetectionWaitingTime;
                } else if (cycleStep == CycleStep.WAIT_OFF) {
                    this.meterDetectionOffsets.timeOffEnd4 = currentTimeInSeconds + meterDetectionWaitingTime;
                }
                break;
            case 5 :
                if (cycleStep == CycleStep.ASK_ON) {
                    this.meterDetectionOffsets.timeOnStart5 = currentTimeInSeconds - meterDetectionWaitingTime;
                } else if (cycleStep == CycleStep.WAIT_ON) {
                    this.meterDetectionOffsets.timeOnEnd5 = currentTimeInSeconds + meterDetectionWaitingTime;
                } else if (cycleStep == CycleStep.ASK_OFF) {
                    this.meterDetectionOffsets.timeOffStart5 = currentTimeInSeconds - meterDetectionWaitingTime;
                } else if (cycleStep == CycleStep.WAIT_OFF) {
                    this.meterDetectionOffsets.timeOffEnd5 = currentTimeInSeconds + meterDetectionWaitingTime;
                }
                break;
        }
    }

    int getCycleNumber() {
        return cycleNumber;
    }

    MeterDetectionParameters.Device getTestedDevice() {
        return testedDevice;
    }

    MutableLiveData<Pair<Integer, CycleStep>> observeCycleLiveData() {
        return cycleLiveData;
    }

    MutableLiveData<MeterDetectionResult> observeMeterDetectionResult() {
        return meterDetectionResult;
    }

    MutableLiveData<MeterDetectionParameters> observeMeterDetectionParameters() {
        return meterDetectionParameters;
    }

    public int getMeterDetectionWaitingTime() {
        return meterDetectionWaitingTime;
    }

    /**
     * Zero or negative values revert to the default of 5 seconds.
     */
    public void setMeterDetectionWaitingTime(int meterDetectionWaitingTime) {
        this.meterDetectionWaitingTime = meterDetectionWaitingTime;
        if (meterDetectionWaitingTime <= 0) {
            this.meterDetectionWaitingTime = 5;
        }
    }

    public int getMeterDetectionMaxCycle() {
        return meterDetectionMaxCycle;
    }

    /**
     * SYNC_TIME_ERROR is only posted to observers and is never stored in cycleStep. RUN_DETECTION
     * follows WAIT_OFF in the later cycles.
     */
    public enum CycleStep {
        INTRO,
        ASK_ON,
        WAIT_ON,
        ASK_OFF,
        WAIT_OFF,
        FINISHED,
        SYNC_TIME_ERROR,
        RUN_DETECTION
    }
}
