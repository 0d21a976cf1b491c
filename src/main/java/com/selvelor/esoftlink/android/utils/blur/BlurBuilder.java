/*
 * Produces blurred bitmaps with RenderScript. getBitmapFromView paints a view onto a new ARGB_8888
 * bitmap. blur() then downscales that bitmap by half and runs ScriptIntrinsicBlur on the smaller
 * copy. Blur.onto calls the two methods in that order. Each call to blur() creates and destroys
 * its own RenderScript context.
 */
package com.selvelor.esoftlink.android.utils.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurBuilder {

    private static final float BITMAP_SCALE = 0.5f;
    private static final float BLUR_RADIUS = 20f;

    /**
     * Get a bitmap from a view
     *
     * @param context
     * @param view
     * @return
     */
    public static Bitmap getBitmapFromView(Context context, View view) {
        // Screen size is the fallback for a view that has not been laid out yet, when its width or
        // height is still 0.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            width = view.getWidth();
            height = view.getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = view.getBackground();
        // The background is painted first, and white is used when there is none, so the bitmap has
        // an opaque base before the view draws itself.
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }


    /**
     * Apply Blur to the bitamp
     * @param context
     * @param image
     * @return
     */
    public static Bitmap blur(Context context, Bitmap image) {
        // Halving the size cuts the work the blur has to do, for example 1080x1920 becomes
        // 540x960, and Math.round keeps odd sizes such as 1081 at 541.
        int width = Math.round(image.getWidth() * BITMAP_SCALE);
        int height = Math.round(image.getHeight() * BITMAP_SCALE);

        // With filter false the downscale uses nearest-neighbour sampling; the blur that follows
        // smooths out the resulting blockiness.
        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript scriptManager = RenderScript.create(context);
        // U8_4 matches the four 8-bit channels of the ARGB_8888 bitmaps fed in.
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(scriptManager, Element.U8_4(scriptManager));

        Allocation blurInput = Allocation.createFromBitmap(scriptManager, inputBitmap);
        Allocation blurOutput = Allocation.createFromBitmap(scriptManager, outputBitmap);
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25, so 20 lies within its range.
        scriptIntrinsicBlur.setRadius(BLUR_RADIUS);
        scriptIntrinsicBlur.setInput(blurInput);
        scriptIntrinsicBlur.forEach(blurOutput);

        // The allocation is copied back because the blur writes to the allocation, not directly
        // into outputBitmap.
        blurOutput.copyTo(outputBitmap);
        // Native allocations, the script and the context are freed here, since a new set is
        // created on every call.
        blurInput.destroy();
        blurOutput.destroy();
        scriptIntrinsicBlur.destroy();
        scriptManager.destroy();

        return outputBitmap;
    }


}
