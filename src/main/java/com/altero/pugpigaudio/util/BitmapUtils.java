/*
 * Loads bitmaps by URI through the player's UI event listener, with an optional LruCache in front,
 * and binds them to ImageViews. applyBitmapToImageView tags the view with the URI, works out a
 * request size and calls retrieveBitmap. When the result arrives, the view is touched only if its
 * tag still matches.
 */
package com.altero.pugpigaudio.util;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.util.Size;
import android.widget.ImageView;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

public class BitmapUtils {

    public static void retrieveBitmap(String uri, Size size, LruCache<String, Bitmap> cache, RunnableWith<Bitmap> with) {
        // A null cache is allowed; both the lookup and the later store are then skipped.
        Bitmap bitmap = cache != null ? cache.get(uri) : null;
        if (bitmap != null) {
            with.run(bitmap);
            return;
        }

        PugpigAudioPlayer.getUIEventListener().retrieveBitmapFromUri(uri, size, bitmapResult -> {
            // Null results are not cached, so a failed load is tried again on the next call for
            // that URI.
            if (cache != null && bitmapResult != null) {
                cache.put(uri, bitmapResult);
            }
            with.run(bitmapResult);
        });
    }

    public static void applyBitmapToImageView(String uri, final ImageView imageView, LruCache<String, Bitmap> cache, RunnableWith<Boolean> with) {
        // A null maxSize makes the request use the view's own width and height.
        applyBitmapToImageView(uri, imageView, null, cache, with);
    }

    public static void applyBitmapToImageView(String uri, final ImageView imageView, final Size maxSize, LruCache<String, Bitmap> cache, RunnableWith<Boolean> with) {
        // The tag is set before loading starts. A later call on the same view with another URI
        // overwrites it, so the earlier callback sees a mismatch and drops its bitmap.
        imageView.setTag(uri);
        Runnable imageSetterRunnable = () -> {
            Size size = maxSize == null ? new Size(imageView.getWidth(), imageView.getHeight()) : maxSize;
            retrieveBitmap(uri, size, cache, bitmap -> {
                // Check tag in case rebinding has occurred
                if (uri.equals(imageView.getTag())) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                    if (with != null) {
                        // Reports true only when a bitmap was set; nothing is reported if the view
                        // was rebound meanwhile.
                        with.run(bitmap != null);
                    }
                }
            });
        };

        // When directly in a cell the image view height and width will be 0 until pre-draw
        if (!imageView.isLaidOut()) {
            // The size is read inside the runnable, so a posted run measures the view when the
            // runnable executes, not when this method is called.
            imageView.post(imageSetterRunnable);
        } else {
            imageSetterRunnable.run();
        }
    }
}
