/*
 * On creation, starts a background load of the feed URL. The RSS is parsed with a pull parser into
 * a Playlist of AudioItems, which is stored in Podcast34984_PlaylistManager on the main thread,
 * and the list is filled with episode titles in playlist order. A tap opens Podcast34984_Episode
 * with the tapped row as TRACK_INDEX, which matches the playlist index because the rows are built
 * in that order. createAutoplayIntent is a static helper that wraps a request for AudioService to
 * play one track.
 */
package quran.tilawatequran.Mahmoudkhasht;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The podcast screen and the app's start: loads the podcast's RSS feed into the playlist, lists
 * its episodes and opens the episode screen on the one tapped.
 */
public class Podcast34984 extends AndromoActivity {
    private ListView episodeList;
    private TextView errorText;

    /**
     * A PendingIntent that plays the track of the playlist through AudioService, or null when the
     * playlist has no such track.
     */
    public static PendingIntent createAutoplayIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
        // Callers must handle null: no intent is built for a missing playlist or for a track
        // outside 0..size-1.
        if (playlist == null || !playlist.hasItem(track)) {
            return null;
        }

        Intent intent = new Intent("quran.tilawatequran.Mahmoudkhasht.audio.action.PLAY", null, context.getApplicationContext(), AudioService.class);
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.TRACK_INDEX", track);
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.PLAYER_TYPE", 2);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so callers need distinct codes for distinct tracks.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast34984_activity_title);

        episodeList = findViewById(R.id.episode_list);
        errorText = findViewById(R.id.error_text);
        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Podcast34984.this, Podcast34984_Episode.class);
                // The row position equals the playlist index, since showFeed adds titles in index
                // order.
                intent.putExtra("TRACK_INDEX", position);
                startActivity(intent);
            }
        });

        // Runs on every creation of the screen, e.g. after a rotation, so the feed is fetched
        // again each time.
        new FeedLoader().execute(getString(R.string.podcast_feed_url));
    }

    /**
     * Shows the episode titles, or the error instead of the list.
     */
    private void showFeed(Playlist playlist, String errorMessage) {
        // A null playlist yields an empty adapter, which clears any earlier titles.
        List<String> titles = new ArrayList<String>();
        if (playlist != null) {
            for (int i = 0; i < playlist.size(); i++) {
                titles.add(playlist.getItem(i).title);
            }
        }

        episodeList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        if (errorMessage != null) {
            errorText.setText(getString(R.string.error_loading_feed, errorMessage));
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * Reads an RSS feed: each item with its title, enclosure, description, date, duration and
     * author, and the channel's title as the album. The playlist is owned by the episode screen,
     * so that screen adopts it from the player.
     */
    static Playlist parseFeed(InputStream in) throws XmlPullParserException, IOException {
        // With namespaces off, prefixed tags arrive under their literal names, such as
        // "itunes:duration", which the matches below rely on.
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser take the encoding from the XML declaration or the bytes.
        parser.setInput(in, null);
        List<AudioItem> items = new ArrayList<AudioItem>();
        String album = null;
        AudioItem item = null;
        // Gathers every TEXT event of an element, which may come in several parts, and resets at
        // each start tag, so an element with children keeps only the text after its last child.
        String text = "";
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                text = "";
                if ("item".equals(name)) {
                    item = new AudioItem();
                } else if (item != null && "enclosure".equals(name)) {
                    item.uri = parser.getAttributeValue(null, "url");
                }
            } else if (event == XmlPullParser.TEXT) {
                text += parser.getText();
            } else if (event == XmlPullParser.END_TAG) {
                if (item == null) {
                    // Only the first title outside any item, the channel's, becomes the album;
                    // later ones, such as an image title, are skipped.
                    if ("title".equals(name) && album == null) {
                        album = text.trim();
                    }
                } else if ("item".equals(name)) {
                    // Every item gets the album known at the moment it closes.
                    item.album = album;
                    items.add(item);
                    item = null;
                } else if ("title".equals(name)) {
                    item.title = text.trim();
                } else if ("description".equals(name)) {
                    item.description = text.trim();
                } else if ("pubDate".equals(name)) {
                    item.date = text.trim();
                } else if ("itunes:duration".equals(name)) {
                    item.duration = parseDuration(text.trim());
                } else if ("itunes:author".equals(name) || "author".equals(name)) {
                    item.artist = text.trim();
                }
            }
        }
        // Owned by the episode screen's class, with the tag "Podcast34984" that isSamePlaylist
        // compares.
        return new Playlist(Podcast34984_Episode.class.getName(), "Podcast34984", items);
    }

    /**
     * Seconds from "h:mm:ss", "m:ss" or plain seconds; 0 when unreadable.
     */
    private static int parseDuration(String text) {
        // Each part multiplies the total by 60 before adding: "1:02:03" gives 1, then 62, then
        // 3723; "45:30" gives 2730; "" or "1:ab" gives 0.
        int seconds = 0;
        for (String part : text.split(":")) {
            try {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            } catch (NumberFormatException x) {
                return 0;
            }
        }
        return seconds;
    }

    /**
     * Loads the feed in the background, puts its playlist in Podcast34984_PlaylistManager and
     * shows it.
     */
    private class FeedLoader extends AsyncTask<String, Void, Object> {
        /**
         * The result is either the parsed Playlist or an error text, and onPostExecute tells them
         * apart by type.
         */
        @Override
        protected Object doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return "HTTP " + code + " " + connection.getResponseMessage();
                }
                InputStream in = connection.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException x) {
                // String.valueOf turns a missing message into "null", so any result that is not a
                // Playlist is a String.
                return String.valueOf(x.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result instanceof Playlist) {
                // Stored before the list shows, so the screen of a tapped episode finds the
                // playlist in the manager.
                Podcast34984_PlaylistManager.setPlaylist((Playlist) result);
                showFeed((Playlist) result, null);
            } else {
                showFeed(null, (String) result);
            }
        }
    }
}
