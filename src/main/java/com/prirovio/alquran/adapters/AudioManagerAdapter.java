/*
 * Holds the caller's DLItem list and draws each row from its flags: resumable is the checkbox,
 * completed marks a queued or running download, and progress is a percentage. The mark and update
 * methods take download events, find the row by its code, change it and refresh the list. A set of
 * failed keys overrides the other states until that key is marked downloaded. Whether a sura is on
 * disk comes from App.isSuraDownloaded, not from the row.
 */
package com.prirovio.alquran.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.prirovio.alquran.App;
import com.prirovio.alquran.R;
import com.prirovio.alquran.items.dm.CurrentProgressItem;
import com.prirovio.alquran.items.dm.DLItem;
import com.prirovio.alquran.items.dm.GenericItem;
import com.prirovio.alquran.services.MultiDownloadService;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The audio manager's rows: one per sura with its selection (DLItem.resumable), and its state:
 * downloaded, queued (DLItem.completed), its progress, or the last error.
 */
public class AudioManagerAdapter extends BaseAdapter {

    private final Context context;
    /**
     * getItems returns this same list object, so the caller sees every flag change made here.
     */
    private final ArrayList<DLItem> items;
    private final boolean lightTheme;
    /**
     * Keys of failed downloads; markDownloaded removes a key, and cancelAll leaves the set as it
     * is.
     */
    private final HashSet<String> errors = new HashSet<>();

    public AudioManagerAdapter(Context context, ArrayList<DLItem> items, boolean lightTheme) {
        this.context = context;
        this.items = items;
        this.lightTheme = lightTheme;
    }

    public ArrayList<DLItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void toggle(int position) {
        DLItem item = items.get(position);
        item.setResumable(!item.isResumable());
        notifyDataSetChanged();
    }

    /**
     * select and unselect do not refresh the list, so the caller must call notifyDataSetChanged
     * after a batch.
     */
    public void select(int position) {
        items.get(position).setResumable(true);
    }

    public void unselect(int position) {
        items.get(position).setResumable(false);
    }

    /** Stops the downloads and clears the queued marks. */
    public void cancelAll() {
        // Stops the service first, then resets every row; the downloaded status still shows,
        // because it is read from storage, not from these flags.
        MultiDownloadService.cancelAll(context);
        for (DLItem item : items) {
            item.setCompleted(false);
            item.setResumable(false);
            item.setProgress(0);
        }
        notifyDataSetChanged();
    }

    /**
     * The key is recorded even when no row matches; clearing completed and progress hides the bar
     * so the row shows the error text.
     */
    public void markError(GenericItem item) {
        errors.add(item.getKey());
        DLItem row = find(item.getKey());
        if (row != null) {
            row.setCompleted(false);
            row.setProgress(0);
        }
        notifyDataSetChanged();
    }

    /**
     * Progress 100 with completed false hides the bar, and the selection is dropped so the sura is
     * not queued again.
     */
    public void markDownloaded(GenericItem item) {
        errors.remove(item.getKey());
        DLItem row = find(item.getKey());
        if (row != null) {
            row.setCompleted(false);
            row.setResumable(false);
            row.setProgress(100);
        }
        notifyDataSetChanged();
    }

    /**
     * Refreshes only when a row matches, unlike markError and markDownloaded.
     */
    public void updateProgress(CurrentProgressItem progress) {
        DLItem row = find(progress.getKey());
        if (row != null) {
            row.setProgress(progress.getPercent());
            row.setDownloadedBytes(progress.getDownloaded());
            notifyDataSetChanged();
        }
    }

    /**
     * Linear scan that returns the first row with this code, or null.
     */
    private DLItem find(String code) {
        for (DLItem item : items) {
            if (item.getCode().equals(code)) return item;
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their old contents, so every field below is set again for each
        // position.
        View v = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.row_audio_manager, parent, false);
        DLItem item = items.get(position);
        AppCompatCheckBox check = v.findViewById(R.id.audioCheck);
        TextView name = v.findViewById(R.id.audioName);
        TextView status = v.findViewById(R.id.audioStatus);
        ProgressBar bar = v.findViewById(R.id.audioProgress);
        check.setChecked(item.isResumable());
        name.setText(item.getName());
        name.setTextColor(App.getColorCompat(context, lightTheme ? R.color.textPrimaryLight : R.color.textPrimaryDark));
        boolean downloaded = App.isSuraDownloaded(context, item.getSurahNumber());
        // Queued with progress 45 shows the bar and the progress text; queued with progress 0
        // hides the bar and shows the queued text.
        boolean running = item.isCompleted() && item.getProgress() > 0;
        bar.setVisibility(running ? View.VISIBLE : View.GONE);
        bar.setProgress(item.getProgress());
        // Precedence: an error, then downloaded, then queued or running, then not downloaded.
        if (errors.contains(item.getCode())) {
            status.setText(R.string.audio_status_error);
        } else if (downloaded) {
            status.setText(R.string.audio_status_downloaded);
        } else if (item.isCompleted()) {
            status.setText(running ? context.getString(R.string.audio_status_progress, item.getProgress()) : context.getString(R.string.audio_status_queued));
        } else {
            status.setText(R.string.audio_status_not_downloaded);
        }
        return v;
    }
}
