package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the unserved net.londatiga.android QuickAction library: a small popup that lists
 * its action items under an anchor view and reports the tapped one.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final int orientation;
    private final List<ActionItem> items = new ArrayList<>();
    private OnActionItemClickListener listener;
    private PopupWindow popup;
    private int animStyle;

    /** orientation 1 lists the items vertically, otherwise in a row. */
    public QuickAction(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
    }

    public void addActionItem(ActionItem item) {
        items.add(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    /**
     * The library's popup points an arrow at the anchor, but this stub drops a plain white list
     * below it.
     */
    public void show(View anchor) {
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        box.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < items.size(); i++) {
            ActionItem item = items.get(i);
            TextView row = new TextView(context);
            row.setText(item.title);
            row.setTextColor(0xFF212121);
            row.setTextSize(16);
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, null, null, null);
            row.setCompoundDrawablePadding((int) (12 * dp));
            row.setPadding((int) (16 * dp), (int) (12 * dp), (int) (24 * dp), (int) (12 * dp));
            final int pos = i;
            row.setOnClickListener(v -> {
                if (listener != null) listener.onItemClick(this, pos, item.actionId);
                popup.dismiss();
            });
            box.addView(row);
        }
        popup = new PopupWindow(box, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setElevation(8 * dp);
        popup.setAnimationStyle(animStyle == 0 ? 0 : android.R.style.Animation_Dialog);
        popup.showAsDropDown(anchor);
    }
}
