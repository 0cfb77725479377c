/*
 * Robolectric tests of the episode screen over a three-track playlist: a gated HTTP track that can
 * be streamed or downloaded, a local temp file, and a track on the stub host whose download
 * answers 404. setUp registers fake media info, installs the playlist in the static playlist
 * manager, mounts external storage, answers the app's bindings and reloads the cache from an empty
 * map. Each test launches the screen at a track index, drives it by clicks, options, context
 * items, seek bar events and new intents, then reads the on-screen text, the player service and
 * the cache. Downloads go over real loopback sockets, so those tests poll with host.runUntil
 * rather than idling a fixed time.
 */
package quran.tilawatequran.Mahmoudkhasht;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Podcast34984_EpisodeTest
{
    // The screen's context menu item ids.
    private static final int CANCEL_DOWNLOAD = 13;
    /**
     * These must equal the ids the screen gives its context menu items; selectContextItem asserts
     * that each one is found.
     */
    private static final int REWIND = 18;
    private static final int DELETE_CACHED = 19;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Holds back the second half of its response until its gate opens; tests that do not need to
     * catch a running download open the gate first.
     */
    private GatedAudioServer gated;
    private StubPodcastHost server;
    private String remote;
    private String local;
    private String otherRemote;
    private Playlist playlist;
    private AudioCacheService cache;
    private ActivityController<Podcast34984_Episode> controller;
    private Podcast34984_Episode screen;

    @Before
    public void setUp() throws Exception
    {
        // 100000 zero bytes are served twice, so a full download is 200000 bytes.
        gated = new GatedAudioServer(new byte[100000]);
        remote = gated.uri;
        // Port 0 lets the system choose a free port, which is read back through server.port().
        server = new StubPodcastHost(Files.createTempDirectory("served").toFile(), 0);
        // Not served: its download answers 404.
        otherRemote = "http://127.0.0.1:" + server.port() + "/003.mp3";
        local = "file://" + register(File.createTempFile("local", ".mp3", app.getFilesDir()).getPath(), 60000);
        register(remote, 60000);
        // A date three days before now (86400000 ms per day), so that date_text reads "3 days
        // ago".
        String threeDaysAgo = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(System.currentTimeMillis() - 3 * 86400000L));
        playlist = new Playlist(Podcast34984_Episode.class.getName(), "Podcast34984", Arrays.asList(
                item(remote, "First", threeDaysAgo, "The first."),
                item(local, "Second", threeDaysAgo, null),
                item(otherRemote, "Third", threeDaysAgo, "The third.")));
        // Held statically, so tearDown sets it back to null to keep it from reaching later tests.
        Podcast34984_PlaylistManager.setPlaylist(playlist);
        // The device's external storage, where downloads go, is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.answerAppBinds();
        cache = host.service(AudioCacheService.class);
        // A new process: no cache map is held yet.
        AudioCacheService.putCacheMap("Podcast34984_cache.dat", null);
        cache.loadCache("Podcast34984_cache.dat");
    }

    @After
    public void tearDown()
    {
        // Null when the test never launched the screen.
        if (controller != null)
            controller.pause().stop().destroy();
        Podcast34984_PlaylistManager.setPlaylist(null);
        host.shutdown();
        server.stop();
        gated.stop();
    }

    private static AudioItem item(String uri, String title, String date, String description)
    {
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.title = title;
        item.date = date;
        item.description = description;
        // 95 seconds, which time_total shows as "1:35".
        item.duration = 95;
        return item;
    }

    private static String register(String source, int durationMs)
    {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return source;
    }

    private String downloadedCopy(String uri) throws IOException
    {
        // Stands for a finished download of uri: a registered temp file recorded as its path,
        // marked completed and DOWNLOADED. The path is returned so that a test can check the file.
        String path = register(File.createTempFile("copy", ".mp3", app.getFilesDir()).getPath(), 60000);
        AudioCacheMap map = AudioCacheService.getCacheMap("Podcast34984_cache.dat");
        map.setFilePath(uri, path);
        map.setCompleted(uri, true);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        return path;
    }

    private void launch(int track)
    {
        // TRACK_INDEX chooses the track, and setup takes the screen through create, start and
        // resume before the host runs queued work.
        controller = Robolectric.buildActivity(Podcast34984_Episode.class, new Intent(app, Podcast34984_Episode.class).putExtra("TRACK_INDEX", track)).setup();
        screen = controller.get();
        host.run();
    }

    private void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar()
    {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    private AudioService player()
    {
        return host.service(AudioService.class);
    }

    private void click(int id)
    {
        View button = screen.findViewById(id);
        // A click on a hidden view would still fire, so visibility is checked first.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idle(0);
    }

    private void selectOption(int id)
    {
        shadowOf(screen).clickMenuItem(id);
        idle(0);
    }

    /**
     * Opens the context menu on the play button, as a long press does, and selects the item.
     */
    private void selectContextItem(int id)
    {
        // The menu is filled by calling onCreateContextMenu with the play button as the view.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.findViewById(R.id.play), null);
        MenuItem item = menu.findItem(id);
        assertNotNull(item);
        screen.onContextItemSelected(item);
        idle(0);
    }

    @Test
    public void showsTheEpisodeAndItsSavedPosition()
    {
        // The saved progress is in milliseconds: 42000 shows as "0:42" and sets the seek bar to
        // 42000.
        cache.setProgress(local, 42000);
        launch(1);
        assertEquals("Second", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("3 days ago", text(R.id.date_text));
        // An item without a description shows this text.
        assertEquals("No description", text(R.id.description_text));
        assertEquals("1:35", text(R.id.time_total));
        assertEquals("0:42", text(R.id.time_current));
        assertEquals(42000, seekBar().getProgress());
    }

    @Test
    public void streamsPausesRewindsSeeksAndStops()
    {
        launch(0);
        click(R.id.play);
        assertTrue(player().isStreaming() && player().isPlaying());
        assertEquals("Streaming", text(R.id.status_text));
        idle(3000);
        int position = seekBar().getProgress();
        // After 3000 ms the seek bar is at least 2000 but never ahead of the player, and the time
        // text shows the same value.
        assertTrue(position >= 2000 && position <= player().getPosition());
        assertEquals(TimeFormatter.formatMillis(position), text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals("Paused", text(R.id.status_text));
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // the next 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        selectContextItem(REWIND);
        assertEquals(0, player().getPosition());
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));

        // The user drags the seek bar.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 20000, true);
        idle(0);
        assertEquals(20000, player().getPosition());
        assertEquals(20000, cache.getProgress(remote));
        assertEquals("0:20", text(R.id.time_current));

        // The options rewind resets the saved progress as well as the position.
        selectOption(R.id.rewind);
        assertEquals(0, player().getPosition());
        assertEquals(0, cache.getProgress(remote));

        click(R.id.play);
        idle(2000);
        // Stopping resets the seek bar and the time text to zero.
        selectOption(R.id.stop);
        assertEquals(AudioService.State.Stopped, player().getState());
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void playsLocalFileAndDownloadedCopyAtOnce() throws IOException
    {
        // Track 2's remote uri has a completed copy, so playing it uses the file instead of the
        // 404 download, and the copy is still there afterwards.
        String copy = downloadedCopy(otherRemote);
        launch(1);
        click(R.id.play);
        assertTrue(player().isPlaying() && player().isPlayingLocalFile());
        assertEquals(local, player().getPlayingItem().uri);
        assertEquals("Playing", text(R.id.status_text));

        // A new intent moves the screen to another track without relaunching it.
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 2));
        click(R.id.play);
        assertTrue(player().isPlaying() && player().isPlayingLocalFile());
        assertEquals(otherRemote, player().getPlayingItem().uri);
        assertTrue(new File(copy).exists());
    }

    @Test
    public void downloadThenPlayModeDownloadsCancelsAndShowsErrors()
    {
        launch(0);
        selectOption(R.id.preferences);
        Intent preferences = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), preferences.getComponent().getClassName());
        PodcastPreferences preferencesScreen = Robolectric.buildActivity(PodcastPreferences.class, preferences).setup().get();
        ((ListPreference) preferencesScreen.findPreference("playback_mode")).setValue("DOWNLOAD_THEN_PLAY");
        controller.pause().stop().restart().start().resume();
        idle(0);

        // What the screen shows once a progress broadcast has reached it; then it is cancelled
        // while it downloads.
        List<String> shown = new ArrayList<>();
        // Records the status text and the progress bar's visibility at the first progress
        // broadcast, while the gate still holds back the second half of the download.
        BroadcastReceiver progress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                shown.add(text(R.id.status_text) + "|" + screen.findViewById(R.id.download_progress).getVisibility());
            }
        };
        IntentFilter filter = new IntentFilter("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(progress, filter);
        click(R.id.play);
        assertTrue(host.runUntil(() -> !shown.isEmpty(), 10000));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progress);
        // For example "Downloading 100 kB of 200 kB|0"; the message shows the recorded value when
        // it fails.
        assertTrue(shown.get(0), shown.get(0).matches("Downloading .+ of .+\\|" + View.VISIBLE));
        // The partial file's path is read before cancelling, so the test can check afterwards that
        // cancelling deleted it.
        String partial = cache.getFilePath(remote);
        selectContextItem(CANCEL_DOWNLOAD);
        // Opening the gate lets the held server response finish after the cancel.
        gated.gate.countDown();
        assertTrue(host.runUntil(() -> "Cancelled".equals(text(R.id.status_text)), 10000));
        assertFalse(new File(partial).exists());

        // With the gate open, a second play downloads the whole file, and the progress bar is
        // gone.
        click(R.id.play);
        assertTrue(host.runUntil(() -> "Downloaded".equals(text(R.id.status_text)), 10000));
        assertEquals(View.GONE, screen.findViewById(R.id.download_progress).getVisibility());
        assertTrue(cache.isCached(remote));

        // Track 2's download answers 404, which the status text reports.
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 2));
        click(R.id.play);
        assertTrue(host.runUntil(() -> text(R.id.status_text).startsWith("Error: HTTP 404"), 10000));
    }

    @Test
    public void downloadWithAutoplayPlaysTheDownloadedCopy()
    {
        // Every source gets 60000 ms of info, so the downloaded file, whose path is unknown
        // beforehand, can be played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        gated.gate.countDown();
        launch(0);
        Intent download = new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI", remote);
        download.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY", true);
        // The autoplay intent points at playlist item 0, the track being downloaded.
        download.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY_INTENT", Podcast34984.createAutoplayIntent(app, Podcast34984_PlaylistManager.getPlaylist(), 0, "First", RequestCodes.next()));
        app.startService(download);
        assertTrue(host.runUntil(() -> player().isPlaying(), 10000));
        assertTrue(cache.isCached(remote) && player().isPlayingLocalFile());
        assertEquals(remote, player().getPlayingItem().uri);
    }

    @Test
    public void downloadFinishedWhileAnotherTrackPlaysKeepsTheSavedPosition()
    {
        // The gate is opened first, so the download completes without waiting.
        gated.gate.countDown();
        launch(1);
        click(R.id.play);
        idle(2000);
        // The screen moves to track 0 while track 1 keeps playing; finishing track 0's download
        // keeps its saved 30000 and does not stop the player.
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 0));
        cache.setProgress(remote, 30000);
        app.startService(new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI", remote));
        assertTrue(host.runUntil(() -> "Downloaded".equals(text(R.id.status_text)), 10000));
        assertTrue(player().isPlaying());
        assertEquals(30000, cache.getProgress(remote));
    }

    @Test
    public void deletesTheDownloadedFile() throws IOException
    {
        String copy = downloadedCopy(otherRemote);
        launch(2);
        assertEquals("Downloaded", text(R.id.status_text));
        // Deleting the copy shows "Deleted" and a toast; after 4500 ms the status is cleared and
        // the item is back to READY.
        selectContextItem(DELETE_CACHED);
        assertTrue(host.runUntil(() -> "Deleted".equals(text(R.id.status_text)), 5000));
        assertFalse(new File(copy).exists());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        idle(4500);
        assertEquals("", text(R.id.status_text));
        assertEquals(CacheItem.Status.READY, cache.getStatus(otherRemote));
    }

    @Test
    public void goesToTheCurrentTrack()
    {
        // With no playlist, going to the current track shows a toast instead.
        Podcast34984_PlaylistManager.setPlaylist(null);
        launch(0);
        selectOption(R.id.goto_current_track);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        Podcast34984_PlaylistManager.setPlaylist(playlist);
        launch(1);
        click(R.id.play);
        // The screen shows track 0 while track 1 plays; going to the current track moves it back
        // to "2 of 3".
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 0));
        assertEquals("1 of 3", text(R.id.track_text));
        selectOption(R.id.goto_current_track);
        assertEquals("2 of 3", text(R.id.track_text));
    }

    @Test
    public void followsTrackChangesAndPlayerErrors()
    {
        // The local file now lasts 1000 ms, and the third track throws when it is set, so the
        // screen follows to track 3 and shows the player's error.
        register(local.substring("file://".length()), 1000);
        ShadowMediaPlayer.addException(DataSource.toDataSource(otherRemote), new IOException("unreadable"));
        launch(1);
        click(R.id.play);
        idle(1000);
        assertEquals("3 of 3", text(R.id.track_text));
        assertEquals("Third", text(R.id.title_text));
        assertEquals("Error", text(R.id.status_text));
        assertEquals(AudioService.State.Stopped, player().getState());
    }

    @Test
    public void leavingTheScreenSavesTheChangedCache() throws Exception
    {
        launch(1);
        click(R.id.play);
        // Stopping the screen is expected to save the cache file; it is polled for up to 5000 ms,
        // then read back to check the local track's status.
        controller.pause().stop();
        File saved = app.getFileStreamPath("Podcast34984_cache.dat");
        assertTrue(host.runUntil(saved::exists, 5000));
        assertEquals(CacheItem.Status.PLAYING, AudioCacheLoader.read(saved).getStatus(local));
    }
}
