package com.melnetor.m333346a90;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows a placeholder at once, then the image at the URL, fetched off the main thread and kept in
 * a MemoryCache.
 */
public class ImageLoader {

    private final MemoryCache memoryCache = new MemoryCache();
    // The URL each view shows last; rows are recycled, so a late load must not land on another row.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholderId) {
        imageViews.put(imageView, url);
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(placeholderId);
        if (url == null || url.isEmpty())
            return;

        new Thread() {
            @Override
            public void run() {
                try (InputStream input = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    if (bitmap == null)
                        return;
                    memoryCache.put(url, bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(imageViews.get(imageView)))
                                imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
