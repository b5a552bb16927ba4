package com.prirovio.alquran.bookmarkoffline;

import com.google.gson.annotations.SerializedName;

/**
 * One last-read position. The JSON names are the ones the sync's import reads back.
 */
public class LastReadItem {
	@SerializedName("id")
	private final int id;
	@SerializedName("sura")
	private final int sura;
	@SerializedName("aya")
	private final int aya;
	@SerializedName("date_timestamp")
	private final String timestamp;

	public LastReadItem(int id, int sura, int aya, long timestamp) {
		this.id = id;
		this.sura = sura;
		this.aya = aya;
		this.timestamp = String.valueOf(timestamp);
	}

	public int getSura() {
		return sura;
	}

	public int getAya() {
		return aya;
	}

	public long getTimestamp() {
		return Long.parseLong(timestamp);
	}
}
