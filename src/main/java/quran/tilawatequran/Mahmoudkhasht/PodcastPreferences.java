/*
 * Shows the podcast preferences from XML and reads the stored playback_mode string back as a
 * PlaybackMode.
 */
package quran.tilawatequran.Mahmoudkhasht;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

// The podcast's preferences screen: how a remote episode is played.
public class PodcastPreferences extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    public static PlaybackMode getPlaybackMode(Context context)
    {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("playback_mode", PlaybackMode.STREAM.name());
        // Gives STREAM when nothing is stored; a stored string that names no constant makes
        // valueOf throw IllegalArgumentException.
        return PlaybackMode.valueOf(mode);
    }
}
