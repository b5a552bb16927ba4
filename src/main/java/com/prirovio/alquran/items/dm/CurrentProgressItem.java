package com.prirovio.alquran.items.dm;

import android.content.Context;

import com.prirovio.alquran.utils.DLUtils;

/**
 * Progress snapshot for one download. The local and zip paths are fixed at construction from the
 * key passed in then.
 */
public class CurrentProgressItem extends GenericItem {
    private static final long serialVersionUID = 1L;
    private Integer percent;
    private String localPath;
    private String zipPath;
    private long downloaded = 0;
    private long total = 0;

    public CurrentProgressItem(Context context, String key, String name, Integer percent) {
        super(key, name);
        this.percent = percent;
        this.localPath = DLUtils.getLocalPath(context, key);
        this.zipPath = DLUtils.getZipPath(context, key);
    }

    public String getZipPath() {
        return this.zipPath;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public long getDownloaded() {
        return this.downloaded;
    }

    public Integer getPercent() {
        return this.percent;
    }

    public long getTotal() {
        return this.total;
    }

    /**
     * Rewrites the name and counters in place. localPath and zipPath keep the values derived from
     * the constructor's key.
     */
    public void update(String name, Integer percent, long downloaded, long total) {
        this.name = name;
        this.percent = percent;
        this.downloaded = downloaded;
        this.total = total;
    }
}
