/*
 * Downloads one URL per start intent on the IntentService worker thread and streams the HTTP body
 * into the target file in 8 KB chunks. It checks the target file, the response code and the
 * content type before writing anything, sends throttled PROGRESS broadcasts while copying, and
 * deletes the partial file on cancel or failure. The stopped flag, set by onDestroy on the main
 * thread, is polled between chunks. Every broadcast carries a copy of the start intent.
 */
package com.ixrolio.com;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR
 * as local broadcasts that carry the start intent's extras.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "com.example.app.FileDownloader.broadcast.";
    /**
     * Progress broadcasts are at least this far apart. The first chunk always sends one, because
     * lastProgress starts at 0.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Volatile because onDestroy writes it on the main thread while the copy loop reads it on the
     * worker.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // stopService ends a transfer that is still running.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.example.app.extra.TO_PATH"));
        // Without OVERWRITE, an existing file is kept and ERROR is sent before any network access.
        if (file.exists() && !intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false)) {
            broadcastError(intent, "File exists: " + file);
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            // A malformed URI throws MalformedURLException, an IOException, so it ends in the
            // catch below, which deletes the target path, including a file that existed before
            // when OVERWRITE was set.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code other than 200, 206 included, reports ERROR and returns; the finally block
            // still disconnects.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Parameters are cut off and the type is lower-cased, so text/html; charset=UTF-8 is
            // looked up as text/html. A missing header becomes the empty string.
            type = (type != null) ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcastError(intent, "Unacceptable type: " + type);
                return;
            }
            // getContentLength gives -1 when the length is unknown, and progress broadcasts pass
            // that value through unchanged.
            long total = connection.getContentLength();
            long current = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // stopped is checked after each read, so a cancel takes effect at the next chunk
                // boundary, not during a blocking read.
                for (int n = in.read(buffer); n >= 0 && !stopped; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    current += n;
                    long now = System.currentTimeMillis();
                    // Example: after a broadcast at time t, chunks arriving at t+100 ms and t+300
                    // ms send the next broadcast only at t+300.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(intent, current, total);
                    }
                }
            }
            if (stopped) {
                // A cancel leaves a partially written file, which is removed before CANCELLED is
                // sent.
                file.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // A final progress is always sent. With an unknown length the total is set to the
            // bytes read, so a receiver sees 5000 of 5000 instead of 5000 of -1.
            broadcastProgress(intent, current, (total > 0) ? total : current);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent intent, long current, long total) {
        // Working on a copy keeps the start intent unchanged for the broadcasts that follow.
        Intent progress = new Intent(intent);
        progress.putExtra("com.example.app.extra.PROGRESS_BYTES", current);
        progress.putExtra("com.example.app.extra.TOTAL_BYTES", total);
        broadcast(progress, "PROGRESS");
    }

    private void broadcastError(Intent intent, String message) {
        Intent error = new Intent(intent);
        error.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        broadcast(error, "ERROR");
    }

    private void broadcast(Intent intent, String result) {
        AudioCacheSaver.sendResult(this, BROADCAST + result, intent);
    }
}
