/*
 * Plays one aya file at a time with a MediaPlayer and chains from aya to aya by itself. The
 * position and repeat counters live in the murattal_audio_by_sample preferences, shared with the
 * reader. playCurrent reads the position, and onAyaFinished repeats or advances it before calling
 * playCurrent again. Commands arrive as start intents with a play, pause or stop extra, sent by
 * the static helpers or by the notification's buttons. Each state change sets the static state and
 * rebuilds the foreground notification. The notification's toggle button sends pause while playing
 * and play otherwise.
 */
package com.prirovio.alquran.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.prirovio.alquran.ActivityQuran;
import com.prirovio.alquran.App;
import com.prirovio.alquran.BuildConfig;
import com.prirovio.alquran.R;

/**
 * Plays the recitation aya by aya from the position the reader stores in
 * "murattal_audio_by_sample" (uwnsl sura, mskdj aya), honouring its repeat settings: each aya
 * ldifj times (counter ojddl), the range nldsk:bisdd..klsdf:nsdkj dfjnj times (counter idnfl),
 * at the speed smrmko. It moves on by itself, broadcasts each new position ("abP...", with
 * extras) and each state change ("cDS..."), and follows the reader's "abN..." broadcast.
 */
public class MurattalService extends Service {

    /**
     * These are static so other screens can read them without binding. state is one of "PLAYING",
     * "PAUSED" or "STOPPED", and onDestroy resets both.
     */
    public static boolean isRunning = false;
    public static String state = "STOPPED";

