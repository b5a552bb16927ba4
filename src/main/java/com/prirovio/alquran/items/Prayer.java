/*
 * Holds one prayer's id, name and time in fractional hours, split into a whole hour and minute,
 * plus an enabled flag that starts false. Formatting goes through CalendarHelper.
 */
package com.prirovio.alquran.items;

import com.prirovio.alquran.helpers.CalendarHelper;
import com.prirovio.alquran.utils.PrayTimeMathHelper;

public class Prayer {
    private int prayerId;
    private String name;
    private double time;
    private int hour;
    private int minute;
    private boolean enabled = false;

    /**
     * Leaves id, time, hour and minute at 0 and name null.
     */
    public Prayer() {
    }

    public Prayer(int prayerId, String name, double time) {
        this.prayerId = prayerId;
        this.name = name;

        this.time = time;

        // one minute added, in hours
        this.time = PrayTimeMathHelper.normalizeHours(this.time + 0.008333333333333333);

        this.hour = (int) Math.floor(this.time);
        // Seconds are dropped by floor: 0.503333 × 60 = 30.2 gives minute 30.
        this.minute = (int) Math.floor((this.time - hour) * 60);
    }


    public int getHour() {
        return hour;
    }

    public int getPrayerId() {
        return prayerId;
    }

    public int getMinute() {
        return minute;
    }

    public String getName() {
        return name;
    }

    public double getTime() {
        return time;
    }


    public String getFormattedTime(){
        return CalendarHelper.formatHourMinute(this.hour, this.minute);
    }



    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }



    /**
     * Style 0 gives the same text as getFormattedTime. Any style other than 0, 1 or 2 returns
     * null, so callers must check.
     */
    public String formatTimeStyle(int timeStyle) {
        String formattedTime;

        switch (timeStyle) {
            case 0: // Hour Minute
                formattedTime = CalendarHelper.formatHourMinute(hour, minute);
                break;
            case 1: // AM PM
                formattedTime = CalendarHelper.formatTimeAmPm(hour, minute);
                break;
            case 2: // AM PM Compact
                formattedTime = CalendarHelper.formatTimeAmPmCompact(hour, minute);
                break;
            default:
                // Fallback
                formattedTime = null;
                break;
        }

        return formattedTime;
    }

}
