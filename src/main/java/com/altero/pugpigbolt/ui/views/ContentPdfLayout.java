/*
 * Shows the first page of a PDF fetched from a URL. The download callback saves the body to a temp
 * file, opens it with PdfRenderer under the static pdfLock, and renders a base bitmap at three
 * quarters of screen width. The bitmap is then posted into the zoomable image view. After each
 * zoom or pan gesture, a background thread renders a sharper overlay for the current scale and
 * translation, and a generation counter drops results made stale by newer gestures. Taps are
 * matched against the story's hotspot rectangles, and a hit fades in a highlight and then opens
 * the linked URL through the delegate. onDestroy sets isZombie, closes the renderer under the lock
 * and deletes the temp file, and the background paths check that flag.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.util.AnimatorListener;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.IRunnableWith2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentPdfLayout extends ConstraintLayout implements ContentView
{
    private ZoomableImageView imageView;
    private AppCompatImageView overlayView;
    private Space spacer;
    private View highlightView;

    private ContentViewDelegate delegate;
    private String url;
    private File localPdfFile;
    private PdfRenderer renderer;
    private PdfRenderer.Page pdfPage;
    private Bitmap pdfBitmap;
    /**
     * Pixel width of the base bitmap. The overlay scale is derived from it.
     */
    private int pdfBaselineWidth;

    private Story story;

    /**
     * Wall-clock time in milliseconds before which scroll events do not toggle the app bar.
     */
    private long debounceScrollUntil = 0;
    /**
     * Volatile because it is written on the UI thread and read by the download callback and the
     * render thread.
     */
    private volatile boolean isZombie = false;
    /**
     * False while a hotspot highlight animates, so dispatchTouchEvent drops events until the
     * animation ends.
     */
    private boolean touchEnabled = true;

    /**
     * Bumped at every gesture start and every overlay request. A rendered overlay is shown only if
     * its generation still equals this value.
     */
    private int renderGeneration = 0;
    /**
     * Non-null while a render thread is running. Newer requests overwrite its fields instead of
     * starting another thread.
     */
    private RenderContext pendingRender = null;
    private final Boolean pendingRenderLock = false;
    /**
     * Static, so PdfRenderer open, render and close calls are serialised across all instances.
     */
    private static final Object pdfLock = new Object();


    public ContentPdfLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        imageView.invalidate();
        overlayView.invalidate();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        imageView = findViewById(R.id.imageview);
        overlayView = findViewById(R.id.overlayview);
        spacer = findViewById(R.id.spacer);
        highlightView = findViewById(R.id.highlightview);
        highlightView.setBackgroundColor(App.getTheme().getContent_pdf_selection_colour());

        imageView.maxScale = 6;

        // A zoom change makes the shown overlay wrong, so it is hidden and any render in progress
        // is invalidated. Zooming fully out brings the app bar back.
        imageView.setOnZoomChanged(zoomed -> {
            overlayView.setVisibility(INVISIBLE);
            resetRenderOverlay();
            if (!zoomed)
                applyAppbarVisibility(true);
        });

        imageView.setOnTapped(this::openStoryAtPoint);

        // A delta beyond the touch slop in one direction shows the app bar, and beyond it in the
        // other direction hides it. Each toggle blocks further toggles for 1000 ms. For example,
        // with a slop of 16, y = 20 while the spacer is GONE shows the bar.
        imageView.setOnScrollChanged((x, y) -> {
            overlayView.setVisibility(INVISIBLE);
            if (System.currentTimeMillis() < debounceScrollUntil)
                return;

            int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (y > touchSlop && spacer.getVisibility() == View.GONE)
            {
                applyAppbarVisibility(true);
                debounceScrollUntil = System.currentTimeMillis() + 1000;
            }
            else if (y < -touchSlop && spacer.getVisibility() != View.GONE)
            {
                applyAppbarVisibility(false);
                debounceScrollUntil = System.currentTimeMillis() + 1000;
            }
        });

        // A gesture start invalidates pending overlays, and its end requests a fresh one.
        imageView.setOnChangeStart(this::resetRenderOverlay);
        imageView.setOnChangeEnd(this::renderOverlay);
    }

    @Override
    public void setDelegate(ContentViewDelegate delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public void onVisibilityChanged(boolean isVisible)
    {

    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void setContentUrl(String url, boolean lazy)
    {
        this.url = url;

        // UI updates below are wrapped in post(), so the thread the callback runs on does not
        // matter for them.
        App.getDownloader().download(url, new IRunnableWith2<Response, Exception>()
        {
            public void run(Response response, Exception e)
            {
                if (isZombie)
                    return;
                // A null or unsuccessful response saves nothing; the pane is still told it is done.
                localPdfFile = response != null && response.isSuccessful() ? saveResponse(response) : null;
                if (response != null && !response.isSuccessful())
                    response.close();
                synchronized (pdfLock)
                {
                    // Destroyed meanwhile: the saved file is removed and nothing is opened.
                    if (isZombie)
                    {
                        if (localPdfFile != null)
                            localPdfFile.delete();
                        return;
                    }
                    openPdf();
                    // For example, a 1080 px wide screen gives an 810 px base bitmap. Its height
                    // follows the page's aspect ratio in renderBitmap.
                    pdfBaselineWidth = (int)(App.getDevice().getScreenWidth() * 0.75f);
                    pdfBitmap = renderBitmap(pdfBaselineWidth);
                }
                post(() -> {
                    if (!isZombie)
                    {
                        imageView.setImageBitmap(pdfBitmap);
                        // Dropped once handed to the image view, so onDestroy does not recycle a
                        // bitmap still on screen.
                        pdfBitmap = null;
                        // The first sharp overlay is requested 500 ms after the base image
                        // appears, without waiting for a gesture.
                        postDelayed(ContentPdfLayout.this::renderOverlay, 500);
                        delegate.onContentReady();
                    }
                });
            }
        });
    }

    @Override
    public void setStory(Story story)
    {
        this.story = story;
    }

    @Override
    public void onDestroy()
    {
        // Set before taking pdfLock, so a download callback that enters the lock afterwards
        // deletes its file instead of opening it.
        isZombie = true;
        synchronized (pdfLock)
        {
            closePdf();
        }
        if (localPdfFile != null)
        {
            localPdfFile.delete();
            localPdfFile = null;
        }
        imageView.setImageBitmap(null);
        if (pdfBitmap != null)
        {
            pdfBitmap.recycle();
            pdfBitmap = null;
        }
        overlayView.setImageBitmap(null);
        imageView.setOnZoomChanged(null);
        imageView.setOnTapped(null);
        imageView.setOnScrollChanged(null);
        imageView.setOnChangeStart(null);
        imageView.setOnChangeEnd(null);
        delegate = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Always reports the event as consumed, even when it was not passed on.
        if (touchEnabled)
            super.dispatchTouchEvent(event);
        return true;
    }

    private void openPdf()
    {
        if (localPdfFile == null)
            return;

        long startTime = System.currentTimeMillis();

        ParcelFileDescriptor fd = null;
        try
        {
            // On success the descriptor goes to PdfRenderer. On failure it is closed here.
            fd = ParcelFileDescriptor.open(localPdfFile, ParcelFileDescriptor.MODE_READ_ONLY);

            renderer = new PdfRenderer(fd);
        }
        catch (IOException e)
        {
            App.getLog().w("PDF renderer couldn't use file for %s: %s", url, e.toString());
            Util.closeQuietly(fd);
            return;
        }

        int pageCount = renderer.getPageCount();
        // Only page 0 is ever opened. Other page counts are just logged.
        if (pageCount != 1)
            App.getLog().w("PDF renderer malformed PDF (%d pages) for %s", pageCount, url);

        pdfPage = renderer.openPage(0);

        App.getLog().i("PDF for %s opened in %dms", url, System.currentTimeMillis() - startTime);
    }

    private void closePdf()
    {
        if (pdfPage != null)
        {
            pdfPage.close();
            pdfPage = null;
        }
        if (renderer != null)
        {
            renderer.close();
            renderer = null;
        }
    }

    /**
     * Bumps the generation without a new request. A finished overlay is then dropped on delivery,
     * and a running render loop does not end until renderOverlay records a request with the
     * current generation.
     */
    private void resetRenderOverlay()
    {
        synchronized (pendingRenderLock)
        {
            renderGeneration++;
        }
    }

    /**
     * Records the current geometry as the pending request. Only the caller that finds no pending
     * request starts a thread, while later calls just overwrite the request. For example, a thread
     * starts at generation 5, and two more requests raise it to 7. After rendering 5, the thread
     * sees 5 ≠ 7, copies the request (generation 7), renders again, finds a match and clears
     * pendingRender.
     */
    private void renderOverlay()
    {
        if (isZombie || pdfPage == null)
            return;

        boolean started = false;
        synchronized (pendingRenderLock)
        {
            renderGeneration++;
            if (pendingRender == null)
            {
                started = true;
                pendingRender = new RenderContext();
            }
            pendingRender.generation = renderGeneration;
            pendingRender.targetWidth = overlayView.getWidth();
            pendingRender.targetHeight = overlayView.getHeight();
            pendingRender.scale = imageView.currentScale();
            pendingRender.translate = imageView.currentTranslation();
        }
        if (!started)
            return;

        new Thread("PDF renderer")
        {
            @Override
            public void run()
            {
                Bitmap bitmap = null;
                RenderContext context = null;
                try
                {
                    long startTime = System.currentTimeMillis();
                    boolean wantsMore;
                    do
                    {
                        synchronized (pendingRenderLock)
                        {
                            context = pendingRender.duplicate();
                        }

                        // The bitmap is reused across loop passes unless the overlay size changed.
                        if (bitmap == null || bitmap.getWidth() != context.targetWidth || bitmap.getHeight() != context.targetHeight)
                            bitmap = Bitmap.createBitmap(context.targetWidth, context.targetHeight, Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.TRANSPARENT);

                        Matrix matrix = new Matrix();
                        // Converts page points to overlay pixels. For example, a 612-point-wide
                        // page with an 810 px baseline at gesture scale 2 gives 2 × 810 / 612 ≈
                        // 2.647.
                        float scale = context.scale * pdfBaselineWidth / pdfPage.getWidth();
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(context.translate.x, context.translate.y);

                        // Only the mapped page rectangle is filled white, so the area outside the
                        // page stays transparent over the base image.
                        RectF pdfBounds = new RectF(0,0, pdfPage.getWidth(), pdfPage.getHeight());
                        matrix.mapRect(pdfBounds);
                        Canvas canvas = new Canvas(bitmap);
                        Paint white = new Paint();
                        white.setColor(Color.WHITE);
                        canvas.drawRect(pdfBounds, white);
                        synchronized (pdfLock)
                        {
                            // Held under pdfLock so this render cannot interleave with opening or
                            // closing in any instance.
                            pdfPage.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        }

                        synchronized (pendingRenderLock)
                        {
                            // Clearing the request inside the same lock as the check means the
                            // next renderOverlay starts a new thread.
                            wantsMore = context.generation != renderGeneration;
                            if (!wantsMore)
                                pendingRender = null;
                        }
                    }
                    while (wantsMore);

                    App.getLog().d("PDF hi-res overlay for %s rendered at %d x %d (x%f) in %dms", url, context.targetWidth, context.targetHeight, context.scale, System.currentTimeMillis() - startTime);
                }
                catch (Throwable ignore) { synchronized (pendingRenderLock) { pendingRender = null; } }

                if (bitmap != null)
                {
                    final RenderContext fcontext = context;
                    final Bitmap fbitmap = bitmap;
                    // Applied on the UI thread, and skipped if a gesture began after this snapshot
                    // was taken.
                    post(() -> {
                        synchronized (pendingRenderLock)
                        {
                            if (fcontext.generation != renderGeneration)
                                return;
                        }
                        overlayView.setImageBitmap(fbitmap);
                        overlayView.setVisibility(VISIBLE);
                    });
                }
            }
        }.start();
    }

    private Bitmap renderBitmap(int targetWidth)
    {
        if (pdfPage == null)
            return null;

        long startTime = System.currentTimeMillis();

        // For example, 810 px across a 612 × 792 page gives 810 × 1.294 ≈ 1048 px.
        int targetHeight = (int)(targetWidth * ((float)pdfPage.getHeight() / pdfPage.getWidth()));

        boolean reduced = false;
        Bitmap bitmap;
        try
        {
            bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError o)
        {
            // One retry at a quarter of each side, which is one sixteenth of the pixels. If that
            // fails too, null is returned and the image view gets no bitmap.
            targetWidth /= 4;
            targetHeight /= 4;
            reduced = true;
            try
            {
                bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            }
            catch (OutOfMemoryError o2)
            {
                // give up
                App.getLog().i("PDF for %s can't render (OOM)", url);
                return null;
            }
        }

        // render draws over the existing pixels, so the white fill gives the page its background.
        bitmap.eraseColor(Color.WHITE);
        pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        App.getLog().i("PDF for %s rendered at %d x %d %s in %dms", url, targetWidth, targetHeight, (reduced ? "!MEMORY!" : ""), System.currentTimeMillis() - startTime);

        return bitmap;
    }

    /**
     * Streams the body to a new temp file in 2048-byte chunks, and the try-with-resources closes
     * both streams. A null body or an IOException returns null, and a partly written file is
     * deleted.
     */
    private File saveResponse(Response response)
    {
        long startTime = System.currentTimeMillis();

        ResponseBody body = response.body();
        if (body == null)
            return null;

        File tempFile = null;
        try {
            tempFile = File.createTempFile("pdf", null);
            try (FileOutputStream outputStream = new FileOutputStream(tempFile, false);
                 InputStream inputStream = body.byteStream())
            {
                byte[] buffer = new byte[2048];
                int n;
                while ((n = inputStream.read(buffer, 0, 2048)) != -1) {
                    outputStream.write(buffer, 0, n);
                }
            }

            App.getLog().i("PDF for %s saved in %dms", url, System.currentTimeMillis() - startTime);
            return tempFile;
        } catch (IOException e) {
            if (tempFile != null)
                tempFile.delete();
            App.getLog().w("PDF renderer for %s couldn't create file: %s", url, e.toString());
            return null;
        }
    }

    /**
     * Acts only on a change, so the delegate is told once per toggle. The spacer's visibility
     * doubles as the app bar state.
     */
    private void applyAppbarVisibility(boolean visible)
    {
        int spacerVisibility = visible ? VISIBLE : GONE;
        if (spacer.getVisibility() != spacerVisibility)
        {
            spacer.setVisibility(spacerVisibility);
            if (delegate != null)
                delegate.showAppbar(visible);
        }
    }

    /**
     * pdfPoint is in the same normalized space as the hotspot rectangles, which normalizedToPixels
     * later converts to view pixels. A missing x, y, w or h reads as NaN from optDouble, so that
     * rectangle never contains the point. Groups without "hotspots" are skipped, and a malformed
     * group is logged before the next group is tried.
     */
    private void openStoryAtPoint(PointF pdfPoint)
    {
        if (story == null)
            return;

        JSONArray hotspotArray = story.pdfHotspots();
        for (int hotspotIndex = 0; hotspotIndex < hotspotArray.length(); ++hotspotIndex)
        {
            try
            {
                JSONObject hotspot = hotspotArray.getJSONObject(hotspotIndex);
                JSONArray hotspots = hotspot.optJSONArray("hotspots");
                if (hotspots == null)
                    continue;

                for (int i=0; i<hotspots.length(); ++i)
                {
                    JSONObject area = hotspots.getJSONObject(i);
                    float x = (float)area.optDouble("x");
                    float y = (float)area.optDouble("y");
                    float w = (float)area.optDouble("w");
                    float h = (float)area.optDouble("h");
                    RectF rect = new RectF(x, y, x + w, y + h);
                    if (rect.contains(pdfPoint.x, pdfPoint.y))
                    {
                        String hotspotRel = hotspot.optString("url");
                        // A hit with an empty or unresolvable URL does not end the search; later
                        // rectangles are still tested.
                        if (TextUtils.isEmpty(hotspotRel))
                            continue;

                        String fTargetUrl = story.resolveRelativeUrl(hotspotRel);
                        if (TextUtils.isEmpty(fTargetUrl))
                            continue;

                        // Blocks further taps during the 200 ms fade. They are allowed again when
                        // the animation finishes.
                        touchEnabled = false;

                        highlightView.setAlpha(0);
                        highlightView.setVisibility(VISIBLE);

                        Point topLeft = imageView.normalizedToPixels(x, y);
                        Point bottomRight = imageView.normalizedToPixels(rect.right, rect.bottom);

                        // Places the highlight over the hotspot's pixel rectangle using margins
                        // from the parent's top-left corner.
                        ConstraintLayout.LayoutParams params = new LayoutParams(bottomRight.x - topLeft.x, bottomRight.y - topLeft.y);
                        params.leftMargin = topLeft.x;
                        params.topMargin = topLeft.y;
                        params.topToTop = LayoutParams.PARENT_ID;
                        params.leftToLeft = LayoutParams.PARENT_ID;
                        highlightView.setLayoutParams(params);

                        ContentPdfLayout.this.requestLayout();
                        highlightView.animate()
                                .setDuration(200)
                                .alpha(1)
                                .setListener(new AnimatorListener()
                                {
                                    @Override
                                    public void onAnimationFinish()
                                    {
                                        // The view may have been destroyed during the fade, so the
                                        // URL is only opened while it is still live.
                                        if (!isZombie)
                                            openUrl(fTargetUrl);
                                        ContentPdfLayout.this.touchEnabled = true;
                                        highlightView.setVisibility(GONE);
                                    }
                                })
                                .start();
                        // Only the first matching rect of all groups is used.
                        return;
                    }
                }
            }
            catch (JSONException e)
            {
                App.getLog().w("Malformed PDF hotspot array");
            }
        }
    }

    /**
     * Tries in-app navigation first and falls back to an external launch. The link is tracked only
     * when that launch reports success.
     */
    private void openUrl(String url)
    {
        if (delegate.contentActivity().navigateToUrl(url))
            return;

        if (WebViewHelperClient.launchUrl(delegate.contentActivity(), null, url))
        {
            App.getAnalytics().trackExternalLinkOpened(url, "ArticleView", story, null);
            App.getLog().i("Content external open %s", url);
        }
    }

    /**
     * Snapshot of the overlay geometry, tagged with the generation it was requested at. duplicate
     * copies the fields, and translate refers to the same PointF object.
     */
    private static class RenderContext
    {
        int generation;
        int targetWidth;
        int targetHeight;
        float scale;
        PointF translate;

        RenderContext duplicate()
        {
            RenderContext other = new RenderContext();
            other.generation = generation;
            other.targetWidth = targetWidth;
            other.targetHeight = targetHeight;
            other.scale = scale;
            other.translate =  translate;
            return other;
        }
    }
}
