/*
 * Handles touches on the floating view. DOWN records where the finger and the view started, and
 * returns false so the view still handles a tap. The first MOVE beyond the touch slop cancels the
 * view's press and starts a drag. Every later MOVE places the view at its start plus the finger's
 * offset, clamped to the parent minus the padding. UP or CANCEL ends the drag, and the event is
 * consumed only if a drag happened. The MoveListener hears the drag start, each move and the end.
 */
package com.altero.pugpigaudio.ui.control;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Drags the touched view inside its parent, keeping it within the padding insets. A touch that
 * moves less than the touch slop is left to the view, so taps still click.
 */
public class FloatingTouchHandler implements View.OnTouchListener {

    public interface Padding {
        int getStart();

        int getEnd();

        int getTop();

        int getBottom();
    }

    public interface MoveListener {
        void onMoveStart();

        void onMoving(View v);

        void onMoveEnd(View viewMoved);
    }

    private final Padding padding;
    private MoveListener moveListener;
    /**
     * Raw screen coordinates track the finger because the view moves under it during the drag,
     * which would shift view-local coordinates.
     */
    private float downRawX, downRawY, downX, downY;
    private boolean moving;

    public FloatingTouchHandler(Padding padding) {
        this.padding = padding;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setMoveListener(MoveListener moveListener) {
        this.moveListener = moveListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = v.getX();
                downY = v.getY();
                moving = false;
                // Returning false leaves the press to the view's own handling, so a tap still
                // clicks.
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!moving) {
                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    // Squared distances avoid a square root. With a slop of 8, a move of (5,5)
                    // gives 50 < 64 and stays a tap, while (6,6) gives 72 and starts a drag.
                    if (dx * dx + dy * dy < slop * slop) {
                        return false;
                    }
                    moving = true;
                    // The view stops treating this touch as a press, so no click follows the drag.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    v.onTouchEvent(cancel);
                    cancel.recycle();
                    if (moveListener != null) {
                        moveListener.onMoveStart();
                    }
                }
                // The parent is taken to be a View, and its size bounds the drag.
                View parent = (View) v.getParent();
                float maxX = parent.getWidth() - v.getWidth() - padding.getEnd();
                float maxY = parent.getHeight() - v.getHeight() - padding.getBottom();
                // Example: a parent of width 1000, a view of width 200 and end padding 16 give
                // maxX 784. A target of 700 + 150 = 850 is clamped to 784. When the view is wider
                // than the space, Math.max puts it at the start padding.
                v.setX(Math.max(padding.getStart(), Math.min(maxX, downX + dx)));
                v.setY(Math.max(padding.getTop(), Math.min(maxY, downY + dy)));
                if (moveListener != null) {
                    moveListener.onMoving(v);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (moving) {
                    moving = false;
                    if (moveListener != null) {
                        moveListener.onMoveEnd(v);
                    }
                    // The UP that ends a drag is consumed, so the view gets no click from it.
                    return true;
                }
                return false;
        }
        return false;
    }
}
