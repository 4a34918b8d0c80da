/*
 * Runs AudioCacheService against a real HTTP server on the loopback interface under Robolectric.
 * setUp starts the server, records every AudioCache broadcast, and creates and binds a new
 * service. Each test then drives the service through send, run or the API, and runs started
 * services with AudioCacheExample.runUntilIdle, or by hand where their order matters. Assertions
 * check files on disk, entry states, the recorded broadcasts and the foreground state.
 */
package com.valvibex.Zambia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    static final String EXTRA = AudioCacheExample.EXTRA;
    /**
     * Served for every path except .html ones and compared byte for byte with the downloaded file;
     * the server labels it audio/mpeg whatever it holds.
     */
    static final byte[] AUDIO = "ID3 not really audio, but bytes to compare".getBytes();

    Application app;
    HttpServer server;
    String base;
    /** Lets a transfer of /slow.mp3 go on past its first bytes. */
    final CountDownLatch slowGate = new CountDownLatch(1);
    /**
     * Broadcasts kept in the order the main looper delivered them.
     */
    final List<Intent> received = new ArrayList<>();
    final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    AudioCacheApi api;
    int startId;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // .html paths get an HTML body typed text/html, which the download rejects; /missing
            // paths get a 404.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes HttpServer send the /slow body chunked with no length, so the
            // reply can stall between its two writes until slowGate opens or 10 seconds pass.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/slow") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
                if (path.startsWith("/slow"))
                {
                    out.flush();
                    slowGate.await(10, TimeUnit.SECONDS);
                    out.write(body);
                }
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // CANCELLED is not in this filter, so received never holds one; the cancel test checks the
        // entry's state instead.
        IntentFilter filter = new IntentFilter();
        for (String result : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                                           "SAVED", "LOADED", "DELETED", "ERROR"})
            filter.addAction("com.valvibex.Zambia.AudioCache.broadcast." + result);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        startService();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
        slowGate.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (service.cache != null)
            controller.destroy();
        // registerCacheMap is static, so registrations outlive the service; the names used here
        // are reset for the next test.
        AudioCacheService.registerCacheMap("one", null);
        AudioCacheService.registerCacheMap("two", null);
    }

    void startService()
    {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // onBind is called directly; its ServiceBinder hands back the service itself, which one
        // test checks is the same object as api.
        api = (AudioCacheApi)((ServiceBinder<?>)service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /** Sends one action to the service as the host does, without running what it starts. */
    void send(String action, String extra, String value)
    {
        Intent intent = new Intent("com.valvibex.Zambia.AudioCache.action." + action);
        if (value != null)
            intent.putExtra(EXTRA + extra, value);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    void run(String action, String extra, String value) throws Exception
    {
        send(action, extra, value);
        // run sends the action and then finishes all started work; send alone lets a test act
        // between the start and the work.
        AudioCacheExample.runUntilIdle(app);
    }

    List<String> results(String result)
    {
        List<String> found = new ArrayList<>();
        for (Intent intent : received)
            if (intent.getAction().endsWith(".broadcast." + result))
                found.add(intent.getExtras().toString());
        return found;
    }

    @Test
    public void startCreatesChannelAndBindsTheService() throws Exception
    {
        // START creates the audio_cache channel that the foreground notifications use, and a fresh
        // service knows no URI.
        run("START", null, null);
        NotificationManager notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
        assertSame(service, api);
        assertFalse(api.isCached(base + "a.mp3"));
    }

    @Test
    public void downloadStoresTheServerBytesAndEndsTheForegroundNotification() throws Exception
    {
        List<CacheItem.CacheState> states = new ArrayList<>();
        // The listener sees each state change once and in order; the same three changes also
        // arrive as STATUS_CHANGE broadcasts.
        api.setStatusListener((fromURI, state) -> states.add(state));
        send("DOWNLOAD", "FROM_URI", base + "a.mp3");
        // The foreground notification is up as soon as the download is queued, before any service
        // runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        AudioCacheExample.runUntilIdle(app);

        String path = api.getFilePath(base + "a.mp3");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(api.isDownloaded(base + "a.mp3"));
        assertEquals(List.of(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING, CacheItem.CacheState.DOWNLOADED), states);
        assertEquals(3, results("STATUS_CHANGE").size());
        assertTrue(results("DOWNLOADED").get(0).contains(path));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        // A second request for a URI already downloaded answers ALREADY_IN_CACHE and leaves the
        // foreground stopped.
        run("DOWNLOAD", "FROM_URI", base + "a.mp3");
        assertEquals(1, results("ALREADY_IN_CACHE").size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void alreadyCachedAndOfflineDownloadsStartNoNotification() throws Exception
    {
        String uri = base + "cached.mp3";
        // Only the state is set, not the downloaded flag, and a file is then put at the entry's
        // path.
        api.setState(uri, CacheItem.CacheState.DOWNLOADED);
        new File(api.getCacheDirectory()).mkdirs();
        File file = new File(api.getFilePath(uri));
        Files.write(file.toPath(), AUDIO);
        assertTrue(api.queueDownload(uri));
        // The file is gone before the queue runs, yet ALREADY_IN_CACHE still arrives, so the check
        // was made inside queueDownload.
        file.delete();
        AudioCacheExample.runUntilIdle(app);
        assertEquals(1, results("ALREADY_IN_CACHE").size());

        // With no active network, queueDownload refuses at once: no notification and no started
        // service.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(api.queueDownload(base + "a.mp3"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void autoplaySendsItsIntentOnceDownloaded() throws Exception
    {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(api.startDownload(base + "a.mp3", false, true, play));
        // Nothing is sent before the services run; the PendingIntent's broadcast appears once the
        // download has completed.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        AudioCacheExample.runUntilIdle(app);
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void failedDownloadsEndInErrorWithNoFile() throws Exception
    {
        // page.html is rejected for its text/html type and missing.mp3 for its 404, and their
        // ERROR results are recorded in that order.
        run("DOWNLOAD", "FROM_URI", base + "page.html");
        run("DOWNLOAD", "FROM_URI", base + "missing.mp3");
        assertEquals(CacheItem.CacheState.ERROR, api.getItem(base + "page.html").state);
        assertEquals(CacheItem.CacheState.ERROR, api.getItem(base + "missing.mp3").state);
        assertTrue(results("ERROR").get(0).contains("text/html"));
        assertTrue(results("ERROR").get(1).contains("404"));
        assertFalse(new File(api.getFilePath(base + "page.html")).exists());
        assertFalse(new File(api.getFilePath(base + "page.html") + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void stoppedDownloaderCancelsAndLeavesNoFile() throws Exception
    {
        assertTrue(api.queueDownload(base + "slow.mp3"));
        // The downloader is built by hand and run on its own thread, so destroy, which sets its
        // stop flag, can come from this thread mid-transfer.
        Intent request = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        Thread transfer = new Thread(() -> downloader.get().onHandleIntent(request));
        transfer.start();
        // Gives the transfer time to receive the first write of /slow and block on its next read.
        Thread.sleep(300);
        downloader.destroy();
        // Opening the gate lets the blocked read return, so the loop sees the flag and ends with
        // CANCELLED.
        slowGate.countDown();
        transfer.join(10000);
        AudioCacheExample.runUntilIdle(app);
        assertEquals(CacheItem.CacheState.CANCELLED, api.getItem(base + "slow.mp3").state);
        assertFalse(new File(api.getFilePath(base + "slow.mp3")).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void saveWritesTheFileAndOnlyIfChangedSkipsAnUnchangedMap() throws Exception
    {
        api.setState(base + "a.mp3", CacheItem.CacheState.READY);
        run("SAVE_CACHE", "FILENAME", "one");
        assertEquals(1, results("SAVED").size());
        assertTrue(app.getFileStreamPath("one").exists());

        Intent intent = new Intent("com.valvibex.Zambia.AudioCache.action.SAVE_CACHE");
        intent.putExtra(EXTRA + "FILENAME", "one");
        intent.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED and no change since the last save, no saver is started.
        controller.withIntent(intent).startCommand(0, ++startId);
        assertNull(shadowOf(app).peekNextStartedService());

        // A change made after a save starts and before it is confirmed stays unsaved.
        send("SAVE_CACHE", "FILENAME", "one");
        Thread.sleep(5);
        api.setState(base + "b.mp3", CacheItem.CacheState.ERROR);
        AudioCacheExample.runUntilIdle(app);
        assertEquals(2, results("SAVED").size());
        // Because of that unsaved change, the same ONLY_IF_CHANGED request now starts a saver.
        controller.withIntent(intent).startCommand(0, ++startId);
        assertNotNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void destroyedServiceSavesAndANewOneLoadsTheEntriesBack() throws Exception
    {
        String uri = base + "a.mp3";
        // Loads one before that file exists; the rest of the test expects the entries set next to
        // end up in it once the service is destroyed.
        run("LOAD_CACHE", "FILENAME", "one");
        api.setDownloadedFlag(uri, true);
        api.setState(uri, CacheItem.CacheState.DOWNLOADED);
        controller.destroy();
        AudioCacheExample.runUntilIdle(app);
        // Clears the static registration, so the entries seen after the next load must come from
        // the saved file.
        AudioCacheService.registerCacheMap("one", null);

        startService();
        assertFalse(api.isCached(uri));
        run("LOAD_CACHE", "FILENAME", "one");
        assertTrue(results("LOADED").get(0).contains("one"));
        assertTrue(api.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, api.getItem(uri).state);
    }

    @Test
    public void loadOfAFileBeingSavedWaitsForTheSave() throws Exception
    {
        // Both actions are sent before anything runs: only the saver is started, and the load
        // waits until the save of the same file is done.
        send("SAVE_CACHE", "FILENAME", "one");
        send("LOAD_CACHE", "FILENAME", "one");
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertNull(shadowOf(app).peekNextStartedService());
        // Running the saver by hand releases the waiting load, which then loads exactly once.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent().destroy();
        AudioCacheExample.runUntilIdle(app);
        assertEquals(1, results("LOADED").size());
    }

    @Test
    public void mergeFoldsAFileIntoTheCurrentMapAndRetiresIt() throws Exception
    {
        String uri = base + "a.mp3";
        api.setDownloadedFlag(uri, true);
        run("SAVE_CACHE", "FILENAME", "one");
        // The missing file two ends in one ERROR broadcast, and the entry for a is no longer seen.
        run("LOAD_CACHE", "FILENAME", "two");
        assertEquals(1, results("ERROR").size());
        assertFalse(api.isCached(uri));

        // AudioCacheLoader is started directly with MERGE_AND_DELETE, as AudioCacheExample's MERGE
        // step does.
        Intent merge = new Intent(app, AudioCacheLoader.class);
        merge.putExtra(EXTRA + "FILENAME", "one");
        merge.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        app.startService(merge);
        AudioCacheExample.runUntilIdle(app);
        assertEquals(1, results("LOADED").size());
        // The entry for a comes back from file one, the file is removed, and a notfound_one
        // preference is set.
        assertTrue(api.isDownloaded(uri));
        assertFalse(app.getFileStreamPath("one").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_one", false));
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedByTheUpdater() throws Exception
    {
        String uri = base + "a.mp3";
        run("LOAD_CACHE", "FILENAME", "one");
        // The download is sent while one is current, and its FileDownloader intent is held back.
        send("DOWNLOAD", "FROM_URI", uri);
        Intent download = shadowOf(app).getNextStartedService();
        // two becomes current before the download runs, so its result belongs to a file that is no
        // longer current.
        run("LOAD_CACHE", "FILENAME", "two");
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent().destroy();
        AudioCacheExample.runUntilIdle(app);
        assertTrue(results("DOWNLOADED").get(0).contains(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The finished download is still broadcast, but the current map for two does not receive
        // it.
        assertFalse(api.isDownloaded(uri));

        // Reloading one from disk shows that the updater wrote the download into that file.
        AudioCacheService.registerCacheMap("one", null);
        run("LOAD_CACHE", "FILENAME", "one");
        assertTrue(api.isDownloaded(uri));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception
    {
        String uri = base + "a.mp3";
        run("DOWNLOAD", "FROM_URI", uri);
        String path = api.getFilePath(uri);
        // Deleting a downloaded URI removes its file and resets the entry to READY and not
        // downloaded; a URI with no entry cannot be deleted.
        run("DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        assertTrue(results("DELETED").get(0).contains(path));
        assertFalse(api.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.READY, api.getItem(uri).state);
        assertFalse(api.deleteFromCache(base + "unknown.mp3"));
    }
}
