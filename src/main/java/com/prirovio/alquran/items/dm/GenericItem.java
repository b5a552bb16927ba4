package com.prirovio.alquran.items.dm;

import java.io.Serializable;

/**
 * A download message: its key (the sura code), the display name, and a flag (cancel for a
 * request, fatal for an error).
 */
public class GenericItem implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String key;
    protected String name;
    protected boolean flag;

    public GenericItem(String key, String name) {
        this(key, name, false);
    }

    public GenericItem(String key, String name, boolean flag) {
        this.key = key;
        this.name = name;
        this.flag = flag;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isCancel() {
        return flag;
    }
}
