/*
 * Looks up place names and a UTC offset for a latitude/longitude pair through an HTTP
 * reverse-geocoding request. The results go into the "prayer_time_by_andi" shared preferences, and
 * the chosen city name is passed to the callback. The request is enqueued on the shared OkHttp
 * client, so the response is handled, and the callback usually invoked, on an OkHttp worker thread
 * rather than the caller's. Each outcome reports to the callback: a null context, a network
 * failure and a response that is unusable or cannot be parsed all give "", and success gives the
 * city name. When the stored country code changes, App.onCountryChanged is also notified.
 */
package com.prirovio.alquran.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.prirovio.alquran.App;
import com.prirovio.alquran.interfaces.GetCityAndTimezoneViaHttpIPV6Interface;
import com.prirovio.alquran.utils.AndiUtil;

import java.io.IOException;
import java.util.Objects;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCityAndTimezoneViaHttpIPV6Helper {

    /**
     * callback must be non-null, because it is called on every path, including the early return
     * for a null context.
     */
    public void loadCityAndTimezone(final Context context,
                                    final double latitude,
                                    final double longitude,
                                    final GetCityAndTimezoneViaHttpIPV6Interface callback) {

        if (context == null) {
            callback.onCityAndTimezoneViaHttpIPV6Loaded("");
            return;
        }

        SharedPreferences sharedPreferences = Objects.requireNonNull(context).getSharedPreferences("prayer_time_by_andi", Context.MODE_PRIVATE);
        // Read before the request so it can be compared with the country code in the response; ""
        // when nothing has been stored yet.
        final String oldCountryCode = sharedPreferences.getString("countryCode", "");

        // One editor is shared by both network callbacks; nothing it holds is written until apply
        // is called.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The coordinates are embedded using Double's default string form, and
        // AndiUtil.restoreApiUrls turns the template into the request URL.
        String url =
                AndiUtil.restoreApiUrls("tppas!jspan!/data/rgwt!?lltyLang!=bn&ltd!=" + latitude + "&lngt!=" + longitude + "&knc!=f802891efc724982aa46903143ca8041");

        OkHttpClient client = HttpClientSingleton.getClient(context);

        Request okHttpRequest = new Request.Builder()
                .url(url)
                .get()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();

        client.newCall(okHttpRequest)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        // Only the timezone flag is changed; previously stored location keys keep
                        // their old values.
                        editor.putBoolean("usingTimezoneFromAPIV2", false);
                        editor.apply();
                        callback.onCityAndTimezoneViaHttpIPV6Loaded("");
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        String subStateName = "";

                        String cityName = "";

                        // A non-2xx status or a missing body writes nothing, and the callback
                        // receives "".
                        if (response.isSuccessful() && response.body() != null) {

                            try {
                                String textResponse = response.body().string();

                                JSONObject jsonObject = new JSONObject(textResponse);
                                // getString throws JSONException for a missing key, which jumps to
                                // the outer catch, so the callback receives "".
                                String locality = jsonObject.getString("locality");

                                String city = jsonObject.getString("city");
                                subStateName = jsonObject.getString("principalSubdivision");

                                try {
                                    // Prefers the third "administrative" entry (index 2) when more
                                    // than two exist; if localityInfo is absent, only a stack
                                    // trace is logged and principalSubdivision is kept.
                                    subStateName = jsonObject.getJSONObject("localityInfo").getJSONArray("administrative").length() > 2 ? jsonObject.getJSONObject("localityInfo").getJSONArray("administrative").getJSONObject(2).getString("name") : subStateName;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                String countryName = jsonObject.getString("countryName");
                                String countryCode = jsonObject.getString("countryCode");


                                cityName = TextUtils.isEmpty(city) ? "" : city;

                                if (TextUtils.isEmpty(locality))
                                    locality = cityName;

                                cityName = locality;

                                if (TextUtils.isEmpty(subStateName))
                                    subStateName = "";

                                // Fall back to the sub-state name when no locality is known
                                if (TextUtils.isEmpty(locality) && !TextUtils.isEmpty(subStateName))
                                    locality = subStateName;

                                // The chosen name is locality, else city, else the sub-state name,
                                // e.g. locality "" and city "X" gives "X".
                                cityName = locality;
                                countryName = TextUtils.isEmpty(countryName) ? "" : countryName;
                                countryCode = TextUtils.isEmpty(countryCode) ? "" : countryCode;

                                if (!TextUtils.isEmpty(cityName)) {
                                    cityName = AndiUtil.shortenRegionName(cityName);
                                }

                                if (!TextUtils.isEmpty(subStateName)) {
                                    subStateName = AndiUtil.shortenRegionName(subStateName);
                                }

                                // Coordinates are stored as strings along with a timestamp of this
                                // update.
                                editor.putString("latitude", String.valueOf(latitude));
                                editor.putString("longitude", String.valueOf(longitude));
                                editor.putString("cityName", cityName);
                                editor.putString("subStateName", subStateName);
                                editor.putString("countryName", countryName);
                                editor.putString("countryCode", countryCode);
                                editor.putLong("lastUpdateLocation", System.currentTimeMillis());


                                // This read comes after the location keys have been put, so if it
                                // throws, the catch below still applies those keys with the flag
                                // set to false.
                                JSONObject timeZone = jsonObject.getJSONObject("timeZone");

                                if (timeZone != null) {

                                    String utcOffset = timeZone.getString("utcOffset");
                                    if (utcOffset != null) {

                                        try {
                                            // Turn offsets like "+05:30" into decimal hours, e.g. "05.50"
                                            utcOffset = utcOffset.replace("+", "");
                                            utcOffset = utcOffset.replace(":", ".");
                                            utcOffset = utcOffset.replace(";", ".");
                                            utcOffset = utcOffset.replace(",", ".");

                                            // Converts minutes to decimal hours, e.g. "+05:30"
                                            // becomes "05.30", then "05.50", then 5.5; "+05:45"
                                            // becomes 5.75; and "-03:30" becomes -3.5.
                                            utcOffset = utcOffset.replace(".30", ".50");
                                            utcOffset = utcOffset.replace(".3", ".5");
                                            utcOffset = utcOffset.replace(".45", ".75");

                                            double timeZoneVal = Double.parseDouble(utcOffset);

                                            editor.putBoolean("usingTimezoneFromAPIV2", true);
                                            // Saved as String.valueOf of the double, e.g. "5.5".
                                            editor.putString("timezoneFromAPIV2", String.valueOf(timeZoneVal));

                                        } catch (NumberFormatException e) {
                                            editor.putBoolean("usingTimezoneFromAPIV2", false);
                                        } catch (Exception e) {
                                            editor.putBoolean("usingTimezoneFromAPIV2", false);
                                        }
                                    } else {
                                        editor.putBoolean("usingTimezoneFromAPIV2", false);
                                    }

                                } else {
                                    editor.putBoolean("usingTimezoneFromAPIV2", false);
                                }

                                // One apply writes all location and timezone keys together; the
                                // in-memory preferences update at once, and the disk write happens
                                // asynchronously.
                                editor.apply();

                                // Runs after apply, so code reached from onCountryChanged already
                                // reads the new values; an empty new code matches an empty old
                                // code and does not trigger it.
                                if (countryCode != null && !countryCode.equals(oldCountryCode)) {
                                    App.onCountryChanged(context);
                                }

                            } catch (JSONException e) {

                                // Any keys already put before the failure are applied together
                                // with the cleared flag.
                                editor.putBoolean("usingTimezoneFromAPIV2", false);
                                editor.apply();
                            } catch (Exception e) {

                                editor.putBoolean("usingTimezoneFromAPIV2", false);
                                editor.apply();
                            }
                        }

                        // Receives "" when the response was unusable or parsing failed before a
                        // name was chosen; the response is closed only after the callback returns.
                        callback.onCityAndTimezoneViaHttpIPV6Loaded(cityName);
                        response.close();
                    }
                });
    }
}
