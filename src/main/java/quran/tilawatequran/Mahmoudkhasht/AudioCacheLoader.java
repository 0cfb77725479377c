package quran.tilawatequran.Mahmoudkhasht;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

// Service that reads the app's private cache file FILENAME into a new cache map and puts it in
// AudioCacheService's maps; LOADED, FILE_NOT_FOUND or ERROR come back as local broadcasts, each
// with FILENAME and MERGE_AND_DELETE as they were asked.
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent != null ? intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME") : null;
        // With no filename, no broadcast is sent at all.
        if (filename == null || filename.length() == 0)
            return;
        File file = getFileStreamPath(filename);
        String action;
        if (!file.exists())
            action = "quran.tilawatequran.Mahmoudkhasht.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        else {
            try {
                // The map is handed over only after a full read; on an error nothing is put.
                AudioCacheService.putCacheMap(filename, read(file));
                action = "quran.tilawatequran.Mahmoudkhasht.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException x) {
                action = "quran.tilawatequran.Mahmoudkhasht.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent response = new Intent(action);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed back, false when absent; the receiver acts on it.
        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.MERGE_AND_DELETE", intent.getBooleanExtra("quran.tilawatequran.Mahmoudkhasht.extra.MERGE_AND_DELETE", false));
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }

    /**
     * A new map of the default capacity with the file's entries.
     */
    static AudioCacheMap read(File file) throws IOException
    {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            // Entries go into a new map, so it has today's default capacity. Merging trims, so a
            // saved map above that capacity loses its least recently used entries and their
            // downloaded files.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            map.merge((AudioCacheMap) in.readObject());
            return map;
        } catch (ClassNotFoundException | ClassCastException x) {
            throw new IOException(x);
        } finally {
            in.close();
        }
    }
}
