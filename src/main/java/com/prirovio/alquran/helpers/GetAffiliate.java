/*
 * Fetches the affiliate banner and records taps, both against the URL stored as urlAffiliate in
 * the remote_config_by_dev preferences. loadAffiliate sends a GET to that URL and expects a JSON
 * object whose image, url and track_id strings it hands to the listener. Any failure, including a
 * missing key, reaches onAffiliateFailed instead. trackClick sends a POST to the same URL plus
 * "/click" and ignores the outcome. Both requests use OkHttp's enqueue, so the listener is called
 * on an OkHttp worker thread, not the main thread.
 */
package com.prirovio.alquran.helpers;

import android.content.Context;

import androidx.annotation.NonNull;

import com.prirovio.alquran.interfaces.AffiliateInterface;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The affiliate banner that replaces the ads when the remote config sets isFullAffiliate: its
 * data (image, link, track id) comes from the remote config's urlAffiliate, and each tap is
 * recorded there.
 */
public class GetAffiliate {

    public void loadAffiliate(Context context, AffiliateInterface listener) {
        String url = context.getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE).getString("urlAffiliate", "");
        // With no URL stored, the listener fails at once and no request is made.
        if (url.isEmpty()) {
            listener.onAffiliateFailed("no affiliate url");
            return;
        }
        Request request = new Request.Builder().url(url).get().build();
        HttpClientSingleton.getClient(context).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // passing null on.
                listener.onAffiliateFailed(String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // try-with-resources closes the response on every path, including when parsing
                // throws.
                try (Response r = response) {
                    // A missing key or a body that is not valid JSON throws here and is reported
                    // through onAffiliateFailed below.
                    JSONObject json = new JSONObject(r.body().string());
                    listener.onAffiliateLoaded(json.getString("image"), json.getString("url"), json.getString("track_id"));
                } catch (Exception e) {
                    listener.onAffiliateFailed(String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /** Records a tap on the banner: POST track_id to urlAffiliate's "/click". */
    public void trackClick(Context context, String trackId) {
        String url = context.getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE).getString("urlAffiliate", "");
        if (url.isEmpty()) return;
        Request request = new Request.Builder().url(url + "/click")
                .post(new FormBody.Builder().add("track_id", trackId).build()).build();
        HttpClientSingleton.getClient(context).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // The body is never read, but the response is closed so its connection is
                // released.
                response.close();
            }
        });
    }
}
