/*
 * Holds one bookmark folder whose fields Gson maps to the JSON keys "id", "name", "items",
 * "id_online" and "deleted", together with the bookmark items that callers read and remove by
 * position or by object.
 */
package com.prirovio.alquran.bookmarkoffline;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BookmarkFolder {
	@SerializedName("id")
	private Integer id;
	@SerializedName("name")
	private String name;
	@SerializedName("items")
    public ArrayList<BookmarkItem> items;
	@SerializedName("id_online")
	private int idOnline;
	@SerializedName("deleted")
	private int deleted;

    public BookmarkFolder(int id, String name) {
        this.id = id;
        this.name = name;
        items = new ArrayList<BookmarkItem>();
	}
    
    public BookmarkFolder(int id, String name, ArrayList<BookmarkItem> items, int idOnline, int deleted) {
        // Chains to the three-argument constructor, which stores the given list itself, so later
        // removals also change the caller's list.
        this(id, name, items);
        this.idOnline = idOnline;
        this.deleted = deleted;
    }

    /** A folder without its items. */
    public BookmarkFolder(int id, String name, int idOnline, int deleted) {
        this(id, name, new ArrayList<>(), idOnline, deleted);
    }

    public int getIDOnline() {
        return idOnline;
    }

    public Integer getID() {
        return id;
    }

    public BookmarkItem getItem(int position) {
        return items.get(position);
    }

    public int getItemCount() {
        return items.size();
    }

    public String getName() {
        return name;
    }

    /**
     * Removes by index and shifts later items down; an index outside 0 to size-1 throws.
     */
    public void removeItem(int position) {
        items.remove(position);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Matches by equals, removes only the first match, and does nothing if the item is absent.
     */
    public void removeItem(BookmarkItem item) {
        items.remove(item);
    }

    public BookmarkFolder(int id, String name, ArrayList<BookmarkItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }
}
