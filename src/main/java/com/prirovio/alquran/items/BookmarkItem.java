package com.prirovio.alquran.items;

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

    /**
     * The second argument is stored as sura and the third as aya.
     */
    public BookmarkItem(int id, int index, int surahNum, long timeInMillis) {
        this.id = id;
        sura = index;
        aya = surahNum;
        timestamp = timeInMillis;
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

    public Long getTimestamp() {
        return timestamp;
    }
}
