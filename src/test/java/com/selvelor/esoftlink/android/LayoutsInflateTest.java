/*
 * Inflates every layout from the app's own res/layout* folders, each in a new AppCompatActivity
 * themed with AppTheme. It collects every failure with its root cause, so one run reports all the
 * broken layouts at once. The R.layout fields supply the resource ids, and the file names found on
 * disk leave out layouts that come from libraries.
 */
package com.selvelor.esoftlink.android;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParser;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflatesWithTheAppTheme() {
        List<String> failures = new ArrayList<>();
        Set<String> appLayouts = new HashSet<>();
        // The folder is found from the working directory's parent, so the test must run from a
        // directory that sits next to src/main/res. Qualified folders such as layout-land add
        // their file names too, and duplicates collapse in the set.
        for (File dir : new File(System.getProperty("user.dir"), "../src/main/res").listFiles((d, n) -> n.startsWith("layout"))) {
            for (String name : dir.list()) {
                appLayouts.add(name.replaceFirst("\\.xml$", ""));
            }
        }
        for (Field field : R.layout.class.getFields()) {
            if (!appLayouts.contains(field.getName())) {
                continue; // the libraries' own layouts
            }
            // a fresh host each time: <fragment> tags of two layouts may share an id
            ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
            // The theme is set before setup builds the activity, so theme attributes used in the
            // layouts resolve against AppTheme.
            host.get().setTheme(R.style.AppTheme);
            host.setup();
            try (XmlResourceParser parser = host.get().getResources().getLayout(field.getInt(null))) {
                // Skips to the root element so that its tag name can be read.
                while (parser.next() != XmlPullParser.START_TAG) { }
                // A <merge> root can only be inflated with attachToRoot true, so it is attached
                // exactly then; other roots only take layout params from the parent.
                boolean merge = "merge".equals(parser.getName());
                LayoutInflater.from(host.get()).inflate(field.getInt(null), new FrameLayout(host.get()), merge);
            } catch (Exception | Error e) {
                Throwable cause = e;
                // Inflation failures wrap the real problem, so the innermost cause is reported
                // next to the outer exception.
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(field.getName() + ": " + e + "\n    cause: " + cause);
            }
        }
        assertTrue(failures.size() + " layouts fail to inflate:\n" + String.join("\n", failures), failures.isEmpty());
    }
}
