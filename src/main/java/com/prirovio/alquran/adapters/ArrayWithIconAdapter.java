/*
 * Reuses the system select-dialog row and puts a start-side drawable from the parallel icons array
 * before each string, spaced by 12 dp converted to pixels.
 */
package com.prirovio.alquran.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Dialog rows: each text with its icon before it.
 */
public class ArrayWithIconAdapter extends ArrayAdapter<String> {

    /**
     * Parallel to the items: icons[i] goes beside items[i], so the array needs at least as many
     * entries as the items.
     */
    private final Integer[] icons;

    public ArrayWithIconAdapter(Context context, String[] items, Integer[] icons) {
        super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
        this.icons = icons;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        TextView text = v.findViewById(android.R.id.text1);
        text.setCompoundDrawablesRelativeWithIntrinsicBounds(icons[position], 0, 0, 0);
        // 12 dp times the screen density, truncated: at density 2.75 this is 33 px.
        text.setCompoundDrawablePadding((int) (12 * getContext().getResources().getDisplayMetrics().density));
        return v;
    }
}
