/*
 * Splash screen that waits one second on the main thread, then routes. A stored sign-out token
 * sends the user straight to login. Otherwise a background task checks whether the device is
 * online through ResourceWebServiceClientAdapter. Back on the UI thread, it then either calls
 * Router.gotoHome or shows a dialog whose retry runs the same routing again. Each step checks that
 * the activity is still alive, and onDestroy drops a pending delayed route.
 */
package com.selvelor.esoftlink.android.view.splashscreen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.data.app_resources.ResourceWebServiceClientAdapter;
import com.selvelor.esoftlink.android.data.utils.EslWebServiceTask;
import com.selvelor.esoftlink.android.utils.DialogUtils;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.utils.TextUtils;

/**
 * Start screen, after the launcher and after a notification tap: it shows the logo, then hands
 * over to the login screen after a sign-out, or to the start routing (Router.gotoHome), which also
 * sends a new user to the login screen after its version check.
 * That routing does nothing offline, so the splash asks to retry instead.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private static final long SPLASH_DELAY_MS = 1000L;

    /**
     * Bound to the main looper, so route runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        handler.postDelayed(this::route, SPLASH_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void route() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        String authToken = PreferencesUtils.getInstance().getAuthToken(this);
        // The constant is the receiver, so a missing token (null) falls through to the online
        // check instead of throwing.
        if ("LOGOUT_USER_TOKEN".equalsIgnoreCase(authToken)) {
            Router.gotoLogin(this);
            return;
        }
        // isOnline runs inside EslWebServiceTask, off the UI thread; only its boolean result
        // crosses back.
        EslWebServiceTask.execute(() -> {
            boolean online = new ResourceWebServiceClientAdapter(this).isOnline();
            runOnUiThread(() -> {
                // The check can outlast the activity; in that case nothing routes and no dialog is
                // shown.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (online) {
                    Router.gotoHome(this);
                } else {
                    DialogUtils.showDialog(this, getString(R.string.splash_offline_title),
                            getString(R.string.common_network_error), getString(R.string.retry), this::route);
                }
            });
        });
    }
}
