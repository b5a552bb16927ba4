package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** STAND-IN for Google Mobile Ads (the served play-services-ads lacks LoadAdError): a plain ad stand-in that loads nothing and reports "no fill". */
public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    /** No ad plays sound here. */
    public static void setAppMuted(boolean muted) {
    }
}
