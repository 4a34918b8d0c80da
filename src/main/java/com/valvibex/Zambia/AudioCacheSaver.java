/*
 * Runs on its worker thread: looks up the map registered under FILENAME, writes it in full through
 * AudioCacheMap.write, and reports SAVED or ERROR by a local broadcast carrying the file name. A
 * name with no registered map is an error, and nothing is written. The two static helpers are
 * shared: AudioCacheUpdater writes its files with writeCacheFile, and both services show
 * foregroundNotification.
 */
package com.valvibex.Zambia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered for FILENAME to the app's private file of that name. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon, so it is
        // done at creation, before any intent is handled. Id 1 keeps this notification apart from
        // the updater's id 2.
        startForeground(1,foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.valvibex.Zambia.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        String result = "com.valvibex.Zambia.AudioCacheSaver.broadcast.SAVED";
        if (map == null)
            result = "com.valvibex.Zambia.AudioCacheSaver.broadcast.ERROR";
        else
        {
            try
            {
                writeCacheFile(this,filename,map);
            }
            catch (IOException e)
            {
                result = "com.valvibex.Zambia.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valvibex.Zambia.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Writes map to the app's private file filename, in the format AudioCacheMap.read takes.
     */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces any earlier content. map.write holds the map's lock for the whole
        // write, so entries cannot change partway through the file.
        try (OutputStream out = context.openFileOutput(filename,Context.MODE_PRIVATE))
        {
            map.write(out);
        }
    }

    /**
     * The notification of the services that write cache files in the foreground.
     */
    static Notification foregroundNotification(Context context)
    {
        // Uses the audio_cache channel, which the service's START action creates, as a test
        // checks; setOngoing keeps the user from swiping it away.
        return new NotificationCompat.Builder(context,"audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }
}
