/*
 * Flattens the folders into one row list in which each folder is followed by its items, and
 * answers list positions from that list. Each change to the folders, and each
 * notifyDataSetChanged, rebuilds the rows, so edits to a folder's items appear after the next
 * notify. Two view types keep folder and item layouts apart when views are recycled.
 */
package com.prirovio.alquran.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirovio.alquran.App;
import com.prirovio.alquran.R;
import com.prirovio.alquran.bookmarkoffline.BookmarkFolder;
import com.prirovio.alquran.bookmarkoffline.BookmarkItem;

import java.util.ArrayList;

/**
 * The bookmark list: each folder's row followed by the rows of its items.
 */
public class BookmarkAdapter extends BaseAdapter {

    private final Context context;
    private final boolean lightTheme;
    private final ArrayList<BookmarkFolder> folders = new ArrayList<>();
    /**
     * Mixed BookmarkFolder and BookmarkItem objects: folder A with items a1 and a2, then an empty
     * folder B, give [A, a1, a2, B], a count of 4.
     */
    private final ArrayList<Object> rows = new ArrayList<>();

    public BookmarkAdapter(Context context, boolean lightTheme) {
        this.context = context;
        this.lightTheme = lightTheme;
    }

    /**
     * addFolders, clearFolders and removeFolder rebuild the rows but do not refresh the list; the
     * caller must still call notifyDataSetChanged.
     */
    public void addFolders(ArrayList<BookmarkFolder> list) {
        folders.addAll(list);
        buildRows();
    }

    public void clearFolders() {
        folders.clear();
        buildRows();
    }

    public void removeFolder(BookmarkFolder folder) {
        folders.remove(folder);
        buildRows();
    }

    /**
     * Returns the first folder whose items contain this item by equals, or null if none does.
     */
    public BookmarkFolder findFolderOfItem(BookmarkItem item) {
        for (BookmarkFolder folder : folders) {
            if (folder.items.contains(item)) return folder;
        }
        return null;
    }

    private void buildRows() {
        rows.clear();
        for (BookmarkFolder folder : folders) {
            rows.add(folder);
            rows.addAll(folder.items);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilt before super so the list reads counts and rows from the current folders.
        buildRows();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a folder and 1 an item, as getItemViewType returns, so a recycled view always
        // has the matching layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof BookmarkFolder ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object row = rows.get(position);
        boolean isFolder = row instanceof BookmarkFolder;
        // A recycled view comes from a row of the same type, so its inflated layout matches
        // isFolder.
        View v = convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(isFolder ? R.layout.row_bookmark_folder : R.layout.row_bookmark_item, parent, false);
        TextView title = v.findViewById(R.id.bookmarkTitle);
        title.setTextColor(App.getColorCompat(context, lightTheme ? R.color.textPrimaryLight : R.color.textPrimaryDark));
        if (isFolder) {
            BookmarkFolder folder = (BookmarkFolder) row;
            title.setText(context.getString(R.string.bookmark_folder_row, folder.getName(), folder.getItemCount()));
        } else {
            BookmarkItem item = (BookmarkItem) row;
            title.setText(App.instance.getSuraAyaTitle(context, item.getSura(), item.getAya()));
        }
        return v;
    }
}
