/*
 * Holds the state of one numbered download. The constructor turns the number into a code and
 * derives the remote file name and the local and archive paths from that code. Setters let the
 * caller record progress, byte counts, pause, completion and resumability as the download runs.
 * The object is Serializable, so all these fields travel with it.
 */
package com.prirovio.alquran.items.dm;

import android.content.Context;

import com.prirovio.alquran.utils.AndiUtil;
import com.prirovio.alquran.utils.DLUtils;

import java.io.Serializable;

public class DLItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public String name;
    private int surahNumber;
    private String code;
    public String fileName;
    private String localPath = null;
    private String archivePath = null;

    private int progress = 0;
    private long downloadedBytes = 0;
    private long lastTime = 0;

    private boolean paused = false;
    private boolean completed = false;
    private boolean resumable = false;

    public DLItem(Context context, String name, int surahNumber, String mirror, boolean resumable) {
        this.name = name;
        this.surahNumber = surahNumber;
        // Every derived name below comes from this code, so the file name and both paths agree
        // with one another for a given number.
        this.code = AndiUtil.formatThreeDigits(surahNumber);
        // The mirror string is prefixed as given with no separator added, so it must already end
        // where the code should begin; setFileName can later replace the result.
        this.fileName = mirror + this.code + ".zip";
        this.localPath = DLUtils.getLocalPath(context, this.code);
        this.archivePath = DLUtils.getZipPath(context, this.code);
        this.resumable = resumable;
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public int getProgress() {
        return this.progress;
    }

    public String getName() {
        return this.name;
    }

    public int getSurahNumber() {
        return this.surahNumber;
    }

    public String getCode() {
        return this.code;
    }

    public long getDownloadedBytes() {
        return this.downloadedBytes;
    }

    public String getFileName() {
        return this.fileName;
    }

    public boolean isResumable() {
        return this.resumable;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
