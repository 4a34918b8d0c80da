/*
 * Drives AudioCacheService by hand under Robolectric. A single service instance is created once,
 * each step becomes an intent passed to onStartCommand, and runUntilIdle then runs whatever the
 * service started until everything is quiet. The output is a log: a "> step" line per step, one
 * line per broadcast, and an ITEM line for each URI named by DOWNLOAD or DELETE. runUntilIdle is
 * static, so AudioCacheServiceTest reuses it.
 */
package com.valvibex.Zambia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: does Android's part for AudioCacheService. Creates and binds the service, sends each
 * step of -Dsteps ("DOWNLOAD http://127.0.0.1:8000/a.mp3; SAVE_CACHE songs"; MERGE file starts
 * AudioCacheLoader with MERGE_AND_DELETE), runs every service that the code starts, idles the
 * main looper until nothing more happens, prints each AudioCache broadcast and, at the end, each
 * URI's item through the bound AudioCacheApi.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
    /**
     * The prefix of every extra key; printing strips it, so a FILENAME extra shows as
     * FILENAME=songs.
     */
    static final String EXTRA = "com.valvibex.Zambia.extra.";

    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String result : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                                           "SAVED", "LOADED", "DELETED", "CANCELLED", "ERROR"})
            filter.addAction("com.valvibex.Zambia.AudioCache.broadcast." + result);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Each line holds the action suffix, then key=value for every extra.
                StringBuilder line = new StringBuilder(intent.getAction().replace("com.valvibex.Zambia.AudioCache.broadcast.", ""));
                for (String key : intent.getExtras().keySet())
                    line.append(' ').append(key.replace(EXTRA, "")).append('=').append(intent.getExtras().get(key));
                System.out.println(line);
            }
        }, filter);

        // create() runs onCreate only; binding calls onBind directly and unwraps the ServiceBinder
        // to reach the API.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();

        Set<String> uris = new LinkedHashSet<>();
        int startId = 0;
        // Steps are split on ";" and each step on its first run of whitespace: "SAVE_CACHE songs"
        // gives action SAVE_CACHE with FILENAME=songs. A blank step, as after a trailing ";", is
        // skipped, and without -Dsteps the only step is START.
        for (String step : System.getProperty("steps", "START").split(";"))
        {
            String[] words = step.trim().split("\\s+", 2);
            if (words[0].isEmpty())
                continue;
            String argument = (words.length > 1) ? words[1].trim() : "";
            System.out.println("> " + step.trim());
            // MERGE is not a service action: it starts AudioCacheLoader directly, naming a file to
            // fold into the current map.
            if (words[0].equals("MERGE"))
            {
                Intent intent = new Intent(app, AudioCacheLoader.class);
                intent.putExtra(EXTRA + "FILENAME", argument);
                intent.putExtra(EXTRA + "MERGE_AND_DELETE", true);
                app.startService(intent);
            }
            else
            {
                Intent intent = new Intent("com.valvibex.Zambia.AudioCache.action." + words[0]);
                if (words[0].equals("DOWNLOAD") || words[0].equals("DELETE"))
                {
                    intent.putExtra(EXTRA + "FROM_URI", argument);
                    uris.add(argument);
                }
                else
                    intent.putExtra(EXTRA + "FILENAME", argument);
                // Each start gets the next start id, as Android numbers them.
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            // Runs after every step, so a step's services and broadcasts all finish before the
            // next step is sent.
            runUntilIdle(app);
        }
        // Items are read at the end through the API, so they show the map that is current then;
        // URIs print in the order they were first used.
        for (String uri : uris)
        {
            CacheItem item = api.getItem(uri);
            System.out.println("ITEM " + uri + " cached=" + api.isCached(uri) + " state=" + item.state
                               + " downloaded=" + item.downloaded + " path=" + api.getFilePath(uri));
        }
    }

    /**
     * Runs each started service as Android would, AsyncTasks in line, and the main looper, until
     * none of them has anything left to do.
     */
    static void runUntilIdle(Application app) throws Exception
    {
        // AsyncTasks such as FileDeleter then run on the calling thread as soon as they are
        // executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        while (true)
        {
            // The looper is idled first, so posted work and queued local broadcasts are delivered,
            // and these may start further services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null)
                return;
            Class<?> serviceClass = Class.forName(started.getComponent().getClassName());
            // Each IntentService runs create, its one intent, then destroy on this thread; any
            // other started service is taken off the queue without being run.
            if (IntentService.class.isAssignableFrom(serviceClass))
                Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), started).create().handleIntent().destroy();
        }
    }
}
