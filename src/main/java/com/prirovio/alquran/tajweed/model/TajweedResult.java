/*
 * Holds one match, its TajweedType and the start and end later passed to setSpan, with lastEnd set
 * to end.
 */
package com.prirovio.alquran.tajweed.model;

public class TajweedResult {

    public int start;
    public int end;
    public int lastEnd;
    public final TajweedType type;

    public TajweedResult(TajweedType type, int start, int end) {
        this.start = start;
        this.end = end;
        this.lastEnd = end;
        this.type = type;
    }
}
