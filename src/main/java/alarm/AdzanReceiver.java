package alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.prirovio.alquran.helpers.CreateAlarm;
import com.prirovio.alquran.worker.WorkerAdzan;

/**
 * A prayer's alarm arms the next alarms and hands the adzan to WorkerAdzan; a reboot or a clock or
 * time-zone change arms the alarms again.
 */
public class AdzanReceiver extends BroadcastReceiver {

    static final String ACTION_ADZAN = "com.prirovio.alquran.bangla.ADZAN";

    @Override
    public void onReceive(Context context, Intent intent) {
        // the alarm that fired is spent: the next ones are armed now, however the adzan ends
        CreateAlarm.scheduleAll(context);
        if (!ACTION_ADZAN.equals(intent.getAction())) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        Data input = new Data.Builder()
                .putInt("id", intent.getIntExtra("id", 0))
                .putInt("prayerHour", intent.getIntExtra("prayerHour", 0))
                .putInt("prayerMinute", intent.getIntExtra("prayerMinute", 0))
                .putString("title", intent.getStringExtra("title"))
                .putString("desc", intent.getStringExtra("desc"))
                .build();
        OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(WorkerAdzan.class)
                .setInputData(input).addTag("WorkerAdzan");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        WorkManager.getInstance(context).enqueue(request.build());
    }
}
