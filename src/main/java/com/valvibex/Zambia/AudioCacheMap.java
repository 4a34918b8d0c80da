/*
 * Keeps cache entries in an access-ordered LinkedHashMap whose eviction hook deletes a dropped
 * entry's downloaded file, derives each URI's file paths, and converts the map to and from text.
 * Every setter creates the entry on first touch through obtainItem, so a setter can also evict.
 * setProgress decides under the lock whether the state changed and calls the listener after
 * releasing it. read and write are the two halves of the saved format, and mergeFrom folds one map
 * into another.
 */
package com.valvibex.Zambia;

import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries keyed by download URI, least recently used first. Past its capacity the least
 * recently used entry is dropped and its downloaded file deleted. Worker threads read and fill
 * maps while the service changes them, so every access holds the map's lock; the status
 * listener is called after it is released, the delete callback while it is held.
 *
 * The saver, loader and updater share one plain file format: a line per entry, least recently
 * used first, holding URI, downloaded flag, state, percent, progress2 and temp path, separated
 * by tabs.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleted(String fromURI, String path, boolean result);
    }

    public interface StatusListener extends AudioCacheApi.StatusListener
    {
    }

    /**
     * Stands for no map; it is only compared against.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0,null);

    /**
     * Volatile because they are set and read on different threads; each use copies the field to a
     * local, so the null check and the call see the same object.
     */
    public volatile StatusListener cacheListener;
    public volatile DeleteCallback deleteCallback;

    private final int capacity;
    private final LinkedHashMap<String,CacheItem> items;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback)
    {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        // The true argument selects access order: get and put move an entry to the end, so the
        // first entry is the least recently used; containsKey and iteration do not reorder.
        items = new LinkedHashMap<String,CacheItem>(16,0.75f,true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest)
            {
                // LinkedHashMap calls this after each new key is inserted. With capacity 2, adding
                // a third URI makes size 3, so the eldest entry is removed here and true is
                // returned.
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                String fromURI = eldest.getKey();
                File file = new File(getFilePath(fromURI));
                // Only an entry marked downloaded whose file exists gets a delete and a callback;
                // an entry that never finished is dropped without either. result is false when
                // File.delete fails.
                if (eldest.getValue().downloaded && file.exists())
                {
                    boolean result = file.delete();
                    DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null)
                        callback.onDeleted(fromURI,file.getPath(),result);
                }
                return true;
            }
        };
    }

    /**
     * Returns the entry, or CacheItem.empty() when the URI has none.
     */
    public synchronized CacheItem getItem(String fromURI)
    {
        CacheItem item = items.get(fromURI);
        // empty() builds a new object each time, so a caller changing it touches no entry.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Callers hold the map's lock.
     */
    private CacheItem obtainItem(String fromURI)
    {
        CacheItem item = items.get(fromURI);
        if (item == null)
        {
            item = new CacheItem();
            items.put(fromURI,item);
        }
        return item;
    }

    public synchronized boolean isCached(String fromURI)
    {
        return items.containsKey(fromURI);
    }

    public synchronized boolean isDownloaded(String fromURI)
    {
        CacheItem item = items.get(fromURI);
        return ((item != null)&&(item.downloaded));
    }

    public synchronized void setDownloadedFlag(String fromURI, boolean setFlag)
    {
        obtainItem(fromURI).downloaded = setFlag;
    }

    public void setState(String fromURI, CacheItem.CacheState state)
    {
        setProgress(fromURI,-1,state);
    }

    /**
     * A negative percent leaves the stored one as it is.
     */
    public void setProgress(String fromURI, int percent, CacheItem.CacheState state)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = obtainItem(fromURI);
            if (percent >= 0)
                item.percent = percent;
            // A new entry starts READY, so setState(uri, READY) on an unknown URI adds it without
            // telling the listener; two threads setting the same state report it once, and the
            // listener may call back into this map because the lock is already released.
            changed = (item.state != state);
            item.state = state;
        }
        StatusListener listener = cacheListener;
        if ((changed)&&(listener != null))
            listener.onStatusChanged(fromURI,state);
    }

    public synchronized void setProgress2(String fromURI, int progress)
    {
        obtainItem(fromURI).progress2 = progress;
    }

    public String getDirectory()
    {
        // Android points java.io.tmpdir at the app's own cache directory.
        return new File(System.getProperty("java.io.tmpdir"),"audio_cache").getPath();
    }

    /**
     * One file name per URI, keeping the URI's extension so players can tell the type.
     */
    public String getFilePath(String fromURI)
    {
        // nameUUIDFromBytes is deterministic, so one URI always gives the same name and none of
        // its characters reach the file system: a URI ending in a.mp3 becomes <uuid>.mp3 under
        // audio_cache, and one with no extension gets the bare UUID.
        String name = UUID.nameUUIDFromBytes(fromURI.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromURI);
        if ((extension != null)&&(extension.length() > 0))
            name = name + "." + extension;
        return new File(getDirectory(),name).getPath();
    }

    public String createTempPath(String fromURI)
    {
        return getFilePath(fromURI) + ".part";
    }

    public synchronized void setTempPath(String fromURI, String tempPath)
    {
        obtainItem(fromURI).tempPath = tempPath;
    }

    public synchronized String getTempPath(String fromURI)
    {
        CacheItem item = items.get(fromURI);
        return (item != null) ? item.tempPath : "";
    }

    /**
     * The other map's entries replace this map's entries for the same URIs.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        List<Map.Entry<String,CacheItem>> entries;
        // The other map is copied and its lock released before this lock is taken, so no thread
        // holds both. The CacheItem objects themselves are shared between the maps, and each put
        // may evict here.
        synchronized (other)
        {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this)
        {
            for (Map.Entry<String,CacheItem> entry : entries)
                items.put(entry.getKey(),entry.getValue());
        }
    }

    public synchronized void write(OutputStream out) throws IOException
    {
        // Flushed but not closed, so out stays the caller's to close.
        Writer writer = new BufferedWriter(new OutputStreamWriter(out,StandardCharsets.UTF_8));
        for (Map.Entry<String,CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.downloaded + "\t" + item.state.name() + "\t" +
                         item.percent + "\t" + item.progress2 + "\t" + item.tempPath + "\n");
        }
        writer.flush();
    }

    /**
     * Adds the entries of a stream in the write format. A malformed line throws IOException.
     */
    public void read(InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null)
        {
            // The limit -1 keeps a trailing empty field, so an entry with an empty temp path still
            // splits into 6 fields, not 5.
            String[] fields = line.split("\t",-1);
            CacheItem item = new CacheItem();
            try
            {
                // NumberFormatException and valueOf's error for an unknown state name are both
                // IllegalArgumentExceptions; parseBoolean never throws and reads anything but
                // true, in any case, as false.
                if (fields.length != 6)
                    throw new IllegalArgumentException("expected 6 fields");
                item.downloaded = Boolean.parseBoolean(fields[1]);
                item.state = CacheItem.CacheState.valueOf(fields[2]);
                item.percent = Integer.parseInt(fields[3]);
                item.progress2 = Integer.parseInt(fields[4]);
                item.tempPath = fields[5];
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException("Malformed cache entry: " + line,e);
            }
            // Lines are added one by one, so a later malformed line leaves the earlier ones in the
            // map, and a URI given twice keeps its later line.
            synchronized (this)
            {
                items.put(fields[0],item);
            }
        }
    }
}
