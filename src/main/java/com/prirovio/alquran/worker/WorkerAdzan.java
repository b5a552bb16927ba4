/*
 * Plays the call to prayer as a foreground WorkManager job, but only when it runs within a few
 * minutes of the prayer time in its input data. doWork promotes the worker to the foreground and
 * takes a short wake lock. playAdzan then raises the music stream to a stored percentage and
 * starts one of two raw recordings, and the worker blocks for four minutes before restoring the
 * volume and freeing the player. When playback completes, the same restore runs and a
 * WorkerAdzanReplaced job is enqueued with the same input data. If the player cannot start, that
 * job is enqueued too and AdzanScheduler is reset. The fields hold the player, the volume and the
 * wake lock that these steps share.
 */
package com.prirovio.alquran.worker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.prirovio.alquran.ActivityPTime;
import com.prirovio.alquran.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import alarm.AdzanScheduler;

@RequiresApi(Build.VERSION_CODES.P)
public class WorkerAdzan extends Worker {

    /**
     * Set only by playAdzan, and only while it is null; restoreAudio releases it and sets it back
     * to null.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Created once by acquireWakeLock and set back to null by the timer task in
     * releaseWakeLockLater.
     */
    private PowerManager.WakeLock wakeLock;
    private AudioManager audioManager;
    /**
     * Music-stream volume read just before the adzan level is applied; restoreAudio writes it back
     * whenever audioManager has been set.
     */
    private int savedVolume = 0;

    public WorkerAdzan(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Enqueues WorkerAdzanReplaced with this worker's own input data, so the follow-up gets the
     * same id, title and desc. All constraints are relaxed so it can run at once. Failures are
     * only printed, so the caller carries on either way.
     */
    private void scheduleReplacedWorker() {
        Constraints constraintsReplaced = new Constraints.Builder().setRequiredNetworkType(NetworkType.NOT_REQUIRED).setRequiresBatteryNotLow(false).setRequiresDeviceIdle(false).build();
        try {
            // On API 31 and above the request is expedited, and RUN_AS_NON_EXPEDITED_WORK_REQUEST
            // still enqueues it as ordinary work when the expedited quota is used up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                OneTimeWorkRequest nextRequest = new OneTimeWorkRequest.Builder(WorkerAdzanReplaced.class)
                        .setInputData(getInputData()).setConstraints(constraintsReplaced).addTag("WorkerNotifAdzanReplaced")
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
                WorkManager.getInstance(getApplicationContext()).enqueue(nextRequest);
            } else {
                OneTimeWorkRequest nextRequest = new OneTimeWorkRequest.Builder(WorkerAdzanReplaced.class)
                        .setInputData(getInputData()).setConstraints(constraintsReplaced).addTag("WorkerNotifAdzanReplaced")
                        .build();
                WorkManager.getInstance(getApplicationContext()).enqueue(nextRequest);
            }
        } catch (IllegalStateException e){e.printStackTrace();
        } catch (IllegalArgumentException e){e.printStackTrace();
        } catch (NullPointerException e){e.printStackTrace();
        } catch (SecurityException e){e.printStackTrace();
        } catch (Exception e){e.printStackTrace();}
    }

