/*
 * Sends one GET to each of five fixed hosts in parallel, one pool thread per URL, and discards
 * every result and every error. After queuing, it records the call time as "last_check_warmupapi"
 * in "remote_config_by_dev".
 */
package com.prirovio.alquran.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WarmUpApi {
    private final Context context;
    private final String[] urls = {
            "https://api.appvendor.example",
            "https://data.appvendor.example",
            "https://api-bdc.io",
            "https://api-bdc.net",
            "https://help.appvendor.example"
    };
    /**
     * The pool size comes from urls, which must stay declared above this field for the initializer
     * to see it.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(urls.length);

    public WarmUpApi(Context context) {
        this.context = context;
    }

    // Method to ping a single URL
    private void pingUrl(String urlString) {
        requestUrl(urlString);
    }

    private void requestUrl(String url) {
        try {

            OkHttpClient client = HttpClientSingleton.getClient(context);

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            // execute() blocks this pool thread. Try-with-resources closes the response, and any
            // failure, a timeout included, is swallowed.
            try (Response response = client.newCall(request).execute()) {
                response.isSuccessful();
            }

        } catch (Exception ignored) {
        }
    }

    // Method to warm up the URLs in parallel
    public void warmUp() {
        // The pool is shut down after queuing, so each instance can warm up only once. On a second
        // call, execute throws RejectedExecutionException.
        for (String url : urls) {
            executor.execute(() -> pingUrl(url));
        }
        // The queued pings still run; the threads end once they are done.
        executor.shutdown();

        // Written right after queuing, before any ping has finished.
        SharedPreferences pref = context.getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("last_check_warmupapi", System.currentTimeMillis());
        editor.apply();
    }
}
