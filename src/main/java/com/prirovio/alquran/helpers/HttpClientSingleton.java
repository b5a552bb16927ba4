/*
 * Lazily builds one OkHttpClient for all callers, with 20-second connect, read and write timeouts
 * and a 10 MB disk cache in the app cache directory. If building with the cache throws, the same
 * client is built without one.
 */
package com.prirovio.alquran.helpers;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class HttpClientSingleton {
    private static OkHttpClient client;

    /**
     * Synchronized, so concurrent first calls create only one client. The context is used only on
     * the first call; later calls ignore it.
     */
    public static synchronized OkHttpClient getClient(Context context) {
        if (client == null) {
            try {
                File cacheDir = new File(context.getCacheDir(), "http_cache_api");
                Cache cache = new Cache(cacheDir, 10 * 1024 * 1024); // 10 MB

                client = new OkHttpClient.Builder()
                        .cache(cache)
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .writeTimeout(20, TimeUnit.SECONDS)
                        .fastFallback(true)
                        .build();
            }catch (Exception ignored){
                client = new OkHttpClient.Builder()
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .writeTimeout(20, TimeUnit.SECONDS)
                        .fastFallback(true)
                        .build();
            }

        }
        return client;
    }
}
