/*
 * Runs requests one at a time on the IntentService worker thread, while onStartCommand, on the
 * main thread, records each request's URI in active and handles a cancel at once by adding the URI
 * to cancelled. The worker checks cancelled before connecting and after every read, and streams
 * the response into TO_PATH. When a request ends it clears both sets for its URI. Each outcome
 * (CANCELLED, DOWNLOADING, PROGRESS, DOWNLOADED or ERROR) goes out as a local broadcast carrying a
 * copy of the request's extras.
 */
package quran.tilawatequran.Mahmoudkhasht;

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
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service that downloads one file per request, FROM_URI to TO_PATH, and reports its progress as
// local broadcasts. FileDownloader.action.CANCEL stops the download of a URI, running or queued.
public class FileDownloader extends IntentService
{
    // URIs whose downloads are queued or running, and those of them that were cancelled.
    private final Set<String> active = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Both sets are concurrent because the main thread writes them in onStartCommand while the
     * worker reads and clears them.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A cancel is handled here, not queued, so that it reaches the download that is running; one
     * for a download that has ended is dropped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String fromUri = intent != null ? intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI") : null;
        if (intent != null && "quran.tilawatequran.Mahmoudkhasht.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Marking only an active URI keeps a late cancel from stopping the next request for
            // the same URI.
            if (fromUri != null && active.contains(fromUri))
                cancelled.add(fromUri);
            // Not passed to super, so the cancel never joins the worker's queue.
            return START_NOT_STICKY;
        }
        // Added before queueing, so a cancel that arrives while the request waits is still
        // recorded.
        if (fromUri != null)
            active.add(fromUri);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI");
        String toPath = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.TO_PATH");
        if (fromUri == null)
            return;
        try {
            // With an empty URI or no target path, nothing is broadcast.
            if (fromUri.length() > 0 && toPath != null && toPath.length() > 0)
                download(intent, fromUri, toPath);
        } finally {
            // Cleared even when download threw or was skipped, so a leftover cancel can't carry
            // over to a later request.
            active.remove(fromUri);
            cancelled.remove(fromUri);
        }
    }

    private void download(Intent intent, String fromUri, String toPath)
    {
        // A request cancelled while queued is reported without opening a connection.
        if (cancelled.remove(fromUri)) {
            broadcast("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        broadcast("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.DOWNLOADING", intent);
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            // Any code but 200, e.g. 404, becomes an IOException whose text starts "HTTP 404", and
            // the catch reports it as ERROR.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("quran.tilawatequran.Mahmoudkhasht.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Drops the parameters: "text/html; charset=utf-8" becomes "text/html", which is
                // then compared case-insensitively with each refused type.
                String mimeType = type.split(";")[0].trim();
                for (String refused : unacceptable) {
                    if (refused.equalsIgnoreCase(mimeType))
                        throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // This is -1 when the server sends no length, and broadcastProgress then reports 0.
            long total = connection.getContentLengthLong();
            long received = 0;
            long lastProgress = 0;
            File dir = file.getParentFile();
            // If the folder can't be made, the FileOutputStream below throws and the catch reports
            // ERROR.
            if (dir != null)
                dir.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked once per read, so a cancel takes effect only when the next chunk of
                    // up to 16384 bytes arrives; the partial file is then deleted.
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        file.delete();
                        broadcast("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    // At most four progress broadcasts a second.
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always broadcasts; later
                    // broadcasts are at least 250 ms apart.
                    if (now - lastProgress >= 250) {
                        lastProgress = now;
                        broadcastProgress(intent, received, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Sends a last exact count, since the final chunks may have fallen inside a 250 ms
            // gap.
            broadcastProgress(intent, received, total);
            broadcast("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException | RuntimeException x) {
            // Any failure, including a non-HTTP URI whose cast throws, deletes the partial file
            // before ERROR goes out.
            file.delete();
            Intent response = response("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.ERROR", intent);
            String message = x.getMessage();
            // An exception without a message falls back to toString, which gives at least its
            // class name.
            response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.ERROR_MESSAGE", message != null && message.length() > 0 ? message : x.toString());
            android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(response);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Each broadcast carries the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
     * AUTOPLAY and AUTOPLAY_INTENT.
     */
    private Intent response(String action, Intent request)
    {
        // With this category, only receivers whose filter includes CATEGORY_DEFAULT match.
        Intent response = new Intent(action);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell requests apart by the copied extras, such as FROM_URI.
        if (request.getExtras() != null)
            response.putExtras(request.getExtras());
        return response;
    }

    private void broadcast(String action, Intent request)
    {
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(response(action, request));
    }

    private void broadcastProgress(Intent request, long received, long total)
    {
        Intent response = response("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.PROGRESS", request);
        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.PROGRESS_BYTES", received);
        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.TOTAL_BYTES", total > 0 ? total : 0);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
