package com.prirovio.alquran.items;

import java.util.ArrayList;

public class SearchGroup {
    private String title, key;
    private ArrayList items = new ArrayList();

    /**
     * The passed list replaces the default, so getItems returns that same list or null.
     */
    public SearchGroup(String title, String key, ArrayList items) {
        this.title = title;
        this.key = key;
        this.items = items;
    }

    public ArrayList getItems() {
        return items;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }
}
