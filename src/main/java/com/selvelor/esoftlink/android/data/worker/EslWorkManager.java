package com.selvelor.esoftlink.android.data.worker;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * This class is used to create, manage and cancel works on the queue.
 * @see EslWorker
 */
public class EslWorkManager {

    public enum WORK_TYPE {
        ELIGIBILITY_PHASE,
        ELIGIBILITY_RESULT,
        ELIGIBILITY_SEND_PHOTO,
        ELIGIBILITY_METER_TYPE,
        EXPERT_MODE_STATUS;
    }

    private final Application application;

    private volatile static EslWorkManager instance;

    /**
     * Double-checked locking on the volatile field makes sure one instance is created. Later calls
     * return it and ignore their argument.
     */
    public static EslWorkManager initialize(Application app) {
        if (instance == null) {
            synchronized (EslWorkManager.class) {
                if (instance == null) {
                    instance = new EslWorkManager(app);
                }
            }
        }
        return instance;
    }

    /**
     * This throws unless initialize has already run. Workers call it when they queue themselves,
     * so initialize must run before any of them do.
     */
    public static EslWorkManager getInstance() {
        if(instance == null) {
            throw new IllegalStateException("EslWorkManager is not initialized properly." +
                    "Your explicitly need to call EslWorkManager#initialize before calling " +
                    "EslWorkManager#getInstance." +
                    "Call to EslWorkManager#initialize should be done in Application#onCreate method");
        }
        return instance;
    }

    private EslWorkManager(Application application) {
        this.application = application;
    }

    /**
     * This methods create a work with a unique name.
     * If pending work exists with the same name, it is cancelled and replaced.
     * And then the new work will be enqueued.
     * @param workType Name to give the work.
     * @param workRequest Worker object of the work.
     */
    public void addUniqueWork(@NonNull WORK_TYPE workType, @NonNull OneTimeWorkRequest workRequest) {
        // The enum constant name is the unique work name. Renaming a WORK_TYPE constant therefore
        // loses track of work that is already queued under the old name.
        WorkManager.getInstance(application.getApplicationContext())
                .enqueueUniqueWork(workType.name(), ExistingWorkPolicy.REPLACE, workRequest);
    }

    /**
     * This method adds a work to the queue.
     * To add work with a unique name please use {@link #addUniqueWork(WORK_TYPE, OneTimeWorkRequest)} method.
     * @see EslWorker
     * @param workRequest Worker to add on the queue.
     */
    public void addWorkToQueue(OneTimeWorkRequest workRequest) {
        WorkManager.getInstance(application.getApplicationContext()).enqueue(workRequest);
    }

    /**
     * This method cancels a pending works by name.
     * @param workType Name of the works to cancel.
     */
    public void cancelPendingWork(WORK_TYPE workType) {
        // This only cancels work that was queued through addUniqueWork under this name. Requests
        // added with addWorkToQueue are not affected.
        WorkManager.getInstance(application.getApplicationContext()).cancelUniqueWork(workType.name());
    }

    /**
     * This method cancels all pending works.
     */
    public void cancelAllWork() {
        // This cancels every request in the app's WorkManager, including work queued outside this
        // class.
        WorkManager.getInstance(application.getApplicationContext()).cancelAllWork();
    }

    public WorkManager getWorkManager() {
        return WorkManager.getInstance(application.getApplicationContext());
    }
}
