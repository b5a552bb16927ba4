package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/** STAND-IN for Google Mobile Ads (the served play-services-ads lacks LoadAdError): a plain ad stand-in that loads nothing and reports "no fill". */
public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
