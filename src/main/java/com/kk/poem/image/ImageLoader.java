package com.kk.poem.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.kk.poem.view.CircleImageView;

/**
 * Interface to the network and image cache.
 */
public class ImageLoader {

    /**
     * Single shared instance. Every queue, loader and cache below is static, so all callers share
     * them.
     */
    private static ImageLoader instance;
    private static Context appContext;

    private static RequestQueue requestQueue;
    private static RequestQueue secondaryQueue;

    private static com.android.volley.toolbox.ImageLoader cachedLoader;  /* default, with memory cache */
    private static com.android.volley.toolbox.ImageLoader uncachedLoader;
    private static com.android.volley.toolbox.ImageLoader secondaryLoader;
    /**
     * cacheBitmap, loadCircleFromCache and clearCache act only on this instance. It is also
     * cachedLoader's cache: createCachedLoader makes both.
     */
    private static LruImageCache memoryCache;

    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so this static singleton never holds on to an
            // activity.
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    private ImageLoader(Context context) {
        // note: context is the application context.
        appContext = context;
    }

    /**
     * Makes the default queue, memoryCache and cachedLoader on first use. cachedLoader reads
     * memoryCache, so cacheBitmap, loadCircleFromCache and clearCache act on the cache it uses.
     */
    private static void createCachedLoader() {
        if (requestQueue == null)
            requestQueue = RequestQueues.getDefaultQueue(appContext);
        if (memoryCache == null)
            memoryCache = new LruImageCache(8388608);
        if (cachedLoader == null) {
            cachedLoader = new com.android.volley.toolbox.ImageLoader(requestQueue, memoryCache);
        }
    }

    /**
     * Load image using volley ImageLoader, with caching and async fetching.
     */
    public void loadImage(String url, ImageView view, int defaultResId) {
        createCachedLoader();
        // The same resource is shown while loading and on error.
        com.android.volley.toolbox.ImageLoader.ImageListener container =
                com.android.volley.toolbox.ImageLoader.getImageListener(view, defaultResId, defaultResId);
        cachedLoader.get(url, container);
    }

    /**
     * Load image through the default queue and a {@link NoImageCache}.
     */
    public void loadImageUncached(String url, ImageView view, int defaultResId) {
        if (requestQueue == null)
            requestQueue = RequestQueues.getDefaultQueue(appContext);
        if (uncachedLoader == null) {
            uncachedLoader = new com.android.volley.toolbox.ImageLoader(requestQueue, new NoImageCache());
        }
        com.android.volley.toolbox.ImageLoader.ImageListener container =
                com.android.volley.toolbox.ImageLoader.getImageListener(view, defaultResId, defaultResId);
        uncachedLoader.get(url, container);
    }

    /**
     * Load image in background using secondary request queue.
     */
    public void loadImageSecondary(String url, ImageView view, int defaultResId) {
        if (secondaryQueue == null)
            secondaryQueue = RequestQueues.getStackQueue(appContext);
        if (secondaryLoader == null) {
            secondaryLoader = new com.android.volley.toolbox.ImageLoader(secondaryQueue, new NoImageCache());
        }
        com.android.volley.toolbox.ImageLoader.ImageListener container =
                com.android.volley.toolbox.ImageLoader.getImageListener(view, defaultResId, defaultResId);
        secondaryLoader.get(url, container);
    }

    /**
     * Load image using a NetworkImageView.
     *
     * @param url full url of image file
     * @param view NetworkImageView that manages image display and cancellation
     * @param defaultResId default image, or 0
     */
    public void loadNetworkImage(String url, NetworkImageView view, int defaultResId) {
        createCachedLoader();
        view.setDefaultImageResId(defaultResId);
        view.setImageUrl(url, cachedLoader);  /* this will start the download */
    }

    /**
     * Load an image at the view's current size.
     */
    public void loadImageWithSize(String url, ImageView view, int defaultResId) {
        createCachedLoader();

        /*
         * Show the default image, if any, while the image is fetched.
         */
        if (defaultResId > 0) {
            // Ids of 0 or below leave the view's current drawable in place.
            view.setImageResource(defaultResId);
        }
        // The error image is 0, so a failed load leaves the view as it is.
        com.android.volley.toolbox.ImageLoader.ImageListener container =
                com.android.volley.toolbox.ImageLoader.getImageListener(view, defaultResId, 0);

        // A null or empty url sends no request, and the view keeps the default set above.
        if (!TextUtils.isEmpty(url)) {
            // Before layout both sizes are 0, which Volley takes as no size limit.
            cachedLoader.get(url, container, view.getWidth(), view.getHeight());
        }
    }

