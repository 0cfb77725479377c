/*
 * Robolectric tests that drive AudioService through start intents and direct calls, with
 * ShadowMediaPlayer supplying fake durations and prepare delays for each data source. A receiver
 * records the service's local broadcasts so that the tests can check the order of states and the
 * extras each broadcast carries. setUp makes the cache service bindable and loads its cache file
 * before it starts the audio service, so that downloaded copies can be looked up. Fake media time
 * moves only when a test idles the main looper, and each command is followed by host.run().
 */
package quran.tilawatequran.Mahmoudkhasht;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Joined with a suffix to form each extra key the service reads or writes, for example EXTRA +
     * "SEEK_TO".
     */
    private static final String EXTRA = "quran.tilawatequran.Mahmoudkhasht.extra.";
    /**
     * Joined with a suffix to form a broadcast action; setUp registers the four actions built from
     * it.
     */
    private static final String BROADCAST = "quran.tilawatequran.Mahmoudkhasht.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Every broadcast the recorder receives, in arrival order; states() and last() read it, and a
     * test may clear it so that only later broadcasts count.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };
    private AudioService service;

    @Before
    public void setUp()
    {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(BROADCAST + action);
        // An intent matches a filter only if all of its categories are in the filter, so
        // broadcasts sent with CATEGORY_DEFAULT would be missed without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The cache service is answered and its cache file loaded before the audio service starts,
        // so the cache map is in place when playback asks for downloaded copies.
        host.answerBinds(new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.START", null, app, AudioCacheService.class));
        host.service(AudioCacheService.class).loadCache("Podcast34984_cache.dat");
        Intent start = new Intent("quran.tilawatequran.Mahmoudkhasht.audio.action.START", null, app, AudioService.class);
        // The same player type is sent with every command in send(), and localFilePlaysFromSeekTo
        // checks that STATE_CHANGED echoes it back.
        start.putExtra(EXTRA + "PLAYER_TYPE", 2);
        host.answerBinds(start);
        app.startService(start);
        host.run();
        // The service instance is read only after the start intent has been run through the host.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        host.shutdown();
    }

    /**
     * Only the uri is set; every other field keeps its default.
     */
    private static AudioItem item(String uri)
    {
        AudioItem item = new AudioItem();
        item.uri = uri;
        return item;
    }

    private static Playlist playlist(String... uris)
    {
        List<AudioItem> items = new ArrayList<>();
        for (String uri : uris)
            items.add(item(uri));
        // Every playlist built here shares the episode activity's class name and the podcast name.
        return new Playlist("quran.tilawatequran.Mahmoudkhasht.Podcast34984_Episode", "Podcast34984", items);
    }

    /**
     * Registers the duration and the prepare delay under this source, so a player given it reports
     * durationMs and finishes preparing after prepareMs of looper time. It returns the source so
     * that callers can register and use it in one expression.
     */
    private static String register(String source, int durationMs, int prepareMs)
    {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, prepareMs));
        return source;
    }

    private String localFile(int durationMs, int prepareMs) throws IOException
    {
        File file = File.createTempFile("episode", ".mp3", app.getFilesDir());
        register(file.getPath(), durationMs, prepareMs);
        return "file://" + file.getPath();
    }

    /**
     * Every command carries all three extras; PAUSE and STOP pass -1 as the track.
     */
    private void send(String action, int track, int seekTo)
    {
        Intent intent = new Intent("quran.tilawatequran.Mahmoudkhasht.audio.action." + action, null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", track);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
        intent.putExtra(EXTRA + "SEEK_TO", seekTo);
        app.startService(intent);
        host.run();
    }

    private void play(Playlist playlist, int track, int seekTo)
    {
        // The playlist is handed to the service directly, and PLAY then names a track index within
        // it.
        service.setPlaylist(playlist);
        send("PLAY", track, seekTo);
    }

    private static void idle(int ms)
    {
        // Advances the main looper clock and runs whatever falls due, which is where fake prepare
        // delays end and playback positions move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent last(String action)
    {
        // Later matches overwrite earlier ones, so the latest broadcast with that action is
        // returned, or null if none arrived.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action))
                found = intent;
        }
        return found;
    }

    private List<String> states()
    {
        // The STATE extras in the order they were broadcast, for example ["Preparing", "Playing"].
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + "STATE_CHANGED"))
                states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
        return states;
    }

    @Test
    public void localFilePlaysFromSeekTo() throws IOException
    {
        // A 100 ms prepare delay keeps the service in Preparing right after PLAY, which the
        // asserts below rely on.
        String uri = localFile(60000, 100);
        // Track 0 is never registered or played; index 1 selects the local file.
        Playlist playlist = playlist("http://127.0.0.1:1/other.mp3", uri);
        play(playlist, 1, 5000);
        assertEquals(AudioService.State.Preparing, service.getState());
        assertFalse(service.isPlayerReady());
        // Once 100 ms pass, preparation completes, and host.run lets the service act on it and
        // start playing.
        idle(100);
        host.run();
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Intent changed = last("STATE_CHANGED");
        assertEquals(2, changed.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals(uri, ((AudioItem) changed.getParcelableExtra(EXTRA + "CURRENT_ITEM")).uri);
        assertTrue(service.isPlaying() && service.isPlayingLocalFile() && !service.isStreaming());
        // Playback starts at SEEK_TO 5000 and then follows looper time: after 1000 ms more it
        // reads 6000.
        assertEquals(5000, service.getPosition());
        assertEquals(60000, service.getDuration());
        assertEquals(uri, service.getPlayingItem().uri);
        assertEquals(1, service.currentTrack);
        // The playlist object itself is updated, so its index and playbackState match the service.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, playlist.playbackState);
        idle(1000);
        assertEquals(6000, service.getPosition());
    }

    @Test
    public void remoteTrackPlaysDownloadedCopyElseStreams() throws IOException
    {
        // The downloaded uri is never registered with the player, only the copy's path is, so
        // playing it shows that the completed cache entry replaced it with the local copy.
        String downloaded = "http://127.0.0.1:1/downloaded.mp3";
        String remote = register("http://127.0.0.1:1/remote.mp3", 60000, 0);
        File copy = File.createTempFile("downloaded", ".mp3", app.getFilesDir());
        register(copy.getPath(), 60000, 0);
        // The map returned here is the one loaded under this name in setUp.
        AudioCacheMap cache = AudioCacheService.getCacheMap("Podcast34984_cache.dat");
        cache.setFilePath(downloaded, copy.getPath());
        cache.setCompleted(downloaded, true);
        Playlist playlist = playlist(downloaded, remote);

        play(playlist, 0, 0);
        assertTrue(service.isPlaying() && service.isPlayingLocalFile() && !service.isStreaming());
        assertEquals(downloaded, service.getPlayingItem().uri);

        // The remote track has no completed cache entry, so it is streamed from its uri.
        play(playlist, 1, 0);
        assertTrue(service.isPlaying() && service.isStreaming() && !service.isPlayingLocalFile());
        assertEquals(remote, service.getPlayingItem().uri);
    }

    @Test
    public void assetPlaysFromTheAppsAssets()
    {
        // An fd source is named by the 10 bytes at its offset: the asset's content.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // The registered name "asset clip" is ten characters long, matching the ten bytes
            // read, so the player finds the info only if the asset's content starts with exactly
            // those bytes.
            ByteBuffer data = ByteBuffer.allocate(10);
            try {
                new FileInputStream(fd).getChannel().read(data, offset);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return new String(data.array(), StandardCharsets.US_ASCII);
        });
        register("asset clip", 60000, 0);
        // An android_asset uri is expected to open the asset through a file descriptor, not as a
        // path.
        play(playlist("file:///android_asset/clip.mp3"), 0, 0);
        assertTrue(service.isPlaying() && service.isPlayingLocalFile());
    }

    @Test
    public void pauseResumeSeekAndStop() throws IOException
    {
        String uri = localFile(60000, 0);
        play(playlist(uri), 0, 0);
        idle(2000);
        // After 2000 ms of play, PAUSE broadcasts POSITION_CHANGED with the file and position
        // 2000; further idling leaves the position unchanged.
        send("PAUSE", -1, 0);
        assertTrue(service.isPaused());
        Intent position = last("POSITION_CHANGED");
        assertEquals(uri, position.getStringExtra(EXTRA + "FILE"));
        assertEquals(2000, position.getIntExtra(EXTRA + "SEEK_POSITION", -1));
        idle(1000);
        assertEquals(2000, service.getPosition());

        // PLAY on the same track resumes from the paused 2000 ms rather than starting again.
        send("PLAY", 0, 0);
        assertTrue(service.isPlaying());
        assertEquals(2000, service.getPosition());
        // A direct seek is run through the host, then both the player and a new POSITION_CHANGED
        // report 10000.
        service.seekTo(10000);
        host.run();
        assertEquals(10000, service.getPosition());
        assertEquals(10000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));

        send("STOP", -1, 0);
        // One full cycle: the initial preparation, then pause, resume and stop.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertFalse(service.isPlayerReady());
    }

    @Test
    public void trackEndMovesToTheNextTrackAndStopsAfterTheLast() throws IOException
    {
        // Each track lasts 1000 ms: the first ends after one idle, the service moves to index 1
        // and broadcasts TRACK_CHANGED, and the second idle ends the last track, which stops
        // playback.
        Playlist playlist = playlist(localFile(1000, 0), localFile(1000, 0));
        play(playlist, 0, 0);
        idle(1000);
        host.run();
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(1).uri, service.getPlayingItem().uri);
        assertTrue(service.isPlaying());
        idle(1000);
        host.run();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(AudioService.State.Stopped, playlist.playbackState);
    }

    @Test
    public void mediaPlayerErrorBroadcastsErrorAndStops() throws IOException
    {
        File file = File.createTempFile("broken", ".mp3", app.getFilesDir());
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // An error is scheduled 500 ms into playback of this file, so the idle(500) below reaches
        // it.
        info.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), info);
        String unreadable = "http://127.0.0.1:1/unreadable.mp3";
        // Setting this data source throws, so the second track fails before it can prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreadable), new IOException("unreadable"));
        Playlist playlist = playlist("file://" + file.getPath(), unreadable);

        play(playlist, 0, 0);
        idle(500);
        host.run();
        assertNotNull(last("ERROR"));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertFalse(service.isPlayerReady());

        // Cleared so that last("ERROR") can only find the second failure.
        broadcasts.clear();
        play(playlist, 1, 0);
        assertNotNull(last("ERROR"));
        assertEquals(AudioService.State.Stopped, playlist.playbackState);
    }

    @Test
    public void playingItemIsNeverNullAndSameContentKeepsTheTrack() throws IOException
    {
        // Before anything plays, the playing item is a non-null item whose uri is null.
        assertNull(service.getPlayingItem().uri);
        String uri = localFile(60000, 0);
        // The first uri is never registered; only track 1 is played.
        play(playlist("file:///none.mp3", uri), 1, 0);

        // A separate playlist object with the same uris keeps the current track playing and
        // receives the service's index and state.
        Playlist copy = playlist("file:///none.mp3", uri);
        service.setPlaylist(copy);
        assertTrue(service.isPlaying());
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(AudioService.State.Playing, copy.playbackState);

        // A playlist with different content stops playback and clears the playing item's uri.
        service.setPlaylist(playlist("file:///none.mp3", "file:///other.mp3"));
        host.run();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertNull(service.getPlayingItem().uri);
    }
}
