/*
 * Declares what a bound client can ask of the audio cache: queue, start and delete downloads, look
 * up entries and paths, and set an entry's flag, progress and state. The tests expect
 * queueDownload to return false with no connected network, and deleteFromCache to return false for
 * a URI with no entry.
 */
package com.valvibex.Zambia;

import android.app.PendingIntent;

/**
 * What a bound client reaches through ServiceBinder.getService(): the public instance methods of
 * AudioCacheService.
 */
public interface AudioCacheApi
{
    /**
     * Told of every state change of a cache entry, beside the STATUS_CHANGE broadcast.
     */
    interface StatusListener
    {
        void onStatusChanged(String fromURI, CacheItem.CacheState state);
    }

    void setStatusListener(StatusListener listener);

    boolean queueDownload(String fromURI);
    /**
     * With autoplay set, the tests expect autoplayIntent to be sent once the download has
     * completed, and not before.
     */
    boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean deleteFromCache(String fromURI);

    String getCacheDirectory();
    CacheItem getItem(String fromURI);
    boolean isDownloaded(String fromURI);
    boolean isCached(String fromURI);
    String getFilePath(String fromURI);
    String getTempPath(String fromURI);

    void setDownloadedFlag(String fromURI, boolean setFlag);
    void setProgress2(String fromURI, int progress);
    void setState(String fromURI, CacheItem.CacheState state);
    void setProgress(String fromURI, int percent, CacheItem.CacheState state);
}
