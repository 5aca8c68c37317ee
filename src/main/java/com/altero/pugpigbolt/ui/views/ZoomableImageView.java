/*
 * Draws its image through a matrix built from one scale and one translation, which pinch and drag
 * gestures change and apply() then clamps. Both detectors see every touch. The first pinch or drag
 * of a gesture sends onChangeStart, and the next up or cancel sends onChangeEnd. A new bitmap or
 * view size makes fit() reset the scale to the fit scale. The zoomed flag compares scale with the
 * fit scale. It decides whether the parent may intercept touches and whether a vertical fling
 * dismisses.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.IRunnableWith2;

/**
 * An image view with pinch and pan zoom. The image fits the view at the smallest scale; scale and
 * translation map image pixels to view pixels. Taps are reported in normalised image coordinates
 * (0..1), and a vertical fling at fit scale dismisses.
 */
public class ZoomableImageView extends AppCompatImageView
{
    /**
     * This is the upper bound on scale. When fitScale is larger, fitScale becomes the cap instead.
     */
    float maxScale = 4;

    private final Matrix imageMatrix = new Matrix();
    /**
     * View-pixel position of the image's top-left corner.
     */
    private final PointF translation = new PointF();
    /**
     * The scale at which the whole image fits inside the view, and the lower bound for scale.
     */
    private float fitScale = 1;
    private float scale = 1;
    /**
     * Changed only in apply(), which notifies onZoomChanged when it flips.
     */
    private boolean zoomed = false;
    /**
     * True from the first scale or scroll of a gesture until the up or cancel that ends it.
     */
    private boolean changing = false;

    private IRunnableWith<Boolean> onZoomChanged;
    private IRunnableWith<PointF> onTapped;
    private IRunnableWith2<Float, Float> onScrollChanged;
    private Runnable onChangeStart;
    private Runnable onChangeEnd;
    private Runnable onDismiss;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // Clamps to [fitScale, max(maxScale, fitScale)]. For example, with fitScale 0.5,
                // scale 3 and a factor of 2, the result is 4, not 6.
                float newScale = Math.max(fitScale, Math.min(Math.max(maxScale, fitScale), scale * detector.getScaleFactor()));
                // The factor is taken after clamping, so the translation moves only by the scale
                // change that really happens.
                float factor = newScale / scale;
                // Keeps the point under the fingers in place.
                translation.x = detector.getFocusX() - (detector.getFocusX() - translation.x) * factor;
                // With focus 100, translation 0 and factor 2, x becomes -100. The image point at
                // view x 100 (image x 100 at the old scale) now sits at -100 + 200 = 100.
                translation.y = detector.getFocusY() - (detector.getFocusY() - translation.y) * factor;
                scale = newScale;
                // This runs before apply(), so onChangeStart arrives before any onZoomChanged the
                // same pinch causes.
                startChange();
                apply();
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Returning true keeps the detector tracking the gesture, so scroll, fling and tap
                // callbacks follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                startChange();
                // The distances are the previous position minus the current one. Negating them
                // moves the image with the finger, and apply() then clamps the result.
                translation.offset(-distanceX, -distanceY);
                apply();
                // The listener gets the raw finger delta, not the clamped movement of the image.
                if (onScrollChanged != null)
                    onScrollChanged.run(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                Drawable d = getDrawable();
                if (onTapped != null && d != null)
                    onTapped.run(new PointF((e.getX() - translation.x) / (d.getIntrinsicWidth() * scale),
                            (e.getY() - translation.y) / (d.getIntrinsicHeight() * scale)));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // A fling dismisses only at fit scale and when the vertical speed is more than
                // twice the horizontal. vy 3000 with vx 1000 dismisses; with vx 1600 it does not.
                if (!zoomed && onDismiss != null && Math.abs(velocityY) > 2 * Math.abs(velocityX))
                    onDismiss.run();
                return true;
            }
        });
    }

    public void setOnZoomChanged(IRunnableWith<Boolean> listener) { onZoomChanged = listener; }

    public void setOnTapped(IRunnableWith<PointF> listener) { onTapped = listener; }

    public void setOnScrollChanged(IRunnableWith2<Float, Float> listener) { onScrollChanged = listener; }

    public void setOnChangeStart(Runnable listener) { onChangeStart = listener; }

    public void setOnChangeEnd(Runnable listener) { onChangeEnd = listener; }

    public void setOnDismiss(Runnable listener) { onDismiss = listener; }

    public float currentScale()
    {
        return scale;
    }

    public PointF currentTranslation()
    {
        // A copy, so callers cannot change the view's state.
        return new PointF(translation.x, translation.y);
    }

    /**
     * The inverse of the tap mapping. It returns (0,0) when there is no drawable.
     */
    public Point normalizedToPixels(float x, float y)
    {
        Drawable d = getDrawable();
        if (d == null)
            return new Point();
        return new Point(Math.round(translation.x + x * d.getIntrinsicWidth() * scale),
                Math.round(translation.y + y * d.getIntrinsicHeight() * scale));
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
        // A new bitmap drops any zoom and returns to the fit scale.
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize also resets the zoom to the new fit scale.
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // The pager may swipe only while the image is at fit scale and one finger is down.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(zoomed || event.getPointerCount() > 1);
        // This check runs after both detectors, so callbacks raised by the final up fire before
        // onChangeEnd.
        int action = event.getActionMasked();
        // The masked action is ACTION_POINTER_UP when one finger of a pinch lifts, so the change
        // ends only when the last finger lifts.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && changing)
        {
            changing = false;
            if (onChangeEnd != null)
                onChangeEnd.run();
        }
        return true;
    }

    private void startChange()
    {
        if (!changing)
        {
            changing = true;
            if (onChangeStart != null)
                onChangeStart.run();
        }
    }

    private void fit()
    {
        Drawable d = getDrawable();
        // Before layout the width is 0, so nothing happens here. onSizeChanged calls fit again
        // once the size is known.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;
        // For a 1080x1920 view and a 2000x1000 image: min(0.54, 1.92) = 0.54.
        fitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        scale = fitScale;
        apply();
    }

    /** Centres an image smaller than the view, keeps a larger one covering it, and reports zoom. */
    private void apply()
    {
        Drawable d = getDrawable();
        if (d == null)
            return;
        float w = d.getIntrinsicWidth() * scale;
        float h = d.getIntrinsicHeight() * scale;
        // At a view width of 1080, an image 800 wide is centred at x 140. An image 2160 wide is
        // kept within [-1080, 0], so no gap shows at either edge.
        translation.x = w <= getWidth() ? (getWidth() - w) / 2 : Math.min(0, Math.max(getWidth() - w, translation.x));
        translation.y = h <= getHeight() ? (getHeight() - h) / 2 : Math.min(0, Math.max(getHeight() - h, translation.y));
        imageMatrix.setScale(scale, scale);
        // Scale first, then translate: view = image × scale + translation. This is the same
        // mapping the tap and normalizedToPixels use.
        imageMatrix.postTranslate(translation.x, translation.y);
        setImageMatrix(imageMatrix);

        // The 1% margin keeps float rounding near fitScale from counting as zoomed.
        boolean isZoomed = scale > fitScale * 1.01f;
        if (isZoomed != zoomed)
        {
            zoomed = isZoomed;
            if (onZoomChanged != null)
                onZoomChanged.run(isZoomed);
        }
    }
}
