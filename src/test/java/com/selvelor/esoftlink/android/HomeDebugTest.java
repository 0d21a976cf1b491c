/*
 * Checks the debug menu. From the started app, the test routes to HomeDebugActivity through
 * Router.gotoDebug, then taps the login and settings buttons and checks that each one opens its
 * own screen. The server is reset before each test so that the launch runs against its seed state.
 */
package com.selvelor.esoftlink.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.utils.Router;
import com.selvelor.esoftlink.android.view.DefaultActivity;
import com.selvelor.esoftlink.android.view.authenticate.LoginActivity;
import com.selvelor.esoftlink.android.view.setting.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class HomeDebugTest {

    @Before
    public void server() throws Exception {
        AppFlow.freshServer();
    }

    @Test
    public void menuOpensAndItsButtonsReachTheirScreens() throws Exception {
        Activity start = AppFlow.launch(DefaultActivity.class, new Intent(Intent.ACTION_MAIN));
        // declared in the manifest, as a device needs before starting it
        start.getPackageManager().getActivityInfo(new ComponentName(start, HomeDebugActivity.class), 0);
        Router.gotoDebug(start);
        Activity debug = AppFlow.follow(start);
        assertEquals(HomeDebugActivity.class, debug.getClass());

        // Both buttons are tapped on the debug screen itself, not on the screen that the first tap
        // opened.
        debug.findViewById(R.id.authenticate_selector_button).performClick();
        assertEquals(LoginActivity.class, AppFlow.follow(debug).getClass());
        debug.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingsActivity.class, AppFlow.follow(debug).getClass());
    }
}
