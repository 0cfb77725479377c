package quran.tilawatequran.Mahmoudkhasht;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON (signatures only): plays the episodes of a playlist with MediaPlayer.
public class AudioService extends Service
{
    public enum State
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    public int currentTrack = -1;
    public int playerType;
    public State playerState = State.Stopped;

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public int getPlayerType() { return playerType; }
    public void setPlayRequested(boolean requested) { }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStreaming() { return false; }
    public boolean isPlayingLocalFile() { return false; }
    public boolean isPlayerReady() { return false; }
    public int getDuration() { return 0; }
    public int getPosition() { return 0; }
    public void seekTo(int position) { }
    public State getState() { return playerState; }
    public AudioItem getPlayingItem() { return new AudioItem(); }
}
