/*
 * Reuses the about screen's layout, theme and up handling, with the privacy policy's title and
 * text.
 */
package com.prirovio.alquran;

/**
 * The privacy policy.
 */
public class ActivityInfoPrivacyPolicy extends ActivityInfoApp {

    @Override
    protected int titleRes() {
        return R.string.title_info_privacy_policy;
    }

    @Override
    protected String text() {
        return getString(R.string.text_info_privacy_policy);
    }
}
