/*
 * Sends one reverse-geocoding GET for a coordinate on the shared OkHttp client and parses the JSON
 * reply on OkHttp's callback thread. The place name falls back from locality to city to a
 * sub-region, is shortened, and is written with the country and the coordinates in a single
 * apply(). When the stored country code changes, App.onCountryChanged runs after that write. The
 * listener therefore runs on the callback thread, except with a null context, where it is called
 * at once.
 */
package com.prirovio.alquran.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prirovio.alquran.App;
import com.prirovio.alquran.interfaces.GetCityViaHttpInterface;
import com.prirovio.alquran.utils.AndiUtil;

import java.io.IOException;
import java.util.Objects;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up a place name for a coordinate and stores it with the country in the
 * "prayer_time_by_andi" preferences. The listener gets exactly one call: "" on failure, otherwise
 * the shortened locality.
 */
public class GetCityViaHttpHelper {

    public void loadCityViaHttp(Context context, double latitude, double longitude, GetCityViaHttpInterface listener) {

        // Without a context there is no client or preferences, so the listener gets ""
        // synchronously and no request is sent.
        if (context == null) {
            listener.onCityViaHttpLoaded("");
            return;
        }

        // The coordinates go in as Java's default double text, and the whole string passes through
        // AndiUtil.restoreApiUrls to give the URL that is actually requested.
        String url = "tppas!rospen!/data/rgc!?lltyLang!=bn&ltd!=" + latitude + "&lngt!=" + longitude;

        OkHttpClient client = HttpClientSingleton.getClient(context);

        // FORCE_NETWORK makes the reply come from the server and not from the shared client's disk
        // cache.
        Request request = new Request.Builder()
                .url(AndiUtil.restoreApiUrls(url))
                .get()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                listener.onCityViaHttpLoaded("");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String resultCityName = "";

                if (response.isSuccessful() && response.body() != null) {

                    try {
                        String jsonResponse = response.body().string();
                        JSONObject obj = new JSONObject(jsonResponse);

                        // getString throws if any of the five top-level keys read here and below
                        // is missing. That jumps to the outer catch, so nothing is saved and the
                        // listener gets "".
                        String resultLocality = obj.getString("locality");
                        String city = obj.getString("city");
                        String subState = obj.getString("principalSubdivision");
                        try{
                            // A missing localityInfo or administrative array is tolerated here,
                            // and subState keeps principalSubdivision.
                            JSONObject localityInfo = obj.getJSONObject("localityInfo");
                            JSONArray administrative = localityInfo.getJSONArray("administrative");

                            // Index 2 is the third administrative entry. With three or more
                            // entries its name replaces principalSubdivision; with fewer, the
                            // subdivision stays.
                            if(administrative.length() > 2){
                                JSONObject subAdministrativeArea = administrative.getJSONObject(2);
                                subState = subAdministrativeArea.getString("name");
                            }

                        }catch(JSONException e) {
                            e.printStackTrace();
                        }

                        String countryName = obj.getString("countryName");
                        String countryCode = obj.getString("countryCode");

                        SharedPreferences pref = Objects.requireNonNull(context).getSharedPreferences("prayer_time_by_andi", Context.MODE_PRIVATE);
                        // This read comes before the write below. Read after apply(), it would
                        // return the new code and the change check could never fire.
                        String oldCountryCode = pref.getString("countryCode", "");

                        if(TextUtils.isEmpty(city)){
                            city = "";
                        }

                        if(TextUtils.isEmpty(resultLocality)){
                            resultLocality = city;
                        }

                        if(TextUtils.isEmpty(subState)){
                            subState = "";
                        }
                        // Example: locality "" and city "Y" give "Y"; locality "" and city "" with
                        // subState "X" give "X".
                        if(TextUtils.isEmpty(resultLocality) && !TextUtils.isEmpty(subState)){
                            resultLocality = subState;
                        }
                        if(TextUtils.isEmpty(countryName)){
                            countryName = "";
                        }
                        if(TextUtils.isEmpty(countryCode)){
                            countryCode = "";
                        }

                        // reported if a later step fails
                        resultCityName = resultLocality;

                        if(!TextUtils.isEmpty(resultLocality)){
                            resultLocality = AndiUtil.shortenRegionName(resultLocality);
                        }

                        // From here the listener gets the shortened name, the same value stored as
                        // cityName.
                        resultCityName = resultLocality;

                        if(!TextUtils.isEmpty(subState)){
                            subState = AndiUtil.shortenRegionName(subState);
                        }


                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("latitude", String.valueOf(latitude));
                        editor.putString("longitude", String.valueOf(longitude));
                        editor.putString("cityName", resultLocality);
                        editor.putString("subStateName", subState);
                        editor.putString("countryName", countryName);
                        editor.putString("countryCode", countryCode);
                        editor.putLong("lastUpdateLocation", System.currentTimeMillis());
                        editor.putBoolean("usingTimezoneFromAPIV2", false);
                        editor.apply();

                        // This fires only when a non-empty code differs from the one stored
                        // before, e.g. "" to "AA" on the first save or "AA" to "BB". An empty code
                        // never triggers it.
                        if(!countryCode.isEmpty()){
                            if(!countryCode.equals(oldCountryCode)) {
                                App.onCountryChanged(context);
                            }
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Every response path reaches this call; an unsuccessful status or a missing body
                // leaves "".
                listener.onCityViaHttpLoaded(resultCityName);
                response.close();
            }
        });
    }
}
