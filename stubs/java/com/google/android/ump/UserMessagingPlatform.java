package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/** STAND-IN for Google UMP (not served): a plain consent stand-in; consent is "not required", so ads may be requested. */
public class UserMessagingPlatform {

    private static ConsentInformation information;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (information == null) information = new ConsentInformation();
        return information;
    }

    /** No form is required: the listener hears at once, with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
