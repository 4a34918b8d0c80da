/*
 * Checks AudioCacheMap directly under Robolectric, which supplies MimeTypeMap and the temp
 * directory. One test covers eviction of the least recently used entry together with its file; the
 * other covers refusal of a cache line with an unknown state.
 */
package com.valvibex.Zambia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    @Test
    public void pastItsCapacityTheLeastRecentlyUsedEntryGoesWithItsFile() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // The callback records URI, path and delete result as one string for comparison.
        AudioCacheMap map = new AudioCacheMap(2, (fromURI, path, result) -> deleted.add(fromURI + " " + path + " " + result));
        // nanoTime gives a URI, and so a file path, that no earlier run has used.
        String first = "http://127.0.0.1/first-" + System.nanoTime() + ".mp3";
        File file = new File(map.getFilePath(first));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        map.setDownloadedFlag(first, true);
        map.setState("http://127.0.0.1/second.mp3", CacheItem.CacheState.READY);
        // The third entry makes size 3, past capacity 2, evicting first; it was downloaded and has
        // a file, so the file is deleted and reported with true.
        map.setState("http://127.0.0.1/third.mp3", CacheItem.CacheState.READY);

        assertEquals(List.of(first + " " + file.getPath() + " true"), deleted);
        assertFalse(file.exists());
        assertFalse(map.isCached(first));

        // getItem moves second to the end, so adding fourth evicts third instead.
        map.getItem("http://127.0.0.1/second.mp3");
        map.setState("http://127.0.0.1/fourth.mp3", CacheItem.CacheState.READY);
        assertTrue(map.isCached("http://127.0.0.1/second.mp3"));
        assertFalse(map.isCached("http://127.0.0.1/third.mp3"));
    }

    @Test
    public void malformedCacheFileIsRefused()
    {
        AudioCacheMap map = new AudioCacheMap(4, null);
        try
        {
            // PLAYING is not a CacheState, so valueOf fails on the only line and nothing is added.
            map.read(new ByteArrayInputStream("http://127.0.0.1/a.mp3\ttrue\tPLAYING\t0\t0\t\n".getBytes()));
            fail();
        }
        catch (IOException e)
        {
            assertFalse(map.isCached("http://127.0.0.1/a.mp3"));
        }
    }
}
