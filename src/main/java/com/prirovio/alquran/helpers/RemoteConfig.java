/*
 * Downloads a JSON config with a forced network GET and copies thirteen fields into the
 * "remote_config_by_dev" preferences. The listener gets true only after every field has parsed and
 * the edit has been applied. A null context, a transport failure, an unsuccessful status, a
 * missing body or any exception gives false. The reply is handled on OkHttp's callback thread, so
 * the listener runs there.
 */
package com.prirovio.alquran.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirovio.alquran.configs.MyConfigRemote;
import com.prirovio.alquran.interfaces.RemoteConfigInterface;

import java.io.IOException;
import java.util.Objects;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class RemoteConfig {

    public void fetchRemoteConfig(Context context, RemoteConfigInterface listener) {
        // No request is sent without a context; the listener gets false synchronously.
        if (context == null) {
            listener.onRemoteConfigDone(false);
            return;
        }

        OkHttpClient client = HttpClientSingleton.getClient(context);

        // The query parameters are appended as fixed text to the URL from
        // MyConfigRemote.getRemoteQuranUrl().
        String url = MyConfigRemote.getRemoteQuranUrl() + "?success=true&appID=YOUR_APP_ID";

        // FORCE_NETWORK bypasses the shared client's disk cache for this request.
        Request request = new Request.Builder()
                .url(url)

                .get()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onRemoteConfigDone(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                boolean isSuccess = false;

                if (response.isSuccessful() && response.body() != null) {

                    try {
                        // The body can be read only once. A read that fails part-way lands in the
                        // catch, so the listener is still called.
                        String jsonResponse = response.body().string();

                        JSONObject obj = new JSONObject(jsonResponse);

                        SharedPreferences pref = Objects.requireNonNull(context).getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE);

                        // Each getter throws if its key is missing or can't be converted. All
                        // thirteen values are read before the editor opens, so one bad field
                        // leaves every stored value unchanged.
                        String server_satu = obj.getString("server_satu");
                        String server_dua = obj.getString("server_dua");
                        String server_tiga = obj.getString("server_tiga");
                        boolean hijriUsingUmm = obj.getBoolean("hijriUsingUmm");
                        int adjustHijrUmm = obj.getInt("adjustHijrRemoteUmm");
                        int adjustHijrJoda = obj.getInt("adjustHijrRemoteJoda");
                        long minuteToShowInterstitial = obj.getLong("minuteToShowInterstitial");
                        boolean showInstagram = obj.getBoolean("showInstagram");
                        String accountInstagram = obj.getString("accountInstagram");
                        boolean showFacebook = obj.getBoolean("showFacebook");
                        String accountFacebook = obj.getString("accountFacebook");
                        boolean isFullAffiliate = obj.getBoolean("isFullAffiliate");
                        String urlAffiliate = obj.getString("urlAffiliate");

                        SharedPreferences.Editor editor = pref.edit();
                        // The second put of the same key before apply() overwrites this, so this
                        // value is never stored.
                        editor.putLong("last_check_remote", System.currentTimeMillis());
                        editor.putString("server_satu", server_satu);
                        editor.putString("server_dua", server_dua);
                        editor.putString("server_tiga", server_tiga);
                        editor.putBoolean("hijriUsingUmm", hijriUsingUmm);
                        editor.putInt("adjustHijrRemoteUmm", adjustHijrUmm);
                        editor.putInt("adjustHijrRemoteJoda", adjustHijrJoda);
                        editor.putLong("minuteToShowInterstitial", minuteToShowInterstitial);
                        editor.putBoolean("showInstagram", showInstagram);
                        editor.putString("accountInstagram", accountInstagram);
                        editor.putBoolean("showFacebook", showFacebook);
                        editor.putString("accountFacebook", accountFacebook);
                        editor.putBoolean("isFullAffiliate", isFullAffiliate);
                        editor.putString("urlAffiliate", urlAffiliate);

                        // Example: a save at time T stores T minus 14,400,000 ms, which is 4 × 60
                        // × 60 × 1000.
                        editor.putLong("last_check_remote", System.currentTimeMillis() - 14400000L); // four hours back
                        editor.apply();

                        isSuccess = true;
                    } catch (Exception ignored) { }

                }

                // Every response path reaches this call. The response is closed only after the
                // listener returns.
                listener.onRemoteConfigDone(isSuccess);
                response.close();
            }
        });
    }
}
