package com.prirovio.alquran.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import alarm.AdzanScheduler;

/**
 * The adzan alarms as Home starts them.
 */
public class CreateAlarm {

    /** Whether any prayer's adzan is switched on. */
    public static boolean isEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prayer_time_by_andi", Context.MODE_PRIVATE);
        for (int id = 1; id <= 7; id++) {
            if (prefs.getBoolean("alarm" + id, false)) return true;
        }
        return false;
    }

    public static void scheduleAll(Context context) {
        AdzanScheduler.reset(context);
    }
}
