/*
 * toHijri yields the day, a zero-based month and the year; both formatters use these values
 * directly.
 */
package com.prirovio.alquran.utils.hijriummalqura;

import android.icu.util.IslamicCalendar;

import java.util.Calendar;
import java.util.Locale;

/**
 * Hijri dates by the Umm al-Qura calendar (android.icu's IslamicCalendar).
 */
public class HijriUmmConverter {

    /**
     * Indexed 0 to 11 in the order of IslamicCalendar.MONTH; HijriJodaConverter reads the same
     * array.
     */
    public static final String[] MONTHS = {"Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Akhir",
            "Jumada al-Ula", "Jumada al-Akhirah", "Rajab", "Sha'ban", "Ramadan", "Shawwal",
            "Dhu al-Qa'dah", "Dhu al-Hijjah"};

    private static int[] toHijri(Calendar date) {
        // Unlike the Joda converter, this converts the instant itself. The Hijri day therefore
        // follows the time of day in date and the zone of the no-argument IslamicCalendar, which
        // is the device default.
        IslamicCalendar hijri = new IslamicCalendar();
        hijri.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
        hijri.setTimeInMillis(date.getTimeInMillis());
        return new int[]{hijri.get(IslamicCalendar.DAY_OF_MONTH), hijri.get(IslamicCalendar.MONTH), hijri.get(IslamicCalendar.YEAR)};
    }

    /** "25 Jumada al-Akhirah 1448 H" */
    public static String getHijriDate(Calendar date) {
        int[] d = toHijri(date);
        // IslamicCalendar.MONTH is already zero-based, so no adjustment is needed.
        return String.format(Locale.ENGLISH, "%d %s %d H", d[0], MONTHS[d[1]], d[2]);
    }

    /** "25 Jumada al-Akhirah" */
    public static String getHijriDateLabel(Calendar date) {
        int[] d = toHijri(date);
        return String.format(Locale.ENGLISH, "%d %s", d[0], MONTHS[d[1]]);
    }
}
