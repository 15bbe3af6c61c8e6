/*
 * Streams one HTTP resource to a file on the worker thread and announces each stage by local
 * broadcast: DOWNLOADING once the response is accepted, PROGRESS after every chunk, then
 * DOWNLOADED, CANCELLED or ERROR. A status of 400 or above, or a listed MIME type, rejects the
 * response before anything is written. A partly written file is deleted on cancellation and on any
 * failure after writing began.
 */
package com.fenvirel.raisadriana;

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

/**
 * Fetches FROM_URI into TO_PATH. Every reply carries all the extras the download was started
 * with, so FileDownloaderReceiver can tell which cache file and autoplay it belongs to.
 */
public class FileDownloader extends IntentService {
    /**
     * Set on the main thread in onDestroy and read by the worker loop, hence volatile.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Stopping the service ends a transfer under way.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        String url = intent.getStringExtra("com.example.player.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.example.player.extra.TO_PATH"));
        // Tells the catch block whether this download opened the file; before that, a file already
        // at the path is left alone.
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER");
            // Optional; without it the connection sends its default Accept header.
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Sends the request; any 4xx or 5xx code becomes an IOException and so an ERROR
            // broadcast, e.g. with the message "HTTP 404 " followed by the URL.
            int code = connection.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " " + url);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters are dropped and the type is lower-cased before the lookup, e.g.
                // "Text/HTML; charset=UTF-8" becomes "text/html", so list entries must be lower
                // case.
                String mimeType = type.split(";")[0].trim().toLowerCase();
                if (unacceptable.contains(mimeType)) throw new IOException("Unacceptable type " + mimeType + " " + url);
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES, so
            // receivers computing a percentage must handle that case.
            long total = connection.getContentLengthLong();
            send(reply(intent, "com.example.player.FileDownloader.broadcast.DOWNLOADING"));
            // Opening the FileOutputStream creates or truncates the target; writing turns true
            // only after both streams are open.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                writing = true;
                byte[] buffer = new byte[8192];
                long bytes = 0;
                int count;
                // cancelled is checked before each read, so a stop takes effect after at most one
                // more chunk; if every read fills the buffer, a 20000-byte body reports 8192,
                // 16384, then 20000.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    Intent progress = reply(intent, "com.example.player.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.example.player.extra.PROGRESS_BYTES", bytes);
                    progress.putExtra("com.example.player.extra.TOTAL_BYTES", total);
                    send(progress);
                }
            }
            // The try-with-resources has already closed both streams, so the partial file can be
            // deleted.
            if (cancelled) {
                file.delete();
                send(reply(intent, "com.example.player.FileDownloader.broadcast.CANCELLED"));
            } else {
                send(reply(intent, "com.example.player.FileDownloader.broadcast.DOWNLOADED"));
            }
        } catch (IOException e) {
            if (writing) file.delete();
            Intent error = reply(intent, "com.example.player.FileDownloader.broadcast.ERROR");
            // ERROR_MESSAGE is null when the exception carries no message.
            error.putExtra("com.example.player.extra.ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            // Runs on every path, cancellation and errors included, releasing the connection.
            if (connection != null) connection.disconnect();
        }
    }

    private Intent reply(Intent intent, String action) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every reply, each PROGRESS one included, carries the full set of request extras.
        reply.putExtras(intent);
        return reply;
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
