package quran.tilawatequran.Mahmoudkhasht;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

// Service that writes the cache map held for FILENAME (AudioCacheService.getCacheMap) to the app's
// private file of that name; SAVED, CANCELLED (no map held) or ERROR come back as local broadcasts.
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A service started with startForegroundService must call startForeground soon, or the
        // system stops the app.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent != null ? intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME") : null;
        if (filename == null || filename.length() == 0)
            return;
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // With no map held, the file stays as it is.
        String action = "quran.tilawatequran.Mahmoudkhasht.AudioCacheSaver.broadcast.CANCELLED";
        if (map != null) {
            try {
                write(getFileStreamPath(filename), map);
                action = "quran.tilawatequran.Mahmoudkhasht.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException x) {
                action = "quran.tilawatequran.Mahmoudkhasht.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent response = new Intent(action);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME", filename);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(response);
        // Removes the notification; IntentService stops itself once its queue is empty.
        stopForeground(true);
    }

    /**
     * Writes the map to a new file first and then puts it in place, so a failed save leaves the
     * previous file whole. Each write has its own new file, since AudioCacheUpdater may write the
     * same cache file while a save of it runs.
     */
    static void write(File file, AudioCacheMap map) throws IOException
    {
        // The temp file sits in the same folder, so renameTo stays within one file system.
        File temp = File.createTempFile(file.getName() + "-save", ".tmp", file.getParentFile());
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
        try {
            // The setters hold this same monitor, so the map cannot change halfway through
            // serializing.
            synchronized (map) {
                out.writeObject(map);
            }
        } finally {
            out.close();
        }
        if (!temp.renameTo(file))
            throw new IOException("Unable to replace " + file);
    }

    /**
     * The small notification shown while the cache services run in the foreground.
     */
    static Notification buildNotification(android.content.Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }
}
