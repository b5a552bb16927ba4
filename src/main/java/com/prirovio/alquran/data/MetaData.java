/*
 * Answers questions about suras and juz through a kind switch: kind 2 means juz, and any other
 * kind means sura. Suras come from the list the caller supplies, and juz come from the fixed JUZ
 * table. getMark turns an index into the sura:aya where that sura or juz starts, and getIndex goes
 * the other way.
 */
package com.prirovio.alquran.data;

import java.util.List;

/**
 * The suras (kind 1) and the juz (kind 2) as marks: where each one starts. Numbers are 1-based.
 */
public class MetaData {

    public static class Sura {
        public final int number;
        public final int ayaCount;
        public final String name;

        public Sura(int number, int ayaCount, String name) {
            this.number = number;
            this.ayaCount = ayaCount;
            this.name = name;
        }
    }

    public static class Mark {
        public int sura;
        public int aya;

        public Mark(int sura, int aya) {
            this.sura = sura;
            this.aya = aya;
        }
    }

    /** Sura and aya where each of the 30 juz starts. */
    private static final int[][] JUZ = {{1, 1}, {2, 142}, {2, 253}, {3, 93}, {4, 24}, {4, 148},
            {5, 82}, {6, 111}, {7, 88}, {8, 41}, {9, 93}, {11, 6}, {12, 53}, {15, 1}, {17, 1},
            {18, 75}, {21, 1}, {23, 1}, {25, 21}, {27, 56}, {29, 46}, {33, 31}, {36, 28}, {39, 32},
            {41, 47}, {46, 1}, {51, 31}, {58, 1}, {67, 1}, {78, 1}};

    private final List<Sura> suras;

    public MetaData(List<Sura> suras) {
        this.suras = suras;
    }

    public Sura getSura(int number) {
        // Expects number in 1..getSuraCount(); any other value makes the list lookup throw.
        return suras.get(number - 1);
    }

    public int getSuraCount() {
        return suras.size();
    }

    public int getCount(int kind) {
        return kind == 2 ? JUZ.length : suras.size();
    }

    public Mark getMark(int kind, int index) {
        // For a sura, the mark is simply aya 1 of that sura.
        return kind == 2 ? new Mark(JUZ[index - 1][0], JUZ[index - 1][1]) : new Mark(index, 1);
    }

    /** The sura or juz (by kind) that holds sura:aya. */
    public int getIndex(int kind, int sura, int aya) {
        if (kind != 2) return sura;
        int index = 1;
        // JUZ starts ascend, so the last start at or before sura:aya wins. For 2:200, the start
        // 2:142 sets index 2 and the start 2:253 does not match, so the result is 2.
        for (int i = 1; i < JUZ.length; i++) {
            if (JUZ[i][0] < sura || (JUZ[i][0] == sura && JUZ[i][1] <= aya)) index = i + 1;
        }
        return index;
    }
}
