/*
 * Robolectric tests that launch the podcast list screen against a stub host serving a feed folder
 * on port 8934, then wait until the episode list has an adapter. They check the listed titles and
 * the playlist built from the feed, the error shown when the feed is missing or is not XML, and
 * moving to the episode screen and back up.
 */
package quran.tilawatequran.Mahmoudkhasht;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Podcast34984Test
{
    private final AppHost host = new AppHost();
    /**
     * Created in launch, so tearDown stops whichever host was started last.
     */
    private StubPodcastHost server;

    @After
    public void tearDown()
    {
        host.shutdown();
        server.stop();
    }

    private Podcast34984 launch(File folder) throws Exception
    {
        // The port is fixed; the feed's item uris checked below name port 8934.
        server = new StubPodcastHost(folder, 8934);
        Podcast34984 podcast = Robolectric.buildActivity(Podcast34984.class).setup().get();
        ListView list = (ListView) podcast.findViewById(R.id.episode_list);
        // Polls for up to 10000 ms. The adapter appears whether the feed loads or fails, since the
        // error test expects an empty one.
        assertTrue(host.runUntil(() -> list.getAdapter() != null, 10000));
        return podcast;
    }

    private Podcast34984_Episode openSecondEpisode(Podcast34984 podcast)
    {
        shadowOf((ListView) podcast.findViewById(R.id.episode_list)).performItemClick(1);
        // The click only queues the start intent; the episode activity is then built from that
        // same intent.
        Intent next = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Podcast34984_Episode.class.getName(), next.getComponent().getClassName());
        // Bindings are answered first so that the episode screen's service bindings succeed when
        // it is set up.
        host.answerAppBinds();
        Podcast34984_Episode episode = Robolectric.buildActivity(Podcast34984_Episode.class, next).setup().get();
        host.run();
        return episode;
    }

    @Test
    public void launchListsTheFeedAndOpensTheTappedEpisode() throws Exception
    {
        Podcast34984 podcast = launch(new File("stubs/podcast"));
        ListView list = (ListView) podcast.findViewById(R.id.episode_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Surah Al-Fatiha", list.getAdapter().getItem(0));
        assertEquals("Surah An-Nas", list.getAdapter().getItem(2));
        // The playlist built from the feed is held statically by the playlist manager; item 1 is
        // the second episode.
        AudioItem item = Podcast34984_PlaylistManager.getPlaylist().getItem(1);
        assertEquals("http://127.0.0.1:8934/112.mp3", item.uri);
        assertEquals(42, item.duration);
        assertEquals("Mahmoud Khasht", item.artist);
        assertEquals("Tilawat-e-Quran", item.album);

        Podcast34984_Episode episode = openSecondEpisode(podcast);
        assertEquals("Surah Al-Ikhlas", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        // The track text is one-based: index 1 of a three-item feed shows "2 of 3".
        assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
    }

    @Test
    public void feedThatCannotBeLoadedShowsTheError() throws Exception
    {
        // An empty folder, so the stub answers 404 and the error text must contain that code.
        File folder = Files.createTempDirectory("feed").toFile();
        // No feed there: 404.
        Podcast34984 podcast = launch(folder);
        TextView error = (TextView) podcast.findViewById(R.id.error_text);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().contains("404"));
        assertEquals(0, ((ListView) podcast.findViewById(R.id.episode_list)).getAdapter().getCount());
        // The first host is stopped before the second launch reuses port 8934.
        server.stop();

        // A feed that isn't XML.
        Files.write(new File(folder, "feed.xml").toPath(), "<html".getBytes());
        podcast = launch(folder);
        error = (TextView) podcast.findViewById(R.id.error_text);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(0, ((ListView) podcast.findViewById(R.id.episode_list)).getAdapter().getCount());
    }

    @Test
    public void upFromTheEpisodeScreenReturnsToThePodcastScreen() throws Exception
    {
        Podcast34984_Episode episode = openSecondEpisode(launch(new File("stubs/podcast")));
        // Home is handled (returns true), starts the podcast screen and finishes the episode
        // screen.
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast34984.class.getName(), up.getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }
}
