/*
 * Marks one URI as downloaded in a named cache file. It uses the map registered under that name
 * when there is one; otherwise it reads the file, or starts from an empty map if the file is
 * missing, and then writes the whole file back. On success the result broadcast copies the
 * request's extras; on failure it carries only KEY.
 */
package com.valvibex.Zambia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not current: marks KEY downloaded in the
 * map registered for AUDIO_CACHE_FILENAME, or in that file read afresh, and writes the file.
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Id 2 keeps this notification apart from the saver's id 1.
        startForeground(2,AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.valvibex.Zambia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valvibex.Zambia.extra.KEY");
        Intent broadcastIntent = new Intent("com.valvibex.Zambia.AudioCacheUpdater.broadcast.SAVED");
        broadcastIntent.putExtras(intent);
        try
        {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            // A map read here is written back but never registered.
            if (map == null)
            {
                try
                {
                    map = AudioCacheLoader.readCacheFile(this,filename);
                }
                catch (FileNotFoundException e)
                {
                    // No such file yet: the download is recorded in an empty map.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(),null);
                }
            }
            // Both are set: the flag is what isDownloaded reads, the state is what getItem
            // reports. A freshly read map has no listener, so setState tells no one.
            map.setDownloadedFlag(key,true);
            map.setState(key,CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeCacheFile(this,filename,map);
        }
        catch (IOException e)
        {
            broadcastIntent = new Intent("com.valvibex.Zambia.AudioCacheUpdater.broadcast.ERROR");
            broadcastIntent.putExtra("com.valvibex.Zambia.extra.KEY", key);
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
