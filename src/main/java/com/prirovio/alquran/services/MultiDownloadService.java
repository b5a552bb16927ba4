package com.prirovio.alquran.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.prirovio.alquran.BuildConfig;
import com.prirovio.alquran.R;
import com.prirovio.alquran.interfaces.MsgDownloadInterface;
import com.prirovio.alquran.items.dm.CurrentProgressItem;
import com.prirovio.alquran.items.dm.DLItem;
import com.prirovio.alquran.items.dm.ErrorOccurredItem;
import com.prirovio.alquran.items.dm.GenericItem;
import com.prirovio.alquran.items.dm.ToDownloadItem;
import com.prirovio.alquran.tasks.SingleDownloadRunnable;
import com.prirovio.alquran.tasks.SingleDownloadSura;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the suras queued from the audio manager one after another, in the foreground with a
 * progress notification. Listeners hear each sura's progress, its end (downloaded and extracted)
 * and its errors; "qDS..." is broadcast when downloading starts and ends.
 */
public class MultiDownloadService extends Service {

    private static final String CHANNEL = "download_surah_quran_v2";
    /**
     * Every startInForeground call uses this id, so each progress update replaces the same
     * notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 71;
    private static final String EXTRA_ITEM = "key_multi_download";
    private static final String EXTRA_CANCEL_ALL = "key_multi_cancel_all";

    /**
     * onBind returns this binder, whose getService gives bound clients the service object itself.
     */
    private final IBinder binder = new LocalBinder();
    private final ArrayList<MsgDownloadInterface> listeners = new ArrayList<>();
    /**
     * Holds only the waiting jobs; the running one is held in current.
     */
    private final ArrayDeque<ToDownloadItem> queue = new ArrayDeque<>();
    /**
     * A single worker thread means at most one download runs at a time, in queue order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Messages are handled on the main thread, the same thread as onStartCommand, so queue and
     * current are changed from that one thread in this service.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this::onMessage);
    /**
     * Rows supplied by a client through setItems; progress is written into the row whose code
     * matches the message key. An empty list means updates reach only the listeners.
     */
    private ArrayList<DLItem> items = new ArrayList<>();
    /**
     * Null means no job is running; startNext is only ever called while it is null.
     */
    private SingleDownloadRunnable current;

    public class LocalBinder extends Binder {
        public MultiDownloadService getService() {
            return MultiDownloadService.this;
        }
    }

    public static void enqueue(Context context, ToDownloadItem item) {
        Intent intent = new Intent(context, MultiDownloadService.class).putExtra(EXTRA_ITEM, item);
        // From API 26, startForegroundService requires the service to call startForeground soon
        // after starting, and onStartCommand does so before queueing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Cancels the running sura and drops the queued ones. */
    public static void cancelAll(Context context) {
        context.startService(new Intent(context, MultiDownloadService.class).putExtra(EXTRA_CANCEL_ALL, true));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        if (intent.getBooleanExtra(EXTRA_CANCEL_ALL, false)) {
            // The queue is cleared first, so if the running job reports its end after cancel,
            // startNext finds nothing and finishes.
            queue.clear();
            if (current != null) current.cancel();
            else finishIfIdle();
            return START_NOT_STICKY;
        }
        ToDownloadItem item = (ToDownloadItem) intent.getSerializableExtra(EXTRA_ITEM);
        if (item == null) return START_NOT_STICKY;
        // This runs for every queued item. It retitles the notification to the new sura at 0%
        // until the running job sends its next progress message.
        startInForeground(item.getName(), 0);
        queue.add(item);
        // While a job runs, the new item just waits; onMessage starts it once the current job
        // ends.
        if (current == null) startNext();
        return START_NOT_STICKY;
    }

    /**
     * True while a job runs or any job waits.
     */
    public boolean isDownloading() {
        return current != null || !queue.isEmpty();
    }

    public ArrayList<DLItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<DLItem> items) {
        this.items = items;
    }

    public void registerListener(MsgDownloadInterface listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(MsgDownloadInterface listener) {
        listeners.remove(listener);
    }

    private void startNext() {
        ToDownloadItem next = queue.poll();
        if (next == null) {
            finishIfIdle();
            return;
        }
        // It is read before current is replaced. In the calls made here current is already null,
        // so every job that starts sends the broadcast.
        boolean wasIdle = current == null;
        current = SingleDownloadSura.create(this, handler, next);
        if (wasIdle) broadcastState();
        executor.execute(current);
    }

    private boolean onMessage(Message msg) {
        // Every message must carry a GenericItem in obj. Its key is matched against the DLItem
        // codes.
        GenericItem item = (GenericItem) msg.obj;
        DLItem row = findItem(item.getKey());
        switch (msg.what) {
            // For progress, obj must be a CurrentProgressItem. Its percent goes into the row, the
            // notification and each listener.
            case 1:
                CurrentProgressItem progress = (CurrentProgressItem) item;
                if (row != null) {
                    row.setProgress(progress.getPercent());
                    row.setDownloadedBytes(progress.getDownloaded());
                    row.setLastTime(System.currentTimeMillis());
                }
                startInForeground(item.getName(), progress.getPercent());
                // Iterating over a copy lets a listener unregister inside its callback without
                // breaking the loop.
                for (MsgDownloadInterface l : new ArrayList<>(listeners)) l.update(item);
                break;
            case 3:
                if (row != null) {
                    row.setCompleted(false);
                    row.setResumable(false);
                    row.setProgress(100);
                }
                // Each listener hears successDownload and successExtract back to back for the same
                // item.
                for (MsgDownloadInterface l : new ArrayList<>(listeners)) {
                    l.successDownload(item);
                    l.successExtract(item);
                }
                // Clearing current before startNext lets the next queued job start, or lets the
                // service finish when the queue is empty.
                current = null;
                startNext();
                break;
            // For an error, obj must be an ErrorOccurredItem, and the row's progress drops back to
            // 0.
            case -1:
                if (row != null) {
                    row.setCompleted(false);
                    row.setProgress(0);
                }
                for (MsgDownloadInterface l : new ArrayList<>(listeners)) l.error((ErrorOccurredItem) item);
                current = null;
                startNext();
                break;
            default:
                break;
        }
        // Returning true tells the Handler the message was handled.
        return true;
    }

    /**
     * A linear search by code; it returns null when no row matches. Each row's code must be
     * non-null, because equals is called on it.
     */
    private DLItem findItem(String code) {
        for (DLItem row : items) {
            if (row.getCode().equals(code)) return row;
        }
        return null;
    }

    private void finishIfIdle() {
        // This guard lets the cancel path and startNext call it freely; it acts only when nothing
        // runs and nothing waits.
        if (current != null || !queue.isEmpty()) return;
        broadcastState();
        // Passing true also removes the progress notification.
        stopForeground(true);
        stopSelf();
    }

    private void broadcastState() {
        // setPackage limits delivery to receivers in this app.
        sendBroadcast(new Intent("qDScom.andi.alquran.bangla").setPackage(BuildConfig.APPLICATION_ID));
    }

    /**
     * This runs on every progress message, rebuilding and re-posting the notification. The channel
     * is created only once, and setOnlyAlertOnce keeps the repeated updates silent.
     */
    private void startInForeground(String name, int percent) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.channel_download), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(name)
                .setProgress(100, percent, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // From API 29, the foreground service declares the data-sync type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        queue.clear();
        if (current != null) current.cancel();
        // shutdown accepts no new jobs but does not interrupt the one already running on the
        // thread.
        executor.shutdown();
        super.onDestroy();
    }
}
