package quran.tilawatequran.Mahmoudkhasht;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// The audio cache: one CacheItem per episode URI, kept in least recently used order. Past its
// capacity the least recently used entries are dropped and their downloaded files deleted.
// The map is saved and loaded as a serialized object; the listeners are not saved.
public class AudioCacheMap implements Serializable
{
    /**
     * Capacity 0, so every entry put in it is dropped at once and it stays empty.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Transient: a loaded map has neither listener until one is set again.
     */
    public transient AudioCacheManager.StatusListener statusListener;
    public transient DeleteListener deleteListener;

    private final int capacity;
    // Access order, so the eldest entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key)
    {
        return key != null && items.containsKey(key);
    }

    /**
     * A key that is not in the cache gives an empty item.
     */
    public synchronized CacheItem getItem(String key)
    {
        // A get on the access-ordered map marks the key most recently used, so reads also change
        // which entry trim drops next.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    /**
     * Creates the entry when it is missing. A null or empty key is ignored. The listener is called
     * outside the lock, and only when the status changed.
     */
    public void setStatus(String key, CacheItem.Status status)
    {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null)
                return;
            changed = item.status != status;
            item.status = status;
        }
        // Trim runs outside the lock, since it deletes files and calls the delete listener.
        trim();
        if (changed && statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized int getProgress(String key)
    {
        return getItem(key).progress;
    }

    public void setProgress(String key, int progress)
    {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null)
                return;
            item.progress = progress;
        }
        trim();
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status)
    {
        // Two separate locked steps: a reader in between sees the new progress with the old
        // status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setCompleted(String key, boolean completed)
    {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null)
                return;
            item.completed = completed;
        }
        trim();
    }

    public synchronized boolean isDownloaded(String key)
    {
        return getItem(key).completed;
    }

    public synchronized String getFilePath(String key)
    {
        return getItem(key).filePath;
    }

    public void setFilePath(String key, String path)
    {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null)
                return;
            // A null path is kept as "", which getKey and trim treat as no file.
            item.filePath = path != null ? path : "";
        }
        trim();
    }

    /**
     * The key whose downloaded file is at the path, or "" when there is none.
     */
    public synchronized String getKey(String path)
    {
        if (path != null && path.length() > 0) {
            // A linear scan over all entries.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (path.equals(entry.getValue().filePath))
                    return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The download folder on external storage.
     */
    public String getDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /**
     * A path in the download folder named after the URI's last segment that no file and no other
     * entry uses yet: "001.mp3", then "001-1.mp3", "001-2.mp3" and so on. The path the URI's own
     * entry holds is kept, so a download again replaces its earlier copy.
     */
    public synchronized String createFilePath(String uri)
    {
        String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        if (name == null || name.length() == 0)
            name = "audio";
        int dot = name.lastIndexOf('.');
        // With dot > 0, a name such as ".mp3" is all base: its next try is ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File dir = new File(getDirectory());
        File file = new File(dir, name);
        // Ends at the first path no other entry holds and no file of another uses. getKey
        // re-enters the monitor already held here, which Java allows.
        for (int i = 1; isTaken(file.getAbsolutePath(), uri); i++)
            file = new File(dir, base + "-" + i + extension);
        return file.getAbsolutePath();
    }

    private boolean isTaken(String path, String uri)
    {
        String key = getKey(path);
        // A path held by an entry is taken only for another URI, whether or not its file exists. A
        // path no entry holds is taken when a file is there.
        return key.length() > 0 ? !key.equals(uri) : new File(path).exists();
    }

    /**
     * Copies the other map's entries into this one; where both hold a key, the other's entry wins.
     */
    public void merge(AudioCacheMap other)
    {
        // Merging into itself would change items while iterating it and throw
        // ConcurrentModificationException.
        if (other == null || other == this)
            return;
        synchronized (this) {
            synchronized (other) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem from = entry.getValue();
                    // Copies, so the two maps share no CacheItem. Entries go in the other's access
                    // order, so its most recent stay most recent here.
                    CacheItem item = new CacheItem();
                    item.status = from.status;
                    item.progress = from.progress;
                    item.filePath = from.filePath;
                    item.completed = from.completed;
                    items.put(entry.getKey(), item);
                }
            }
        }
        trim();
    }

    private CacheItem obtain(String key)
    {
        // Null or empty keys create no entry; the setters then return without effect.
        if (key == null || key.length() == 0)
            return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops the least recently used entries past the capacity; each downloaded file is deleted and
     * the delete listener told.
     */
    private void trim()
    {
        // Each eldest entry is removed under the lock; its file is deleted outside it. The
        // listener is told only when a file existed. With capacity 2 and a third key added, one
        // entry goes.
        while (true) {
            String key;
            CacheItem item;
            synchronized (this) {
                if (items.size() <= capacity)
                    return;
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = eldest.next();
                key = entry.getKey();
                item = entry.getValue();
                eldest.remove();
            }
            if (item.filePath != null && item.filePath.length() > 0) {
                File file = new File(item.filePath);
                if (file.exists()) {
                    boolean success = file.delete();
                    if (deleteListener != null)
                        deleteListener.onDeleted(key, item.filePath, success);
                }
            }
        }
    }
}
