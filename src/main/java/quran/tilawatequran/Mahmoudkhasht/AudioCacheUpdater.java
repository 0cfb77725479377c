package quran.tilawatequran.Mahmoudkhasht;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

// Service that records a finished download in a cache file that is not the current one:
// SET_DOWNLOADED marks KEY downloaded at PATH in AUDIO_CACHE_FILENAME and saves that file.
// SAVED (with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT), CANCELLED or ERROR come back as local
// broadcasts.
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Must go to the foreground soon after startForegroundService.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action returns with no broadcast.
        if (intent == null || !"quran.tilawatequran.Mahmoudkhasht.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.KEY");
        String path = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.PATH");
        // Stays CANCELLED when the filename, key or path is missing or empty.
        Intent response = new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCacheUpdater.broadcast.CANCELLED");
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                // The map held in memory for the file is updated when there is one, so that it
                // agrees with the file.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                File file = getFileStreamPath(filename);
                if (map == null)
                    map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                // Path and completed are set before the status, so a status listener already sees
                // the whole entry.
                map.setFilePath(key, path);
                map.setCompleted(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(file, map);
                response.setAction("quran.tilawatequran.Mahmoudkhasht.AudioCacheUpdater.broadcast.SAVED");
                response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.PATH", path);
                response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY", intent.getBooleanExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY", false));
                // AUTOPLAY and AUTOPLAY_INTENT are only passed back, and only with SAVED.
                response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY_INTENT", (android.app.PendingIntent) intent.getParcelableExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY_INTENT"));
            } catch (IOException x) {
                response.setAction("quran.tilawatequran.Mahmoudkhasht.AudioCacheUpdater.broadcast.ERROR");
            }
        }
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY goes with every outcome, so the receiver can tell which download is meant. It may be
        // null.
        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.KEY", key);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(response);
        stopForeground(true);
    }
}
