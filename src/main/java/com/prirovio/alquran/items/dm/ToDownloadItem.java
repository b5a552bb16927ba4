package com.prirovio.alquran.items.dm;

public class ToDownloadItem extends GenericItem {
    private static final long serialVersionUID = 1L;
    private String url;

    /**
     * Private, so instances without the flag can only come from create.
     */
    private ToDownloadItem(String name, String description, String url) {
        super(name, description);
        this.url = url;
    }

    /**
     * The flag goes to GenericItem. This class stores only the url.
     */
    public ToDownloadItem(String name, String description, String url, boolean flag) {
        super(name, description, flag);
        this.url = url;
    }

    public static ToDownloadItem create(String name, String description, String url) {
        return new ToDownloadItem(name, description, url);
    }

    public static ToDownloadItem createWithFlag(String name, String description, String url, boolean flag) {
        return new ToDownloadItem(name, description, url, flag);
    }

    public String getUrl() {
        return this.url;
    }
}
