package quran.tilawatequran.Mahmoudkhasht;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

// The app's start under Robolectric as the host (the README's start command; not a test): starts
// the stub podcast host on this machine, launches the podcast screen, prints the episode titles it
// lists, taps the first and prints what the episode screen shows.
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        StubPodcastHost server = new StubPodcastHost(new File("stubs/podcast"), 8934);
        AppHost host = new AppHost();
        try {
            host.answerAppBinds();
            Podcast34984 podcast = Robolectric.buildActivity(Podcast34984.class).setup().get();
            ListView list = (ListView) podcast.findViewById(R.id.episode_list);
            host.runUntil(() -> list.getAdapter() != null, 10000);
            System.out.println("Podcast screen:");
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                System.out.println("  " + list.getAdapter().getItem(i));
            TextView error = (TextView) podcast.findViewById(R.id.error_text);
            if (error.getText().length() > 0)
                System.out.println("  " + error.getText());
            if (list.getAdapter().getCount() == 0)
                return;
            shadowOf(list).performItemClick(0);
            Intent next = shadowOf(podcast).getNextStartedActivity();
            Podcast34984_Episode episode = Robolectric.buildActivity(Podcast34984_Episode.class, next).setup().get();
            host.run();
            System.out.println("Episode screen:");
            for (int id : new int[] {R.id.title_text, R.id.track_text, R.id.date_text, R.id.artist_text, R.id.description_text, R.id.time_total, R.id.status_text})
                System.out.println("  " + ((TextView) episode.findViewById(id)).getText());
        } finally {
            host.shutdown();
            server.stop();
        }
    }
}
