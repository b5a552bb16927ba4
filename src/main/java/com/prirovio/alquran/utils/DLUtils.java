package com.prirovio.alquran.utils;

import android.content.Context;

import com.prirovio.alquran.App;

import java.util.Locale;

/**
 * Where a sura's recitation goes: the audio folder it is extracted into, its downloaded zip and
 * the partial file while it downloads.
 */
public class DLUtils {

    public static String getLocalPath(Context context, String code) {
        return App.getAudioDir(context);
    }

    public static String getZipPath(Context context, String code) {
        return App.getAudioDir(context) + code + ".zip";
    }

    public static String getTempPath(Context context, String code) {
        return App.getAudioDir(context) + code + ".zip.part";
    }

    /** "45% of 1.2 MB"; the size is left out while it is unknown. */
    public static String getProgressText(Integer percent, long total) {
        if (total <= 0) return percent + "%";
        return String.format(Locale.ENGLISH, "%d%% of %.1f MB", percent, total / (1024f * 1024f));
    }
}
