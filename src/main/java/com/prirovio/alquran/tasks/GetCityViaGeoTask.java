/*
 * Reverse-geocodes one coordinate pair to a single address on a background thread and saves the
 * city, region, country and coordinates in shared preferences. The city name then goes to the
 * listener on the main thread. From API 33 the Geocoder callback overload is used, and its
 * callback saves and posts the result; older versions call the blocking overload on the executor
 * thread. A country code that differs from the stored one triggers App.onCountryChanged. A thrown
 * geocoder error still delivers "".
 */
package com.prirovio.alquran.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.prirovio.alquran.App;
import com.prirovio.alquran.interfaces.GetCityViaGeoInterface;
import com.prirovio.alquran.utils.AndiUtil;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class GetCityViaGeoTask {

    private final double longitude;
    private final double latitude;
    private final Context context;
    private final GetCityViaGeoInterface listener;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GetCityViaGeoTask(Context context, double latitude, double longitude, GetCityViaGeoInterface listener) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Reads only the first address, and returns "" for a null or empty list or any exception.
     */
    private String saveAddressAndGetCity(List<Address> addresses) {
        try {
            if (addresses == null || addresses.isEmpty()) {
                return "";
            }

            SharedPreferences prefs = context.getSharedPreferences("prayer_time_by_andi", Context.MODE_PRIVATE);
            // Read before the edits below, so the new code can be compared with it after saving.
            String oldCountryCode = prefs.getString("countryCode", "");

            // Locality falls back to feature name; if both are null, the equals call below throws
            // and the catch returns "".
            String cityName = (addresses.get(0).getLocality() != null)
                    ? addresses.get(0).getLocality()
                    : addresses.get(0).getFeatureName();
            String subStateName = addresses.get(0).getSubAdminArea();
            String stateName = addresses.get(0).getAdminArea();
            String countryName = addresses.get(0).getCountryName();
            String countryCode = addresses.get(0).getCountryCode();
            // A null or empty sub-admin area is replaced by the admin area.
            subStateName = (subStateName != null && !subStateName.equals("")) ? subStateName : stateName;
            // The country is blanked when it equals the city name, so the same name is not stored
            // twice.
            countryName = (cityName.equals(countryName)) ? "" : countryName;

            // Null or empty names are kept as they are and not passed to shortenRegionName.
            cityName = (!TextUtils.isEmpty(cityName)) ? AndiUtil.shortenRegionName(cityName) : cityName;
            subStateName = (!TextUtils.isEmpty(subStateName)) ? AndiUtil.shortenRegionName(subStateName) : subStateName;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("latitude", String.valueOf(latitude));
            editor.putString("longitude", String.valueOf(longitude));
            editor.putString("cityName", cityName);
            editor.putString("subStateName", (subStateName != null) ? subStateName : "");
            editor.putString("countryName", (countryName != null) ? countryName : "");
            editor.putString("countryCode", (countryCode != null) ? countryCode : "");
            editor.putLong("lastUpdateLocation", System.currentTimeMillis());
            editor.putBoolean("usingTimezoneFromAPIV2", false);
            // apply() writes to disk asynchronously; the return does not wait for it.
            editor.apply();

            // A null code never triggers the change. With no stored code, the first non-null code
            // always differs from the "" default and triggers it.
            if (countryCode != null && !countryCode.equals(oldCountryCode)) {
                App.onCountryChanged(context);
            }

            return cityName;
        } catch (Exception e) {
            return "";
        }
    }

    private void deliverCityResult(AtomicReference<String> cityName) {
        listener.onCityViaGeoLoaded(cityName.get());
    }

    /**
     * Callback target on API 33 and up. It posts even when the list is empty, so the listener then
     * receives "".
     */
    private void onAddressesResolved(AtomicReference<String> cityName, List<Address> addresses) {
        if (addresses != null && !addresses.isEmpty()) {
            cityName.set(saveAddressAndGetCity(addresses));
        }
        mainHandler.post(() -> deliverCityResult(cityName));
    }

    private void deliverCityFallback(AtomicReference<String> cityName) {
        listener.onCityViaGeoLoaded(cityName.get());
    }

    private void resolveCityFromLocation() {
        // The holder lets the posted lambdas read a value set after they were created.
        AtomicReference<String> cityName = new AtomicReference<>("");

        try {
            List<Address> addresses;
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Returns at once; the single result arrives later through the callback, and this
                // executor task ends.
                geocoder.getFromLocation(latitude, longitude, 1, addr -> onAddressesResolved(cityName, addr));
                return;
            } else {
                // Blocking lookup that runs on the executor thread.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    cityName.set(saveAddressAndGetCity(addresses));
                    mainHandler.post(() -> deliverCityFallback(cityName));
                }
            }
        } catch (Exception e) {
            // A geocoder error still reaches the listener, with "".
            mainHandler.post(() -> deliverCityFallback(cityName));
        }
    }

    public void start() {
        // As with any executor after shutdown(), a second start() is rejected.
        executor.execute(this::resolveCityFromLocation);
        executor.shutdown();
    }
}
