/*
 * Both formatters convert through toHijri and take month names from HijriUmmConverter.MONTHS, so
 * the two converters spell months alike.
 */
package com.prirovio.alquran.utils.hijrijoda;

import com.prirovio.alquran.utils.hijriummalqura.HijriUmmConverter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.IslamicChronology;

import java.util.Calendar;
import java.util.Locale;

/**
 * Hijri dates by the arithmetic (tabular) Islamic calendar of joda-time.
 */
public class HijriJodaConverter {

    private static DateTime toHijri(Calendar date) {
        // Only the date fields are used, set at noon UTC, so neither the device zone nor the time
        // of day can move the result to another day.
        DateTime local = new DateTime(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DAY_OF_MONTH), 12, 0, DateTimeZone.UTC);
        // IslamicChronology.getInstance with only a zone uses joda-time's default leap-year
        // pattern.
        return local.withChronology(IslamicChronology.getInstance(DateTimeZone.UTC));
    }

    /** "25 Jumada al-Akhirah 1448 H" */
    public static String getHijriDate(Calendar date) {
        DateTime d = toHijri(date);
        // Joda months run from 1 to 12, hence the - 1 for the zero-based array.
        return String.format(Locale.ENGLISH, "%d %s %d H", d.getDayOfMonth(), HijriUmmConverter.MONTHS[d.getMonthOfYear() - 1], d.getYear());
    }

    /** "25 Jumada al-Akhirah" */
    public static String getHijriDateLabel(Calendar date) {
        DateTime d = toHijri(date);
        return String.format(Locale.ENGLISH, "%d %s", d.getDayOfMonth(), HijriUmmConverter.MONTHS[d.getMonthOfYear() - 1]);
    }
}
