/*
 * Loads the preferences from R.xml.settings and attaches their behaviour; saved values reach the
 * app through App.instance.settings.load, which runs on a theme change and on every pause. The
 * three font-size entries take a numeric keyboard, a filter from 1 to R.integer.max_font_size, and
 * show their value as the summary. The tajweed and About pages replace this one in layoutSetting
 * and join the back stack, so Back returns here.
 */
package com.prirovio.alquran;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.prirovio.alquran.utils.InputFilterMinMax;

/**
 * The settings page: the reader's settings (kept where MyConfigQuran reads them) and the entries
 * to the tajweed page, the recitation audio and About. A theme change restarts the screen.
 */
public class FragmentSetting extends PreferenceFragmentCompat {

    /**
     * Cast in onAttach, so the host must be ActivitySetting or a ClassCastException is thrown.
     */
    private ActivitySetting activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (ActivitySetting) context;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);
        int max = getResources().getInteger(R.integer.max_font_size);
        for (String key : new String[]{"fontSizeArabic", "fontSizeLatin", "fontSizeTranslation"}) {
            EditTextPreference size = findPreference(key);
            size.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
            size.setOnBindEditTextListener(edit -> {
                edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                edit.setFilters(new InputFilter[]{new InputFilterMinMax(1, max)});
            });
        }
        findPreference("theme").setOnPreferenceChangeListener((preference, value) -> {
            // commit writes synchronously, so settings.load already sees the new theme before the
            // restart. Returning true lets the preference store the value too.
            getPreferenceManager().getSharedPreferences().edit().putString("theme", (String) value).commit();
            App.instance.settings.load(activity);
            activity.restartWithoutAnimation();
            return true;
        });
        findPreference("tajweed").setOnPreferenceClickListener(p -> open(new FragmentSettingTajweed()));
        findPreference("about").setOnPreferenceClickListener(p -> open(new FragmentSettingAbout()));
        findPreference("audioManager").setOnPreferenceClickListener(p -> {
            startActivity(new Intent(activity, ActivityAudioManager.class));
            return true;
        });
    }

    private boolean open(Fragment page) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.layoutSetting, page)
                .addToBackStack(null)
                .commit();
        // True marks the click as handled.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setActionBarTitle(getString(R.string.setting));
    }

    @Override
    public void onPause() {
        // Reloads the shared settings on leaving, so edits made here are in place when another
        // screen next reads them.
        App.instance.settings.load(activity);
        super.onPause();
    }
}
