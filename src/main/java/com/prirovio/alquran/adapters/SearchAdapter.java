/*
 * Serves SearchGroup objects as groups and their QuranItem entries as children for an expandable
 * list. The constructor folds the query with ReaderFix.fold and splits it on single spaces into
 * words. For each row, mark scans the whitespace-separated tokens of the searched text, folds and
 * lowercases each one, and colors and bolds the whole token when it contains any query word. The
 * aya content is shown as is; only the source text is marked.
 */
package com.prirovio.alquran.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.prirovio.alquran.App;
import com.prirovio.alquran.R;
import com.prirovio.alquran.items.QuranItem;
import com.prirovio.alquran.items.SearchGroup;
import com.prirovio.alquran.utils.ReaderFix;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The search results: one group per sura with its count, one row per aya with the words of the
 * query marked in the searched text.
 */
public class SearchAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final ArrayList<SearchGroup> groups;
    /**
     * Empty when the folded query is empty, so mark then marks nothing.
     */
    private final String[] words;
    private final boolean isLight;

    public SearchAdapter(Context context, ArrayList<SearchGroup> groups, String query, boolean isLight, int scope) {
        this.context = context;
        this.groups = groups;
        String q = ReaderFix.fold(query);
        // Splitting on a single space turns "a  b" into "a", "", "b"; mark skips the empty entry.
        this.words = q.isEmpty() ? new String[0] : q.split(" ");
        this.isLight = isLight;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, which hasStableIds returning false allows.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.row_search_group, parent, false);
        SearchGroup group = groups.get(groupPosition);
        ((TextView) v.findViewById(R.id.searchGroupTitle)).setText(group.getTitle());
        ((TextView) v.findViewById(R.id.searchGroupCount)).setText(group.getCount());
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.row_search_item, parent, false);
        QuranItem item = (QuranItem) getChild(groupPosition, childPosition);
        ((TextView) v.findViewById(R.id.searchItemAya)).setText(item.getContent());
        ((TextView) v.findViewById(R.id.searchItemText)).setText(mark(item.getSource()));
        return v;
    }

    /** Marks each word of the text whose search form holds a word of the query. */
    CharSequence mark(String text) {
        SpannableString marked = new SpannableString(text);
        // Resolved once per call and used for every marked token.
        int color = App.getColorCompat(context, isLight ? R.color.textSearchSpanLight : R.color.textSearchSpanDark);
        // "the Lord, of" gives the tokens "the", "Lord," and "of"; punctuation stays in its token
        // and is marked with it.
        Matcher m = Pattern.compile("\\S+").matcher(text);
        while (m.find()) {
            // For the query word "lord", the token "Lord," becomes "lord," if fold leaves it as
            // is, which contains "lord", so all 5 characters are marked.
            String word = ReaderFix.fold(m.group()).toLowerCase(Locale.ROOT);
            for (String w : words) {
                // A substring test, so a query word also marks longer tokens that contain it;
                // break gives a token one color span and one bold span even if several words
                // match.
                if (!w.isEmpty() && word.contains(w)) {
                    marked.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    marked.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
            }
        }
        return marked;
    }
}
