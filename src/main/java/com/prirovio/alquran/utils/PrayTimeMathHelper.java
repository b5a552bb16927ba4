/*
 * computeTimes works in Julian days. julianDate gives midnight of the date, sunPosition turns a
 * Julian date into declination and equation of time, midDay uses that for solar noon, and
 * sunAngleTime finds when the sun stands a given angle below the horizon before or after noon;
 * asrTime reduces asr to such an angle. Each event takes the sun's position at its own rough time
 * of day. getPrayers reads the place and method from preferences, calls computeTimes and wraps the
 * seven times as Prayer objects.
 */
package com.prirovio.alquran.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirovio.alquran.R;
import com.prirovio.alquran.items.Prayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The day's prayer times from the sun's position for a place (latitude, longitude, time zone)
 * and a calculation method. Times are decimal hours of local time. Prayer ids: 1 imsak, 2 subuh,
 * 3 sunrise, 4 dhuhr, 5 asr, 6 maghrib, 7 isha.
 */
public class PrayTimeMathHelper {

    /** Per method: fajr angle, isha angle (or minutes after maghrib when negative). */
    private static final double[][] METHODS = {
            {18, 17},      // 0 Muslim World League
            {18, 18},      // 1 University of Islamic Sciences, Karachi
            {19.5, 17.5},  // 2 Egyptian General Authority
            {18.5, -90},   // 3 Umm al-Qura
            {20, 18},      // 4 Kemenag / JAKIM
            {15, 15},      // 5 ISNA
    };

    public static double normalizeHours(double hours) {
        // Wraps the value into [0, 24): -1.5 gives 22.5 and 25.0 gives 1.0.
        hours = hours - 24.0 * Math.floor(hours / 24.0);
        return hours;
    }

    public static int methodForCountry(String countryCode) {
        // Codes not listed fall back to method 0.
        switch (countryCode.toUpperCase()) {
            case "BD": case "PK": case "IN": case "AF":
                return 1;
            case "EG": case "SY": case "IQ": case "LB": case "JO": case "PS": case "SD": case "LY":
                return 2;
            case "SA": case "YE": case "OM": case "BH": case "KW": case "QA": case "AE":
                return 3;
            case "ID": case "MY": case "BN": case "SG":
                return 4;
            case "US": case "CA":
                return 5;
            default:
                return 0;
        }
    }

    /** The Hanafi asr (shadow twice the length) where that school is followed. */
    static boolean isHanafi(String countryCode) {
        // True only for the countries mapped to method 1; getPrayers uses it even when a different
        // method is stored in the settings.
        return methodForCountry(countryCode) == 1;
    }

    /**
     * The seven times (ids 1..7, index id-1) for the date in the given zone (hours from UTC).
     */
    public static double[] computeTimes(int year, int month, int day, double latitude, double longitude,
                                        double timeZone, int method, boolean hanafi) {
        // Subtracting longitude / (15 * 24) shifts the date by the place's offset from Greenwich
        // in days: 90.4125 degrees east is about 0.251 days.
        double jd = julianDate(year, month, day) - longitude / (15 * 24.0);
        // An out-of-range method index falls back to row 0.
        double[] m = METHODS[method < 0 || method >= METHODS.length ? 0 : method];
        double dhuhr = midDay(jd, 12.0 / 24);
        // Sunrise and sunset use 0.833 degrees below the horizon. The fractions 6/24, 18/24, 5/24
        // and 13/24 are the rough times of day at which the sun's position is taken for each
        // event.
        double sunrise = sunAngleTime(jd, 0.833, 6.0 / 24, true, latitude);
        double sunset = sunAngleTime(jd, 0.833, 18.0 / 24, false, latitude);
        double fajr = sunAngleTime(jd, m[0], 5.0 / 24, true, latitude);
        // A negative isha entry means minutes after sunset: -90 gives sunset + 1.5 hours.
        double isha = m[1] < 0 ? sunset - m[1] / 60.0 : sunAngleTime(jd, m[1], 18.0 / 24, false, latitude);
        double asr = asrTime(jd, hanafi ? 2 : 1, 13.0 / 24, latitude);
        // The times so far are in UT plus longitude / 15, so adding timeZone - longitude / 15
        // gives local clock hours. For the default place at UTC+6 the shift is 6 - 6.0275 =
        // -0.0275 hours, about 1.7 minutes earlier.
        double shift = timeZone - longitude / 15.0;
        // Imsak is fajr minus ten minutes, and the array order matches prayer ids 1 to 7.
        double[] t = {fajr - 10 / 60.0, fajr, sunrise, dhuhr, asr, sunset, isha};
        for (int i = 0; i < t.length; i++) t[i] = normalizeHours(t[i] + shift);
        return t;
    }

