/*
 * Drives the meter-detection screen of a signed-in user through its switch-on and switch-off
 * cycles and checks the verdict the server gives. chooseDevice lays out the device list and taps
 * the named device, and followCyclesToTheVerdict presses whichever continue button the screen
 * offers until a dialog appears, keeping track of the highest cycle number shown. Both tests begin
 * from a server that AppFlow.freshServer resets, and both share the one NTP handle.
 */
package com.selvelor.esoftlink.android.view.meter_detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selvelor.esoftlink.android.R;
import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import com.selvelor.esoftlink.android.utils.PreferencesUtils;
import com.selvelor.esoftlink.android.view.authenticate.SignInTest;
import com.selvelor.esoftlink.stubs.ntp.NtpServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;


/**
 * Meter detection: a user whose meter is not validated yet switches a device on and off as told, with
 * the time taken from the NTP stand-in, and the server says whether it saw the device.
 */
@RunWith(AppTestRunner.class)
public class MeterDetectionTest {

    /**
     * Static, so one handle serves every test in the class; the second test stops it so that the
     * app's time lookup fails.
     */
    private static final NtpServerStandIn NTP = AppFlow.ntp();

    @Before
    public void server() throws Exception {
        AppFlow.freshServer();
    }

    @Test
    public void aDeviceSwitchedOnAndOffThreeTimesIsSeenAndTheMeterIsValidated() {
        // Sign-in leads straight to detection because this user's meter is not yet validated,
        // which the next assertion checks.
        Activity detection = SignInTest.signIn("detect.me@example.com", "Detect-2026");
        assertEquals(MeterDetectionActivity.class, detection.getClass());
        chooseDevice(detection, "Bouilloire");

        assertEquals(3, followCyclesToTheVerdict(detection));
        assertTrue(AppFlow.dialogTexts().toString(), AppFlow.dialogTexts().contains(
                detection.getString(R.string.meter_detection_web_call_success, "Bouilloire")));
        // The successful verdict is also kept in the preferences, not only shown in the dialog.
        assertTrue(PreferencesUtils.getInstance().isMeterDetectionValidated(detection));
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Once the dialog is dismissed the app moves on from the detection screen.
        assertNotEquals(MeterDetectionActivity.class, AppFlow.follow(detection).getClass());
    }

    @Test
    public void aDeviceTheMeterCannotSeeFailsAfterTheLastCycleAndWithoutTimeTheTestStops() {
        Activity detection = SignInTest.signIn("detect.me@example.com", "Detect-2026");
        chooseDevice(detection, "Plaque de cuisson");
        // not seen after cycles 3 and 4: one more cycle each time, up to the fifth
        assertEquals(5, followCyclesToTheVerdict(detection));
        assertTrue(AppFlow.dialogTexts().toString(), AppFlow.dialogTexts().contains(
                detection.getString(R.string.meter_detection_web_call_failed, "Plaque de cuisson")));
        assertFalse(PreferencesUtils.getInstance().isMeterDetectionValidated(detection));
        AppFlow.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Follows the failed run to its next screen, where a device can be picked again.
        AppFlow.follow(detection);

        // With no time available the run stops at the first timer press, and the time-sync error
        // dialog appears instead of a cycle.
        NTP.stop();
        chooseDevice(detection, "Bouilloire");
        AppFlow.follow(detection);
        detection.findViewById(R.id.timer_continue).performClick();
        AppFlow.follow(detection);
        assertTrue(AppFlow.dialogTexts().toString(), AppFlow.dialogTexts().contains(
                detection.getString(R.string.meter_detection_time_sync_error)));
    }

    private static void chooseDevice(Activity detection, String name) {
        // Lets the screen settle first, so that the device list exists before it is read.
        AppFlow.follow(detection);
        RecyclerView list = detection.findViewById(R.id.meter_detection_list);
        // A RecyclerView only creates its row views during measure and layout, so this manual pass
        // at 1000 by 2000 pixels gives it children to search.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppFlow.textsOf(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // The message lists the texts the list did show, to help tell a renamed device from an
        // empty list.
        throw new AssertionError("no device " + name + " in " + AppFlow.textsOf(list));
    }

    /** Does each step as the screen asks, until a verdict shows; the last cycle the screen showed. */
    private static int followCyclesToTheVerdict(Activity detection) {
        // Stays 0 if no cycle text ever appears.
        int cycle = 0;
        // The loop ends as soon as any dialog is shown, or after 60 steps so that a stuck screen
        // cannot loop forever.
        for (int step = 0; step < 60 && AppFlow.dialogTexts().isEmpty(); step++) {
            AppFlow.follow(detection);
            // The search starts above the last cycle found, so the number only goes up; for
            // example, after cycle 2 only the texts for 3, 4 and 5 are tried.
            for (int n = cycle + 1; n <= 5; n++) {
                if (AppFlow.visibleTexts(detection).contains(detection.getString(R.string.meter_detection_test_cycle, n))) cycle = n;
            }
            View timer = detection.findViewById(R.id.timer_continue);
            View action = detection.findViewById(R.id.action_continue);
            // The timer button takes priority, but only once it is enabled; while it is disabled
            // and the action button is hidden, nothing is pressed and the next step just follows
            // the screen again.
            if (timer.isShown() && timer.isEnabled()) {
                timer.performClick();
            } else if (action.isShown()) {
                action.performClick();
            }
        }
        return cycle;
    }
}
