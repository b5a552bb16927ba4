package com.prirovio.alquran.items.dm;

import android.content.Context;

import com.prirovio.alquran.utils.DLUtils;

/**
 * Progress snapshot for one download. The local and zip paths are fixed at construction from the
 * name passed in then.
 */
public class CurrentProgressItem extends GenericItem {
    private static final long serialVersionUID = 1L;
    private Integer percent;
    private String localPath;
    private String zipPath;
    private long downloaded = 0;
    private long total = 0;

    public CurrentProgressItem(Context context, String name, String description, Integer percent) {
        super(name, description);
        this.percent = percent;
        this.localPath = DLUtils.getLocalPath(context, name);
        this.zipPath = DLUtils.getZipPath(context, name);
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
     * the constructor's name.
     */
    public void update(String name, Integer percent, long downloaded, long total) {
        this.name = name;
        this.percent = percent;
        this.downloaded = downloaded;
        this.total = total;
    }
}
