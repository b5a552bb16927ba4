/*
 * Holds one bookmarked aya as a Gson-mapped record of sura, aya, timestamp, online ids and a
 * deleted flag; the long constructor chains to the short one, then adds the online and deleted
 * values.
 */
package com.prirovio.alquran.bookmarkoffline;

import com.google.gson.annotations.SerializedName;

public class BookmarkItem {
	/**
	 * Gson maps these JSON keys, and a missing key leaves its boxed field null.
	 */
	@SerializedName("id")
	private Integer id;
	@SerializedName("sura")
	private Integer sura;
	@SerializedName("aya")
	private Integer aya;
	@SerializedName("timestamp")
	private Long timestamp;
	@SerializedName("id_online")
	private int idOnline;
	@SerializedName("folder_id_online")
	private int folderIdOnline;
	@SerializedName("deleted")
	private int deleted;

    /**
     * The three int fields not set here keep their default of 0, so an item built this way reports
     * idOnline, folderIdOnline and deleted as 0.
     */
    public BookmarkItem(int id, int sura, int aya, long timestamp) {
        this.id = id;
        this.sura = sura;
        this.aya = aya;
        this.timestamp = timestamp;
    }

    public BookmarkItem(int id, int sura, int aya, long timestamp, int idOnline, int folderIdOnline, int deleted) {
        this(id, sura, aya, timestamp);
        this.idOnline = idOnline;
        this.folderIdOnline = folderIdOnline;
        this.deleted = deleted;
    }

    public int getIDOnline() {
        return idOnline;
    }

    public int getFolderIDOnline() {
        return folderIdOnline;
    }

    public Integer getAya() {
        return aya;
    }

    public Integer getID() {
        return id;
    }

    public Integer getSura() {
        return sura;
    }

    /**
     * Unboxing this result to a long throws if Gson left the timestamp null.
     */
    public Long getTimestamp() {
        return timestamp;
    }
}
