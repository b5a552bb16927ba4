/*
 * Robolectric runs the app's prayer screen, alarm receiver, workers and widgets in one process.
 * The test WorkManager records enqueued work but never runs it, so each test drives its worker by
 * hand. alarmFor and next compare the scheduled alarms with the times
 * PrayTimeMathHelper.getPrayers gives. adzan runs WorkerAdzan on its own thread and reads its
 * player through reflection.
 */
package com.prirovio.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.prirovio.alquran.items.Prayer;
import com.prirovio.alquran.utils.PrayTimeMathHelper;
import com.prirovio.alquran.worker.WorkerAdzan;
import com.prirovio.alquran.worker.WorkerAdzanReplaced;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/** The adzan alarms, the workers they start, and the prayer-time widgets. */
@RunWith(RobolectricTestRunner.class)
public class AdzanTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private AlarmManager alarms;

    @Before
    public void device() {
        // the workers are run by the tests themselves: WorkManager only records them
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new androidx.work.Configuration.Builder().setExecutor(runnable -> { }).build());
        alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Every media source reports a 1,000 ms duration unless a test replaces the provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Returns the alarm whose PendingIntent request code equals the prayer id, or null when none
     * is scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(int prayerId) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == prayerId) return a;
        }
        return null;
    }

    /** The next time of a prayer from now, as the app works it out. */
    private long next(int prayerId) {
        Calendar now = Calendar.getInstance();
        // Today is tried first, then tomorrow once today's time has passed. Seconds and
        // milliseconds are zeroed so the value matches an alarm set to the minute.
        for (int day = 0; day < 2; day++) {
            Calendar date = (Calendar) now.clone();
            date.add(Calendar.DAY_OF_YEAR, day);
            Prayer p = PrayTimeMathHelper.getPrayers(context, date).get(prayerId - 1);
            Calendar at = (Calendar) date.clone();
            at.set(Calendar.HOUR_OF_DAY, p.getHour());
            at.set(Calendar.MINUTE, p.getMinute());
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            if (at.after(now)) return at.getTimeInMillis();
        }
        // Reached only when neither day gives a later time, which fails the test.
        throw new AssertionError();
    }

    @Test
    public void anEnabledPrayerIsArmedAndItsAlarmStartsTheAdzan() throws Exception {
        // setup takes the activity through its lifecycle so that the prayer list is filled.
        ActivityPTime screen = Robolectric.buildActivity(ActivityPTime.class).setup().get();
        // Child 1 of the list is subuh, prayer id 2.
        View subuhRow = ((android.view.ViewGroup) screen.findViewById(R.id.listPrayers)).getChildAt(1);
        SwitchCompat subuhSwitch = subuhRow.findViewById(R.id.prayerAlarm);
        // as Home: no exact alarm until the user allows them
        subuhSwitch.setChecked(true);
        assertNull(alarmFor(2));
        subuhSwitch.setChecked(false);
        // Granting exact alarms lets the next toggle arm subuh.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        subuhSwitch.setChecked(true);
        ShadowAlarmManager.ScheduledAlarm subuh = alarmFor(2);
        assertNotNull(subuh);
        // The alarm fires at the next subuh from now, while dhuhr, never enabled, stays unarmed.
        assertEquals(next(2), subuh.triggerAtTime);
        assertNull(alarmFor(4));

        // the system fires the alarm: its broadcast reaches AdzanReceiver, which starts the adzan
        shadowOf(alarms).fireAlarm(subuh);
        // Idling the main looper delivers the fired broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosByTag("WorkerAdzan").get();
        // Because the executor does nothing, exactly one WorkerAdzan stays recorded.
        assertEquals(1, work.size());
        // Stop on its notice: the next adzan stays armed
        WorkManager.getInstance(context).cancelWorkById(work.get(0).getId()).getResult().get();
        // Cancelling that work leaves subuh armed at the same next time.
        assertEquals(next(2), alarmFor(2).triggerAtTime);
    }

    private DataSource sound(int raw) {
        return DataSource.toDataSource(context, Uri.parse("android.resource://" + BuildConfig.APPLICATION_ID + "/" + raw));
    }

    /** Runs WorkerAdzan as if its alarm fired now, until its recording ends. */
    private Object[] adzan(int id) throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A low starting volume of 3 lets both the worker's raise and its restore be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Calendar now = Calendar.getInstance();
        // The prayer time is set to the current hour and minute, as when the alarm has just fired.
        Data input = new Data.Builder().putInt("id", id).putInt("prayerHour", now.get(Calendar.HOUR_OF_DAY))
                .putInt("prayerMinute", now.get(Calendar.MINUTE)).putString("title", "Subuh").putString("desc", "It is time").build();
        AtomicReference<ForegroundInfo> foreground = new AtomicReference<>();
        WorkerAdzan worker = TestWorkerBuilder.from(context, WorkerAdzan.class, Executors.newSingleThreadExecutor())
                .setInputData(input)
                .setForegroundUpdater((ctx, workId, info) -> {
                    foreground.set(info);
                    return androidx.concurrent.futures.ResolvableFuture.create();
                })
                .build();
        // doWork runs on its own thread because it does not return while the recording plays.
        Thread running = new Thread(worker::doWork);
        running.start();
        // mediaPlayer is private, so it is read through reflection.
        Field playerField = WorkerAdzan.class.getDeclaredField("mediaPlayer");
        playerField.setAccessible(true);
        Host.waitFor(() -> {
            try {
                MediaPlayer p = (MediaPlayer) playerField.get(worker);
                return p != null && p.isPlaying();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        MediaPlayer player = (MediaPlayer) playerField.get(worker);
        Object source = shadowOf(player).getDataSource();
        // The volume is read while the recording plays.
        int raised = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Advancing the looper by 1,100 ms goes past the 1,000 ms recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The interrupt, followed by a join of at most 5 s, ends the worker thread if it is still
        // waiting.
        running.interrupt();
        running.join(5000);
        // Holds, in order: the data source, the volume while playing, the volume afterwards and
        // the foreground info.
        return new Object[]{source, raised, audio.getStreamVolume(AudioManager.STREAM_MUSIC), foreground.get()};
    }

    @Test
    public void theWorkerPlaysTheAdzanRestoresTheVolumeAndHandsOn() throws Exception {
        Object[] subuh = adzan(2);
        // Subuh plays adzan_subuh, raises the volume from 3 to 10, restores 3 and shows the desc
        // as the notification text.
        assertEquals(sound(R.raw.adzan_subuh), subuh[0]);
        assertEquals(10, subuh[1]);
        assertEquals(3, subuh[2]);
        assertEquals("It is time", ((ForegroundInfo) subuh[3]).getNotification().extras.getString("android.text"));
        // The worker hands on to exactly one WorkerNotifAdzanReplaced.
        List<WorkInfo> replaced = WorkManager.getInstance(context).getWorkInfosByTag("WorkerNotifAdzanReplaced").get();
        assertEquals(1, replaced.size());

        Object[] dhuhr = adzan(4);
        // Other prayers, here dhuhr, play adzan_biasa.
        assertEquals(sound(R.raw.adzan_biasa), dhuhr[0]);

        // the hand-over re-arms the next alarm and leaves a notice
        context.getSharedPreferences("prayer_time_by_andi", 0).edit().putBoolean("alarm4", true).commit();
        WorkerAdzanReplaced after = TestWorkerBuilder.from(context, WorkerAdzanReplaced.class, Executors.newSingleThreadExecutor())
                .setInputData(new Data.Builder().putInt("id", 4).putString("title", "Dhuhr").putString("desc", "It is time").build()).build();
        after.doWork();
        assertNotNull(alarmFor(4));
        assertEquals(next(4), alarmFor(4).triggerAtTime);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is expected under notification id 54.
        assertNotNull(shadowOf(nm).getNotification(54));
    }

    @Test
    public void aRecordingLongerThanTheWaitEndsWithTheWorker() throws Exception {
        // A 600,000 ms recording is far longer than the 1,100 ms advance, so playback is still
        // running at the interrupt; the volume must still end at 3.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Object[] subuh = adzan(2);
        assertEquals(10, subuh[1]);
        assertEquals(3, subuh[2]);
    }

    @Test
    public void widgetsShowTheNextPrayer() {
        // nextPrayer is computed first, and both widget layouts must show that prayer's name and
        // time.
        Prayer next = WidgetPTimeBig.nextPrayer(context, Calendar.getInstance());
        for (Class<? extends WidgetPTimeBig> widget : List.of(WidgetPTimeBig.class, WidgetPTimeSmall.class)) {
            int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(widget,
                    widget == WidgetPTimeBig.class ? R.layout.widget_ptime_big : R.layout.widget_ptime_small);
            View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
            assertEquals(next.getName(), ((TextView) view.findViewById(R.id.widgetPrayerName)).getText().toString());
            assertEquals(next.formatTimeStyle(0), ((TextView) view.findViewById(R.id.widgetPrayerTime)).getText().toString());
        }
        // Creating the widgets stores both active flags.
        assertTrue(context.getSharedPreferences("prayer_time_by_andi", 0).getBoolean("widgetActive", false));
        assertTrue(context.getSharedPreferences("prayer_time_by_andi", 0).getBoolean("widgetSmallActive", false));
        assertFalse(next.getName().isEmpty());
    }
}
