/*
 * Reads the last-read entries once and builds one text row per entry: the sura and aya title, then
 * a line with the date and time. Row positions match the indices of lastReads, so a tap opens the
 * reader in paging mode at that entry's sura and aya.
 */
package com.prirovio.alquran;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.prirovio.alquran.bookmarkoffline.LastReadItem;
import com.prirovio.alquran.bookmarkoffline.QueryLastRead;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The last-read history, newest first; a tap opens the reader at that aya.
 */
public class ActivityLastReadHistory extends AppCompatActivity {

    /**
     * Kept as a field so the click listener can map a row position back to its entry. The rows are
     * built in the same order.
     */
    private ArrayList<LastReadItem> lastReads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.instance.settings.load(this);
        if (!App.instance.settings.isLightTheme(this)) {
            setTheme(R.style.AndiThemeWithHeaderDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_read_history);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Read only in onCreate, so an entry saved later shows only when the screen is created
        // again.
        lastReads = new QueryLastRead(this).getLastReadsDescending();
        ArrayList<String> rows = new ArrayList<>();
        for (LastReadItem item : lastReads) {
            rows.add(App.instance.getSuraAyaTitle(this, item.getSura(), item.getAya()) + "\n"
                    + DateFormat.format("dd MMM yyyy HH:mm", item.getTimestamp()));
        }
        ListView list = findViewById(R.id.listLastRead);
        // The empty view takes the list's place while there are no rows.
        list.setEmptyView(findViewById(R.id.emptyLastRead));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ActivityQuran.class);
            // These are the same extras that showLastRead in ActivityBase sends: paging flag 1
            // plus sura and aya.
            intent.putExtra("PAGING", 1);
            intent.putExtra("SURA", lastReads.get(position).getSura());
            intent.putExtra("AYA", lastReads.get(position).getAya());
            startActivity(intent);
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
