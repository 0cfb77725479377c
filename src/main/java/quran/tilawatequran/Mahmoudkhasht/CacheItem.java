/*
 * Serializable cache record for one episode, whose Status constants each carry a string resource
 * for their display label.
 */
package quran.tilawatequran.Mahmoudkhasht;

import android.content.Context;

import java.io.Serializable;

// One entry of the audio cache: the status, saved play position and downloaded file of an episode.
public class CacheItem implements Serializable
{
    public enum Status
    {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelResId;

        Status(int labelResId)
        {
            this.labelResId = labelResId;
        }

        /**
         * Looks the label up through the given context on every call, so it follows that context's
         * resources and locale.
         */
        public String getLabel(Context context)
        {
            return context.getString(labelResId);
        }
    }

    public Status status = Status.NONE;
    // Saved play position in milliseconds.
    public int progress;
    /**
     * Starts as an empty string, not null, until a downloaded file's path is set.
     */
    public String filePath = "";
    public boolean completed;

    /**
     * A new instance on each call, with status NONE, progress 0, an empty path and completed
     * false.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
