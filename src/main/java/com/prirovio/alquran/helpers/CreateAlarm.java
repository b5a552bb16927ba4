package com.prirovio.alquran.helpers;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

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

    /** On Android 12 and later only when exact alarms are allowed, as Home checks; else none. */
    public static void scheduleAll(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null || !alarmManager.canScheduleExactAlarms()) return;
        }
        AdzanScheduler.reset(context);
    }
}
