/*
 * Builds one reader page as a RecyclerView of sura-header and aya rows computed from
 * App.instance.metaData, and keeps the last-read record in step with the row at the top. onCreate
 * reads the paging mode, sura and aya from the arguments. onCreateView sets up the list, fills it
 * through refresh, and jumps to the requested row. If the text is not loaded yet, refresh loads it
 * on a worker thread and redraws on the main thread. Auto-scroll is a main-thread Runnable that
 * reposts itself every 40 ms while the two public flags allow it; its speed is kept in the
 * "murattal_audio_by_sample" preferences, which also hold the playback position read when rows are
 * bound.
 */
package com.prirovio.alquran;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.prirovio.alquran.adapters.ArrayWithIconAdapter;
import com.prirovio.alquran.arabic.TextViewArabic;
import com.prirovio.alquran.bookmarkoffline.BookmarkFolder;
import com.prirovio.alquran.bookmarkoffline.QueryBookmark;
import com.prirovio.alquran.bookmarkoffline.QueryLastRead;
import com.prirovio.alquran.configs.MyConfigQuran;
import com.prirovio.alquran.customviews.MyLinearLayoutManager;
import com.prirovio.alquran.customviews.MyRecyclerView;
import com.prirovio.alquran.data.MetaData;
import com.prirovio.alquran.helpers.FontHelper;
import com.prirovio.alquran.services.MurattalService;
import com.prirovio.alquran.tajweed.MyTajweed;
import com.prirovio.alquran.utils.AndiUtil;

import java.util.ArrayList;

/**
 * One page of the reader: a sura (PAGING 1) or a juz (PAGING 2). Row 0 is the sura header, then
 * one row per aya; in a juz each sura that starts in it adds its header row. Each aya shows its
 * Arabic text (tajweed-coloured), number, transliteration and translation, with its actions:
 * bookmark, share as a picture, play from here; the aya that plays is marked. Reading records the
 * last read.
 */
public class FragmentAlQuran extends Fragment {

    /**
     * Set in onCreateView and null before that; getCurrentMark and setUserVisibleHint check for
     * null.
     */
    public LinearLayoutManager layoutManager;
    /**
     * Both flags are read at each auto-scroll tick. Scrolling true with paused true is the paused
     * state, which startAutoScroll clears to resume.
     */
    public boolean isAutoScrolling = false;
    public boolean isAutoScrollPaused = false;

    /**
     * One Mark per list row. Aya 0 is a sura header row and any other value is that aya. buildRows
     * rebuilds the list, and the adapter reads it directly by position.
     */
    private final ArrayList<MetaData.Mark> rows = new ArrayList<>();
    /**
     * Runs the auto-scroll ticks and carries the redraw after a background text load back to the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MyRecyclerView recyclerView;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private MyConfigQuran settings;
    private boolean lightTheme = true;
    /**
     * 1 lists one whole sura; 2 lists the span from one mark of kind 2 in metaData up to the next.
     */
    private int paging = 1;
    /**
     * Requested start position, 1-based. It picks the span, the first row shown, and the fallback
     * for getCurrentMark when there are no rows.
     */
    private int sura = 1;
    private int aya = 1;

