/*
 * Checks that the manifest gives the application the AppTheme theme. Applied to the application
 * context, that theme must turn windowActionBar off and set colorPrimary to the expected color
 * value.
 */
package com.selvelor.esoftlink.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.TypedValue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManifestThemeTest {

    @Test
    public void appThemeComesFromTheManifestWithoutActionBar() {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo info = context.getApplicationInfo();
        assertEquals(R.style.AppTheme, info.theme);
        // The application context is themed explicitly, so the lookups below read AppTheme's
        // values.
        context.setTheme(info.theme);
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme defines no value, which would leave the
        // data checks meaningless; resolveRefs true follows references to the final value.
        assertTrue(context.getTheme().resolveAttribute(androidx.appcompat.R.attr.windowActionBar, value, true));
        // A boolean attribute resolves to data 0 when it is false.
        assertEquals(0, value.data);
        assertTrue(context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true));
        assertEquals(0xFF0B5394, value.data);
    }
}
