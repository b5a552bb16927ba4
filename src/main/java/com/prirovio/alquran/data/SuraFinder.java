package com.prirovio.alquran.data;

import com.prirovio.alquran.utils.ReaderFix;

import java.util.Locale;

/**
 * Finds the sura a query names: "Al-Baqarah", "al baqarah" and "baqarah" all name sura 2.
 */
public class SuraFinder {

    private final MetaData metaData;

    public SuraFinder(MetaData metaData) {
        this.metaData = metaData;
    }

    /** The sura number 1..114 the query names, else 0. */
    public int findSura(String query) {
        String q = key(query);
        if (q.isEmpty()) return 0;
        for (int i = 1; i <= metaData.getSuraCount(); i++) {
            String name = key(metaData.getSura(i).name);
            if (name.equals(q) || name.replaceFirst("^(al|an|ar|as|at|ad|az|adh|ash)", "").equals(q)) return i;
        }
        return 0;
    }

    private static String key(String text) {
        return ReaderFix.fold(text).toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
    }
}
