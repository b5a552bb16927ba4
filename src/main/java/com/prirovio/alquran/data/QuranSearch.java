package com.prirovio.alquran.data;

import com.prirovio.alquran.App;
import com.prirovio.alquran.items.QuranItem;
import com.prirovio.alquran.utils.ReaderFix;

import java.util.ArrayList;

/**
 * Searches one sura's ayas: scope 0 the translation, scope 1 the transliteration. As a phrase,
 * or (allWords) with every word of the query somewhere in the aya. Each hit is a QuranItem of
 * the sura number, the aya number and the text searched.
 */
public class QuranSearch {

    private final boolean allWords;

    public QuranSearch(boolean allWords) {
        this.allWords = allWords;
    }

    public ArrayList<QuranItem> search(String query, int sura, int scope) {
        ArrayList<QuranItem> hits = new ArrayList<>();
        String q = ReaderFix.fold(query);
        if (q.isEmpty()) return hits;
        String[] words = q.split(" ");
        int part = scope == 1 ? 1 : 2;
        for (int aya = 1; aya <= App.instance.metaData.getSura(sura).ayaCount; aya++) {
            String text = App.instance.getText(sura, aya, part);
            String folded = ReaderFix.fold(text);
            boolean found;
            if (allWords) {
                found = true;
                for (String w : words) found &= folded.contains(w);
            } else {
                found = folded.contains(q);
            }
            if (found) hits.add(new QuranItem(String.valueOf(sura), String.valueOf(aya), text));
        }
        return hits;
    }
}
