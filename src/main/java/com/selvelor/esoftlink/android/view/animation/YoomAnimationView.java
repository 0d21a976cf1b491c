/*
 * Moves one bitmap along a Path built by a subclass, advancing it a fixed step each frame and
 * reporting progress to an OnYoomChangeListener. Subclasses call initMyView() inside
 * initMyView(height, width) and then fill animPath. A rewind sets distance to 0; onDraw then fires
 * shouldStartNext when the bitmap reaches the view's right edge, onYoomAtTheMiddle once past
 * middle, and onYoomAtTheEnd when distance passes pathLength. onDraw re-posts itself every 15 ms,
 * so frames keep coming while the view is idle at distance -1.
 */
package com.selvelor.esoftlink.android.view.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selvelor.esoftlink.android.R;

public abstract class YoomAnimationView extends View {
    /**
     * Pixels per frame per density unit: on a density 2.0 screen step is 11.2 px, about 747 px per
     * second at one frame every 15 ms.
     */
    private static final float SPEED_SCREEN_DENSITY_FACTOR = 5.6f;

    /**
     * Each callback carries the container id and the yoomId shared by views launched together.
     */
    public interface OnYoomChangeListener {
        void onYoomAtTheMiddle(int containerId, int yoomId);
        void onYoomAtTheEnd(int containerId, int yoomId);
        void shouldStartNext(int containerId, int yoomId);
    }

    private int containerId;
    /**
     * Half the bitmap size, used as the rotation pivot and to centre the bitmap on the path point.
     */
    int bm_offsetX;
    int bm_offsetY;
    /**
     * Added only to the drawn x position; rewindYoomAnimationWithStartOffset sets it to minus half
     * the bitmap width.
     */
    float startOffset = 0f;
    Bitmap bm;
    Matrix matrix;
    Paint paint;
    PathMeasure pathMeasure;
    Path animPath;
    float[] pos;
    float[] tan;

    /**
     * Current position along the path, increased by "step" on each "onDraw()".
     * -1 means the animation is stopped.
     */
    float distance;
    float pathLength;
    /**
     * x threshold for the bitmap's left edge that triggers onYoomAtTheMiddle.
     */
    float middle;
    float step;

    private int yoomId;
    /**
     * One-shot guard so the halfway event fires once per run; reset() and both rewinds clear it.
     */
    boolean hasPastMiddle = false;
    OnYoomChangeListener listener;
    /**
     * One-shot guard for shouldStartNext; only reset() and the offset rewind clear it.
     */
    boolean hasLaunchedNext = false;

    public YoomAnimationView(Context context, int index, int containerId) {
        super(context);
        this.yoomId = index;
        this.containerId = containerId;
    }

    public YoomAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YoomAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getContainerId(){
        return containerId;
    }

    public abstract void initMyView(int height, int width);

    /**
     * Replaces animPath and sets bm, both offsets and step, so it must run before a subclass adds
     * path segments. reset() leaves distance at -1, so nothing moves until a rewind.
     */
    public void initMyView() {
        animPath = new Path();
        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        bm = getBitmapFromVectorDrawable(getContext(), R.drawable.ic_yoom);
        bm_offsetX = bm.getWidth() / 2;
        bm_offsetY = bm.getHeight() / 2;
        step = SPEED_SCREEN_DENSITY_FACTOR * getResources().getDisplayMetrics().density;
        reset();
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Readies a recycled view for a new group id; the path and bitmap are kept and only progress
     * state is cleared.
     */
    public void resetView(int index) {
        this.yoomId = index;
        reset();
    }

    private void reset() {
        distance = -1;
        pos = new float[2];
        tan = new float[2];
        matrix = new Matrix();
        hasPastMiddle = false;
        hasLaunchedNext = false;
        startOffset = 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until initMyView runs, animPath and paint are null, so this returns before any redraw is
        // scheduled.
        if (canvas == null || animPath == null || paint == null) {
            return;
        }
        canvas.save();
        // The paint is transparent, so the path itself is never visible.
        canvas.drawPath(animPath, paint);
        if (distance != -1) {
            if (distance < pathLength) {
                /**
                 * Get position and tanjant for defined distance on the path. pos[] position and
                 * tan[] tanjant use this to position and rotate bitmap on path.
                 */
                pathMeasure.getPosTan(distance, pos, tan);
                matrix.reset();
                // Direction of the path at this point; a tangent of (0, -1) gives -90 degrees, so
                // the bitmap points up.
                float degree = (float) Math.toDegrees(Math.atan2(tan[1], tan[0]));
                matrix.postRotate(degree, bm_offsetX, bm_offsetY);
                // Rotation about the bitmap centre comes before translation, so the centre lands
                // on pos.
                matrix.postTranslate(pos[0] - bm_offsetX + startOffset, pos[1] - bm_offsetY);
                // pos[0] + bm_offsetX is the bitmap's right edge, ignoring startOffset.
                if (!hasLaunchedNext && pos[0] + bm_offsetX >= getWidth()){
                    hasLaunchedNext = true;
                    listener.shouldStartNext(containerId, yoomId);
                }
                canvas.drawBitmap(bm, matrix, null);
                /**
                 * Increase distance according to speed. You need to count out correct distance
                 * steps according to length of the path for desired speed.
                 */
                distance = distance + step;

                // With middle 400 and half-width 24, this fires once pos[0] exceeds 424.
                if (!hasPastMiddle && pos[0] - bm_offsetX > middle) {
                    hasPastMiddle = true;
                    listener.onYoomAtTheMiddle(containerId, yoomId);
                }

            } else {
                distance = -1; // stop the animation
                if(listener != null) {
                    listener.onYoomAtTheEnd(containerId, yoomId);
                }
            }
        }
        canvas.restore();
        // Scheduled on every pass that gets this far, so the view keeps redrawing roughly every 15
        // ms for as long as it draws.
        postInvalidateDelayed(15);
    }

    public void setListener(OnYoomChangeListener listener){
        this.listener = listener;
    }

    public OnYoomChangeListener getListener() {
        return listener;
    }

    /**
     * Starts a run from the path start; hasLaunchedNext keeps its value, so a view that already
     * triggered its successor does not do so again before reset().
     */
    public void rewindYoomAnimation() {
        distance = 0;
        hasPastMiddle = false;
        startOffset = 0;
    }

    /**
     * Used when the previous container hands over; the bitmap is drawn half its width further left
     * for the whole run.
     */
    public void rewindYoomAnimationWithStartOffset(){
        distance = 0;
        hasPastMiddle = false;
        hasLaunchedNext = false;
        startOffset = -1f * bm_offsetX;
    }

    /**
     * Ends the run and drops the bitmap reference; with distance at -1, onDraw skips the bitmap
     * branch.
     */
    public void stopYoomAnimation() {
        distance = -1;
        bm = null;
    }

    /**
     * Draws a drawable resource into a new ARGB_8888 bitmap at its intrinsic size. Below Lollipop
     * the drawable is first wrapped and mutated through DrawableCompat.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
        if (drawable != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = DrawableCompat.wrap(drawable).mutate();
            }

            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        } else {
            return Bitmap.createBitmap(0, 0, Bitmap.Config.ARGB_8888);
        }
    }
}
