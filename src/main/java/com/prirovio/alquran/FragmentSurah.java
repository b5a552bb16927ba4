/*
 * Shows the suras from App metaData in a RecyclerView through SuraAdapter, one row per sura with
 * its number, name and aya count. The theme is read once in onAttach and picks the row layout, the
 * fast-scroll colours and the divider. Tablets get a two-column grid with margin decoration, other
 * devices a single column with a divider. onResume sets which of ActivityList's toolbar buttons
 * show.
 */
package com.prirovio.alquran;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

/**
 * Lists the 114 suras with their aya counts. Tapping a row opens ActivityQuran at its first aya.
 */
public class FragmentSurah extends Fragment {

    /**
     * Set in onAttach, before onCreateView and binding use them.
     */
    private App app;
    /**
     * Read only in onAttach, so a theme change applies when the fragment is attached again.
     */
    private boolean isLightTheme = true;
    /**
     * Cast in onAttach, so the host must be ActivityList.
     */
    private ActivityList listActivity;

    /**
     * Holds the three text views found once at creation, so binding needs no lookups.
     */
    private static class SuraRowHolder extends RecyclerView.ViewHolder {
        final AppCompatTextView suraNumberView;
        final AppCompatTextView suraNameView;
        final AppCompatTextView suraAyaCountView;

        SuraRowHolder(@NonNull View itemView) {
            super(itemView);
            suraNumberView = itemView.findViewById(R.id.sura_number);
            suraNameView = itemView.findViewById(R.id.sura_name);
            suraAyaCountView = itemView.findViewById(R.id.sura_aya_count);
        }
    }

    private class SuraAdapter extends RecyclerView.Adapter<SuraRowHolder> {

        @NonNull
        @Override
        public SuraRowHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new SuraRowHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(isLightTheme ? R.layout.root_sura_row : R.layout.root_sura_row_dark, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SuraRowHolder vh, int position) {
            // Positions are 0-based and sura numbers 1-based: position 0 binds sura 1.
            MetaData.Sura sura = app.metaData.getSura(position + 1);
            vh.suraNumberView.setText(String.valueOf(sura.number));
            vh.suraNameView.setText(App.getSuraName(listActivity, sura.number));
            vh.suraAyaCountView.setText(getString(R.string.sura_aya_count, sura.ayaCount));
            // The listener is set again on each bind, so a recycled row opens the sura it now
            // shows.
            vh.itemView.setOnClickListener(view -> openSura(sura.number));
        }

        @Override
        public int getItemCount() {
            // The row count comes from metaData, not a fixed number.
            return app.metaData.getSuraCount();
        }
    }

    private void openSura(int sura) {
        Intent in = new Intent(listActivity, ActivityQuran.class);
        // PAGING 1 asks for a single-sura page starting at aya 1.
        in.putExtra("PAGING", 1);
        in.putExtra("SURA", sura);
        in.putExtra("AYA", 1);
        startActivity(in);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listActivity = (ActivityList) context;
        app = App.getInstance();
        app.settings.load(listActivity);
        isLightTheme = app.settings.isLightTheme(listActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the shared buttons match this list each time it comes to the
        // front.
        listActivity.buttonSortBookmark.setVisibility(View.GONE);
        listActivity.buttonReloadImport.setVisibility(View.GONE);
        listActivity.buttonGoToSura.setVisibility(View.VISIBLE);
        listActivity.buttonMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sura, container, false);
        MyRecyclerView recyclerView = view.findViewById(R.id.recyclerSura);
        int scrollColor = App.getColorCompat(listActivity, isLightTheme ? R.color.fastScrollLight : R.color.fastScrollDark);
        recyclerView.setThumbActiveColor(scrollColor);
        recyclerView.setTrackInactiveColor(scrollColor);
        // GridLayoutManager extends LinearLayoutManager, so one variable holds either kind.
        LinearLayoutManager llm;
        if (getResources().getBoolean(R.bool.isTablet)) {
            llm = new GridLayoutManager(listActivity, 2);
            recyclerView.addItemDecoration(new MyMarginGridRecylerView(getResources().getInteger(R.integer.spacingTabletSuraJuzRow)));
        } else {
            llm = new LinearLayoutManager(listActivity);
            DividerItemDecoration itemDecoration = new DividerItemDecoration(listActivity, llm.getOrientation());
            itemDecoration.setDrawable(App.getDrawableCompat(listActivity, isLightTheme ? R.drawable.divider_light : R.drawable.divider_dark));
            recyclerView.addItemDecoration(itemDecoration);
        }
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(new SuraAdapter());
        return view;
    }
}