    /**
     * Called when the recording ends, when the wait in doWork ends and from onStopped. Puts the
     * music volume back to savedVolume, then stops and frees the player. The player reference is
     * cleared either way, so a second call leaves it alone.
     */
    private void restoreAudio(){
        if (audioManager != null){
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            } catch (IllegalArgumentException e){e.printStackTrace();
            } catch (IllegalStateException e){e.printStackTrace();
            } catch (NullPointerException e){e.printStackTrace();
            } catch (SecurityException e){e.printStackTrace();
            } catch (RuntimeException e){e.printStackTrace();
            } catch (Exception e){e.printStackTrace();}
        }
        if (mediaPlayer != null) {
            // A player that has finished, as it has in the completion callback, is not playing, so
            // it takes the plain release branch.
            if (mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                } catch (IllegalArgumentException e) {e.printStackTrace();
                } catch (IllegalStateException e) {e.printStackTrace();
                } catch (NullPointerException e) {e.printStackTrace();
                } catch (SecurityException e) {e.printStackTrace();
                } catch (RuntimeException e) {e.printStackTrace();
                } catch (Exception e) {e.printStackTrace();}
            } else {
                mediaPlayer.release();
            }
            // Cleared in both branches, so onStopped after doWork's own restore, or doWork after
            // the completion callback, skips the player.
            mediaPlayer = null;
        }
    }

    @NonNull
    private ForegroundInfo createForegroundInfo() {
        Context context = getApplicationContext();
        Data data = getInputData();
        String title = data.getString("title");
        String desc = data.getString("desc");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, ActivityPTime.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            // API 31 and above require an explicit mutability flag on a PendingIntent, so
            // FLAG_IMMUTABLE is used there.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Cancels this work request by its id; WorkManager then calls onStopped, which restores
        // the volume and frees the player.
        PendingIntent pendingIntentCancel = WorkManager.getInstance(context).createCancelPendingIntent(getId());

        NotificationChannel notificationChannel = new NotificationChannel("ntf_type_adzan_worker_v3", "Notif Type Adzan", NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription("Notif Type Adzan");
        notificationChannel.enableVibration(false);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.GREEN);
        // The channel is silent with no vibration, so the only sound is the recording on the music
        // stream.
        notificationChannel.setSound(null, null);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = new NotificationCompat.Builder(context, "ntf_type_adzan_worker_v3")
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(desc)
                .setSmallIcon(R.drawable.ic_notif_alarm)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_widget))
                .setShowWhen(false)
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(R.drawable.ic_action_stop, context.getResources().getString(R.string.stop), pendingIntentCancel)
                .build();
        // 49 is the id of this foreground notice; the follow-up notice from WorkerAdzanReplaced
        // uses the input id plus 50.
        return new ForegroundInfo(49, notification);
    }

    private void resetBackgroundService() {
        AdzanScheduler.reset(getApplicationContext());
    }

    private void onPlaybackCompleted(MediaPlayer mp) {
        restoreAudio();
        scheduleReplacedWorker();
    }

    /**
     * Reads id, prayerHour and prayerMinute from the input data, all defaulting to 0, and compares
     * them with the device clock. Nothing plays when the time is outside the window.
     */
    private void playAdzan() {
        Context context = getApplicationContext();
        Data input = getInputData();
        int id = input.getInt("id", 0);
        int hour = input.getInt("prayerHour", 0);
        int minute = input.getInt("prayerMinute", 0);

        Calendar calendar = Calendar.getInstance();
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nowMinute = calendar.get(Calendar.MINUTE);
        // Only play when the current time is close to the scheduled prayer time
        if (hour == nowHour){
            // For a prayer at 12:30, this plays when the clock reads 12:27 through 12:31; the hour
            // must match exactly.
            if(nowMinute == minute || nowMinute == minute-1 || nowMinute == minute-2 || nowMinute == minute-3 || nowMinute == minute+1){
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    try {
                        SharedPreferences pref = context.getSharedPreferences("prayer_time_by_andi", Context.MODE_PRIVATE);
                        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int volumePercent = pref.getInt("volumeAdzan", 70);
                        // Integer math on the stream's maximum, for example a maximum of 15 at the
                        // default 70 percent gives 15 * 70 / 100 = 10.
                        int adzanVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volumePercent / 100;
                        // A result of 0, from a stored percent of 0 or a small maximum, leaves the
                        // current volume untouched.
                        if (adzanVolume > 0) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, adzanVolume, 0);
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (mediaPlayer == null) {
                    try {
                        // An id of 2 selects adzan_subuh and any other id selects adzan_biasa.
                        // MediaPlayer.create returns null when it fails, so the next line then
                        // throws a NullPointerException and lands in the catch.
                        mediaPlayer = MediaPlayer.create(context, Uri.parse("android.resource://com.prirovio.alquran.bangla/" + ((id == 2)? R.raw.adzan_subuh:R.raw.adzan_biasa)));
                        // Completion restores the volume and enqueues the follow-up, while doWork
                        // is still inside its four-minute wait.
                        mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);
                        mediaPlayer.start();
                    } catch (IllegalArgumentException | IllegalStateException | NullPointerException | SecurityException e){
                        // When playback cannot start, the follow-up is enqueued at once and
                        // AdzanScheduler is reset.
                        scheduleReplacedWorker();resetBackgroundService();
                    } catch (RuntimeException e){
                        scheduleReplacedWorker();resetBackgroundService();
                    } catch (Exception e){
                        scheduleReplacedWorker();resetBackgroundService();
                    }
                }
            }
        }
    }

    /**
     * Releases the wake lock two seconds later on a Timer thread, if it is still held, and clears
     * the field. The lock's own 4000 ms timeout would end it anyway.
     */
    private void releaseWakeLockLater() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask(){
            @Override
            public void run() {
                if(wakeLock != null) {
                    try {
                        if(wakeLock.isHeld()){
                            wakeLock.release();
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e){
                        e.printStackTrace();
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    } catch (SecurityException e){
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    wakeLock = null;
                }
            }
        }, 2000);
    }

    /**
     * Takes a partial wake lock with a 4000 ms timeout, so the lock lapses even if the timer task
     * never runs. It does nothing when a lock is already stored.
     */
    private void acquireWakeLock() {
        if(wakeLock == null) {
            try{
                PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.prirovio.alquran.bangla:BgnLokWS");
                    wakeLock.acquire(4000L);
                }
            } catch(IllegalStateException e){e.printStackTrace();
            } catch(IllegalArgumentException e){e.printStackTrace();
            } catch(NullPointerException e){e.printStackTrace();
            } catch(SecurityException e){e.printStackTrace();
            } catch(Exception e){e.printStackTrace();
            }
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // The foreground request is made before any work, so the ongoing notice with its Stop
        // action is in place during playback.
        setForegroundAsync(createForegroundInfo());
        // A half-second pause after the foreground request and before the wake lock and playback.
        try{Thread.sleep(500);
        } catch (InterruptedException e) {e.printStackTrace();
        } catch (SecurityException e){e.printStackTrace();
        } catch (NullPointerException e){e.printStackTrace();
        } catch (IllegalStateException e){e.printStackTrace();
        } catch (IllegalArgumentException e){e.printStackTrace();
        } catch (RuntimeException e){e.printStackTrace();
        } catch (Exception e){e.printStackTrace();}
        // The order matters: the lock is taken before playback and released two seconds after
        // playback starts, not after the four-minute wait.
        acquireWakeLock();
        playAdzan();
        releaseWakeLockLater();
        // Blocks this worker for 240000 ms (four minutes), so it stays running and its notice
        // stays visible while the recording plays. An interrupt only cuts the wait short; the
        // volume and the player are then restored and the result is still success.
        try{Thread.sleep(240000);
        } catch (InterruptedException e) {e.printStackTrace();
        } catch (SecurityException e){e.printStackTrace();
        } catch (NullPointerException e){e.printStackTrace();
        } catch (IllegalStateException e){e.printStackTrace();
        } catch (IllegalArgumentException e){e.printStackTrace();
        } catch (RuntimeException e){e.printStackTrace();
        } catch (Exception e){e.printStackTrace();}
        // Runs after the wait whether or not anything played; restoreAudio skips any part that was
        // never set up.
        restoreAudio();
        return Result.success();
    }

    /**
     * Called when WorkManager stops this work, for example through the Stop action, so the volume
     * and the player are restored even if doWork has not reached its own restore.
     */
    @Override
    public void onStopped() {
        restoreAudio();
        super.onStopped();
    }

}
