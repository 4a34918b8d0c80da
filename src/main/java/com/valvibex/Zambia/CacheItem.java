/*
 * Holds one cache entry's mutable fields; a new entry starts READY, not downloaded, with zero
 * progress and an empty temp path.
 */
package com.valvibex.Zambia;

/**
 * One entry of an AudioCacheMap. The map guards every change to it.
 */
public class CacheItem
{
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheState state = CacheState.READY;
    public boolean downloaded;
    public int percent;
    public int progress2;
    public String tempPath = "";

    /**
     * Stands for a URI that has no entry.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
