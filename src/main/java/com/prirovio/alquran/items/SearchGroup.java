/*
 * Groups search results under a title, with a count string kept apart from the list and not
 * derived from items.size().
 */
package com.prirovio.alquran.items;

import java.util.ArrayList;

public class SearchGroup {
    private String title, count;
    private ArrayList items = new ArrayList();

    /**
     * The argument replaces the field's default list, so a null argument leaves items null.
     */
    public SearchGroup(String title, String count, ArrayList items) {
        this.title = title;
        this.count = count;
        this.items = items;
    }

    public ArrayList getItems() {
        return items;
    }

    public String getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }
}
