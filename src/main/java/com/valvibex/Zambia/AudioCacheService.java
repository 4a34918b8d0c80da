/*
 * Runs a background service that keeps a map of audio items keyed by source URI, starts their
 * downloads, and has cache files loaded and saved by other services. Intents sent to
 * onStartCommand choose between save, load, download and delete. The worker services report back
 * through local broadcasts, which four inner receivers registered in onCreate handle, and the
 * results are relayed as the service's own local broadcasts. The shared state is the current map
 * and its filename, the loading, saving and queued filenames, and the pending-download set and
 * counter that keep the foreground notification up. Change and save timestamps decide whether the
 * current map is written out when the file switches, when the last download ends, and on destroy.
 */
package com.valvibex.Zambia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by delegating to the current map. When no map is set, each
 * accessor returns "", false or an empty item, and each setter does nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Static registry from cache filename to map, shared by every instance and created lazily by
     * registerCacheMap. Maps are published here under a filename so they can be found again with
     * findCacheMap by name alone.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;

    /**
     * Map for currentFilename. onCreate replaces null or the EMPTY instance with a fresh map, and
     * onDestroy sets it back to null.
     */
    AudioCacheMap cache = null;

    /**
     * Empty means no file is current. Save and load intents without a filename extra fall back to
     * this name.
     */
    String currentFilename = "";
    /**
     * Name of the load in flight, or "" when none. startLoad uses it to skip starting a second
     * load of the same file.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or "" when none. While set, a repeat save of that file is
     * skipped and a load of it is deferred through queuedFilename.
     */
    private String savingFilename;
    /**
     * A load held back because its file was being saved. It is started when that save reports
     * SAVED, CANCELLED or ERROR.
     */
    private String queuedFilename = "";

    /**
     * URIs whose download was started or reported as running and has not yet finished. It is set
     * back to null whenever it becomes empty, so readers check for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Raised once per download started with the foreground notification and lowered as each one
     * finishes. When it reaches zero or below, it is clamped to 0, the current map is saved if it
     * changed, and the notification is removed.
     */
    private int activeDownloadCount;

    /**
     * Wall-clock time of the last status change or load. The save is stamped with the start time,
     * so example: change at 100, save starts at 200, change at 250, save confirmed sets
     * lastSaveTime to 200, and 250 > 200 keeps the map unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    LocalBroadcastManager localBroadcastManager;

    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Sets up the notification channel and the current map, then registers each receiver only if
     * it is still null. A second onCreate on the same instance therefore does not register
     * duplicates.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                                                                              getString(R.string.audio_manager_notification_channel),
                                                                              NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Both a missing map and the shared EMPTY map are replaced, so the service owns a writable
        // map of the default size before any intent arrives.
        if ((cache == null)||(cache == AudioCacheMap.EMPTY))
            cache = new AudioCacheMap(defaultCacheSize(),mapListener);
        // Attaching the listener makes every status change in the map update lastChangeTime and go
        // out as a STATUS_CHANGE broadcast.
        cache.cacheListener = cacheListener;

        if (downloaderReceiver == null)
        {
            // Lists each FileDownloader result action that FileDownloaderReceiver branches on.
            IntentFilter filter = new IntentFilter("com.valvibex.Zambia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valvibex.Zambia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valvibex.Zambia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valvibex.Zambia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valvibex.Zambia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver,filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valvibex.Zambia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valvibex.Zambia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valvibex.Zambia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver,filter);
            // Marks that no save is running. Only a SAVED, CANCELLED or ERROR result whose
            // filename equals this field is acted on.
            savingFilename = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valvibex.Zambia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valvibex.Zambia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valvibex.Zambia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valvibex.Zambia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver,filter);
            // Marks that no load is running, so the first startLoad for any file goes ahead.
            loadingFilename = "";
        }

        if (updaterReceiver == null)
        {
            // Results from AudioCacheUpdater, which records downloads made for a cache file that
            // is not current.
            IntentFilter filter = new IntentFilter("com.valvibex.Zambia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valvibex.Zambia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valvibex.Zambia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver,filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each branch below matches one action string. Intents with any other action are ignored,
        // and the service is still left running until it is stopped.
        String action = intent.getAction();
        // Used only to bring the service up. onCreate has already prepared the map and receivers.
        if (action.equals("com.valvibex.Zambia.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if (action.equals("com.valvibex.Zambia.AudioCache.action.SAVE_CACHE"))
        {
            // If the extra is missing or empty, currentFilename is used instead. If that is also
            // empty, startSave drops the request.
            String filename = intent.getStringExtra("com.valvibex.Zambia.extra.FILENAME");
            if ((filename == null)||(filename.length() == 0))
            {
                if ((currentFilename != null)&&(currentFilename.length() > 0))
                    filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, nothing is written unless lastChangeTime is later than
            // lastSaveTime. Without it the map is saved unconditionally.
            boolean onlyIfChanged = intent.getBooleanExtra("com.valvibex.Zambia.extra.ONLY_IF_CHANGED",false);
            if (onlyIfChanged == false || hasUnsavedChanges())
                saveFile(filename);
        }
        else if (action.equals("com.valvibex.Zambia.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.valvibex.Zambia.extra.FILENAME");
            if ((filename == null)||(filename.length() == 0))
            {
                if ((currentFilename != null) && (currentFilename.length() > 0))
                    filename = currentFilename;
            }
            // Another file becomes current at once; unsaved changes of the file left are saved
            // first.
            if ((filename != null)&&(!filename.equals(currentFilename)))
            {
                // This must run before switchCache, while currentFilename and cache still point at
                // the file being left. Otherwise the old map's changes would be saved under the
                // new name.
                saveCurrentCache();
                // With reload false, a map already registered for the new name is adopted as is.
                // If no map is registered, a new empty one is created and its load is started.
                switchCache(filename,false);
            }
            // When switchCache has just started this load, loadingFilename already equals
            // filename, so this call does nothing. For a filename that is already current, it
            // reloads the file unless a load of it is in flight.
            startLoad(filename);
        }
        else if(action.equals("com.valvibex.Zambia.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if(action.equals("com.valvibex.Zambia.AudioCache.action.DOWNLOAD"))
        {
            // FROM_URI is the remote source and the key in the map. AUTOPLAY_INTENT is fired once
            // the file is on disk if AUTOPLAY is true.
            String fromURI = intent.getStringExtra("com.valvibex.Zambia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.valvibex.Zambia.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.valvibex.Zambia.extra.AUTOPLAY",false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valvibex.Zambia.extra.AUTOPLAY_INTENT");

            startDownload(fromURI,overwrite,autoplay,autoplayIntent);
        }
        else if(action.equals("com.valvibex.Zambia.AudioCache.action.DELETE"))
        {
            String fromURI = intent.getStringExtra("com.valvibex.Zambia.extra.FROM_URI");
            deleteFromCache(fromURI);
        }
        // The system does not recreate the service with a null intent after killing it. Work
        // resumes only when new intents arrive.
        return START_NOT_STICKY;
    }


    /**
     * Each call counts one more active download. All downloads share one notification id, so
     * repeated calls replace a single notification rather than adding more.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * Saves only when a status change or load came after the last confirmed save started.
     */
    private void saveCurrentCache()
    {
        if (hasUnsavedChanges())
            startSave(currentFilename, cache);
    }
    /**
     * Writes the current map under filename whether or not it has changed, unlike
     * saveCurrentCache.
     */
    final void saveFile(String filename)
    {
        startSave(filename,cache);
    }
    /**
     * Skips empty names, a null map, and a file already being saved. Only the filename travels in
     * the intent, so the map is published under that name in the static registry before the saver
     * starts.
     */
    private void startSave(String filename, AudioCacheMap cache)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if ((cache != null)&&(!filename.equals(savingFilename)))
            {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename,cache);

                saveIntent.putExtra("com.valvibex.Zambia.extra.FILENAME", filename);
                savingFilename = filename;
                // Becomes lastSaveTime if this save is confirmed, so changes made after this
                // moment still count as unsaved.
                saveStartTime = System.currentTimeMillis();
                // The saver is started as a foreground service, so it may be started while the app
                // is in the background on newer Android versions.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for filename unless it is empty, already loading, or currently being
     * saved. In the last case the load is remembered in queuedFilename until the save ends.
     */
    final void startLoad(String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            // A load of the file being saved waits until that save ends.
            if (filename.equals(savingFilename))
                queuedFilename = filename;
            else if (!filename.equals(loadingFilename))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);

                loadIntent.putExtra("com.valvibex.Zambia.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                // A queued load that is now running no longer needs to be replayed by the saver
                // receiver.
                if (filename.equals(queuedFilename))
                    queuedFilename = "";
            }
        }
    }
    /**
     * A null map removes the entry instead of storing it, because ConcurrentHashMap rejects null
     * values. Empty or null filenames are ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache)
    {
        if ((filename != null)&&(filename.length() > 0))
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cache != null)
                cacheMaps.put(filename,cache);
            else
                cacheMaps.remove(filename);
        }
    }
    /**
     * Returns null for an empty name, before any registration, or when no map is stored under the
     * name.
     */
    public static AudioCacheMap findCacheMap(String filename)
    {
        if ((filename != null)&&(filename.length() > 0))
        {
            if (cacheMaps != null)
                return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Makes filename current. If no map is registered for it, a new empty map is created,
     * registered and filled by starting a load. If one is registered, it is adopted and the
     * service's listeners are attached to it. With reload true and a different map in use, the map
     * in use is merged into it first.
     */
    final void switchCache(String filename, boolean reload)
    {
        AudioCacheMap newCache = findCacheMap(filename);

        if (newCache == null)
        {
            cache = new AudioCacheMap(defaultCacheSize(),mapListener);
            cache.cacheListener = cacheListener;
            registerCacheMap(filename,cache);

            startLoad(filename);
        }
        else
        {
            newCache.deleteCallback = mapListener;
            newCache.cacheListener = cacheListener;
            if ((reload == true)&&(cache != null)&&(newCache != cache))
                newCache.mergeFrom(cache);
            cache = newCache;
        }
        // Set last, so the map and the name are switched together as seen by later calls.
        currentFilename = filename;
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the save start counts as
     * saved.
     */
    private boolean hasUnsavedChanges()
    {
        return(lastChangeTime > lastSaveTime);
    }

    /**
     * ArraySet ignores a URI that is already present, so repeated DOWNLOADING broadcasts keep one
     * entry.
     */
    private void addPendingDownload(String fromURI)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromURI);
    }
    /**
     * False for a null URI or while the set is null, which is the state whenever no download is
     * pending.
     */
    final boolean isPendingDownload(String fromURI)
    {
        if ((pendingDownloads != null)&&(fromURI != null)&&(pendingDownloads.contains(fromURI)))
            return true;
        return false;
    }

    /**
     * Starts a download with no overwrite and no autoplay. It returns the same result as
     * startDownload.
     */
    public final boolean queueDownload(String fromURI)
    {
        return startDownload(fromURI,false,false,null);
    }

    /**
     * Built once and reused for every download, so each later update changes this shared builder
     * before build() is called.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Returns true if the URI is already pending, is cached with its file still on disk, or has
     * just had its download started. It returns false for a null map, an empty URI, or no
     * connectivity. A cached entry whose file is missing falls through and is downloaded again.
     */
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPendingDownload(fromURI))
            return true;

        if ((cache != null)&&(fromURI != null)&&(fromURI.length() > 0))
        {
            // Reusing the cached copy marks the item READY and sends ALREADY_IN_CACHE instead of
            // DOWNLOADED. No foreground notification is raised and nothing is counted.
            if ((overwrite == false)&&(cache.isCached(fromURI)))
            {
                String path = cache.getFilePath(fromURI);
                File file = new File(path);
                if (file.exists())
                {
                    cache.setState(fromURI, CacheItem.CacheState.READY);
                    broadcastAlreadyCached(fromURI,path);
                    return true;
                }
            }
            // Without a connection, nothing is queued and false is returned, so the item's state
            // is not changed.
            if (ConnectivityChecker.isConnected(this))
            {
                cache.setState(fromURI, CacheItem.CacheState.QUEUED);

                // The cache directory is created before the temp path is chosen, because the
                // downloader writes into it.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                String temp = cache.createTempPath(fromURI);
                cache.setTempPath(fromURI,temp);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.valvibex.Zambia.extra.FROM_URI", fromURI);
                // TO_PATH is the item's final path in the map. The temp path is only stored on the
                // item in the map.
                intent.putExtra("com.valvibex.Zambia.extra.TO_PATH", cache.getFilePath(fromURI));
                intent.putExtra("com.valvibex.Zambia.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.valvibex.Zambia.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads this same extra from the downloader's broadcasts to
                // tell whether a result belongs to the map that is current at that moment.
                intent.putExtra("com.valvibex.Zambia.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.valvibex.Zambia.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.valvibex.Zambia.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The overwrite argument only decides above whether the cached copy is reused. The
                // downloader receives false here in every case.
                intent.putExtra("com.valvibex.Zambia.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                // Responses of type text/html are listed as unacceptable for the download.
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.valvibex.Zambia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The service enters the foreground and counts the download before the downloader
                // is started, so the counter is already raised when its results come back.
                startForegroundNotification(notification);

                startService(intent);
                addPendingDownload(fromURI);
                return true;
            }
        }
        return false;
    }
    /**
     * Returns true once the URI is cached and the device is connected, even though the delete
     * result arrives later by broadcast. It returns false otherwise, and then no state is changed.
     */
    public final boolean deleteFromCache(final String fromURI)
    {
        if ((cache != null)&&(fromURI != null)&&(fromURI.length() > 0))
        {
            if (ConnectivityChecker.isConnected(this) && cache.isCached(fromURI))
            {
                final String path = cache.getFilePath(fromURI);
                if ((path != null)&&(path.length() > 0))
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        // FileDeleter runs the delete and calls back with its outcome. On success
                        // the downloaded flag is cleared, the item goes back to READY and DELETED
                        // is sent. On failure an error carrying the path is sent.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener(){
                            @Override
                            public void onResult(boolean result) {
                                if (result)
                                {
                                    cache.setDownloadedFlag(fromURI,false);
                                    cache.setState(fromURI, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromURI, path);
                                }
                                else
                                {
                                    broadcastErrorMessage(fromURI,getString(R.string.unable_to_delete_file,path));
                                }

                            }
                        });
                        deleter.execute(path);
                    }
                    else
                    {
                        // The file is already gone, so only the map is brought in line. No DELETED
                        // broadcast is sent from here.
                        cache.setDownloadedFlag(fromURI,false);
                        cache.setState(fromURI, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only one listener is kept, and setting a new one replaces the old. cacheListener forwards
     * every status change of the current map to it.
     */
    public final void setStatusListener(AudioCacheApi.StatusListener listener)
    {
        statusListener = listener;
    }

    public final String getCacheDirectory()
    {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    /**
     * Falls back to CacheItem.empty() when no map is set, so callers receive an item object rather
     * than null from this method.
     */
    public final CacheItem getItem(String fromURI)
    {
        if (cache != null)
            return cache.getItem(fromURI);
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String fromURI)
    {
        if (cache != null)
            return cache.isDownloaded(fromURI);
        return false;
    }
    public final boolean isCached(String fromURI)
    {
        if (cache != null)
            return cache.isCached(fromURI);
        return false;
    }

    public final void setDownloadedFlag(String fromURI, boolean setFlag)
    {
        if (cache != null)
            cache.setDownloadedFlag(fromURI,setFlag);
    }

    /**
     * Passes the value through to the map's own setProgress2 when a map is set, and does nothing
     * otherwise.
     */
    public final void setProgress2(String fromURI, int progress)
    {
        if (cache != null)
            cache.setProgress2(fromURI,progress);
    }

    public final void setState(String fromURI, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setState(fromURI,state);
    }

    public final void setProgress(String fromURI, int percent, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setProgress(fromURI,percent,state);
    }

    public final String getFilePath(String fromURI)
    {
        if (cache != null)
            return cache.getFilePath(fromURI);
        return "";
    }

    public final String getTempPath(String fromURI)
    {
        if (cache != null)
            return cache.getTempPath(fromURI);
        return "";
    }

    /**
     * Finishes the bookkeeping for the save named in savingFilename. Results for any other
     * filename are ignored. Each outcome clears savingFilename and then starts a load that was
     * queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.valvibex.Zambia.AudioCacheSaver.broadcast.SAVED".equals(intentAction))
            {
                String filename = intent.getStringExtra("com.valvibex.Zambia.extra.FILENAME");
                if ((filename != null)&&(filename.equals(savingFilename)))
                {
                    // Stamped with the time the save started, so changes made while it ran stay
                    // unsaved.
                    lastSaveTime = saveStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.valvibex.Zambia.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.valvibex.Zambia.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared before the queued load starts, because startLoad would otherwise see
                    // the file still being saved and queue it again.
                    savingFilename = "";
                    if ((queuedFilename != null)&&(queuedFilename.length() > 0))
                    {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.valvibex.Zambia.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction))
            {
                String filename = intent.getStringExtra("com.valvibex.Zambia.extra.FILENAME");
                if ((filename != null)&&(filename.equals(savingFilename)))
                {
                    // A cancelled save leaves lastSaveTime as it was, so the map's changes still
                    // count as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null)&&(queuedFilename.length() > 0))
                    {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.valvibex.Zambia.AudioCacheSaver.broadcast.ERROR".equals(intentAction))
            {
                String filename = intent.getStringExtra("com.valvibex.Zambia.extra.FILENAME");
                if ((filename != null)&&(filename.equals(savingFilename)))
                {
                    // The error is relayed without naming the file, because broadcastError sends
                    // an empty FILE extra.
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null)&&(queuedFilename.length() > 0))
                    {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A normal LOADED for the current file installs the loaded map. A
     * LOADED with MERGE_AND_DELETE folds another file into the current one. CANCELLED and the
     * failure results clear loadingFilename when they match it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.valvibex.Zambia.AudioCacheLoader.broadcast.LOADED".equals(intentAction))
            {
                String filename = intent.getStringExtra("com.valvibex.Zambia.extra.FILENAME");
                if ((filename != null)&&(filename.length() > 0))
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.valvibex.Zambia.extra.MERGE_AND_DELETE",false);
                    // Example: current file "a", loaded "b". The map registered for "b" receives
                    // the entries of "a"'s map through mergeFrom and becomes current. It is
                    // registered under "a", the stored file "b" is deleted and flagged notfound_b,
                    // and "b" is dropped from the registry.
                    if (mergeAndDelete)
                    {
                        boolean loaded = false;
                        // This path applies only to a file other than the current one. A merge
                        // result for the current file does nothing.
                        if ((filename != null)&&(filename.length() > 0)&&(!filename.equals(currentFilename)))
                        {
                            AudioCacheMap newCache = findCacheMap(filename);
                            if (newCache != null)
                            {
                                newCache.deleteCallback = mapListener;
                                newCache.cacheListener = cacheListener;
                                if ((newCache != cache)&&(cache != null))
                                    newCache.mergeFrom(cache);
                                cache = newCache;
                                // The merged map is registered under the current filename, so
                                // later saves of "a" find it by that name.
                                registerCacheMap(currentFilename, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is not used.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener(){
                                        @Override
                                        public void onResult(boolean result) {
                                            // NO-OP
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null)&&(filename.length() > 0)&&(cacheMaps != null))
                                    cacheMaps.remove(filename);
                                loaded = true;
                            }
                        }
                        if (loaded)
                        {
                            // Marks the merged map as changed, so the next saveCurrentCache writes
                            // it under the current filename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // With reload true, the map the registry holds for this name is adopted,
                        // and the map in use is merged into it when the two differ. Status changes
                        // made while loading are kept that way.
                        switchCache(filename,true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        // Counting the load as a change makes the next saveCurrentCache write the
                        // loaded and merged map back.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.valvibex.Zambia.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction))
            {
                String filename = intent.getStringExtra("com.valvibex.Zambia.extra.FILENAME");
                if ((filename != null)&&(filename.equals(loadingFilename)))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.valvibex.Zambia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction))
            {
                String filename = intent.getStringExtra("com.valvibex.Zambia.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.valvibex.Zambia.extra.MERGE_AND_DELETE",false);
                // For a merge request, a missing file is only flagged in preferences, and no error
                // is broadcast.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this,filename);
                else
                {
                    if ((filename != null) && (filename.equals(loadingFilename)))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.valvibex.Zambia.AudioCacheLoader.broadcast.ERROR".equals(intentAction))
            {
                String filename = intent.getStringExtra("com.valvibex.Zambia.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.valvibex.Zambia.extra.MERGE_AND_DELETE",false);
                // Errors from a merge request are not reported. Only the load named in
                // loadingFilename produces an ERROR broadcast.
                if (mergeAndDelete == false)
                {
                    if ((filename != null) && (filename.equals(loadingFilename)))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Stores the flag under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null)&&(filename.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_"+filename,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Set as deleteCallback on every map this service adopts. It turns the map's own delete
     * results into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback(){
        @Override
        public void onDeleted(String fromURI, String path, boolean result)
        {
            if (result)
                broadcastDeleted(fromURI, path);
            else
                broadcastErrorMessage(fromURI,getString(R.string.unable_to_delete_file,path));
        }
    };


    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file that is not
     * current. For a URI still pending, each outcome releases its pending entry and its share of
     * the foreground counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.valvibex.Zambia.AudioCacheUpdater.broadcast.SAVED".equals(intentAction))
            {
                String fromURI = intent.getStringExtra("com.valvibex.Zambia.extra.KEY");
                if ((fromURI != null)&&(fromURI.length() > 0))
                {
                    String toPath = intent.getStringExtra("com.valvibex.Zambia.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.valvibex.Zambia.extra.AUTOPLAY",false);
                    // A PendingIntent canceled by its owner is skipped silently, and the download
                    // is still reported.
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.valvibex.Zambia.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // The return below stops a pending download from being reported twice. For a
                    // pending URI, DOWNLOADED is sent once along with the counter release.
                    if (isPendingDownload(fromURI))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromURI, toPath);

                        activeDownloadCount--;
                        // When the last active download ends, the map is saved if it changed, and
                        // the notification is removed together with foreground state.
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                        return;
                    }

                    // Not pending here, so only the broadcast is sent, and the counter is left
                    // alone.
                    broadcastDownloaded(fromURI, toPath);
                }
            }
            else if ("com.valvibex.Zambia.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction))
            {
                String fromURI = intent.getStringExtra("com.valvibex.Zambia.extra.KEY");

                if ((fromURI != null)&&(fromURI.length() > 0))
                {
                    // Cancelled and failed updates send no broadcast. They only release the
                    // download's pending entry and counter share.
                    if (isPendingDownload(fromURI))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.valvibex.Zambia.AudioCacheUpdater.broadcast.ERROR".equals(intentAction))
            {
                String fromURI = intent.getStringExtra("com.valvibex.Zambia.extra.KEY");
                if ((fromURI != null) && (fromURI.length() > 0))
                {
                    if (isPendingDownload(fromURI))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs for every status change in the current map. It marks the map unsaved, sends
     * STATUS_CHANGE, and then notifies the listener set through setStatusListener, if any.
     */
    private AudioCacheMap.StatusListener cacheListener = new AudioCacheMap.StatusListener(){
        @Override
        public void onStatusChanged(String fromURI, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromURI, state);
            if (statusListener != null)
                statusListener.onStatusChanged(fromURI,state);
        }
    };

    /**
     * Handles FileDownloader broadcasts. Each event is applied to the current map when the
     * download was started for the current file, or when the current map already marks the URI as
     * downloaded. A DOWNLOADED event for another file is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            String filename = intent.getStringExtra("com.valvibex.Zambia.extra.AUDIO_CACHE_FILENAME");
            // Compares against the name captured when the download started, so a file switch since
            // then makes the event count as foreign.
            boolean currentCache = ((filename != null)&&(filename.equals(currentFilename)));
            if ("com.valvibex.Zambia.FileDownloader.broadcast.DOWNLOADING".equals(intentAction))
            {
                String fromURI = intent.getStringExtra("com.valvibex.Zambia.extra.FROM_URI");
                if ((fromURI != null)&&(fromURI.length() > 0))
                {
                    if ((currentCache)||(cache.isDownloaded(fromURI)))
                    {
                        String path = intent.getStringExtra("com.valvibex.Zambia.extra.TO_PATH");
                        cache.setState(fromURI, CacheItem.CacheState.DOWNLOADING);
                        // Registers the URI as pending even when it was not started from this
                        // instance, so its end is later matched and counted down.
                        addPendingDownload(fromURI);
                        broadcastDownloading(fromURI,path);
                    }
                }
            }
            if ("com.valvibex.Zambia.FileDownloader.broadcast.DOWNLOADED".equals(intentAction))
            {
                String fromURI = intent.getStringExtra("com.valvibex.Zambia.extra.FROM_URI");
                if ((fromURI != null)&&(fromURI.length() > 0))
                {
                    if ((currentCache)||(cache.isDownloaded(fromURI)))
                    {
                        String toPath = intent.getStringExtra("com.valvibex.Zambia.extra.TO_PATH");

                        cache.setDownloadedFlag(fromURI, true);
                        cache.setState(fromURI, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.valvibex.Zambia.extra.AUTOPLAY",false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valvibex.Zambia.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI is removed from pendingDownloads, since removing it
                        // first would make isPendingDownload false.
                        boolean stopForeground = currentCache||isPendingDownload(fromURI);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromURI, toPath);

                        if (stopForeground)
                        {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is recorded there by
                    // AudioCacheUpdater. Its result comes back through AudioCacheUpdaterReceiver.
                    if (!currentCache)
                    {
                        // the download belongs to another cache file, let the updater record it there
                        final String toPath = intent.getStringExtra("com.valvibex.Zambia.extra.TO_PATH");
                        if ((filename != null)&&(!filename.isEmpty())&&
                            (fromURI != null)&&(!fromURI.isEmpty())&&
                            (toPath != null)&&(!toPath.isEmpty()))
                        {
                            Intent updateIntent = new Intent("com.valvibex.Zambia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, such as AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied, and then the file, key and path the
                                // updater reads are set explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.valvibex.Zambia.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.valvibex.Zambia.extra.KEY", fromURI);
                            updateIntent.putExtra("com.valvibex.Zambia.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.valvibex.Zambia.FileDownloader.broadcast.PROGRESS".equals(intentAction))
            {
                String fromURI = intent.getStringExtra("com.valvibex.Zambia.extra.FROM_URI");
                if ((fromURI != null)&&(fromURI.length() > 0))
                {
                    if ((currentCache)||(cache.isDownloaded(fromURI)))
                    {
                        long progressBytes = intent.getLongExtra("com.valvibex.Zambia.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.valvibex.Zambia.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.valvibex.Zambia.extra.TO_PATH");

                        String displayName = "";
                        if (path != null)
                        {
                            // The name shown is the text after the last '/' or, failing that, the
                            // last '\'. Example: "/data/audio/song.mp3" shows "song.mp3", and a
                            // path with neither separator is shown whole.
                            int startIndex = path.lastIndexOf('/');
                            if (startIndex < 0)
                                startIndex = path.lastIndexOf('\\');
                            if (startIndex >= 0)
                                displayName = path.substring(startIndex + 1);
                            else
                                displayName = path;
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)totalBytes,(int)progressBytes,false)
                                .build();

                        // Uses the same id as startForeground, so this updates the existing
                        // foreground notification instead of posting a new one.
                        notificationManager.notify(R.id.audio_download_notification,notification);
                    }
                }
            }
            else if ("com.valvibex.Zambia.FileDownloader.broadcast.CANCELLED".equals(intentAction))
            {
                String fromURI = intent.getStringExtra("com.valvibex.Zambia.extra.FROM_URI");
                if ((fromURI != null)&&(fromURI.length() > 0))
                {
                    if ((currentCache)||(cache.isDownloaded(fromURI)))
                    {
                        cache.setState(fromURI, CacheItem.CacheState.CANCELLED);
                        // The count is lowered only for downloads this instance tracks, either
                        // through the current file or the pending set.
                        if (currentCache||isPendingDownload(fromURI))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.valvibex.Zambia.FileDownloader.broadcast.ERROR".equals(intentAction))
            {
                String fromURI = intent.getStringExtra("com.valvibex.Zambia.extra.FROM_URI");
                if ((fromURI != null)&&(fromURI.length() > 0))
                {
                    if ((currentCache)||(cache.isDownloaded(fromURI)))
                    {
                        cache.setState(fromURI, CacheItem.CacheState.ERROR);
                        // A non-empty message from the downloader is sent in the FILE extra.
                        // Without one, the generic error with an empty FILE extra is sent.
                        String message = intent.getStringExtra("com.valvibex.Zambia.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.valvibex.Zambia.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.valvibex.Zambia.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                            broadcastError();

                        if (currentCache||isPendingDownload(fromURI))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public AudioCacheService()
    {
        super();
    }

    @Override
    public void onLowMemory()
    {
        // Only the superclass behaviour runs. No cache data is released on low memory.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters every receiver first, so no late result changes state during teardown. It then
     * saves the current map if it changed and detaches the map from this instance.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are gone, so the SAVED result of this save is not received by
        // this instance and lastSaveTime is not updated.
        saveCurrentCache();

        if (cache != null)
        {
            // The map can stay in the static registry after the service is destroyed. Clearing its
            // listeners stops it from calling back into this instance.
            cache.cacheListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Hands out a ServiceBinder wrapping this instance, so bound clients can reach the
     * AudioCacheApi methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // called when a client binds to the service

        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks Android to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // called when a client unbinds from the service

        return true;
    }

    /**
     * Reports a download as running, with its source URI and target path.
     */
    final void broadcastDownloading(String fromURI, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvibex.Zambia.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvibex.Zambia.extra.FROM_URI", fromURI);
        intent.putExtra("com.valvibex.Zambia.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvibex.Zambia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvibex.Zambia.extra.FROM_URI", fromURI);
        intent.putExtra("com.valvibex.Zambia.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk.
     */
    private void broadcastAlreadyCached(String fromURI, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvibex.Zambia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvibex.Zambia.extra.FROM_URI", fromURI);
        intent.putExtra("com.valvibex.Zambia.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valvibex.Zambia.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valvibex.Zambia.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valvibex.Zambia.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valvibex.Zambia.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromURI, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvibex.Zambia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvibex.Zambia.extra.FROM_URI", fromURI);
        intent.putExtra("com.valvibex.Zambia.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is an empty string, which distinguishes this generic error from the error
     * carrying a downloader message.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valvibex.Zambia.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valvibex.Zambia.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Puts the message in ERROR_MESSAGE and the URI in FILE. The downloader-error path instead
     * puts its message in FILE.
     */
    final void broadcastErrorMessage(String fromURI, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvibex.Zambia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvibex.Zambia.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.valvibex.Zambia.extra.FILE", fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the state's enum constant name as a string under STATUS, and the URI under FILE.
     */
    private void broadcastStatusChange(String fromURI, CacheItem.CacheState state)
    {
        Intent intent = new Intent();
        intent.setAction("com.valvibex.Zambia.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valvibex.Zambia.extra.STATUS", state.name());
        intent.putExtra("com.valvibex.Zambia.extra.FILE", fromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Passed as the first constructor argument to each new AudioCacheMap, both in onCreate and in
     * switchCache.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }
}
