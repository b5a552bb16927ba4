/*
 * Shows the "about" settings screen and routes taps on its four entries to sharing, a store
 * search, or two info activities. onAttach keeps the host when it is an ActivitySetting, and
 * onCreatePreferences then binds this fragment as click listener for each entry found in the XML.
 * onResume and onDestroy switch the host's action bar title between this screen's title and the
 * general settings title.
 */
package com.prirovio.alquran;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class FragmentSettingAbout extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    /**
     * Set only when the host is an ActivitySetting; otherwise it stays null, and the title updates
     * below catch the resulting NullPointerException.
     */
    private ActivitySetting activity;

    private Preference
            shareAppPreference,
            otherAppPreference,
            privacyPolicyPreference,
            infoUsPreference;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ActivitySetting) {
            activity = (ActivitySetting) context;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Keys passed to findPreference must match those in settings_about; a missing key leaves
        // that field null and that entry gets no listener.
        setPreferencesFromResource(R.xml.settings_about, rootKey);

        otherAppPreference = findPreference("otherApp");
        if (otherAppPreference != null) otherAppPreference.setOnPreferenceClickListener(this);

        shareAppPreference = findPreference("shareApp");
        if (shareAppPreference != null) shareAppPreference.setOnPreferenceClickListener(this);

        privacyPolicyPreference = findPreference("privacyPolicy");
        if (privacyPolicyPreference != null) privacyPolicyPreference.setOnPreferenceClickListener(this);

        infoUsPreference = findPreference("infoUs");
        if (infoUsPreference != null) infoUsPreference.setOnPreferenceClickListener(this);
    }

    @Override
    public void onDestroy() {
        // Puts back the settings title on the way out, so the parent screen's title returns once
        // this fragment is destroyed.
        try {
            activity.setActionBarTitle(getString(R.string.setting));
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Compares references against the stored entries; returning true marks the click as
        // handled, and false lets other handling proceed.
        if (preference == shareAppPreference) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            final String appName = getString(R.string.msg_share_app_desc);

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.msg_share_app_title));
            shareIntent.putExtra(Intent.EXTRA_TEXT, appName);
            // The chooser makes the user pick a target app instead of a saved default.
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with)));
            return true;
        }
        else if (preference == otherAppPreference) {
            try {
                Intent viewIntent = new Intent("android.intent.action.VIEW");
                // The market scheme is opened by a store app if one is installed.
                viewIntent.setData(Uri.parse("market://search?q=pub:Example Apps Studio"));
                startActivity(viewIntent);
            } catch (ActivityNotFoundException anf) {
                App.showMessage(activity, getString(R.string.msg_gp_not_found));
            }
            return true;
        }
        else if (preference == infoUsPreference) {
            Intent commingIntent = new Intent(activity, ActivityInfoApp.class);
            startActivity(commingIntent);
            return true;
        }
        else if (preference == privacyPolicyPreference) {
            Intent commingIntent = new Intent(activity, ActivityInfoPrivacyPolicy.class);
            startActivity(commingIntent);
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so returning from a launched activity restores this screen's title.
        try {
            activity.setActionBarTitle(getString(R.string.aboutus));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
