/*
 * Lists the metaData marks of kind 2 as rows showing a number, a title and the sura and aya where
 * each starts, and opens ActivityQuran at that point on tap. onAttach captures the host
 * ActivityList and the light or dark theme. onCreateView wraps the list in a FrameLayout, and
 * onConfigurationChanged rebuilds the list into that same root so the phone or tablet layout
 * follows the new configuration. The adapter reads the fragment's isTablet and isLightTheme
 * fields, which setupRecyclerView and onAttach set.
 */
package com.prirovio.alquran;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovio.alquran.customviews.MyMarginGridRecylerView;
import com.prirovio.alquran.customviews.MyRecyclerView;
import com.prirovio.alquran.data.MetaData;

public class FragmentJuz extends Fragment {

    private App app;
    /**
     * Refreshed from resources on every setupRecyclerView call and read by the adapter while
     * binding.
     */
    private boolean isTablet = false;
    /**
     * Set once in onAttach; it picks the row layouts, drawables and scroll colors.
     */
    private boolean isLightTheme = true;
    private ActivityList listActivity;

    private static class JuzRowHolder extends RecyclerView.ViewHolder {
        AppCompatTextView juzNumberView;
        AppCompatTextView juzNameView;
        AppCompatTextView suraAndAyaView;
        RelativeLayout rootLayout;

        public JuzRowHolder(@NonNull View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.rootJuzLayout);
            juzNumberView = itemView.findViewById(R.id.juz_number);
            juzNameView = itemView.findViewById(R.id.juz_name);
            suraAndAyaView = itemView.findViewById(R.id.sura_name_and_aya);
        }
    }

    /**
     * An inner class, so it can read the fragment's app, theme and tablet fields.
     */
    public class JuzAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(isLightTheme ? R.layout.root_juz_row : R.layout.root_juz_row_dark, viewGroup, false);
            return new JuzRowHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JuzRowHolder vh = (JuzRowHolder) holder;
            // Only tablets swap the row background; phone rows keep the one from their layout.
            if(isTablet) {
                vh.rootLayout.setBackground(App.getDrawableCompat(listActivity, isLightTheme ? R.drawable.bg_tablet_item_row_light : R.drawable.bg_tablet_item_row_dark));
            }
            // Adapter positions are 0-based and marks 1-based: position 0 shows mark 1, labelled
            // "1".
            MetaData.Mark item = (MetaData.Mark) getItem(position);
            MetaData.Sura suraMeta = app.metaData.getSura(item.sura);

            vh.juzNumberView.setText(String.valueOf(position+1));
            vh.juzNameView.setText(getString(R.string.tab_juz)+" "+(position+1));
            String textSuraAndAya = getString(R.string.juz_start_from_sura, App.getSuraName(listActivity, suraMeta.number), "" + item.aya);
            vh.suraAndAyaView.setText(textSuraAndAya);
            // The listener is replaced on every bind and captures the position bound at that
            // moment.
            vh.itemView.setOnClickListener(view -> {
                openJuz(position, view);
            });
        }

        @Override
        public int getItemCount() {
            // Uses the same kind 2 as getItem and the PAGING extra, so the row count matches the
            // available marks.
            return app.metaData.getCount(2);
        }

        public Object getItem(int position) {
            return app.metaData.getMark(2, position + 1);
        }

        /**
         * Looks the mark up again by position and passes kind 2 with its start sura and aya to the
         * reader.
         */
        private void openJuz(int position, View v) {
            Intent in = new Intent(listActivity, ActivityQuran.class);
            MetaData.Mark j = app.metaData.getMark(2, position + 1);
            in.putExtra("PAGING", 2);
            in.putExtra("SURA", j.sura);
            in.putExtra("AYA", j.aya);
            startActivity(in);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host is stored only when it is an ActivityList; every later UI step uses this
        // reference.
        if(context instanceof ActivityList) {
            listActivity = (ActivityList) context;
        }
        app = App.getInstance();
        // Settings are loaded before the theme is read from them.
        app.settings.load(listActivity);
        if (!app.settings.isLightTheme(listActivity)) isLightTheme = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time this tab shows, it hides the sort and reload buttons and shows go-to-sura and
        // menu on the host.
        listActivity.buttonSortBookmark.setVisibility(View.GONE);
        listActivity.buttonReloadImport.setVisibility(View.GONE);
        listActivity.buttonGoToSura.setVisibility(View.VISIBLE);
        listActivity.buttonMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain FrameLayout root lets setupRecyclerView empty and refill the same view on
        // configuration change.
        FrameLayout rootFrameLayout = new FrameLayout(listActivity);
        setupRecyclerView(inflater, rootFrameLayout);
        return rootFrameLayout;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (getView() != null && listActivity != null) {
                LayoutInflater inflater = LayoutInflater.from(listActivity);
                // Rebuilds only when the view and host exist; a NullPointerException during
                // rebuild is printed, not thrown.
                setupRecyclerView(inflater, (ViewGroup) getView()); // Update UI, misalnya layout
            }
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }
    }

    private void setupRecyclerView(LayoutInflater inflater, ViewGroup viewGroup) {
        // Read on each call so a rotation or resize picks up the matching resource qualifier.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if(viewGroup != null) {
            // Clears the previous list; without this, re-inflating would stack a second
            // RecyclerView in the root.
            viewGroup.removeAllViewsInLayout();
        }
        // With attach set to true, inflate returns the root viewGroup, so findViewById searches
        // inside it.
        View inflateLayout = inflater.inflate(R.layout.fragment_juz, viewGroup, true);
        MyRecyclerView recyclerView = inflateLayout.findViewById(R.id.recyclerJuz);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setThumbActiveColor(App.getColorCompat(listActivity, isLightTheme ? R.color.fastScrollLight : R.color.fastScrollDark));
        recyclerView.setTrackInactiveColor(App.getColorCompat(listActivity, isLightTheme ? R.color.fastScrollLight : R.color.fastScrollDark));
        LinearLayoutManager llm = new LinearLayoutManager(listActivity);
        // Tablets get a 2-column grid with spacing, and transparent scroll colors that override
        // those set just above. Phones get a themed divider between rows.
        if(isTablet)  {
            llm = new GridLayoutManager(listActivity, 2);
            recyclerView.addItemDecoration(new MyMarginGridRecylerView(getResources().getInteger(R.integer.spacingTabletSuraJuzRow)));
            recyclerView.setThumbActiveColor(App.getColorCompat(listActivity, R.color.transparent));
            recyclerView.setTrackInactiveColor(App.getColorCompat(listActivity, R.color.transparent));
        } else {
            DividerItemDecoration itemDecoration = new DividerItemDecoration(listActivity, llm.getOrientation());
            itemDecoration.setDrawable(App.getDrawableCompat(listActivity, isLightTheme ? R.drawable.divider_light : R.drawable.divider_dark));
            recyclerView.addItemDecoration(itemDecoration);
        }
        recyclerView.setAdapter(new FragmentJuz.JuzAdapter());
        recyclerView.setLayoutManager(llm);
    }
}