    /**
     * Each tick scrolls height*40/msPerScreen pixels, so one screen height passes in msPerScreen
     * ms. For example, a 2000 px view at 10000 ms gives 2000*40/10000 = 8 px per tick.
     */
    private final Runnable autoScrollStep = new Runnable() {
        @Override
        public void run() {
            // Checked on every tick, so clearing a flag ends the chain even when a tick is already
            // queued.
            if (!isAutoScrolling || isAutoScrollPaused || recyclerView == null) return;
            float msPerScreen = prefs().getFloat("spausc", 10000);
            // The floor of 1 px keeps slow speeds moving. For example, a 500 px view at 66000 ms
            // gives 0.3, which truncates to 0 and is raised to 1.
            recyclerView.scrollBy(0, Math.max(1, (int) (recyclerView.getHeight() * 40 / msPerScreen)));
            // Reposting keeps the loop alive; removeCallbacks in pause, stop and onDestroyView
            // ends it.
            handler.postDelayed(this, 40);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the defaults stay 1, 1, 1: sura mode at the first aya of sura 1.
        if (args != null) {
            paging = args.getInt("PAGING", 1);
            sura = args.getInt("SURA", 1);
            aya = args.getInt("AYA", 1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alquran, container, false);
        recyclerView = view.findViewById(R.id.recyclerQuran);
        layoutManager = new MyLinearLayoutManager(requireContext(), 100f);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AyaAdapter();
        recyclerView.setAdapter(adapter);
        // When a scroll settles on the page marked visible, the last-read record and the title
        // follow the new top row. A page not marked visible writes nothing.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && getUserVisibleHint()) {
                    saveLastRead();
                    updateTitle();
                }
            }
        });
        // refresh must run first so that rows exist before rowOf searches them.
        refresh();
        layoutManager.scrollToPositionWithOffset(rowOf(sura, aya), 0);
        // Posted so the title is computed after the first layout, when a first visible position
        // exists.
        recyclerView.post(() -> {
            if (getUserVisibleHint()) updateTitle();
        });
        return view;
    }

    /** Re-reads the settings and the text and redraws the rows. */
    public void refresh() {
        // refresh is also called from onResume; before onCreateView there is no adapter to redraw.
        if (adapter == null) return;
        // The shared settings object is reloaded here, so font sizes, tajweed switches and theme
        // changes made on other screens take effect on return.
        settings = App.instance.settings;
        settings.load(requireContext());
        lightTheme = settings.isLightTheme(requireContext());
        buildRows();
        adapter.notifyDataSetChanged();
        if (!App.instance.hasText()) {
            // The text is still loading: the rows are drawn again once the load under way ends.
            Context app = requireContext().getApplicationContext();
            new Thread(() -> {
                App.instance.loadData(app);
                // The redraw happens only if the load produced text, runs on the main thread, and
                // is skipped once the fragment is detached, since refresh calls requireContext,
                // which throws then.
                if (App.instance.hasText()) handler.post(() -> { if (isAdded()) refresh(); });
            }).start();
        }
    }

    /**
     * Sura mode lists the header (s,0) and then (s,1) to (s,ayaCount). Juz mode runs from the
     * first aya of the juz holding (sura,aya) up to, but not including, the next juz's first aya.
     * For example, a juz from (2,142) to the next mark (2,253) yields rows (2,142) through (2,252)
     * with no header, because no sura starts inside it.
     */
    private void buildRows() {
        rows.clear();
        MetaData meta = App.instance.metaData;
        // In juz mode the start snaps back to the juz's first aya; in sura mode it is always aya
        // 1.
        MetaData.Mark start = paging == 2 ? meta.getMark(2, meta.getIndex(2, sura, aya)) : new MetaData.Mark(sura, 1);
        int juz = meta.getIndex(2, start.sura, start.aya);
        // The last juz has no next mark, so end stays null and the loop runs past the last sura.
        MetaData.Mark end = paging == 2 && juz < meta.getCount(2) ? meta.getMark(2, juz + 1) : null;
        int s = start.sura;
        int a = start.aya;
        while (s <= meta.getSuraCount()) {
            // The end mark is exclusive: the next juz's first aya is not listed.
            if (end != null && s == end.sura && a == end.aya) break;
            // A header precedes aya 1 of every sura that starts within the span.
            if (a == 1) rows.add(new MetaData.Mark(s, 0));
            rows.add(new MetaData.Mark(s, a));
            if (a < meta.getSura(s).ayaCount) {
                a++;
            } else {
                // Sura mode stops after the sura's last aya; juz mode moves on to the next sura.
                if (paging == 1) break;
                s++;
                a = 1;
            }
        }
    }

    /**
     * Aya 1 maps to its sura's header row (aya 0), so the header shows above the aya. An aya not
     * present in rows gives row 0.
     */
    private int rowOf(int s, int a) {
        for (int i = 0; i < rows.size(); i++) {
            MetaData.Mark m = rows.get(i);
            if (m.sura == s && m.aya == (a == 1 ? 0 : a)) return i;
        }
        return 0;
    }

    /** The aya at the top of the page (the first aya of a sura when its header is on top). */
    public MetaData.Mark getCurrentMark() {
        // findFirstVisibleItemPosition returns -1 when nothing is laid out, which is clamped to 0.
        int first = layoutManager == null ? 0 : Math.max(0, layoutManager.findFirstVisibleItemPosition());
        if (rows.isEmpty()) return new MetaData.Mark(sura, aya);
        // The index is capped at the last row in case the layout is ahead of a rebuilt, shorter
        // list.
        MetaData.Mark m = rows.get(Math.min(first, rows.size() - 1));
        return new MetaData.Mark(m.sura, Math.max(1, m.aya));
    }

    /** Back from the settings or another screen: the rows redraw with the settings. */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /** The place on screen is the last read when the reader is left. */
    @Override
    public void onPause() {
        // Written only by the page marked visible to the user.
        if (getUserVisibleHint()) saveLastRead();
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page that becomes visible records its top aya at once. Before onCreateView there is no
        // layout to read, so nothing is saved.
        if (isVisibleToUser && layoutManager != null) saveLastRead();
    }

    /** The reader's title names the sura or juz at the top of the page. */
    private void updateTitle() {
        if (getActivity() instanceof ActivityQuran) ((ActivityQuran) getActivity()).updateTitle();
    }

    private void saveLastRead() {
        MetaData.Mark mark = getCurrentMark();
        // The record holds the sura, the aya, and the current time in milliseconds.
        new QueryLastRead(requireContext()).saveLastRead(mark.sura, mark.aya, System.currentTimeMillis());
    }

    public void startAutoScroll() {
        isAutoScrolling = true;
        isAutoScrollPaused = false;
        // Removing any queued tick first keeps a second start from running two chains at double
        // speed.
        handler.removeCallbacks(autoScrollStep);
        handler.post(autoScrollStep);
    }

    public void pauseAutoScroll() {
        // isAutoScrolling stays true, so startAutoScroll resumes rather than beginning afresh.
        isAutoScrollPaused = true;
        handler.removeCallbacks(autoScrollStep);
    }

    public void stopAutoScroll() {
        isAutoScrolling = false;
        isAutoScrollPaused = false;
        handler.removeCallbacks(autoScrollStep);
        // getContext is checked because saveLastRead uses requireContext, which throws once the
        // fragment is detached.
        if (getContext() != null && getUserVisibleHint()) saveLastRead();
    }

    /** Faster: less time per screen, down to 3 s. */
    public void increaseScrollSpeed() {
        // Steps of 3000 ms from the default 10000: 7000, then 4000, then 3000, where it stays.
        prefs().edit().putFloat("spausc", Math.max(3000, prefs().getFloat("spausc", 10000) - 3000)).apply();
    }

    /** Slower: more time per screen, up to 66 s. */
    public void decreaseScrollSpeed() {
        // Steps of 3000 ms from 10000 up to the cap, for example 64000 → 66000.
        prefs().edit().putFloat("spausc", Math.min(66000, prefs().getFloat("spausc", 10000) + 3000)).apply();
    }

    private SharedPreferences prefs() {
        // The same file holds the scroll speed and the playback position that playFrom writes and
        // onBindViewHolder reads.
        return requireContext().getSharedPreferences("murattal_audio_by_sample", Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroyView() {
        // Stops the tick chain so it does not keep posting after the view is gone.
        handler.removeCallbacks(autoScrollStep);
        super.onDestroyView();
    }

    private class AyaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // View type 0 is a header row and type 1 is an aya row, matching the layouts chosen in
            // onCreateViewHolder.
            return rows.get(position).aya == 0 ? 0 : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(viewType == 0 ? R.layout.row_sura_header : R.layout.row_aya, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty subclass is used; child views are
            // found by id at each bind.
            return new RecyclerView.ViewHolder(v) {
            };
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Context ctx = holder.itemView.getContext();
            MetaData.Mark m = rows.get(position);
            int textColor = App.getColorCompat(ctx, lightTheme ? R.color.textPrimaryLight : R.color.textPrimaryDark);
            if (m.aya == 0) {
                TextView title = holder.itemView.findViewById(R.id.suraHeaderTitle);
                title.setText(ctx.getString(R.string.sura_header, m.sura, App.getSuraName(ctx, m.sura),
                        App.instance.metaData.getSura(m.sura).ayaCount));
                return;
            }
            SharedPreferences playing = prefs();
            // A row is highlighted only while MurattalService.isRunning and both stored keys equal
            // this row. The default 0 never matches, since aya rows are numbered from 1.
            boolean marked = MurattalService.isRunning && playing.getInt("uwnsl", 0) == m.sura && playing.getInt("mskdj", 0) == m.aya;
            holder.itemView.setBackgroundColor(App.getColorCompat(ctx, !marked ? R.color.transparent
                    : lightTheme ? R.color.bgListDivider : R.color.darkBgListDividerTerlihat));
            // Before the text loads, rows bind with empty strings; refresh redraws them when the
            // load ends.
            boolean loaded = App.instance.hasText();
            String arabic = loaded ? App.instance.getText(m.sura, m.aya, 0) : "";
            TextViewArabic arabicView = holder.itemView.findViewById(R.id.ayaArabic);
            bindArabic(arabicView, arabic);
            ((TextView) holder.itemView.findViewById(R.id.ayaNumber)).setText(String.valueOf(m.aya));
            TextView latin = holder.itemView.findViewById(R.id.ayaLatin);
            String latinText = loaded ? App.instance.getText(m.sura, m.aya, 1) : "";
            // latinMode 1 shows plain text; any other value wraps the text in <i> and parses it as
            // HTML to italicize it.
            latin.setText(settings.latinMode == 1 ? latinText : Html.fromHtml("<i>" + latinText + "</i>", Html.FROM_HTML_MODE_LEGACY));
            latin.setTextSize(settings.fontSizeLatin);
            latin.setTextColor(App.getColorCompat(ctx, R.color.colorPrimary));
            FontHelper.applyFontToTextView(latin, "rr.ttf", ctx);
            TextView translation = holder.itemView.findViewById(R.id.ayaTranslation);
            translation.setText(loaded ? App.instance.getText(m.sura, m.aya, 2) : "");
            translation.setTextSize(settings.fontSizeTranslation);
            translation.setTextColor(textColor);
            // Listeners are set again on every bind, so a recycled row acts on the aya it now
            // shows.
            holder.itemView.findViewById(R.id.ayaBookmark).setOnClickListener(v -> showBookmarkDialog(m.sura, m.aya));
            holder.itemView.findViewById(R.id.ayaShare).setOnClickListener(v -> shareAya(m.sura, m.aya));
            holder.itemView.findViewById(R.id.ayaPlay).setOnClickListener(v -> playFrom(m.sura, m.aya));
        }
    }

    /**
     * Uses qalammajeed3.ttf when arabicFontType is 0 and hafs.ttf otherwise. The text goes through
     * MyTajweed.highlight only when at least one of the eight tajweed switches is on; otherwise it
     * is set as is.
     */
    private void bindArabic(TextViewArabic view, String arabic) {
        Context ctx = view.getContext();
        MyConfigQuran c = settings;
        boolean tajweed = c.tajweedIkhfa || c.tajweedIkhfaSyafawi || c.tajweedIdghamWithoutGhunna || c.tajweedGhunna
                || c.tajweedIdghamWithGhunna || c.tajweedIdghamMimi || c.tajweedIqlab || c.tajweedQalqalah;
        view.getTextPaint().setColor(App.getColorCompat(ctx, lightTheme ? R.color.textArabicLight : R.color.textArabicDark));
        FontHelper.applyFontToArabicTextView(view, c.arabicFontType == 0 ? "qalammajeed3.ttf" : "hafs.ttf", ctx);
        view.setTextSize(c.fontSizeArabic);
        view.setText(tajweed ? MyTajweed.highlight(ctx, arabic, lightTheme, c.tajweedIkhfa, c.tajweedIkhfaSyafawi,
                c.tajweedIdghamWithoutGhunna, c.tajweedGhunna, c.tajweedIdghamWithGhunna, c.tajweedIdghamMimi,
                c.tajweedIqlab, c.tajweedQalqalah) : arabic);
    }

    /** Adds the aya to a bookmark folder: a new one, or one of those listed. */
    private void showBookmarkDialog(int s, int a) {
        // Entry 0 is "new folder" and folder i sits at entry i+1, so the chosen index minus 1 maps
        // back. For example, with two folders the arrays have 3 entries, and tapping entry 2 picks
        // folders.get(1). Every entry shares the theme-chosen icon.
        QueryBookmark query = new QueryBookmark(requireContext());
        ArrayList<?> folders = query.listSortedFolders();
        String[] names = new String[folders.size() + 1];
        Integer[] icons = new Integer[folders.size() + 1];
        names[0] = getString(R.string.bookmark_new_folder);
        icons[0] = lightTheme ? R.drawable.ic_view_lastread_black : R.drawable.ic_view_lastread;
        for (int i = 0; i < folders.size(); i++) {
            names[i + 1] = ((BookmarkFolder) folders.get(i)).getName();
            icons[i + 1] = icons[0];
        }
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(App.instance.getSuraAyaTitle(requireContext(), s, a))
                .setAdapter(new ArrayWithIconAdapter(requireContext(), names, icons), (d, which) -> {
                    if (which == 0) {
                        showNewFolderDialog(query, s, a);
                    } else {
                        addBookmark(query, (BookmarkFolder) folders.get(which - 1), s, a);
                    }
                })
                .show();
    }

    private void showNewFolderDialog(QueryBookmark query, int s, int a) {
        EditText name = new EditText(requireContext());
        name.setHint(R.string.bookmark_folder_name);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.bookmark_new_folder)
                .setView(name)
                .setPositiveButton(R.string.save, (d, w) -> {
                    // The name is trimmed and its spaces normalized; a blank name closes the
                    // dialog with nothing saved.
                    String title = AndiUtil.normalizeSpaces(name.getText().toString().trim());
                    if (title.isEmpty()) return;
                    // addFolder's returned id builds the folder object used for the bookmark.
                    int id = query.addFolder(title);
                    addBookmark(query, new BookmarkFolder(id, title), s, a);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void addBookmark(QueryBookmark query, BookmarkFolder folder, int s, int a) {
        // A true result means the aya was already in that folder, so only the notice is shown and
        // no sync starts.
        if (query.addBookmarkIfMissing(folder.getID(), s, a)) {
            App.showToast(requireContext(), getString(R.string.msg_bookmark_already_exist, folder.getName()));
            return;
        }
        App.showToast(requireContext(), getString(R.string.msg_bookmark_added, folder.getName()));
        // Only a new bookmark sets "cloudNeedChange" and asks ActivityQuran to sync.
        requireContext().getSharedPreferences("remote_config_by_dev", Context.MODE_PRIVATE).edit()
                .putBoolean("cloudNeedChange", true).apply();
        if (getActivity() instanceof ActivityQuran) ((ActivityQuran) getActivity()).syncAccountData();
    }

    private void shareAya(int s, int a) {
        Intent intent = new Intent(requireContext(), ActivityImageShareDetail.class);
        intent.putExtra("imgResID", R.drawable.bg1);
        // Text index 0 is the Arabic, 1 the transliteration and 2 the translation, the same
        // indices the rows bind.
        intent.putExtra("arabic", App.instance.getText(s, a, 0));
        intent.putExtra("arabicNumber", String.valueOf(a));
        intent.putExtra("latin", App.instance.getText(s, a, 1));
        intent.putExtra("translation", App.instance.getText(s, a, 2));
        intent.putExtra("qs", "(QS. " + App.getSuraName(requireContext(), s) + " : " + a + ")");
        startActivity(intent);
    }

    /** Plays the recitation from this aya. */
    private void playFrom(int s, int a) {
        // Stores the paging mode, the start sura and aya, and "ojddl" as 1 in the preferences the
        // row highlight reads. Starting playback is left to ActivityQuran after its permission
        // check.
        requireContext().getSharedPreferences("murattal_audio_by_sample", Context.MODE_PRIVATE).edit()
                .putInt("jdskj", paging).putInt("uwnsl", s).putInt("mskdj", a).putInt("ojddl", 1).apply();
        if (getActivity() instanceof ActivityQuran) ((ActivityQuran) getActivity()).checkPlaybackPermissions();
    }
}
