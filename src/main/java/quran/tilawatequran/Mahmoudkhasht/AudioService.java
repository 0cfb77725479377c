/*
 * Plays a playlist's episodes through one MediaPlayer at a time. onStartCommand turns START, PLAY,
 * PAUSE and STOP intents into calls, play builds and prepares a new player for each track, and the
 * player's callbacks then start it, move on to the next track or stop. Every state change goes
 * through setState, which copies it into the playlist, records the playing item's status in the
 * bound AudioCacheService and broadcasts STATE_CHANGED. play does nothing until setPlaylist has
 * given a playlist that holds the track. The cache binding made in onCreate also decides whether a
 * remote item plays from a downloaded copy.
 */
package quran.tilawatequran.Mahmoudkhasht;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Service that plays the episodes of a playlist with MediaPlayer and tells the screens of its state by local broadcasts.
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum State
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Index into the playlist of the loaded track; -1 when none, as after setPlaylist gets a list
     * of other episodes.
     */
    public int currentTrack = -1;
    /**
     * Kept from the last START or PLAY intent that carries it and echoed in each STATE_CHANGED
     * broadcast.
     */
    public int playerType;
    public State playerState = State.Stopped;

    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    // The item the player holds; null when it holds none.
    private AudioItem playingItem;
    /**
     * True when the player reads a remote URI itself; it makes the cache status STREAMING rather
     * than PLAYING.
     */
    private boolean streaming;
    /**
     * Set only by onPrepared; duration, position and seeking wait for it.
     */
    private boolean prepared;
    /**
     * Milliseconds to seek to once the player is prepared; 0 starts from the beginning.
     */
    private int seekOnPrepared;

    // The audio cache tells whether a remote item has a downloaded copy.
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the cache service; until it connects, cacheService
            // is null and remote items stream.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent cacheIntent = new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        // BIND_AUTO_CREATE creates the cache service if it is not running; onDestroy unbinds it.
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("quran.tilawatequran.Mahmoudkhasht.audio.action.START"))
        {
            // START only takes the player type and plays nothing.
            playerType = intent.getIntExtra("quran.tilawatequran.Mahmoudkhasht.extra.PLAYER_TYPE", playerType);
        }
        else if (action.equals("quran.tilawatequran.Mahmoudkhasht.audio.action.PLAY"))
        {
            playerType = intent.getIntExtra("quran.tilawatequran.Mahmoudkhasht.extra.PLAYER_TYPE", playerType);
            int track = intent.getIntExtra("quran.tilawatequran.Mahmoudkhasht.extra.TRACK_INDEX", -1);
            // A PLAY without SEEK_TO starts the track from 0.
            int seekTo = intent.getIntExtra("quran.tilawatequran.Mahmoudkhasht.extra.SEEK_TO", 0);
            play(track, seekTo);
        }
        else if (action.equals("quran.tilawatequran.Mahmoudkhasht.audio.action.PAUSE"))
        {
            pause();
        }
        else if (action.equals("quran.tilawatequran.Mahmoudkhasht.audio.action.STOP"))
        {
            stopPlayback();
            // STOP ends the service as well as playback, while PAUSE keeps it running so a later
            // PLAY can resume.
            stopSelf();
        }
        // Not sticky: a killed service is not restarted unless intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track of the playlist from seekTo; the paused track resumes where it is instead.
     */
    private void play(int track, int seekTo)
    {
        if (playlist == null || !playlist.hasItem(track))
            return;
        AudioItem item = playlist.getItem(track);
        // The index and the URI must both match, so a different episode at the same index starts
        // afresh instead of resuming old audio.
        if (playerState == State.Paused && track == currentTrack && item.isSameItem(playingItem)) {
            player.start();
            setState(State.Playing);
            return;
        }

        // Every other case, including PLAY of the track that is playing, frees the old player and
        // starts the track anew.
        releasePlayer();
        currentTrack = track;
        playlist.setCurrentIndex(track);
        playingItem = item;
        // PLAY with SEEK_TO 30000 stores 30000 here; onPrepared seeks to 30 s before starting.
        seekOnPrepared = seekTo;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
        } catch (IOException e) {
            // A source that cannot be opened goes to fail, which stops playback and the service,
            // so prepareAsync is never reached.
            fail();
            return;
        }
        setState(State.Preparing);
        // prepareAsync returns at once; onPrepared or onError follows later.
        player.prepareAsync();
    }

    /**
     * An asset or local file plays from its file; a remote item from its downloaded copy if the
     * cache has one, else streamed from its URI.
     */
    private void setDataSource(AudioItem item) throws IOException
    {
        streaming = false;
        if (item.isAssetFile()) {
            AssetFileDescriptor asset = getAssets().openFd(item.uri.substring("file:///android_asset/".length()));
            player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            asset.close();
        } else if (item.isLocalFile()) {
            player.setDataSource(item.uri.startsWith("file://") ? item.uri.substring("file://".length()) : item.uri);
        } else if (cacheService != null && cacheService.isCached(item.uri)) {
            player.setDataSource(cacheService.getFilePath(item.uri));
        } else {
            streaming = true;
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        // The seek comes before start, so playback begins at that point.
        if (seekOnPrepared > 0)
            mp.seekTo(seekOnPrepared);
        mp.start();
        setState(State.Playing);
    }

    /**
     * Moves on to the next track of the playlist; after the last one it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // After track 2 ends, TRACK_CHANGED carries 3 and play(3, 0) starts it from the beginning;
        // past the last track the service stops.
        int next = currentTrack + 1;
        if (playlist != null && playlist.hasItem(next)) {
            Intent intent = new Intent("quran.tilawatequran.Mahmoudkhasht.broadcast.TRACK_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.TRACK_INDEX", next);
            localBroadcastManager.sendBroadcast(intent);
            play(next, 0);
        } else {
            stopPlayback();
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail()
    {
        stopPlayback();
        Intent intent = new Intent("quran.tilawatequran.Mahmoudkhasht.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
        stopSelf();
    }

    private void pause()
    {
        // A pause during Preparing is ignored, so the track still starts once it is prepared.
        if (playerState != State.Playing)
            return;
        player.pause();
        setState(State.Paused);
        broadcastPosition(player.getCurrentPosition());
    }

    private void stopPlayback()
    {
        // The status is set before releasePlayer clears playingItem, since the other order would
        // lose the URI.
        if (cacheService != null && playingItem != null)
            cacheService.setStatus(playingItem.uri, CacheItem.Status.STOPPED);
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so getPlayingItem gives an empty item after any
        // stop.
        playingItem = null;
        prepared = false;
        streaming = false;
    }

    private void setState(State state)
    {
        playerState = state;
        // The playlist keeps a copy of the state for whoever reads the playlist.
        if (playlist != null)
            playlist.playbackState = state;
        // The cache keeps the status of the item that plays; the screens show it.
        if (state == State.Playing && cacheService != null)
            cacheService.setStatus(playingItem.uri, streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        Intent intent = new Intent("quran.tilawatequran.Mahmoudkhasht.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.STATE", state.name());
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.PLAYER_TYPE", playerType);
        // CURRENT_ITEM comes from the playlist at currentTrack, not from playingItem, so it is
        // still filled after a stop has cleared playingItem.
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.CURRENT_ITEM", playlist != null ? playlist.getItem(currentTrack) : null);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position)
    {
        Intent intent = new Intent("quran.tilawatequran.Mahmoudkhasht.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reached only with an item held: pause requires Playing, and seekTo requires a prepared
        // player.
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILE", playingItem.uri);
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.SEEK_POSITION", position);
        localBroadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * A list with the same episodes takes over the current track and state; another list stops
     * what plays, since its track is not in that list.
     */
    public void setPlaylist(Playlist playlist)
    {
        // A null playlist also stops playback and clears the track.
        if (playlist == null || !playlist.isSamePlaylist(this.playlist)) {
            if (player != null)
                stopPlayback();
            currentTrack = -1;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // The list is given the current index and state, so a list with the same episodes
            // shows the track already loaded.
            playlist.setCurrentIndex(currentTrack);
            playlist.playbackState = playerState;
        }
    }

    public int getPlayerType()
    {
        return playerType;
    }

    /**
     * The screen calls this before each PLAY intent; the PLAY intent itself starts playback, so
     * nothing is kept.
     */
    public void setPlayRequested(boolean requested)
    {
    }

    public boolean isPlaying()
    {
        return playerState == State.Playing;
    }

    public boolean isPaused()
    {
        return playerState == State.Paused;
    }

    /**
     * Playing, paused or preparing a remote URI streamed.
     */
    public boolean isStreaming()
    {
        return player != null && streaming;
    }

    /**
     * Playing, paused or preparing a local file, an asset or a downloaded copy.
     */
    public boolean isPlayingLocalFile()
    {
        return player != null && !streaming;
    }

    public boolean isPlayerReady()
    {
        return player != null && prepared;
    }

    /**
     * In milliseconds; 0 until the player is prepared.
     */
    public int getDuration()
    {
        return isPlayerReady() ? player.getDuration() : 0;
    }

    /**
     * In milliseconds; 0 until the player is prepared.
     */
    public int getPosition()
    {
        return isPlayerReady() ? player.getCurrentPosition() : 0;
    }

    public void seekTo(int position)
    {
        if (!isPlayerReady())
            return;
        player.seekTo(position);
        broadcastPosition(position);
    }

    public State getState()
    {
        return playerState;
    }

    /**
     * An empty item when the player holds none.
     */
    public AudioItem getPlayingItem()
    {
        // A new empty item on each call, so callers never get null.
        return playingItem != null ? playingItem : new AudioItem();
    }
}
