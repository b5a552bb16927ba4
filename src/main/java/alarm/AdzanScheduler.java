/*
 * Computes today's and tomorrow's prayer lists and, for each prayer, takes the first of its two
 * times still ahead of now. It then either arms an exact wake-up alarm that sends the adzan
 * broadcast to AdzanReceiver, or cancels that prayer's alarm. The prayer's id is the PendingIntent
 * request code, so calling reset again replaces each prayer's alarm instead of adding a second
 * one. The broadcast carries the prayer's id, time, name and description as extras.
 */
package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.prirovio.alquran.R;
import com.prirovio.alquran.items.Prayer;
import com.prirovio.alquran.utils.PrayTimeMathHelper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Arms one exact alarm per prayer whose adzan is switched on, at its next time (today's, or
 * tomorrow's when today's has passed), and cancels the alarms of the prayers switched off.
 */
public class AdzanScheduler {

    public static void reset(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        Calendar now = Calendar.getInstance();
        Calendar tomorrow = (Calendar) now.clone();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        ArrayList<Prayer> today = PrayTimeMathHelper.getPrayers(context, now);
        ArrayList<Prayer> next = PrayTimeMathHelper.getPrayers(context, tomorrow);
        // Index i pairs the same prayer in both lists, so tomorrow's list must have the same order
        // and at least as many entries as today's.
        for (int i = 0; i < today.size(); i++) {
            Prayer prayer = today.get(i);
            Calendar at = at(now, prayer);
            // A time equal to now counts as passed. With Fajr at 05:00 and now exactly 05:00:00,
            // the alarm goes to tomorrow's computed Fajr time.
            if (!at.after(now)) {
                prayer = next.get(i);
                at = at(tomorrow, prayer);
            }
            Intent intent = new Intent(context, AdzanReceiver.class)
                    .setAction(AdzanReceiver.ACTION_ADZAN)
                    .putExtra("id", prayer.getPrayerId())
                    .putExtra("prayerHour", prayer.getHour())
                    .putExtra("prayerMinute", prayer.getMinute())
                    .putExtra("title", prayer.getName())
                    .putExtra("desc", context.getString(R.string.adzan_desc, prayer.getName(), prayer.getFormattedTime()));
            // FLAG_UPDATE_CURRENT puts the new extras into an existing pending intent with the
            // same id. FLAG_IMMUTABLE is only set from API 23 on; older releases pass 0.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            PendingIntent pending = PendingIntent.getBroadcast(context, prayer.getPrayerId(), intent, flags);
            // The switch is read from today's entry even when tomorrow's time was chosen.
            // Cancelling matches the armed alarm because the request code and action are the same.
            if (today.get(i).getEnabled()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pending);
            } else {
                alarmManager.cancel(pending);
            }
        }
    }

    /**
     * Copies the day's date, sets the prayer's hour and minute, and zeroes seconds and
     * milliseconds, so the comparison with now works to the minute.
     */
    private static Calendar at(Calendar day, Prayer prayer) {
        Calendar at = (Calendar) day.clone();
        at.set(Calendar.HOUR_OF_DAY, prayer.getHour());
        at.set(Calendar.MINUTE, prayer.getMinute());
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        return at;
    }
}
