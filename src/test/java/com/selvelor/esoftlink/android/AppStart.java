/*
 * Starts the app from its launcher intent and follows it to the screen it settles on. It then
 * prints that screen's class and visible texts and renders its window into a 1080x1920 PNG. It
 * asserts nothing and fails only if launching, drawing or writing the file throws.
 */
package com.selvelor.esoftlink.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selvelor.esoftlink.android.support.AppFlow;
import com.selvelor.esoftlink.android.view.DefaultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.selvelor.esoftlink.android.support.AppTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): the launcher activity under Robolectric with the manifest's Application,
 * against the REST stand-in the esoftlink.api.* properties point at (started by build-tools/start.sh).
 * Prints the screen a user reaches and saves it as target/start-screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // AppFlow.launch keeps following started activities until the app is quiet, so the screen
        // returned may be a later one than DefaultActivity.
        Activity screen = AppFlow.launch(DefaultActivity.class, launcher);
        System.out.println("SCREEN: " + screen.getClass().getName());
        for (String text : AppFlow.visibleTexts(screen)) {
            System.out.println("  | " + text);
        }
        View root = screen.getWindow().getDecorView();
        // No real window lays out the decor view, so it is measured and laid out at exactly the
        // bitmap's size before it is drawn into it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The start.png system property overrides the path; the parent directory must already
        // exist, as FileOutputStream does not create it.
        File png = new File(System.getProperty("start.png", "target/start-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }
}
