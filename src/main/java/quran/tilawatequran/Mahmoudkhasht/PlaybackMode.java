package quran.tilawatequran.Mahmoudkhasht;

// How a remote episode is played: streamed, or downloaded into the audio cache and then played.
public enum PlaybackMode
{
    /**
     * Saved in preferences by name and read with valueOf, so renaming a constant breaks a saved
     * choice.
     */
    STREAM,
    DOWNLOAD_THEN_PLAY
}
