package com.prirovio.alquran.tajweed.model;

/**
 * The tajweed rules. MyTajweed picks each match's colour by {@link #name}.
 */
public enum TajweedType {
    IKHFA("Ikhfa"),
    IKHFA_SYAFAWI("IkhfaSyafawi"),
    IDGHAM_WITHOUT_GHUNNA("IdghamWithoutGhunna"),
    GHUNNA("Ghunna"),
    IDGHAM_WITH_GHUNNA("IdghamWithGhunna"),
    IDGHAM_MIMI("IdghamMimi"),
    IQLAB("Iqlab"),
    QALQALAH("Qalqalah");

    public final String name;

    TajweedType(String name) {
        this.name = name;
    }
}
