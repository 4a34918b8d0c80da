/*
 * Runs one HTTP GET per intent on the IntentService worker: it checks the status and content type,
 * streams the body into TO_PATH plus .part, then renames that file into place. Progress,
 * cancellation and failure all go out as local broadcasts whose action ends in the result name and
 * whose extras copy the request's. The partial file is removed on every path that does not end in
 * DOWNLOADED, and the rename is the only way a file reaches TO_PATH.
 */
package com.valvibex.Zambia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into a temporary file beside TO_PATH and moves it there when complete. Every
 * broadcast carries the request's extras, so results can be routed by AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService
{
    /**
     * Set when the service is stopped; a transfer in progress ends with CANCELLED.
     */
    private volatile boolean stopped;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        // onDestroy runs on the main thread while onHandleIntent may still be reading on the
        // worker, which is why the flag is volatile; the copy loop checks it before each read.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromURI = intent.getStringExtra("com.valvibex.Zambia.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.valvibex.Zambia.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.valvibex.Zambia.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.valvibex.Zambia.extra.UNACCEPTABLE_MIME_TYPES");
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(fromURI).openConnection();
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int status = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404, becomes an IOException whose message
            // names the status and URI, and the ERROR broadcast carries that message.
            if ((status < 200)||(status > 299))
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " for " + fromURI);
            String contentType = connection.getContentType();
            if ((contentType != null)&&(unacceptableTypes != null))
            {
                // Only the media type is compared, lower-cased: text/html; charset=utf-8 becomes
                // text/html. A missing header or a missing list skips the check.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromURI);
            }
            // This is -1 when the server sends no length, as with a chunked reply, and it is
            // passed on unchanged.
            long totalBytes = connection.getContentLengthLong();
            // DOWNLOADING goes out only after the response has passed its checks, so a rejected
            // request reports ERROR alone.
            broadcast(intent,"DOWNLOADING");

            temp.getParentFile().mkdirs();
            long progressBytes = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                byte[] buffer = new byte[8192];
                int count;
                // A stop is seen only after a read returns, because read blocks until data or the
                // end of the stream arrives.
                while ((!stopped)&&((count = in.read(buffer)) != -1))
                {
                    out.write(buffer,0,count);
                    progressBytes += count;
                    // At most two progress reports a second.
                    if (System.currentTimeMillis() - lastProgressTime >= 500)
                    {
                        // lastProgressTime starts at 0, so the first chunk always produces a
                        // report.
                        lastProgressTime = System.currentTimeMillis();
                        Intent progressIntent = createBroadcast(intent,"PROGRESS");
                        progressIntent.putExtra("com.valvibex.Zambia.extra.PROGRESS_BYTES", progressBytes);
                        progressIntent.putExtra("com.valvibex.Zambia.extra.TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            }
            // A stopped transfer returns before the rename, so a partial body never reaches
            // TO_PATH; the finally block still disconnects.
            if (stopped)
            {
                temp.delete();
                broadcast(intent,"CANCELLED");
                return;
            }
            // renameTo reports failure only by returning false, so the failure is turned into an
            // IOException to share the error path.
            if (!temp.renameTo(new File(toPath)))
                throw new IOException("Unable to move " + temp + " to " + toPath);
            broadcast(intent,"DOWNLOADED");
        }
        catch (IOException e)
        {
            temp.delete();
            Intent errorIntent = createBroadcast(intent,"ERROR");
            errorIntent.putExtra("com.valvibex.Zambia.extra.ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent createBroadcast(Intent request, String result)
    {
        Intent broadcastIntent = new Intent("com.valvibex.Zambia.FileDownloader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies FROM_URI, TO_PATH and every other request extra, so a receiver can match the
        // result to its request.
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }

    private void broadcast(Intent request, String result)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(request,result));
    }
}
