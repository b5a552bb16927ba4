/*
 * Wraps UMP's ConsentInformation in one lazily built instance tied to the application context.
 * gatherConsent refreshes the consent status, then loads and shows the form only if one is
 * required. The listener receives the form's error or null, or the update error if the refresh
 * itself fails. canRequestAds reports the stored status.
 */
package com.prirovio.alquran;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Gathers the user's consent for ads (UMP) before any ad is requested.
 */
public class GoogleMobileAdsConsentManager {

    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError error);
    }

    /**
     * Created on the first getInstance call; the Context passed on later calls is ignored.
     */
    private static GoogleMobileAdsConsentManager instance;
    private final ConsentInformation consentInformation;

    private GoogleMobileAdsConsentManager(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    public static synchronized GoogleMobileAdsConsentManager getInstance(Context context) {
        // The application context is kept so the singleton holds no activity.
        if (instance == null) instance = new GoogleMobileAdsConsentManager(context.getApplicationContext());
        return instance;
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /** Updates the consent state, shows the form when one is required, then reports. */
    public void gatherConsent(Activity activity, OnConsentGatheringCompleteListener listener) {
        consentInformation.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, listener::consentGatheringComplete),
                listener::consentGatheringComplete);
    }
}
