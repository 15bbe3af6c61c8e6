/*
 * A plain, mutable record of one key's download state, serialized inside AudioCacheMap's HashMap;
 * copy gives an independent snapshot.
 */
package com.fenvirel.raisadriana;

import java.io.Serializable;

/**
 * One cached audio file. AudioCacheMap changes the fields and saves the items with Java
 * serialization.
 */
public class CacheItem implements Serializable {
    /**
     * Kept fixed so that saved files stay readable after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    public enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public String path = "";
    public Status status = Status.READY;
    public boolean keep;
    /**
     * Holds whatever setProgress stores, e.g. 40 in the tests; nothing here bounds it.
     */
    public int progress;

    /**
     * The item of an unknown key: no path, READY, not kept.
     */
    static public CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.status = status;
        item.keep = keep;
        item.progress = progress;
        return item;
    }
}
