/*
 * Puts a picture fetched over HTTP into an ImageView and keeps every decoded bitmap in a map
 * shared by all loaders. DisplayImage tags the view with the URL first. It then shows a cached
 * bitmap at once, or shows the placeholder and hands the download to a pool of three threads. The
 * worker decodes the picture, stores it and posts back to the view's thread, where a tag check
 * drops any result meant for a URL the view no longer shows.
 */
package com.melrazo.seekbarpreference.Loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.melrazo.seekbarpreference.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the picture at a URL in an ImageView. The placeholder stays while loading and on failure;
 * loaded bitmaps are kept in memory. A view reused for another URL meanwhile is left alone.
 */
public class ImageLoader {
    /**
     * Written from pool threads and read from the caller's thread, so every access locks on the
     * map itself.
     */
    private static final Map<String, Bitmap> cache = new HashMap<>();
    private static final ExecutorService pool = Executors.newFixedThreadPool(3);

    public ImageLoader(Context context) {
    }

    public void DisplayImage(final String url, final ImageView view) {
        // The tag is set before any early return, so a pending download for an earlier URL sees
        // the mismatch and leaves this view alone.
        view.setTag(url);
        Bitmap cached;
        synchronized (cache) {
            cached = url == null ? null : cache.get(url);
        }
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(R.drawable.avatar_placeholder);
        // A null or empty URL keeps the placeholder and starts no download.
        if (url == null || url.isEmpty()) return;
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = load(url);
                if (bmp == null) return;
                synchronized (cache) {
                    cache.put(url, bmp);
                }
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the view's thread; if the view was reused meanwhile, the bitmap
                        // stays cached but is not shown here.
                        if (url.equals(view.getTag())) view.setImageBitmap(bmp);
                    }
                });
            }
        });
    }

    /**
     * Any exception gives null: a bad URL, a timeout (15 s to connect, 30 s to read) or an HTTP
     * error status thrown by getInputStream. decodeStream also gives null for data that is not an
     * image, so the caller keeps the placeholder in every failure case.
     */
    private static Bitmap load(String url) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(15000);
            http.setReadTimeout(30000);
            InputStream is = http.getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            http.disconnect();
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }
}
