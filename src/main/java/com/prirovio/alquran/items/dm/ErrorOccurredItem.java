/*
 * Error report for one keyed item, carrying a detail text and a fatal flag.
 */
package com.prirovio.alquran.items.dm;

public class ErrorOccurredItem extends GenericItem {
    private static final long serialVersionUID = 1L;
    private String detail;
    private boolean fatal = false;

    public ErrorOccurredItem(String key, String name, String detail) {
        super(key, name);
        this.detail = detail;
    }

    /**
     * Unlike the three-argument form, this one hands fatal to GenericItem too and keeps its own
     * copy; the other leaves fatal false.
     */
    public ErrorOccurredItem(String key, String name, String detail, boolean fatal) {
        super(key, name, fatal);
        this.detail = detail;
        this.fatal = fatal;
    }

    public String getDetail() {
        return this.detail;
    }

    public boolean isFatal() {
        return this.fatal;
    }
}