    /**
     * Loading a circle image
     */
    public void loadCircleImage(String url, CircleImageView view, int defaultResId) {
        createCachedLoader();
        view.setDefaultImageResId(defaultResId);
        view.setImageUrl(url, cachedLoader);
    }

    /**
     * Load image using a NetworkImageView and a {@link NoImageCache}.
     */
    public void loadNetworkImageUncached(String url, NetworkImageView view, int defaultResId) {
        if (requestQueue == null)
            requestQueue = RequestQueues.getDefaultQueue(appContext);
        if (uncachedLoader == null) {
            uncachedLoader = new com.android.volley.toolbox.ImageLoader(requestQueue, new NoImageCache());
        }
        view.setDefaultImageResId(defaultResId);
        view.setImageUrl(url, uncachedLoader);  /* this will start the download */
    }

    /**
     * Load image using the NetworkImageView and a secondary request queue.
     */
    public void loadNetworkImageSecondary(String url, NetworkImageView view, int defaultResId) {
        if (secondaryQueue == null)
            secondaryQueue = RequestQueues.getStackQueue(appContext);
        if (secondaryLoader == null) {
            secondaryLoader = new com.android.volley.toolbox.ImageLoader(secondaryQueue, new NoImageCache());
        }
        view.setDefaultImageResId(defaultResId);
        view.setImageUrl(url, secondaryLoader);  /* this will start the download */
    }

    /**
     * Put a bitmap that was loaded some other way into the memory cache.
     */
    public void cacheBitmap(String url, Bitmap bitmap) {
        // Nothing happens until a method that creates memoryCache has run.
        if (memoryCache != null && !TextUtils.isEmpty(url) && bitmap != null && !bitmap.isRecycled()) {
            memoryCache.putBitmap(url, bitmap);
        }
    }

    /**
     * Load a circle image from memory cache. If not found, set it to default.
     * Note that this method reads only from the memory cache, not disk.
     * There will be no network request.
     */
    public void loadCircleFromCache(String url, CircleImageView view, int defaultResId) {
        // The default is set first, so a miss, a recycled bitmap or a null memoryCache all leave
        // it showing.
        view.setImageResource(defaultResId);
        if (memoryCache != null) {
            Bitmap bitmap = memoryCache.getBitmap(url);
            if (bitmap != null && !bitmap.isRecycled()) {
                view.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Add suffix to the image url to fetch a thumbnail.
     */
    public static String addThumbnailSuffix(String url) {
        // The 150-wide suffix is added only for urls on the listed hosts, and never twice. A url
        // already ending in it, or a null or empty url, comes back unchanged.
        if (!TextUtils.isEmpty(url) && (
                url.contains("images.host-one.example")
                || url.contains("images.host-two.example") || url.contains("images.host-two.example"))
                && !url.endsWith("?ips_thumbnail/0/w/150/")) {
            return url + "?ips_thumbnail/0/w/150/";
        }
        return url;
    }

    /**
     * Add appropriate thumbnail suffix based on ImageView size passed in.
     */
    public static String addSizedThumbnailSuffix(String url, int width) {
        if (!TextUtils.isEmpty(url)) {
            int size = 0;
            // Widths 240 to 479 map to 320, and 480 to 639 map to 480. Any other width leaves size
            // 0 and the url unchanged. Example: width 300 returns url + "?ips_thumbnail/0/w/320/".
            if (width >= 240 && width < 480) {
                size = 320;
            } else if (width >= 480 && width < 640){
                size = 480;
            }
            StringBuilder name = new StringBuilder().append("?ips_thumbnail/0/w/").append(size).append("/");
            if (size != 0) {
                return url + name.toString();
            }
        }
        return url;
    }

    /**
     * Clears the memory cache.
     */
    public void clearCache() {
        if (memoryCache != null) {
            // Only memoryCache is cleared. A cache handed straight to a loader is not touched.
            memoryCache.clear();
        }
    }

}
