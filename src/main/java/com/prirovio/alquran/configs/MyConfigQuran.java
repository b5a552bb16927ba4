package com.prirovio.alquran.configs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.prirovio.alquran.App;

/**
 * The reader's settings, kept in the default preferences under the keys the settings page and
 * the screens write. Values a ListPreference stores as strings are read as numbers.
 */
public class MyConfigQuran {

    public boolean confirmed;
    public int theme;
    public boolean fullScreen;
    public boolean keepScreenOn;
    public int fontSizeArabic = 28;
    public int fontSizeLatin = 16;
    public int fontSizeTranslation = 16;
    public int arabicFontType;
    public int latinMode;
    public int dataSource;
    public int searchScope;
    public int storageOption;
    public int reciter;
    public boolean tajweedGhunna = true;
    public boolean tajweedIdghamWithGhunna = true;
    public boolean tajweedIdghamWithoutGhunna = true;
    public boolean tajweedIdghamMimi = true;
    public boolean tajweedIqlab = true;
    public boolean tajweedIkhfa = true;
    public boolean tajweedIkhfaSyafawi = true;
    public boolean tajweedQalqalah = true;

    public void load(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        confirmed = p.getBoolean("acceptPrivacy", false);
        theme = App.getPrefInt(p, "theme", 0);
        fullScreen = p.getBoolean("fullScreen", false);
        keepScreenOn = p.getBoolean("keepScreenOn", true);
        fontSizeArabic = App.getPrefInt(p, "fontSizeArabic", 28);
        fontSizeLatin = App.getPrefInt(p, "fontSizeLatin", 16);
        fontSizeTranslation = App.getPrefInt(p, "fontSizeTranslation", 16);
        arabicFontType = App.getPrefInt(p, "arabicFontType", 0);
        latinMode = App.getPrefInt(p, "latinMode", 0);
        dataSource = App.getPrefInt(p, "dataSource", 1);
        searchScope = App.getPrefInt(p, "searchScope", 0);
        storageOption = App.getPrefInt(p, "storageOption", 0);
        reciter = App.getPrefInt(p, "reciter", 0);
        tajweedGhunna = p.getBoolean("tjwGhunna", true);
        tajweedIdghamWithGhunna = p.getBoolean("tjwIdghamWithGhunna", true);
        tajweedIdghamWithoutGhunna = p.getBoolean("tjwIdghamWithoutGhunna", true);
        tajweedIdghamMimi = p.getBoolean("tjwIdghamMimi", true);
        tajweedIqlab = p.getBoolean("tjwIqlab", true);
        tajweedIkhfa = p.getBoolean("tjwIkhfa", true);
        tajweedIkhfaSyafawi = p.getBoolean("tjwIkhfaSyafawi", true);
        tajweedQalqalah = p.getBoolean("tjwQalqalah", true);
    }

    /**
     * Writes back what is held only in memory. Each setting is stored by the screen that changes
     * it (the settings page, the privacy screen, the search's scope, Home's size clamp), so none is
     * written here: a copy loaded earlier must not overwrite what a screen has stored since.
     */
    public void save(Context context) {
    }

    /** Theme 0 is light, 1 dark. */
    public boolean isLightTheme(Context context) {
        return App.getPrefInt(PreferenceManager.getDefaultSharedPreferences(context), "theme", 0) == 0;
    }
}