    /** Today's prayers for the place stored in the prayer-time settings. */
    public static ArrayList<Prayer> getPrayers(Context context, Calendar date) {
        SharedPreferences prefs = context.getSharedPreferences("prayer_time_by_andi", Context.MODE_PRIVATE);
        // Coordinates are stored as strings; the defaults are used when nothing is saved.
        double latitude = Double.parseDouble(prefs.getString("latitude", "23.8103"));
        double longitude = Double.parseDouble(prefs.getString("longitude", "90.4125"));
        String country = prefs.getString("countryCode", "BD");
        // When the API time-zone flag is set, its stored hours are used. Otherwise the device
        // zone's offset on that date is used, e.g. 21,600,000 ms gives 6.0.
        double timeZone = prefs.getBoolean("usingTimezoneFromAPIV2", false)
                ? Double.parseDouble(prefs.getString("timezoneFromAPIV2", "0"))
                : TimeZone.getDefault().getOffset(date.getTimeInMillis()) / 3600000.0;
        // Calendar.MONTH is zero-based, hence the + 1; a stored calcMethod wins over the country's
        // default method.
        double[] t = computeTimes(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH),
                latitude, longitude, timeZone, prefs.getInt("calcMethod", methodForCountry(country)), isHanafi(country));
        // The names array needs at least seven entries, one per prayer id in order.
        String[] names = context.getResources().getStringArray(R.array.prayer_names);
        ArrayList<Prayer> prayers = new ArrayList<>();
        for (int i = 0; i < t.length; i++) {
            Prayer prayer = new Prayer(i + 1, names[i], t[i]);
            // Each prayer's alarm flag is read from "alarm1" to "alarm7" and is off by default.
            prayer.setEnabled(prefs.getBoolean("alarm" + (i + 1), false));
            prayers.add(prayer);
        }
        return prayers;
    }

    private static double julianDate(int year, int month, int day) {
        // January and February count as months 13 and 14 of the previous year, and b is the
        // Gregorian correction. For 2000-01-01: a = 19, b = -13, and the result is 2,451,544.5.
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        double a = Math.floor(year / 100.0);
        double b = 2 - a + Math.floor(a / 4);
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    /** Declination (degrees) and equation of time (hours) at the given Julian date. */
    private static double[] sunPosition(double jd) {
        // d counts days from Julian date 2,451,545.0. The mean anomaly g and mean longitude q give
        // the ecliptic longitude l, and e is the obliquity; the equation of time is mean longitude
        // minus right ascension, both in hours.
        double d = jd - 2451545.0;
        double g = fixAngle(357.529 + 0.98560028 * d);
        double q = fixAngle(280.459 + 0.98564736 * d);
        double l = fixAngle(q + 1.915 * dsin(g) + 0.020 * dsin(2 * g));
        double e = 23.439 - 0.00000036 * d;
        double ra = Math.toDegrees(Math.atan2(dcos(e) * dsin(l), dcos(l))) / 15.0;
        double eqt = q / 15.0 - fixHour(ra);
        double decl = Math.toDegrees(Math.asin(dsin(e) * dsin(l)));
        return new double[]{decl, eqt};
    }

    /** The sun's transit in UT + longitude/15 (local mean) hours. */
    private static double midDay(double jd, double t) {
        double eqt = sunPosition(jd + t)[1];
        return fixHour(12 - eqt);
    }

    private static double sunAngleTime(double jd, double angle, double t, boolean beforeNoon, double latitude) {
        double decl = sunPosition(jd + t)[0];
        double noon = midDay(jd, t);
        // This is the cosine of the hour angle. It is clamped to [-1, 1] so that acos stays
        // defined when the sun never reaches the angle at that latitude; the hour angle then
        // becomes 0 or 12 hours.
        double cos = (-dsin(angle) - dsin(decl) * dsin(latitude)) / (dcos(decl) * dcos(latitude));
        double hours = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) / 15.0;
        return noon + (beforeNoon ? -hours : hours);
    }

    private static double asrTime(double jd, int factor, double t, double latitude) {
        double decl = sunPosition(jd + t)[0];
        // Asr comes when a shadow equals factor times the object's length plus its noon shadow.
        // The altitude is negated because sunAngleTime takes angles below the horizon.
        double angle = -Math.toDegrees(Math.atan(1 / (factor + Math.tan(Math.toRadians(Math.abs(latitude - decl))))));
        return sunAngleTime(jd, angle, t, false, latitude);
    }

    private static double dsin(double d) {
        return Math.sin(Math.toRadians(d));
    }

    private static double dcos(double d) {
        return Math.cos(Math.toRadians(d));
    }

    private static double fixAngle(double a) {
        // Wraps the angle into [0, 360): -10 gives 350.
        return a - 360.0 * Math.floor(a / 360.0);
    }

    private static double fixHour(double a) {
        return a - 24.0 * Math.floor(a / 24.0);
    }
}
