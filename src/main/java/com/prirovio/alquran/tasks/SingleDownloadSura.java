package com.prirovio.alquran.tasks;

import android.content.Context;
import android.os.Handler;

import com.prirovio.alquran.items.dm.ToDownloadItem;

public class SingleDownloadSura {

    /** The task that downloads and extracts one sura's zip, reporting through the handler. */
    public static SingleDownloadRunnable create(Context context, Handler handler, ToDownloadItem item) {
        return new SingleDownloadRunnable(context, handler, item);
    }
}
