/*
 * Produces Hijri date strings for today, tomorrow or any day offset. The "hijriCalc" preference
 * (default 1) picks the Umm al-Qura converter when 0 and the Joda converter otherwise, and the
 * Gregorian date is first shifted by the user's local adjustment plus the remote adjustment for
 * that method. getHijriForOffset takes these values as arguments and returns the converters' label
 * form.
 */
package com.prirovio.alquran.utils;

import android.content.SharedPreferences;

import com.prirovio.alquran.App;

import java.util.Calendar;
import java.util.Locale;

public class HijriConverter {
    public static String getTodayHijri(SharedPreferences prefs, SharedPreferences remoteConfig) {
        int hijriCalc = App.getPrefInt(prefs, "hijriCalc", 1);
        int hijriAdjustLocal = prefs.getInt("adjustHijrCal", 0);
        int hijriAdjustUmm = remoteConfig.getInt("adjustHijrRemoteUmm", 0);
        int hijriAdjustJoda = remoteConfig.getInt("adjustHijrRemoteJoda", 0);
        int hijriAdjust = (hijriCalc == 0) ? hijriAdjustUmm : hijriAdjustJoda;
        Calendar today = Calendar.getInstance(Locale.ENGLISH);
        // add, unlike roll, carries across month and year ends; a local -1 with a remote +1 leaves
        // today's date as it is.
        today.add(Calendar.DAY_OF_YEAR, hijriAdjustLocal + hijriAdjust);
        return (hijriCalc == 0)
                ? com.prirovio.alquran.utils.hijriummalqura.HijriUmmConverter.getHijriDate(today)
                : com.prirovio.alquran.utils.hijrijoda.HijriJodaConverter.getHijriDate(today);
    }

    public static String getTomorrowHijri(SharedPreferences prefs, SharedPreferences remoteConfig) {
        int hijriCalc = App.getPrefInt(prefs, "hijriCalc", 1);
        int hijriAdjustLocal = prefs.getInt("adjustHijrCal", 0);
        int hijriAdjustUmm = remoteConfig.getInt("adjustHijrRemoteUmm", 0);
        int hijriAdjustJoda = remoteConfig.getInt("adjustHijrRemoteJoda", 0);
        int hijriAdjust = (hijriCalc == 0) ? hijriAdjustUmm : hijriAdjustJoda;
        Calendar today = Calendar.getInstance(Locale.ENGLISH);
        // The extra +1 makes this the day after the one getTodayHijri converts, with the same
        // adjustments.
        today.add(Calendar.DAY_OF_YEAR, hijriAdjustLocal + hijriAdjust + 1);
        return (hijriCalc == 0)
                ? com.prirovio.alquran.utils.hijriummalqura.HijriUmmConverter.getHijriDate(today)
                : com.prirovio.alquran.utils.hijrijoda.HijriJodaConverter.getHijriDate(today);
    }

    public static String getHijriForOffset(int dayOffset,
                                           int hijriLocalAdjust,
                                           int hijriRemoteAdjust,
                                           int hijriCalc) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        // dayOffset 0 with the same adjustments and method gives the day getTodayHijri converts,
        // in label form.
        cal.add(Calendar.DAY_OF_YEAR, dayOffset + hijriLocalAdjust + hijriRemoteAdjust);
        return (hijriCalc == 0)
                ? com.prirovio.alquran.utils.hijriummalqura.HijriUmmConverter.getHijriDateLabel(cal)
                : com.prirovio.alquran.utils.hijrijoda.HijriJodaConverter.getHijriDateLabel(cal);
    }
}
