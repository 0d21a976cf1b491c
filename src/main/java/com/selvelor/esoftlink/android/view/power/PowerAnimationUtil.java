/*
 * Makes a view blink by fading its alpha between 1.0 and 0.4 without end.
 */
package com.selvelor.esoftlink.android.view.power;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class PowerAnimationUtil {
    private static final int BLINK_ANIMATION_DURATION_IN_MS = 350;
    static void blinkView(View view) {
        AlphaAnimation blinkAnimation = new AlphaAnimation(1.0f, 0.4f);
        blinkAnimation.setDuration(BLINK_ANIMATION_DURATION_IN_MS);
        // Reverse mode fades back up, so one full blink takes 700 ms, and with an infinite count
        // it never stops on its own.
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(blinkAnimation);
    }

}
