/*
 * Shows a draggable audio floater on top of each started activity whose class is in the enabled
 * set, once the audio cache has audio or the caller forces it. Registered as application lifecycle
 * callbacks, it creates or refreshes the floater on start and resume and drops all per-activity
 * state on destroy; every map and set is keyed by the activity's hashCode. No floater is
 * positioned or shown until its first global layout has happened, after which it is snapped to one
 * of four corners offset by window insets and caller-set padding. A drag shows a bottom-sheet
 * dismiss target: releasing over it removes the tracks, otherwise the floater snaps to the corner
 * of the quadrant holding its centre, and that corner is shared by all activities.
 */
package com.altero.pugpigaudio.domain;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.control.FloatingTouchHandler;
import com.altero.pugpigaudio.util.ResourceUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;

public class AudioFloaterManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Corner where the floater rests, chosen in onMoveEnd from the quadrant that holds the
     * floater's centre.
     */
    enum Location {
        TopLeft, TopRight,
        BottomLeft, BottomRight
    }

    /**
     * Matched by exact class in createFloaterForActivity, so a subclass of an enabled activity
     * gets no floater unless it is listed itself.
     */
    private HashSet<Class<? extends Activity>> enabledActivities = new HashSet<>();
    /**
     * An entry means the floater was built and added to that activity's decor view.
     */
    private HashMap<Integer, View> floaters = new HashMap<>();
    /**
     * Built lazily by getTouchHandler; each handler's AudioFloatPadding holds the caller's top and
     * bottom offsets, so they persist until the activity is destroyed.
     */
    private HashMap<Integer, FloatingTouchHandler> touchHandlers = new HashMap<>();
    /**
     * Dismiss target per activity, shown during drags and dismissed in onActivityDestroyed.
     */
    private HashMap<Integer, BottomSheetDialog> dismissViews = new HashMap<>();
    /**
     * Activities whose floater has had its first global layout; moveToRestingPosition returns
     * early until the activity is in this set.
     */
    private HashSet<Integer> created = new HashSet<>();
    /**
     * Activities hidden by setFloaterVisibilityForActivity; read by allowedToShow, so a hidden
     * floater stays hidden even when audio is present.
     */
    private HashSet<Integer> invisibleFloaters = new HashSet<>();
    /**
     * One value shared by all activities, so a corner picked in one activity applies to floaters
     * positioned later in others; reset to BottomRight after a dismissal.
     */
    private Location location = Location.BottomRight;
    /**
     * Lets setEnabledActivities register the callbacks at most once and unregister them only when
     * the set becomes empty.
     */
    private boolean lifecycleCallbacksAttached = false;

    /**
     * A null set keeps the empty default and registers nothing; a non-empty one registers the
     * callbacks right away if the player context is an Application.
     */
    public AudioFloaterManager(HashSet<Class<? extends Activity>> classes) {
        setEnabledActivities(classes);
    }

    /**
     * Supplies the touch handler's margins from the window's stable insets; the extra top and
     * bottom offsets set by callers feed only the anchor values used for resting positions, not
     * getTop or getBottom.
     */
    static class AudioFloatPadding implements FloatingTouchHandler.Padding {
        final WeakReference<Activity> activityRef;
        private int top = 0;
        private int bottom = 0;

        public AudioFloatPadding(WeakReference<Activity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        public int getStart() {
            return getSafeLeft();
        }

        @Override
        public int getEnd() {
            return getSafeRight();
        }

        @Override
        public int getTop() {
            return getSafeTop();
        }

        @Override
        public int getBottom() {
            return getSafeBottom();
        }

        /**
         * Example: offset 0, top inset 63 and action bar 147 give an anchor of 210 pixels from the
         * parent's top.
         */
        public int getTopAnchor() {
            return top + getSafeTop() + getActionBarHeight();
        }

        /**
         * Distance kept from the parent's bottom edge in the bottom corners: the caller's offset
         * plus the bottom stable inset.
         */
        public int getBottomAnchor() {
            return bottom + getSafeBottom();
        }

        public void setTop(int top) {
            this.top = top;
        }

        public void setBottom(int bottom) {
            this.bottom = bottom;
        }

        /**
         * Reads the stable inset from the decor view's root window insets; 0 when the activity has
         * no window.
         */
        private int getSafeLeft() {
            int left = 0;
            Activity activity = activityRef.get();
            Window window = activity.getWindow();

            if (window != null) {
                left = window.getDecorView().getRootWindowInsets().getStableInsetLeft();
            }
            return left;
        }

        private int getSafeRight() {
            int right = 0;
            Activity activity = activityRef.get();
            Window window = activity.getWindow();

            if (window != null) {
                right = window.getDecorView().getRootWindowInsets().getStableInsetRight();
            }
            return right;
        }

        private int getSafeTop() {
            int height = 0;
            Activity activity = activityRef.get();
            Window window = activity.getWindow();

            if (window != null) {
                height = window.getDecorView().getRootWindowInsets().getStableInsetTop();
            }
            return height;
        }

        private int getSafeBottom() {
            int height = 0;
            Activity activity = activityRef.get();
            Window window = activity.getWindow();

            if (window != null) {
                height = window.getDecorView().getRootWindowInsets().getStableInsetBottom();
            }
            return height;
        }

        /**
         * Prefers the AppCompat support action bar; when that is null it falls through to the
         * framework action bar, and gives 0 if neither exists or the activity is gone.
         */
        private int getActionBarHeight() {
            int height = 0;
            Activity activity = activityRef.get();
            if (activity != null) {
                if (activity instanceof AppCompatActivity) {
                    // Case for AppCompat
                    AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                    ActionBar ab = appCompatActivity.getSupportActionBar();
                    if (ab != null) {
                        return appCompatActivity.getSupportActionBar() != null ? ab.getHeight() : 0;
                    }
                }
                height = activity.getActionBar() != null ? activity.getActionBar().getHeight() : 0;
            }
            return height;
        }
    }

    /**
     * True only when the cache has audio and the caller has not hidden this activity's floater.
     */
    private boolean allowedToShow(Activity activity) {
        return AudioPlayerCache.hasAudio() && !invisibleFloaters.contains(activity.hashCode());
    }

    /**
     * Repositions before showing so the floater appears at its resting corner rather than where it
     * last was.
     */
    private void applyFloaterVisibility(boolean visibility, Activity activity, View floater) {
        if (visibility) {
            moveToRestingPosition(activity, false);
        }
        floater.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * First call per activity builds the dismiss sheet and the touch handler and caches both;
     * later calls return the cached handler.
     */
    private FloatingTouchHandler getTouchHandler(final Activity activity) {

        FloatingTouchHandler touchHandler;
        if (!touchHandlers.containsKey(activity.hashCode())) {
            final View dismissContentView = activity.getLayoutInflater().inflate(ResourceUtil.getLayoutId("view_audio_dismiss_floater"), null);
            // Top-to-bottom gradient from translucent black to transparent behind the dismiss
            // icon.
            dismissContentView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x66000000, 0x00000000}));
            // Passes the dismiss icon view to the UI event listener before the sheet is built.
            PugpigAudioPlayer.getUIEventListener().onDismissAudioFloater(dismissContentView.findViewById(ResourceUtil.getId("dismiss_icon")));

            final CardView dismissIconContainer = dismissContentView.findViewById(ResourceUtil.getId("dismiss_icon_container"));

            // onStart takes the content view's parent as the bottom sheet and forces it expanded,
            // so the whole dismiss target shows as soon as a drag begins.
            final BottomSheetDialog dismissView = new BottomSheetDialog(activity, ResourceUtil.getStyle("TransparentBottomSheetTheme")) {
                @Override
                public void onStart() {
                    super.onStart();

                    ViewGroup group = (ViewGroup) dismissContentView;
                    if (group != null) {
                        View bottomSheet = (View) group.getParent();
                        BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            };

            dismissView.setContentView(dismissContentView);
            // Back presses and outside touches must not close the sheet mid-drag; only onMoveEnd
            // hides it.
            dismissView.setCancelable(false);
            dismissViews.put(activity.hashCode(), dismissView);

            FloatingTouchHandler audioFloaterTouchHandler = new FloatingTouchHandler(new AudioFloatPadding(new WeakReference<>(activity)));
            audioFloaterTouchHandler.setMoveListener(new FloatingTouchHandler.MoveListener() {

                // Remembers the last overlap result so visibility and scale change only when the
                // floater enters or leaves the target.
                private boolean overlapping = false;

                @Override
                public void onMoveStart() {
                    dismissView.show();
                }

                @Override
                public void onMoving(View v) {
                    // Entering the target hides the floater and instantly enlarges the icon by
                    // 10%; leaving shows the floater and restores the icon.
                    boolean isOverlapping = isViewOverlapping(dismissIconContainer, v);
                    if (isOverlapping != overlapping) {
                        if (isOverlapping) {
                            v.setVisibility(View.INVISIBLE);
                            dismissIconContainer.animate().scaleX(1.1f).scaleY(1.1f).setDuration(0).start();
                        } else {
                            v.setVisibility(View.VISIBLE);
                            dismissIconContainer.animate().scaleX(1f).scaleY(1f).setDuration(0).start();
                        }
                        overlapping = isOverlapping;
                    }
                }

                @Override
                public void onMoveEnd(View viewMoved) {
                    // Hidden rather than dismissed so the same sheet is reused for the next drag.
                    dismissView.hide();
                    if (!overlapping) {
                        View parent = (View)viewMoved.getParent();
                        // Centre of the floater in parent coordinates; with a 1080x1920 parent and
                        // centre (300, 1500), 300 is not past 540 but 1500 is past 960, giving
                        // BottomLeft.
                        int x = ((int) viewMoved.getX()) + (viewMoved.getWidth() / 2);
                        int y = ((int) viewMoved.getY()) + (viewMoved.getHeight() / 2);

                        boolean isRightLocation = x > (parent.getWidth()/2);
                        boolean isBottomLocation = y > parent.getHeight()/2;
                        if(isRightLocation && isBottomLocation) {
                            location = Location.BottomRight;
                        } else if(isRightLocation) {
                            location = Location.TopRight;
                        } else if(isBottomLocation) {
                            location = Location.BottomLeft;
                        } else {
                            location = Location.TopLeft;
                        }
                        moveToRestingPosition(activity, true);
                    } else {
                        // Dropped on the target: tracks are removed and the corner reset; the
                        // floater stays invisible from onMoving.
                        AudioPlayerService.removeTracks(activity);
                        location = Location.BottomRight;
                    }
                }
            });

            touchHandler = audioFloaterTouchHandler;
            touchHandlers.put(activity.hashCode(), audioFloaterTouchHandler);
        } else {
            touchHandler = touchHandlers.get(activity.hashCode());
        }
        return touchHandler;
    }

    /**
     * Compares screen positions, so the two views may sit in different windows, as the floater and
     * the dismiss sheet do.
     */
    private boolean isViewOverlapping(View firstView, View secondView) {
        int[] firstPosition = new int[2];
        int[] secondPosition = new int[2];

        firstView.getLocationOnScreen(firstPosition);
        secondView.getLocationOnScreen(secondPosition);

        // Rect constructor parameters: left, top, right, bottom
        Rect rectFirstView = new Rect(firstPosition[0], firstPosition[1], firstPosition[0] + firstView.getMeasuredWidth(), firstPosition[1] + firstView.getMeasuredHeight());

        // The second view only counts as overlapping when its vertical centre line,
        // from half its top padding down to half its height, crosses the first view.
        Rect rectSecondView = new Rect(
            secondPosition[0] + secondView.getMeasuredWidth() / 2,
            secondPosition[1] + secondView.getPaddingTop() / 2,
            secondPosition[0] + secondView.getMeasuredWidth() / 2,
            secondPosition[1] + secondView.getMeasuredHeight() / 2
        );
        // With a zero-width second rect, this is true only when the centre x lies strictly inside
        // the first view and the vertical spans overlap.
        return rectFirstView.intersect(rectSecondView);
    }

    /**
     * Computes corner coordinates from the parent size, floater size and padding. Example
     * BottomRight: parent 1080x1920, floater 200x200, end inset 0, bottom anchor 126 gives x 880
     * and y 1594.
     */
    private void moveToRestingPosition(Activity activity, boolean animate) {

        if (!created.contains(activity.hashCode())) {
            return;
        }
        View floater = floaters.get(activity.hashCode());
        if (floater == null) {
            return;
        }

        int x = (int) floater.getX();
        int y = (int) floater.getY();

        int width = floater.getWidth();
        int height = floater.getMeasuredHeight();

        View parent = ((View)floater.getParent());
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        AudioFloatPadding padding = (AudioFloatPadding) getTouchHandler(activity).getPadding();
        switch (location) {
            case TopLeft:
                x = padding.getStart();
                y = padding.getTopAnchor();
                break;
            case TopRight:
                x = parentWidth - width - padding.getEnd();
                y = padding.getTopAnchor();
                break;
            case BottomLeft:
                x = padding.getStart();
                y = parentHeight - height - padding.getBottomAnchor();
                break;
            case BottomRight:
                x = parentWidth - width - padding.getEnd();
                y = parentHeight - height - padding.getBottomAnchor();
                break;
        }

        // Placed without animation for layout changes and first display; animated over 250 ms
        // after a drag or a padding change.
        if (!animate) {
            floater.setX(x);
            floater.setY(y);
        } else {
            floater.animate().x(x).y(y).setDuration(250 /* ms */).start();
        }
    }

    /**
     * A null set is ignored. Callbacks are registered when a non-empty set arrives while detached
     * and unregistered when an empty set arrives while attached.
     */
    private void setEnabledActivities(HashSet<Class<? extends Activity>> enabledActivities) {
        if (enabledActivities == null) {
            return;
        }

        this.enabledActivities = enabledActivities;

        if (!lifecycleCallbacksAttached) {
            if (enabledActivities.size() <= 0) {
                return;
            }
            // Registration needs the Application context; otherwise nothing happens and the flag
            // stays false, so a later call tries again.
            Context ctx = PugpigAudioPlayer.getContext();
            if (!(ctx instanceof Application)) {
                return;
            }
            ((Application) ctx).registerActivityLifecycleCallbacks(this);
            lifecycleCallbacksAttached = true;
        } else {
            if (!enabledActivities.isEmpty()) {
                return;
            }
            Context ctx = PugpigAudioPlayer.getContext();
            if (!(ctx instanceof Application)) {
                return;
            }
            ((Application) ctx).unregisterActivityLifecycleCallbacks(this);
            lifecycleCallbacksAttached = false;
        }
    }

    /**
     * Builds the floater at most once per activity, only when audio is cached or forceVisible is
     * set, and adds it invisible to the decor view; whenever a floater exists, its visibility is
     * then updated.
     */
    protected void createFloaterForActivity(final Activity activity, boolean forceVisible) {

        if (!enabledActivities.contains(activity.getClass())) {
            return;
        }

        View floater;

        if (!floaters.containsKey(activity.hashCode())) {
            if (forceVisible || AudioPlayerCache.hasAudio()) {

                floater = PugpigAudioPlayer.getUIEventListener().getAudioFloater(activity);

                floater.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

                floater.setOnTouchListener(getTouchHandler(activity));
                floater.setOnClickListener(v -> PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(v.getContext()));

                floater.setVisibility(View.INVISIBLE);

                // The first callback only records the parent size, since both fields start at -1;
                // later callbacks re-snap the floater only when the parent width or height differs
                // from the last recorded one, such as after a rotation.
                floater.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                    int parentWidth = -1;
                    int parentHeight = -1;

                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                        View parent = (View) v.getParent();
                        int pw = parent.getWidth();
                        int ph = parent.getHeight();
                        if (parentWidth == -1 || parentWidth == pw) {
                            if (parentHeight != -1 && parentHeight != ph) {
                                moveToRestingPosition(activity, false);
                            }
                        } else {
                            moveToRestingPosition(activity, false);
                        }

                        parentHeight = ph;
                        parentWidth = pw;
                    }
                });

                // Added to the decor root so the floater draws above the activity's content.
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView().getRootView();
                decor.addView(floater);

                floaters.put(activity.hashCode(), floater);
            } else {
                return;
            }
        }

        updateFloaterStateForActivity(activity, forceVisible);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        createFloaterForActivity(activity, false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // An existing floater is refreshed only once laid out, since before that its pending
        // layout listener applies the state; a missing one is built if audio has since arrived.
        if (floaters.containsKey(activity.hashCode())) {
            if (created.contains(activity.hashCode())) {
                updateFloaterStateForActivity(activity, false /* forceVisible */);
            }
        } else {
            if (AudioPlayerCache.hasAudio()) {
                createFloaterForActivity(activity, false);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityPostResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears every per-activity entry so a later activity with the same hashCode starts fresh;
        // the dismiss sheet is closed since its activity is gone.
        floaters.remove(activity.hashCode());
        touchHandlers.remove(activity.hashCode());
        invisibleFloaters.remove(activity.hashCode());
        created.remove(activity.hashCode());
        final BottomSheetDialog dismissIndicator = dismissViews.remove(activity.hashCode());
        if(dismissIndicator != null) {
            dismissIndicator.dismiss();
        }
    }

    /**
     * The flag is recorded even before a floater exists, so a floater built later respects it.
     */
    public void setFloaterVisibilityForActivity(Activity activity, boolean visible) {

        if (visible) {
            invisibleFloaters.remove(activity.hashCode());
        } else {
            invisibleFloaters.add(activity.hashCode());
        }
        View floater = floaters.get(activity.hashCode());
        if (floater != null) {
            if (allowedToShow(activity)) {
                if (floater.getVisibility() != View.VISIBLE) {
                    moveToRestingPosition(activity, false);
                    floater.setVisibility(View.VISIBLE);
                }
            } else {
                floater.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Move the floater and animate the move.
     */

    public void updateFloaterPaddingBottomForActivity(Activity activity, int y) {

        if(activity == null) {
            return;
        }
        // May create the handler and dismiss sheet before any floater exists, so the offset is
        // kept and used once the floater is laid out; the move itself returns early until then.
        FloatingTouchHandler touchHandler = getTouchHandler(activity);
        ((AudioFloatPadding)touchHandler.getPadding()).setBottom(y);
        moveToRestingPosition(activity, true);
    }

    /**
     * Move the floater and animate the move.
     */

    public void updateFloaterPaddingTopForActivity(Activity activity, int y) {

        if(activity == null) {
            return;
        }
        // This offset is added to the top inset and action bar height in getTopAnchor.
        FloatingTouchHandler touchHandler = getTouchHandler(activity);
        ((AudioFloatPadding)touchHandler.getPadding()).setTop(y);
        moveToRestingPosition(activity, true);
    }

    /**
     * Visibility is decided now and captured; before the first global layout it is deferred to a
     * one-shot layout listener that marks the activity as created and then applies it.
     */
    public void updateFloaterStateForActivity(final Activity activity, boolean forceVisible) {

        final View floater = floaters.get(activity.hashCode());
        if (floater == null) {
            return;
        }

        final boolean visible = forceVisible || allowedToShow(activity);

        final Runnable updateFloater = () -> applyFloaterVisibility(visible, activity, floater);

        if (!created.contains(activity.hashCode())) {
            floater.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Repeated calls before the first layout each queue a listener; only the first
                    // to fire marks the activity and applies its captured visibility.
                    if (!created.contains(activity.hashCode())) {
                        floater.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        created.add(activity.hashCode());
                        updateFloater.run();
                    }
                }
            });
        } else {
            updateFloater.run();
        }
    }
}
