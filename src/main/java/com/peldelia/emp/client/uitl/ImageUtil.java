/*
 * A process-wide singleton that puts bitmaps into views. loadImage sends addresses starting with
 * "http" to Volley and decodes everything else locally through FileUtil.read, so a leading "/"
 * means disk and other paths mean assets/. Local bitmaps and Volley's caching loader share one
 * LruCache of 32 entries. The Volley queue and its two loaders are built on the first network load
 * and then reused: one loader stores into the shared cache, the other keeps nothing.
 */
package com.peldelia.emp.client.uitl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.peldelia.emp.client.core.nativeui.EmpImageView;
import com.peldelia.emp.client.manager.ResourceManager;

/**
 * Loads images: http addresses through Volley, other paths from the file system or assets/.
 */
public class ImageUtil {

    private static ImageUtil instance;

    /** Decoded local images, kept while caching is asked for. */
    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(32);
    /**
     * Created once by getImageLoader, and null until the first network image.
     */
    private RequestQueue requestQueue;
    private ImageLoader cachingLoader;
    private ImageLoader loader;

    /**
     * synchronized, so threads racing on the first call still get the same instance.
     */
    public static synchronized ImageUtil getIImageCache() {
        if (instance == null) {
            instance = new ImageUtil();
        }
        return instance;
    }

    /** Shows the image at url in the view; an http address loads through Volley. */
    public void loadImage(NetworkImageView view, String url, int type, boolean cache) {
        // "https" also matches this test, and every other string is treated as a local path.
        boolean netImage = url.startsWith("http");
        if (view instanceof EmpImageView) {
            ((EmpImageView) view).setNetImage(netImage);
        }
        if (netImage) {
            view.setImageUrl(url, getImageLoader(view.getContext(), cache));
        } else {
            // An empty url clears the view's image, and a path that cannot be read or decoded also
            // sets null; url must not be null, since startsWith above would throw.
            view.setImageBitmap(url.length() == 0 ? null : getBitmapFromLocal(url, view.getContext(), cache));
        }
    }

    /** The bitmap of a local path (a file, or a path in assets/); null when there is none. */
    public Bitmap getBitmapFromLocal(String path, Context context, boolean cache) {
        // With cache false the cache is neither read nor written, so every call decodes afresh.
        Bitmap bitmap = cache ? bitmaps.get(path) : null;
        if (bitmap == null) {
            bitmap = getBitmapFromSrc(path);
            // A failed decode is not cached, so the next call tries the file again.
            if (cache && bitmap != null) {
                bitmaps.put(path, bitmap);
            }
        }
        return bitmap;
    }

    /** Sets the image at path as the view's background. */
    public void setViewsBackGround(View view, String path) {
        view.setBackground(bitmap2Drawable(getBitmapFromLocal(path, view.getContext(), true)));
    }

    public static Drawable bitmap2Drawable(Bitmap bitmap) {
        return new BitmapDrawable(ResourceManager.getContext().getResources(), bitmap);
    }

    /**
     * Returns null when the file is missing or is not an image: FileUtil.read gives an empty
     * array, and BitmapFactory.decodeByteArray returns null for data it cannot decode.
     */
    public static Bitmap getBitmapFromSrc(String src) {
        byte[] data = FileUtil.read(src);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private synchronized ImageLoader getImageLoader(Context context, boolean cache) {
        if (requestQueue == null) {
            // Uses the application context, so the long-lived queue keeps no reference to the
            // view's activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            cachingLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    // This is the same LruCache as for local images, so network and local bitmaps
                    // compete for its 32 entries. LruCache counts each entry as size 1 because
                    // sizeOf is not overridden.
                    return bitmaps.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    bitmaps.put(url, bitmap);
                }
            });
            loader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    // Always a miss, and putBitmap stores nothing, so this loader never fills the
                    // shared cache.
                    return null;
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                }
            });
        }
        // Both loaders share one queue; the flag only chooses which in-memory cache is used.
        return cache ? cachingLoader : loader;
    }
}
