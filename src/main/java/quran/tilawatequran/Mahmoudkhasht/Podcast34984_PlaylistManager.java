package quran.tilawatequran.Mahmoudkhasht;

// Holds the podcast's playlist once the podcast screen has loaded the feed.
public final class Podcast34984_PlaylistManager
{
    /**
     * Static, so it lasts for the process and is null again in a new one.
     */
    private static Playlist playlist;

    /**
     * Null until the feed is loaded.
     */
    public static Playlist getPlaylist()
    {
        return playlist;
    }

    public static void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
    }
}
