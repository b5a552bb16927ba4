/*
 * run executes on whatever thread the caller gives it and reports only through the handler, while
 * cancel may be called from another thread and is seen through the volatile flag. The body streams
 * into the .part file, which becomes the zip only after it is fully read; extract then unpacks it
 * and the zip is deleted. Both catch blocks delete the temp and zip files before posting -1, and
 * the finally block clears the running flag on every path.
 */
package com.prirovio.alquran.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.prirovio.alquran.BuildConfig;
import com.prirovio.alquran.helpers.HttpClientSingleton;
import com.prirovio.alquran.items.dm.CurrentProgressItem;
import com.prirovio.alquran.items.dm.ErrorOccurredItem;
import com.prirovio.alquran.items.dm.ToDownloadItem;
import com.prirovio.alquran.utils.DLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one sura's zip to its temp file, moves it to the zip path, extracts its aya files
 * into the audio folder and deletes the zip. Messages to the handler: 1 progress, 2 downloaded,
 * 3 extracted, -1 error or cancel (partial files are removed). While it runs the reader's pending
 * download flag "uidfk" is set, and "cDS..." is broadcast when it starts and ends.
 */
public class SingleDownloadRunnable implements Runnable {

    private final Context context;
    private final Handler handler;
    private final ToDownloadItem item;
    private volatile boolean cancelled;

    SingleDownloadRunnable(Context context, Handler handler, ToDownloadItem item) {
        // The application context is kept so that the runnable, which may outlive a screen, holds
        // no activity.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.item = item;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        String key = item.getKey();
        File temp = new File(DLUtils.getTempPath(context, key));
        File zip = new File(DLUtils.getZipPath(context, key));
        setRunning(true);
        try {
            // The temp file's folder is created first so the FileOutputStream can open the file.
            temp.getParentFile().mkdirs();
            CurrentProgressItem progress = new CurrentProgressItem(context, key, item.getName(), 0);
            Request request = new Request.Builder().url(item.getUrl()).get().build();
            try (Response response = HttpClientSingleton.getClient(context).newCall(request).execute()) {
                // A non-2xx status or a missing body takes the failure path as an IOException
                // carrying the status code.
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("HTTP " + response.code());
                }
                long total = response.body().contentLength();
                long done = 0;
                int lastPercent = -1;
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        if (cancelled) throw new InterruptedException();
                        out.write(buffer, 0, n);
                        done += n;
                        // contentLength is -1 when the server sends no length, so percent stays 0.
                        // With a total of 2,000,000 bytes, the first 16,384 bytes give 0 and 1 is
                        // first reached at 20,000 bytes. The arithmetic is in long, so done * 100
                        // cannot overflow.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        // A message is posted only when the percent changes, so a file sends at
                        // most about 101 progress messages.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            progress.update(item.getName(), percent, done, total);
                            post(1, progress);
                        }
                    }
                }
            }
            // The flag is checked again because the last read may have ended the loop after cancel
            // was set.
            if (cancelled) throw new InterruptedException();
            // An older zip is removed first, since File.renameTo is not guaranteed to replace an
            // existing file.
            if (zip.exists()) zip.delete();
            if (!temp.renameTo(zip)) throw new IOException("cannot move " + temp);
            post(2, new CurrentProgressItem(context, key, item.getName(), 100));
            extract(zip, new File(DLUtils.getLocalPath(context, key)));
            zip.delete();
            post(3, new CurrentProgressItem(context, key, item.getName(), 100));
        } catch (InterruptedException e) {
            temp.delete();
            zip.delete();
            post(-1, new ErrorOccurredItem(key, item.getName(), "Download cancelled", false));
        } catch (Exception e) {
            temp.delete();
            zip.delete();
            post(-1, new ErrorOccurredItem(key, item.getName(), "Download failed: " + e.getMessage(), true));
        } finally {
            setRunning(false);
        }
    }

    /** Extracts every entry into the folder; a cancel or a failure removes what it extracted. */
    private void extract(File zip, File dir) throws IOException, InterruptedException {
        dir.mkdirs();
        ArrayList<File> extracted = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            byte[] buffer = new byte[16384];
            while ((entry = in.getNextEntry()) != null) {
                if (cancelled) throw new InterruptedException();
                if (entry.isDirectory()) continue;
                // Only the last path component of each entry is kept, so "001/001001.mp3" lands as
                // 001001.mp3 directly in dir, and entries with the same file name overwrite each
                // other.
                File out = new File(dir, new File(entry.getName()).getName());
                // The file is listed before it is written, so a half-written file is also deleted
                // on failure.
                extracted.add(out);
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) os.write(buffer, 0, n);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The exception is rethrown after cleanup so that run's catch blocks still delete the
            // zip and post the error.
            for (File f : extracted) f.delete();
            throw e;
        }
    }

    private void setRunning(boolean running) {
        // The flag is written under "uidfk" in "murattal_audio_by_sample" and then announced with
        // a broadcast limited to this app's own package.
        context.getSharedPreferences("murattal_audio_by_sample", Context.MODE_PRIVATE).edit().putBoolean("uidfk", running).apply();
        context.sendBroadcast(new Intent("cDScom.sample.alquran.bangla").setPackage(BuildConfig.APPLICATION_ID));
    }

    private void post(int what, Object obj) {
        // Message.obtain takes a pooled Message; what carries the code (1, 2, 3 or -1) and obj
        // carries the item.
        handler.sendMessage(Message.obtain(handler, what, obj));
    }
}
