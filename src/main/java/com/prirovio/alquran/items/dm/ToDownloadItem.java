/*
 * Describes one keyed item still to be fetched, with its source URL.
 */
package com.prirovio.alquran.items.dm;

public class ToDownloadItem extends GenericItem {
    private static final long serialVersionUID = 1L;
    private String url;

    /**
     * Private, so outside code reaches it only through create; the four-argument constructor, used
     * by createWithFlag, is public and also forwards the flag to GenericItem.
     */
    private ToDownloadItem(String key, String name, String url) {
        super(key, name);
        this.url = url;
    }

    public ToDownloadItem(String key, String name, String url, boolean flag) {
        super(key, name, flag);
        this.url = url;
    }

    public static ToDownloadItem create(String key, String name, String url) {
        return new ToDownloadItem(key, name, url);
    }

    public static ToDownloadItem createWithFlag(String key, String name, String url, boolean flag) {
        return new ToDownloadItem(key, name, url, flag);
    }

    public String getUrl() {
        return this.url;
    }
}
