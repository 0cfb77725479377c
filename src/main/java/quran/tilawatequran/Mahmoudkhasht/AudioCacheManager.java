package quran.tilawatequran.Mahmoudkhasht;

// What the audio cache tells about an episode, by its URI.
public interface AudioCacheManager
{
    /**
     * The key is the episode's URI.
     */
    int getProgress(String key);

    CacheItem.Status getStatus(String key);

    /**
     * Told only when a status really changes.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
