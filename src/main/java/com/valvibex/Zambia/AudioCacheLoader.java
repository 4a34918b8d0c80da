/*
 * Runs on the IntentService worker thread: reads one cache file into a fresh map, registers it
 * with AudioCacheService only on success, and reports the outcome by local broadcast. A missing
 * file and any other read failure get different actions, and neither registers anything. The
 * request's MERGE_AND_DELETE flag, false when absent, is copied into every result so the receiver
 * can decide what to do with the loaded map.
 */
package com.valvibex.Zambia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name. Every
 * result carries FILENAME and the MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.valvibex.Zambia.extra.FILENAME");
        String result = "com.valvibex.Zambia.AudioCacheLoader.broadcast.LOADED";
        try
        {
            AudioCacheService.registerCacheMap(filename,readCacheFile(this,filename));
        }
        catch (FileNotFoundException e)
        {
            result = "com.valvibex.Zambia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "com.valvibex.Zambia.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valvibex.Zambia.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.valvibex.Zambia.extra.MERGE_AND_DELETE",
                                 intent.getBooleanExtra("com.valvibex.Zambia.extra.MERGE_AND_DELETE",false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the app's private file filename into a new map of defaultCacheSize().
     */
    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(),null);
        try (InputStream in = context.openFileInput(filename))
        {
            map.read(in);
        }
        return map;
    }
}
