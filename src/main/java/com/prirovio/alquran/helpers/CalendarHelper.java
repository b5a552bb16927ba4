/*
 * Turns hour and minute values into clock strings, and epoch milliseconds into a date-time string.
 * The three hour/minute formatters share one padding scheme: they pick one of four branches by
 * whether the hour and the minute are single digits, and prefix "0" to each one that is. The two
 * am/pm variants first map a 24-hour hour onto the 12-hour dial. There is no state, so every
 * method can be called independently.
 */
package com.prirovio.alquran.helpers;

import android.text.format.DateFormat;

import java.util.Date;

public class CalendarHelper {
    public static String formatTimeAmPm(int hour, int minute) {
        String am_pm = hour >= 12 ? " pm" : " am";
        // Maps 0..23 onto 1..12 so that midnight and noon show as 12: hour 0 gives (11 % 12) + 1 =
        // 12 am, hour 12 gives 12 pm, and hour 13 gives (24 % 12) + 1 = 1 pm.
        int hour_of_12 = ((hour + 11) % 12) + 1;

        String strMin;
        String strHour;

        // Single digits get a leading zero, e.g. (7, 5) gives "07:05 am" and (13, 30) gives "01:30
        // pm".
        if (hour_of_12 >= 0 && hour_of_12 <= 9 && minute >= 0 && minute <= 9) {
            strHour = "0" + hour_of_12;
            strMin = "0" + Math.round(minute);
            return strHour + ":" + strMin + am_pm;
        } else if (hour_of_12 >= 0 && hour_of_12 <= 9) {
            strHour = "0" + hour_of_12;
            strMin = "" + Math.round(minute);
            return strHour + ":" + strMin + am_pm;
        } else if (minute >= 0 && minute <= 9) {
            strHour = "" + hour_of_12;
            strMin = "0" + Math.round(minute);
            return strHour + ":" + strMin + am_pm;
        } else {
            strHour = "" + hour_of_12;
            strMin = "" + Math.round(minute);
            return strHour + ":" + strMin + am_pm;
        }
    }

    /**
     * Same conversion as formatTimeAmPm, but the suffix is attached with no space, e.g. (7, 5)
     * gives "07:05am".
     */
    public static String formatTimeAmPmCompact(int hour, int minute) {
        String am_pm = hour >= 12 ? "pm" : "am";

        int hour_of_12 = ((hour + 11) % 12) + 1;

        String strMin;
        String strHour;

        if (hour_of_12 >= 0 && hour_of_12 <= 9 && minute >= 0 && minute <= 9) {
            strHour = "0" + hour_of_12;
            strMin = "0" + Math.round(minute);

            return strHour + ":" + strMin + am_pm;
        } else if (hour_of_12 >= 0 && hour_of_12 <= 9) {
            strHour = "0" + hour_of_12;
            strMin = "" + Math.round(minute);

            return strHour + ":" + strMin + am_pm;
        } else if (minute >= 0 && minute <= 9) {
            strHour = "" + hour_of_12;
            strMin = "0" + Math.round(minute);

            return strHour + ":" + strMin + am_pm;
        } else {
            strHour = "" + hour_of_12;
            strMin = "" + Math.round(minute);

            return strHour + ":" + strMin + am_pm;
        }
    }

    /**
     * Keeps the hour as given, with no 12-hour mapping, and pads single digits only, e.g. (9, 5)
     * gives "09:05" and (14, 45) gives "14:45".
     */
    public static String formatHourMinute(int hour, int minute) {
        String strMin;
        String strHour;

        if (hour >= 0 && hour <= 9 && minute >= 0 && minute <= 9) {
            strHour = "0" + hour;
            strMin = "0" + Math.round(minute);

            return strHour + ":" + strMin;
        } else if (hour >= 0 && hour <= 9) {
            strHour = "0" + hour;
            strMin = "" + Math.round(minute);

            return strHour + ":" + strMin;
        } else if (minute >= 0 && minute <= 9) {
            strHour = "" + hour;
            strMin = "0" + Math.round(minute);

            return strHour + ":" + strMin;
        } else {
            strHour = "" + hour;
            strMin = "" + Math.round(minute);

            return strHour + ":" + strMin;
        }
    }

    public static String formatDateTime(long dateInMilis) {

        // Android's DateFormat formats with the device's default locale and time zone, so the
        // month abbreviation and the hour follow that zone.
        return DateFormat.format("dd MMM yyyy kk:mm", new Date(dateInMilis)).toString();
    }

}
