/*
 * Keeps at most one loaded full-screen ad in a static field that every caller shares, and shows it
 * only when enough minutes have passed since the last showing. load asks for an ad only for
 * non-premium users who hold none, and its callback stores the ad or clears the field. show checks
 * the interval, shows and drops the ad, records the time, and then calls load so the next ad is
 * fetched ahead.
 */
package com.prirovio.alquran;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * The full-screen ad between screens, shown at most once per minuteToShowInterstitial minutes
 * (remote config) after lastTimeToShowInterstitial.
 */
public class MyInterstitialAd {

    /**
     * Null while no ad is loaded and right after one is shown; being static, it outlives the
     * activity that loaded it.
     */
    private static InterstitialAd interstitialAd;

    public static void load(Activity activity) {
        if (App.isPremium(activity) || interstitialAd != null) return;
        InterstitialAd.load(activity, activity.getString(R.string.interstitial_ad_unit_id), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        interstitialAd = null;
                    }
                });
    }

    public static void show(Activity activity) {
        if (App.isPremium(activity)) return;
        SharedPreferences sp = activity.getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE);
        long last = sp.getLong("lastTimeToShowInterstitial", 0);
        long minutes = sp.getLong("minuteToShowInterstitial", 60);
        // With nothing stored, last is 0 and the interval 60, so the first ad shows at once; after
        // that, a 60-minute interval waits 60 × 60 × 1000 = 3,600,000 ms past the last showing.
        if (interstitialAd != null && System.currentTimeMillis() >= last + minutes * 60 * 1000) {
            interstitialAd.show(activity);
            // Cleared right after showing so the same ad object is not shown again; load below
            // then requests a fresh one.
            interstitialAd = null;
            sp.edit().putLong("lastTimeToShowInterstitial", System.currentTimeMillis()).apply();
        }
        load(activity);
    }
}
