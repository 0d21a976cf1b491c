/*
 * Brings a crashed screen back: the constructor captures the application context, the screen's
 * launch extras and the nearest earlier default handler that is not a CustomExceptionHandler. On
 * an uncaught exception, uncaughtException schedules a one-shot alarm that relaunches the screen,
 * then hands the crash to that earlier handler or ends the process itself. The constructor does
 * not install the handler. The caller passes the instance to
 * Thread.setDefaultUncaughtExceptionHandler after constructing it, because the constructor reads
 * the current default to find the chain.
 */
package com.tactfactory.esoftlink.android.view.pairing;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

/**
 * Default uncaught exception handler set by the pairing screens: when the app crashes, the given
 * screen is started again, with the extras it was opened with (device address and name), about a
 * second later. The crash itself is handed on to the handler that was in place before (crash
 * reporting, then the system), which ends the process.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CustomExceptionHandler";

    private static final long RESTART_DELAY_MS = 1000;

    /**
     * The application context is kept rather than the activity, so the handler does not hold on to
     * the screen that was running when it was built.
     */
    private final Context applicationContext;
    private final Class<?> activityClass;
    /**
     * Read once at construction; null when the activity has no intent or its intent carries no
     * extras, in which case the restart intent carries none.
     */
    private final Bundle activityExtras;
    /**
     * Never a CustomExceptionHandler, because the constructor walks past those, so a crash is
     * never handed from one restarting handler to another.
     */
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CustomExceptionHandler(Activity activity, Class<?> activityClass) {
        this.applicationContext = activity.getApplicationContext();
        this.activityClass = activityClass;
        this.activityExtras = activity.getIntent() != null ? activity.getIntent().getExtras() : null;

        // Each pairing screen sets its own handler: skip those of the earlier screens, so only the
        // last screen is restarted.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Example: screen A installs HA over the system handler S, then screen B builds HB; the
        // loop steps from HA to S, so HB delegates straight to S.
        while (previous instanceof CustomExceptionHandler) {
            previous = ((CustomExceptionHandler) previous).previousHandler;
        }
        this.previousHandler = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "Uncaught exception, " + activityClass.getSimpleName() + " will be restarted", throwable);
        // Kept in its own try so that a failure while scheduling still lets the crash reach the
        // earlier handler below.
        try {
            scheduleRestart();
        } catch (Exception e) {
            Log.e(TAG, "Unable to schedule the restart", e);
        }

        // With no earlier handler nothing else ends the process, so it is killed here, with
        // System.exit following in case killProcess returns.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }

    /**
     * The alarm outlives this process, which is about to end.
     */
    private void scheduleRestart() {
        Intent intent = new Intent(applicationContext, activityClass);
        if (activityExtras != null) {
            intent.putExtras(activityExtras);
        }
        // NEW_TASK is needed to start an activity from an application context; CLEAR_TASK makes
        // the relaunched screen the only one in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // ONE_SHOT lets the intent fire once; CANCEL_CURRENT replaces a restart still pending from
        // an earlier crash with this intent and its extras. FLAG_IMMUTABLE exists only from API 23
        // (M).
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, flags);

        AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        // Without the alarm service the restart is skipped, and the crash still goes on to the
        // earlier handler.
        if (alarmManager != null) {
            // RTC counts in wall-clock time and does not wake the device, so a sleeping device
            // relaunches the screen only when it next wakes.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_DELAY_MS, pendingIntent);
        }
    }
}
