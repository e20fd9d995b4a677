/*
 * Cancel requests are recorded in onStartCommand on the main thread, before the IntentService
 * queues anything. onHandleIntent then runs each download on the single worker thread and checks
 * that record before connecting and after every chunk read. A request counts as cancelled when its
 * uri has a cancel time at or after the request's own timestamp. An I/O failure, or a cancel seen
 * during the transfer, deletes the file at the target path.
 */
package com.mivorio.dev844351.app978841;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri over HTTP to the path it is given, one request at a time, and reports through
 * local broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR (with ERROR_MESSAGE). A CANCEL request is taken at once, outside the queue,
 * and stops every download of its uri that was asked for before it.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.mivorio.dev844351.app978841.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivorio.dev844351.app978841.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev844351.app978841.extra.";
    /**
     * Latest cancel time per uri, written on the main thread and read on the worker thread, hence
     * a concurrent map; entries are never removed, so a cancel keeps covering older requests of
     * its uri.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (key != null) {
                // A cancel without a timestamp is stored as Long.MAX_VALUE, which is at or after
                // every request time, so it stops all requests of that uri, later ones included.
                cancelTimes.put(key, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, Long.MAX_VALUE));
            }
        }
        // The cancel intent is still queued; onHandleIntent drops it without work.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String key, long requestTime) {
        Long cancelTime = cancelTimes.get(key);
        // For example, a cancel at 1000 stops requests stamped 900 or 1000 but not one stamped
        // 1100.
        return cancelTime != null && cancelTime >= requestTime;
    }

    private Intent result(Intent request, String result) {
        Intent i = new Intent(BROADCAST + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        return i;
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String key = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // A request without a timestamp counts as 0, so any recorded cancel of its uri stops it.
        long requestTime = request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        if (isCancelled(key, requestTime)) {
            send(result(request, "CANCELLED"));
            return;
        }
        send(result(request, "DOWNLOADING"));
        // A file already at the path counts as downloaded, with no connection made, unless
        // EXTRA_OVERWRITE is true.
        if (file.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            send(result(request, "DOWNLOADED"));
            return;
        }

        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Non-2xx statuses take the same catch as network errors, which deletes the file and
            // sends ERROR.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // Prefix match, so an entry text/html also rejects text/html; charset=utf-8.
                    if (type.startsWith(mimeType)) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                }
            }
            // An unknown length (-1) is reported as TOTAL_BYTES 0.
            long total = Math.max(connection.getContentLengthLong(), 0);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked once per chunk of up to 16384 bytes; the chunk just read is dropped
                    // unwritten when a cancel is seen.
                    if (isCancelled(key, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.uptimeMillis();
                    // reported starts at 0, so the first chunk is reported at once; after that
                    // PROGRESS goes at most every 500 ms, and the final count may go unsent before
                    // DOWNLOADED.
                    if (now - reported >= 500) {
                        reported = now;
                        Intent progress = result(request, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
        } catch (IOException e) {
            file.delete();
            Intent error = result(request, "ERROR");
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            send(error);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (cancelled) {
            // The partial file is removed so a later request without overwrite does not pass the
            // exists check as already downloaded.
            file.delete();
            send(result(request, "CANCELLED"));
        } else {
            send(result(request, "DOWNLOADED"));
        }
    }
}
