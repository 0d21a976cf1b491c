/*
 * Overlays a blurred snapshot of a ViewGroup on top of that group. with() builds a BlurManager
 * holding a fresh View tagged "Blur". onto() removes any earlier overlay, renders the group to a
 * bitmap, blurs it through BlurBuilder and adds the tagged View with the result as its background.
 * The shared tag is what lets delete() find the overlay again.
 */
package com.selvelor.esoftlink.android.utils.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

public class Blur {

    private static final String TAG = "Blur";


    /**
     * Instance
     *
     * @param context
     * @return
     */
    public static BlurManager with(Context context) {
        return new BlurManager(context);
    }


    /**
     * Remove view fro ViewGroup if exists
     *
     * @param parentView
     */
    public static void delete(ViewGroup parentView) {
        // Looks up the view carrying the tag set in the BlurManager constructor; if none is
        // present, nothing is removed.
        View bluredView = parentView.findViewWithTag(TAG);
        if (bluredView != null) {
            parentView.removeView(bluredView);
        }
    }


    /**
     * Manager Class
     */
    static public class BlurManager {
        private View blurredView;
        private Context context;

        BlurManager(Context context) {
            this.context = context;
            blurredView = new View(context);
            blurredView.setTag(TAG);
        }


        public void onto(ViewGroup parentView) {
            if (parentView != null) {
                // Clearing the previous overlay first keeps it out of the snapshot taken next and
                // stops overlays from stacking.
                Blur.delete(parentView);
                Bitmap bkg = BlurBuilder.getBitmapFromView(context, parentView);
                Bitmap blurredBitmap = BlurBuilder.blur(context, bkg);
                addView(parentView, blurredBitmap);
            }
        }


        private void addView(ViewGroup parentView, Bitmap blurredBitmap) {
            blurredView.setBackground(new BitmapDrawable(context.getResources(), blurredBitmap));
            // The overlay is appended after the group's existing children, and its background
            // drawable stretches the half-size blurred bitmap to the view's bounds.
            parentView.addView(blurredView);
        }


    }

}
