/*
 * Shared base for the application class. On Android 9 and later it gives WebView its own data
 * directory in any process whose name differs from the package name. It turns on AppCompat vector
 * drawables from resources and stores the first instance in a static field. getApplication and
 * getAppContext read that field, so they return a usable value only after onCreate has run.
 */
package com.selvelor.esoftlink.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.List;

public abstract class ESoftLinkApplicationBase extends Application {

    /**
     * volatile so that a reference written during onCreate on the main thread is visible to other
     * threads that read it.
     */
    private volatile static ESoftLinkApplicationBase singleton;

    /**
     * Tag used for logs.
     */
    protected static final String TAG = "ESoftLinkApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android 9 several processes cannot share one WebView data directory, and the suffix
        // must be set before WebView is first used in the process; the main process, named like
        // the package, keeps the default directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(this);
            String packageName = getPackageName();
            if (processName != null && packageName != null && !packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setSingleton(this);

        Log.i(TAG, "Starting application...");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    private static void setSingleton(ESoftLinkApplicationBase app) {
        // Only the first instance is kept; later calls leave the field unchanged.
        if (singleton == null) {
            singleton = app;
        }
    }

    public static Application getApplication() {
        return singleton;
    }

    public static Context getAppContext() {
        return getApplication().getApplicationContext();
    }

    /**
     * Returns the name of the current process.
     */
    private String getProcessName(Context context) {
        if (context == null)
            return null;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
            return null;

        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        // Finds the current process by matching its pid against the running app processes and
        // returns that entry's name, or null when no entry matches.
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == Process.myPid()) {
                return procInfo.processName;
            }
        }
        return null;
    }
}
