/*
 * Starts the app process: after the base class has run, it resets the connected-to-main-part flag,
 * initializes encryption, background work and analytics, subscribes to two push topics, gives the
 * context to the font helper, creates the notification channel on newer systems and attaches a
 * process lifecycle observer. It also installs MultiDex and supplies a WorkManager configuration
 * through Configuration.Provider. Android calls attachBaseContext before onCreate, so MultiDex is
 * in place before any of these steps run.
 */
package com.selvelor.esoftlink.android;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieSyncManager;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.work.Configuration;

import com.selvelor.esoftlink.android.data.worker.EslWorkManager;
import com.selvelor.esoftlink.android.utils.AnalyticsUtil;
import com.selvelor.esoftlink.android.utils.EncryptionUtils;
import com.selvelor.esoftlink.android.utils.FontUtils;
import com.selvelor.esoftlink.android.utils.NotificationUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.lifecycle.EslApplicationLifecycle;
import com.google.firebase.messaging.FirebaseMessaging;

public class ESoftLinkApplication
        extends ESoftLinkApplicationBase implements Configuration.Provider {

    /**
     * Push topic names that the app subscribes to at every start; they must match the topic names
     * messages are sent to.
     */
    private static final String TOPIC_ALERTE_RTE_HIGH = "topic_alerte_rte_high";
    private static final String TOPIC_ALERTE_RTE_NORMAL = "topic_alerte_rte_normal";

    public static final boolean DEBUG = BuildConfig.DEBUG;

    @Override
    public void onCreate() {
        // super.onCreate runs first so that the static application reference and the WebView data
        // directory suffix are set before the helpers below run.
        super.onCreate();

        // Not connected to the main part of the app at startup.
        PreferencesUtils.getInstance().setConnectedToMainPartOfApp(this, false);

        // Initialize encryption
        EncryptionUtils.INSTANCE.init(this.getApplicationContext());

        // Create the EslWorkerManager and initialize
        EslWorkManager.initialize(this);

        AnalyticsUtil.init(this);

        // Each subscription is requested asynchronously and the returned task is not waited on, so
        // startup goes on whether or not it succeeds.
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_ALERTE_RTE_HIGH);
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_ALERTE_RTE_NORMAL);

        // Pass the application context to applying the specific font needed
        FontUtils.getInstance().setContext(this);

        // Create notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android 8.0 (API 26), which is why this call
            // sits behind the version check.
            NotificationUtils.createNotificationChannel(this.getApplicationContext());
        }

        // Add process lifecycle observer
        LifecycleOwner lifecycleOwner = ProcessLifecycleOwner.get();
        // The observer is registered on the process-wide lifecycle, so it follows the app as a
        // whole going to foreground and background rather than any single activity.
        lifecycleOwner.getLifecycle().addObserver(new EslApplicationLifecycle(this));

        if (Build.VERSION.SDK_INT < 21) {

            // Keep cookies in sync if API < 21.
            CookieSyncManager.createInstance(this);

        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Placed here because attachBaseContext runs before onCreate, so classes in secondary dex
        // files can be loaded by the time startup code uses them.
        MultiDex.install(this);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager reads this when it initializes itself on demand; only the minimum log level
        // changes, set to INFO, and every other setting keeps the builder default.
        return new Configuration.Builder()
                .setMinimumLoggingLevel(android.util.Log.INFO)
                .build();
    }
}
