package com.prirovio.alquran.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.prirovio.alquran.interfaces.MsgDownloadInterface;
import com.prirovio.alquran.interfaces.MsgDownloadServiceInterface;
import com.prirovio.alquran.items.dm.CurrentProgressItem;
import com.prirovio.alquran.items.dm.ErrorOccurredItem;
import com.prirovio.alquran.items.dm.GenericItem;
import com.prirovio.alquran.items.dm.ToDownloadItem;
import com.prirovio.alquran.tasks.SingleDownloadRunnable;
import com.prirovio.alquran.tasks.SingleDownloadSura;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class SingleDownloadService extends Service implements MsgDownloadServiceInterface {

    private final IBinder binder = new LocalBinder();
    /**
     * This is static and the constructor resets it to 1, so the pool runs one request at a time in
     * submission order.
     */
    public static int poolSize;
    ThreadPoolExecutor executor = null;
    /**
     * Holds the id of the last accepted start request, which is used when stopping.
     */
    private int startId = 0;

    /**
     * Maps item keys to SingleDownloadRunnable. It is created in onCreate and touched only on the
     * main thread, through onStartCommand and the main-looper handler.
     */
    private HashMap runningTasks;

    /**
     * This is overwritten on every accepted request, including cancels.
     */
    SingleDownloadRunnable currentRunnable;

    /**
     * Each runnable gets this handler, so results from worker threads arrive on the main thread.
     */
    public Handler handler = new ProcessCommunicationHandler(this);

    /**
     * Has no duplicate check, so a listener added twice is notified twice.
     */
    private ArrayList listeners = new ArrayList<MsgDownloadInterface>();

    /**
     * Gives bound in-process clients the service instance so they can register listeners.
     */
    public class LocalBinder extends Binder {
        public SingleDownloadService getService() {
            return SingleDownloadService.this;
        }
    }

    public SingleDownloadService() {
        poolSize = 1;
    }

    /**
     * Returns null when no task is tracked under the item's key.
     */
    private SingleDownloadRunnable findRunnable(ToDownloadItem item) {
        if (runningTasks.containsKey(item.getKey())) {
            return (SingleDownloadRunnable) runningTasks.get(item.getKey());
        }
        return null;
    }

    /**
     * Only signals the runnable; its map entry stays until it reports an error or an extraction.
     */
    private void cancelTask(ToDownloadItem currentItem) {
        SingleDownloadRunnable runnable = findRunnable(currentItem);
        if (runnable != null) {
            runnable.cancel();
        }
    }

    /**
     * Copies key, name and url into a new item with the cancel flag set, so the caller's item is
     * not changed. Any exception is swallowed and the caller gets no signal.
     */
    public static void requestCancel(Context context, ToDownloadItem item) {
        try {
            ToDownloadItem newItem = new ToDownloadItem(item.getKey(), item.getName(), item.getUrl(), true);
            Intent request = new Intent(context, SingleDownloadService.class);
            request.putExtra("key_single_download", newItem);
            context.startService(request);
        } catch (Exception ex) {
        }
    }

    /**
     * A request whose key is already tracked is dropped in onStartCommand unless it is a cancel.
     */
    public static void requestDownload(Context context, ToDownloadItem item) {
        try {
            Intent request = new Intent(context, SingleDownloadService.class);
            request.putExtra("key_single_download", item);
            context.startService(request);
        } catch (Exception ex) {
        }
    }

    /**
     * Removes only the first equal entry, so a listener added twice stays registered once.
     */
    public void removeListener(MsgDownloadInterface listener) {
        if (listeners.indexOf(listener) >= 0) {
            listeners.remove(listener);
        }
    }

    public void notifyError(GenericItem error) {
        for (Object obj : listeners) {
            ((MsgDownloadInterface) obj).error(error);
        }
    }

    /**
     * Built on first use, so poolSize is read only then.
     */
    public ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(poolSize);
        }
        return executor;
    }

    @Override
    public void checkIfServiceNeedsToStop() {
        // Stops once no task is tracked. Every tracked task leaves the map when it reports an
        // error or its extraction, so one that is queued or between steps keeps the service on.
        if (runningTasks.isEmpty()) {
            // stopSelf() right after stops the service whatever start id came last.
            stopSelfResult(startId);
            stopSelf();
        }
    }

    public void addListener(MsgDownloadInterface listener) {
        listeners.add(listener);
    }

    @Override
    public void error(GenericItem item) {
        // Listeners hear of the error before the key is dropped. The cast relies on the handler
        // passing only ErrorOccurredItem.
        notifyError(item);
        runningTasks.remove(((ErrorOccurredItem) item).getKey());
    }

    public void notifySuccessDownload(GenericItem item) {
        for (Object obj : listeners) {
            ((MsgDownloadInterface) obj).successDownload(item);
        }
    }

    public void notifySuccessExtract(GenericItem item) {
        for (Object obj : listeners) {
            ((MsgDownloadInterface) obj).successExtract(item);
        }
    }

    public void notifyUpdate(GenericItem progress) {
        for (Object obj : listeners) {
            ((MsgDownloadInterface) obj).update(progress);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The map must exist before any onStartCommand or handler message uses it.
        runningTasks = new HashMap<>();
    }

    @Override
    public void onDestroy() {
        // Lets a task still running finish, then ends this instance's pool threads.
        if (executor != null) {
            executor.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ToDownloadItem requestItem;
        try {
            // From API 33 the typed overload is used; older versions need the untyped one plus the
            // cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestItem = (ToDownloadItem) intent.getSerializableExtra(
                        "key_single_download", ToDownloadItem.class);
            } else {
                requestItem = (ToDownloadItem) intent.getSerializableExtra(
                        "key_single_download");
            }
        } catch (Exception ex) {
            // This also covers a null intent, which a sticky restart can deliver, since the call
            // on it throws and is caught.
            return START_STICKY_COMPATIBILITY;
        }

        if (requestItem == null) {
            return START_STICKY_COMPATIBILITY;
        } else if(runningTasks.containsKey(requestItem.getKey()) && !requestItem.isCancel()) {
            return START_STICKY_COMPATIBILITY;
        }
        // The id is recorded only for requests that get past the checks above.
        this.startId = startId;

        // This is also called for cancel requests; the result may be null.
        currentRunnable = SingleDownloadSura.create(this, handler, requestItem);


        if (!requestItem.isCancel()) {
            // Only download requests are tracked; a cancel never adds an entry.
            runningTasks.put(requestItem.getKey(), currentRunnable);
        }

        if (currentRunnable != null) {
            if (!requestItem.isCancel()) {
                // With a pool of one this waits behind earlier downloads.
                getExecutor().execute(currentRunnable);
            } else {
                // The lookup is by key, so this cancels the runnable from the earlier download,
                // not the one just created.
                cancelTask(requestItem);
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed; the restart intent
        // may then be null, as handled above.
        return START_STICKY;
    }

    @Override
    public void sendProgress(GenericItem item) {
        notifyUpdate(item);
    }

    @Override
    public void startService() {

    }

    @Override
    public void successDownloaded(GenericItem item) {
        notifySuccessDownload(item);
    }

    @Override
    public void successExtracted(GenericItem item) {
        notifySuccessExtract(item);
        // The key is removed only after listeners hear of the extraction. The cast relies on the
        // handler passing a CurrentProgressItem.
        runningTasks.remove(((CurrentProgressItem) item).getKey());
    }

    /**
     * It is static and keeps only a weak reference, so pending messages do not keep a destroyed
     * service reachable.
     */
    private static class ProcessCommunicationHandler extends Handler {
        WeakReference serviceRef;
        ProcessCommunicationHandler(MsgDownloadServiceInterface service) {
            // Using the main looper keeps every callback and map change on the same thread as
            // onStartCommand.
            super(Looper.getMainLooper());
            serviceRef = new WeakReference(service);

        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MsgDownloadServiceInterface downloadServiceInterface = (MsgDownloadServiceInterface) serviceRef.get();
            if (downloadServiceInterface == null) {
                // Once the service is collected, the message is dropped and no stop check runs.
                return;
            }
            // -1: error, 1: progress, 2: download finished, 3: extraction finished
            switch (msg.what) {
                case 1:
                    // An object of another type is skipped, but the stop check below still runs.
                    if (msg.obj instanceof CurrentProgressItem) {
                        try {
                            downloadServiceInterface.sendProgress((CurrentProgressItem) msg.obj);
                        } catch (IllegalStateException e) {
                            // getStackTrace only returns the trace, so an IllegalStateException
                            // thrown here is effectively ignored.
                            e.getStackTrace();
                        }
                    }
                    break;
                case -1:
                    if (msg.obj instanceof ErrorOccurredItem) {
                        try {
                            downloadServiceInterface.error((ErrorOccurredItem) msg.obj);
                        } catch (IllegalStateException e) {
                            e.getStackTrace();
                        }
                    }
                    break;
                case 2:
                    if (msg.obj instanceof CurrentProgressItem) {
                        try {
                            downloadServiceInterface.successDownloaded((CurrentProgressItem) msg.obj);
                        } catch (IllegalStateException e) {
                            e.getStackTrace();
                        }
                    }
                    break;
                case 3:
                    if (msg.obj instanceof CurrentProgressItem) {
                        try {
                            downloadServiceInterface.successExtracted((CurrentProgressItem) msg.obj);
                        } catch (IllegalStateException e) {
                            e.getStackTrace();
                        }
                    }
                    break;
            }
            // This runs after every handled message, progress included, so the service stops as
            // soon as the last tracked key is removed.
            downloadServiceInterface.checkIfServiceNeedsToStop();
        }
    }

}
