package quran.tilawatequran.Mahmoudkhasht;

import java.util.ArrayList;
import java.util.List;

// The episodes of one podcast in feed order, with the track the player is on and its state.
public class Playlist
{
    public AudioService.State playbackState = AudioService.State.Stopped;
    // The screen that owns the playlist; a screen adopts a playlist from the player by these.
    public String ownerClassName;
    public String ownerTag;

    private final List<AudioItem> items;
    /**
     * -1 until a track is chosen; getCurrentItem is then null.
     */
    private int currentIndex = -1;

    public Playlist(String ownerClassName, String ownerTag, List<AudioItem> items)
    {
        this.ownerClassName = ownerClassName;
        this.ownerTag = ownerTag;
        // A copy, so later changes to the caller's list don't reach the playlist.
        this.items = new ArrayList<AudioItem>(items);
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index)
    {
        return hasItem(index) ? items.get(index) : null;
    }

    public boolean hasItem(int index)
    {
        return index >= 0 && index < items.size();
    }

    public int size()
    {
        return items.size();
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // Not checked against the size; an index out of range makes getCurrentItem null.
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * The same podcast with the same episodes, whichever instance holds them.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        if (other == this)
            return true;
        // String.valueOf makes two null tags equal. Only the tag and the items are compared: owner
        // class, current index and playback state are not.
        if (other == null || other.size() != size() || !String.valueOf(ownerTag).equals(String.valueOf(other.ownerTag)))
            return false;
        for (int i = 0; i < size(); i++) {
            if (!getItem(i).isSameItem(other.getItem(i)))
                return false;
        }
        return true;
    }
}