    private static final String CHANNEL = "play_murattal_quran_v2";
    private static final int NOTIFICATION_ID = 72;
    private static final String ACTION = "murattal_action";
    /**
     * Indexed by the smrmko preference; its default of 2 gives normal speed.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f};

    private SharedPreferences prefs;
    private MediaPlayer player;

    /**
     * Any broadcast the reader sends here only rebuilds the notification, which rereads the
     * position from the preferences.
     */
    private final BroadcastReceiver readerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showNotification();
        }
    };

    public static void play(Context context) {
        send(context, "play");
    }

    public static void pause(Context context) {
        send(context, "pause");
    }

    public static void stopPlayback(Context context) {
        send(context, "stop");
    }

    private static void send(Context context, String action) {
        // The action travels as an extra; onStartCommand treats a missing or unknown action as a
        // mere notification refresh.
        context.startService(new Intent(context, MurattalService.class).putExtra(ACTION, action));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        prefs = getSharedPreferences("murattal_audio_by_sample", Context.MODE_PRIVATE);
        // The not-exported flag keeps broadcasts from other apps out of this receiver.
        ContextCompat.registerReceiver(this, readerReceiver, new IntentFilter("abNcom.sample.alquran.bangla"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every command first posts the notification and enters the foreground, even stop, whose
        // stopAll then leaves it.
        showNotification();
        String action = intent == null ? null : intent.getStringExtra(ACTION);
        if ("play".equals(action)) {
            // Only a paused player resumes where it was. Play while stopped, or while already
            // playing, restarts the stored aya from the beginning.
            if (player != null && "PAUSED".equals(state)) {
                player.start();
                setState("PLAYING");
            } else {
                playCurrent();
            }
        } else if ("pause".equals(action)) {
            // The state becomes PAUSED even when nothing was playing.
            if (player != null && player.isPlaying()) player.pause();
            setState("PAUSED");
        } else if ("stop".equals(action)) {
            stopAll();
            // a start queued after this stop (Next, Prev) keeps the service
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** Plays the stored aya's file; a missing file ends playback. */
    private void playCurrent() {
        // Releasing the old player first keeps at most one player alive.
        releasePlayer();
        int sura = prefs.getInt("uwnsl", 1);
        int aya = prefs.getInt("mskdj", 1);
        String path = App.getAudioDir(this) + App.getAudioFileName(sura, aya);
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            // Completion is what drives the chain: each finished file leads to onAyaFinished,
            // which decides what plays next.
            player.setOnCompletionListener(mp -> onAyaFinished());
            player.prepare();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int speed = prefs.getInt("smrmko", 2);
                // The stored index is clamped into the table: 4 gives 1.5x, 7 becomes 4, and -1
                // becomes 0.
                player.setPlaybackParams(new PlaybackParams().setSpeed(SPEEDS[Math.max(0, Math.min(SPEEDS.length - 1, speed))]));
            }
            player.start();
            setState("PLAYING");
        } catch (Exception e) {
            stopAll();
            stopSelf();
            return;
        }
        // The new position is broadcast only after the file has actually started.
        sendBroadcast(new Intent("abPcom.sample.alquran.bangla").setPackage(BuildConfig.APPLICATION_ID)
                .putExtra("sura", sura).putExtra("aya", aya));
        showNotification();
    }

    /** Repeats the aya, moves to the next one, wraps the range, or ends. */
    private void onAyaFinished() {
        SharedPreferences.Editor editor = prefs.edit();
        int sura = prefs.getInt("uwnsl", 1);
        int aya = prefs.getInt("mskdj", 1);
        int eachCount = prefs.getInt("ojddl", 1);
        // ojddl counts plays of the current aya, starting at 1. With ldifj 3, the aya plays with
        // counts 1, 2 and 3, and only then does playback move on.
        if (eachCount < prefs.getInt("ldifj", 1)) {
            // It is applied here because this path returns before the apply further down.
            editor.putInt("ojddl", eachCount + 1).apply();
            playCurrent();
            return;
        }
        // This reset is saved together with the new position by a single apply, either below or at
        // the stop.
        editor.putInt("ojddl", 1);
        // The range end is checked before the end of the sura, so a range that ends mid-sura wraps
        // there. With no stored values, the end is 114:6 and the loop count is 10000.
        if (sura == prefs.getInt("klsdf", 114) && aya == prefs.getInt("nsdkj", 6)) {
            int allCount = prefs.getInt("idnfl", 1);
            // With dfjnj 2, the first time the end is reached idnfl goes from 1 to 2 and playback
            // jumps back to the range start. The second time, 2 >= 2, so the counter resets and
            // playback stops.
            if (allCount >= prefs.getInt("dfjnj", 10000)) {
                editor.putInt("idnfl", 1).apply();
                stopAll();
                stopSelf();
                return;
            }
            editor.putInt("idnfl", allCount + 1);
            editor.putInt("uwnsl", prefs.getInt("nldsk", 1));
            editor.putInt("mskdj", prefs.getInt("bisdd", 1));
        } else if (aya >= App.instance.metaData.getSura(sura).ayaCount) {
            editor.putInt("uwnsl", sura + 1);
            editor.putInt("mskdj", 1);
        } else {
            editor.putInt("mskdj", aya + 1);
        }
        editor.apply();
        playCurrent();
    }

    private void setState(String newState) {
        // The static state is set before the broadcast, so receivers that read state see the new
        // value.
        state = newState;
        sendBroadcast(new Intent("cDScom.sample.alquran.bangla").setPackage(BuildConfig.APPLICATION_ID));
        showNotification();
    }

    private void stopAll() {
        releasePlayer();
        setState("STOPPED");
        // Passing true removes the notification; the service keeps running until something calls
        // stopSelf.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            // Errors from release are ignored, and the reference is cleared either way.
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
    }

    private void showNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.channel_murattal), NotificationManager.IMPORTANCE_LOW));
        }
        // FLAG_IMMUTABLE is required from API 31. FLAG_UPDATE_CURRENT swaps in the toggle's
        // changing play or pause extra.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        boolean playing = "PLAYING".equals(state);
        // The request codes 1, 2 and 3 differ because extras do not count in PendingIntent
        // identity. Without distinct codes, the toggle and stop intents would collapse into one.
        PendingIntent toggle = PendingIntent.getService(this, 1, new Intent(this, MurattalService.class)
                .putExtra(ACTION, playing ? "pause" : "play"), flags);
        PendingIntent stop = PendingIntent.getService(this, 2, new Intent(this, MurattalService.class).putExtra(ACTION, "stop"), flags);
        PendingIntent open = PendingIntent.getActivity(this, 3, new Intent(this, ActivityQuran.class), flags);
        // The title is rebuilt from the stored sura and aya on each call, so it follows the
        // position onAyaFinished saves.
        int sura = prefs.getInt("uwnsl", 1);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_action_murattal_on)
                .setContentTitle(App.instance.getSuraAyaTitle(this, sura, prefs.getInt("mskdj", 1)))
                .setContentText(App.getReciterName(this, App.instance.settings.reciter))
                .setContentIntent(open)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .addAction(playing ? R.drawable.ic_action_pause : R.drawable.ic_action_play,
                        getString(playing ? R.string.murattal_pause : R.string.murattal_play), toggle)
                .addAction(R.drawable.ic_action_stop, getString(R.string.stop), stop);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29, the foreground service declares the media-playback type.
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients use the static helpers and the broadcasts instead.
        return null;
    }

    @Override
    public void onDestroy() {
        // This matches the registration in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(readerReceiver);
        releasePlayer();
        isRunning = false;
        state = "STOPPED";
        super.onDestroy();
    }
}
