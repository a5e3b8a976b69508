/*
 * Stand-in for LocalEnabledImageLoader of the app's Volley fork (not served by any registry),
 * written from its subclass dorrarix.photos.volley.DorrarixLocalEnabledImageLoader (and
 * dorrarix.dayframe.network.DayframeImageLoader below it): an ImageLoader that loads images from
 * the network and from local files. Its requests are LocalEnabledImageRequests; the ones whose url
 * names a local file are read and decoded on a background thread instead of going to the network,
 * all others go to the RequestQueue it was given.
 */
package com.android.volley;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class LocalEnabledImageLoader extends ImageLoader {

    /**
     * @param queue The RequestQueue to use for making network image requests.
     * @param imageCache The cache to use as an L1 cache.
     */
    public LocalEnabledImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(new LocalEnabledRequestQueue(queue), imageCache);
    }

    /**
     * Makes a local-enabled request: its response goes to the cache and the waiting containers,
     * its error to the waiting containers and then to the view's load listener.
     */
    @Override
    protected Request<?> getImageRequest(String requestUrl, final String cacheKey, int maxWidth,
            int maxHeight, final NetworkImageView.OnImageLoadListener imageLoadListener) {
        return new LocalEnabledImageRequest(requestUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey, response);
            }
        }, maxWidth, maxHeight, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
                if (imageLoadListener != null) {
                    imageLoadListener.onError(error);
                }
            }
        });
    }

    /**
     * The queue this loader adds its requests to: local requests are decoded on its own
     * background thread and delivered on the main thread, every other request is added to the
     * wrapped queue. Its own dispatchers are never started.
     */
    private static class LocalEnabledRequestQueue extends RequestQueue {
        private final RequestQueue mQueue;
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());
        private final ExecutorService mLocalExecutor = Executors.newSingleThreadExecutor(
                new ThreadFactory() {
                    @Override
                    public Thread newThread(final Runnable runnable) {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                runnable.run();
                            }
                        }, "LocalImageDecoder");
                        thread.setDaemon(true);
                        return thread;
                    }
                });

        LocalEnabledRequestQueue(RequestQueue queue) {
            super(queue.getCache(), null);
            mQueue = queue;
        }

        @Override
        public <T> Request<T> add(Request<T> request) {
            if (!(request instanceof LocalEnabledImageRequest)
                    || !((LocalEnabledImageRequest) request).isLocal()) {
                return mQueue.add(request);
            }

            final LocalEnabledImageRequest localRequest = (LocalEnabledImageRequest) request;
            mLocalExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (localRequest.isCanceled()) {
                        return;
                    }
                    final Response<Bitmap> response = localRequest.parseLocalFile();
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            localRequest.deliverLocal(response);
                        }
                    });
                }
            });
            return request;
        }
    }
}
