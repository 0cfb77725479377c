/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete or share it. In onStart the activity binds to an audio playback service
 * and an audio cache service and registers three local broadcast receivers for playback, cache and
 * downloader events. It releases all of these in onStop. The screen is keyed to the episode at
 * trackIndex, and most service events are ignored unless their file uri or track matches that
 * episode. The seek bar, time texts, status text, play/pause buttons and menu items are redrawn
 * from the playback service state together with the cache status for the episode's uri. The cache
 * also stores a playback position per file, which is written on seeks and restored when the
 * episode is shown again.
 */
package quran.tilawatequran.Mahmoudkhasht;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast34984_Episode extends AndromoActivity {
    // Context menu item ids
    private static final int CONTEXT_ITEM_DOWNLOAD_AND_PLAY = 11;
    /**
     * Context item ids run from 11 to 19. addContextMenuItem adds them and onContextItemSelected
     * switches on them, so a new id has to go into both places and must not reuse one of these
     * values.
     */
    private static final int CONTEXT_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_ITEM_STREAM = 14;
    private static final int CONTEXT_ITEM_PLAY = 15;
    private static final int CONTEXT_ITEM_PAUSE_AUDIO = 16;
    private static final int CONTEXT_ITEM_STOP_AUDIO = 17;
    private static final int CONTEXT_ITEM_REWIND_AUDIO = 18;
    private static final int CONTEXT_ITEM_DELETE_CACHED = 19;

    // Enables the download related menu items
    private static boolean offlineEnabled = false;

    // Navigation helper
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    // Services
    private boolean audioBindRequested;
    /**
     * audioBindRequested is set before bindService so onStart does not bind twice while a
     * connection is pending. audioConnected is set only once the binder yields a live service.
     * onStop clears both flags together with audioService.
     */
    private boolean audioConnected;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Each receiver field is null while unregistered. onStart registers a receiver only when its
     * field is null, and onStop unregisters it and nulls the field, so registration lasts from
     * start to stop.
     */
    private FileDownloaderReceiver fileDownloadReceiver;

    /**
     * cacheServiceBound is set in onServiceConnected even when the binder's reference yields no
     * service, so code that reads cacheService still checks it for null.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    // Action bar colors
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * Stored only by onToolbarSwatchReady, and only when the swatch background is not -1.
     */
    private int swatchColor;

    // Action bar items
    private ProgressBar downloadProgress;
    /**
     * These views are looked up lazily with findViewById by the setters that use them. onStop
     * nulls statusText and seekBar so the next start looks them up again.
     */
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Flipped on every blink tick. Its value decides whether the next tick shows or hides the
     * current time text.
     */
    private boolean statusBlinkOn;

    // Main menu items
    private MenuItem gotoCurrentItem;
    /**
     * Captured in onCreateOptionsMenu and null until the options menu has been built, which is why
     * every visibility update checks them for null.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private LocalBroadcastManager broadcastManager;
    private boolean shareEnabled;

    /**
     * -1 means not yet found. onCreate sets it to this screen's position in the parent's
     * class-name array.
     */
    int parentIndex = -1;
    /**
     * The playlist comes from the playlist manager or is adopted from the audio service when it
     * connects. trackIndex indexes into it, and -1 means no track has been shown yet.
     */
    private Playlist playlist;
    private int trackIndex = -1;
    /**
     * Starts as STREAM until onStart reads the preference. The play button and the Play context
     * item use it, while the Stream context item always forces STREAM.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Created on the thread that builds the activity. The delayed status reset after a deletion
     * runs through it.
     */
    private final Handler uiHandler = new Handler();

    // Event listeners
    private View.OnClickListener playListener = new PlayClickListener();
    /**
     * Single shared instances, so setPlayPauseVisible can point the buttons container at whichever
     * action its visible button performs.
     */
    private View.OnClickListener pauseListener = new PauseClickListener();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34984_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // A null menu leaves nothing to fill, so the method returns after the superclass has run.
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // No items are added until the cache service is bound and a playlist exists. Until then
        // the menu shows only its header.
        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // A remote, uncached episode gets the download, cancel and stream choices. Local
            // files, asset files and remote files already in the cache go to the simpler
            // play/pause/stop branch below.
            if (audioItem != null && audioItem.isRemote() && !cacheService.isCached(getCurrentFileUri())) {
                // This track obtains its audio from an external link rather than
                // from a local file uri, and hasn't been cached yet.
                if (offlineEnabled && canDownload(getCurrentFileUri())) {
                    // Download choices need offlineEnabled and a cache status outside QUEUED,
                    // DOWNLOADING, DOWNLOADED and PLAYING, as decided by canDownload.
                    addContextMenuItem(menu, CONTEXT_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, CONTEXT_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }

                // Cancel is offered while the file is waiting in the queue or actively
                // downloading.
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addContextMenuItem(menu, CONTEXT_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is allowed except when actively streaming, downloading, and in some
                // cases playing a cached file.
                boolean canStream = true;
                if (cacheService != null) {
                    CacheItem.Status cacheStatus = cacheService.getStatus(getCurrentFileUri());
                    // Any of these five statuses hides Stream. For example, a file already
                    // STREAMING or PAUSED gets no second Stream item, while NONE, QUEUED or
                    // CANCELLED keep it.
                    if (cacheStatus == CacheItem.Status.STREAMING
                            || cacheStatus == CacheItem.Status.DOWNLOADING
                            || cacheStatus == CacheItem.Status.DOWNLOADED
                            || cacheStatus == CacheItem.Status.PLAYING
                            || cacheStatus == CacheItem.Status.PAUSED) {
                        canStream = false;
                    }
                }

                if (canStream) {
                    addContextMenuItem(menu, CONTEXT_ITEM_STREAM, R.string.audio_context_menu_stream);
                }

                // isCurrentTrackPlaying is evaluated first, so audioService is known to be
                // non-null before isPlaying is called. Pause needs the track to be playing, while
                // Stop also accepts a paused track.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addContextMenuItem(menu, CONTEXT_ITEM_PAUSE_AUDIO, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, CONTEXT_ITEM_STOP_AUDIO, R.string.audio_context_menu_stop);
                }


            } else {
                // With no audio service, isCurrentTrackPlaying returns false, so the negated test
                // short-circuits before audioService is dereferenced and Play is added.
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addContextMenuItem(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play is offered unless this exact track is the one playing. For example,
                    // while another track of the same playlist plays, Play still appears for the
                    // shown one.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addContextMenuItem(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addContextMenuItem(menu, CONTEXT_ITEM_PAUSE_AUDIO, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextMenuItem(menu, CONTEXT_ITEM_STOP_AUDIO, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind depends only on the seek bar having moved past zero, so it appears in both
            // branches, including for a track that is not playing but has a restored position.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextMenuItem(menu, CONTEXT_ITEM_REWIND_AUDIO, R.string.audio_context_menu_rewind);
            }

            // Delete is added after either branch whenever the shown file's uri is in the cache.
            if (cacheService.isCached(getCurrentFileUri())) {
                addContextMenuItem(menu, CONTEXT_ITEM_DELETE_CACHED, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The findItem check keeps an id from being added twice. Every item uses group 0 and order 0,
     * so items appear in the order they are added.
     */
    private static void addContextMenuItem(ContextMenu menu, int menuItemId, int strResId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, strResId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PendingIntent autoplayIntent;
        Intent serviceIntent;
        AudioItem audioItem;

        // Cases that end in break reach the final return true, while the others return directly.
        // Ids not handled here go to the superclass.
        switch (item.getItemId()) {
            case CONTEXT_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist == null) {
                    return true;
                }

                audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    return true;
                }

                // The new request code and the track's title go into createAutoplayIntent, and the
                // resulting PendingIntent travels with the download request for this track.
                int autoplayRequestCode = RequestCodes.next();
                autoplayIntent = Podcast34984.createAutoplayIntent(this, playlist, trackIndex, audioItem.title, autoplayRequestCode);

                // When the cache service is bound, download is called directly. Otherwise the same
                // request goes out as a DOWNLOAD action intent carrying the uri, the autoplay flag
                // and the pending intent, and startService creates the service if it is not
                // running.
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false, true, autoplayIntent);
                } else {
                    serviceIntent = new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI", getCurrentFileUri());
                    serviceIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY", true);
                    serviceIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(serviceIntent);
                }
                break;

            case CONTEXT_ITEM_DOWNLOAD:
                if (cacheService != null) {
                    // Plain download uses the two-argument call. The intent fallback sends
                    // AUTOPLAY false and no pending intent.
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    serviceIntent = new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI", getCurrentFileUri());
                    serviceIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;

            case CONTEXT_ITEM_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    // Cancel has no intent fallback, so it does nothing while the cache service is
                    // unbound.
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case CONTEXT_ITEM_STREAM:
                // Stream always uses STREAM mode, whatever playback mode the preferences chose.
                startPlayback(PlaybackMode.STREAM);
                break;

            case CONTEXT_ITEM_PLAY:
                startPlayback(playbackMode);
                break;

            case CONTEXT_ITEM_PAUSE_AUDIO:
                if (isCurrentTrackPlaying()) {
                    // pausePlayback repeats the playlist and track checks itself. This guard only
                    // keeps a pause from being sent for a different track.
                    pausePlayback();
                }
                return true;

            case CONTEXT_ITEM_STOP_AUDIO:
                // Stop goes out as a STOP intent and only when the service holds this screen's
                // playlist. It stops whichever track of that playlist is playing, and leaves
                // playback of another playlist alone.
                if (isPlaylistPlaying()) {
                    serviceIntent = new Intent("quran.tilawatequran.Mahmoudkhasht.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;

            case CONTEXT_ITEM_REWIND_AUDIO:
                if (isPlaylistPlaying()) {
                    // Rewind acts on the service's current track, which may differ from the one
                    // shown. The saved cache progress is zeroed for the playing item's uri, but
                    // the visible seek bar and time are reset only when the shown track is the one
                    // playing.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null) {
                            cacheService.setProgress(playingItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case CONTEXT_ITEM_DELETE_CACHED:
                if (cacheService != null) {
                    // Without a bound cache service the delete is sent as a DELETE action intent
                    // carrying the file's uri.
                    cacheService.deleteDownloadedFile(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * True when the bound service holds the same playlist as this screen, in any play state and on
     * any track.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Adds the requirement that the service's current track equals trackIndex. For example, with
     * the service on track 4 of this playlist and trackIndex 4 the result is true. With trackIndex
     * 3 it is false, while isPlaylistPlaying stays true.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrack == trackIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager must exist before onStart registers the receivers and before onStop
        // unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34984_activity_title);

        // The controls layout is swapped into the stub before inflation. The buttons and time
        // views looked up below live inside it.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated view with the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play button, the pause button and the buttons container are all registered for
        // context menus, so a long press on any of them opens the menu built in
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (parentIndex == -1) {
            // Find this activity's position among the parent's class names
            int[] classArrays = {R.array.activity_000_classes};
            search:
            for (int arrayResId : classArrays) {
                // Each class name is prefixed with the package name and compared to the parent's
                // full class name. The labelled break leaves both loops at the first match, and
                // parentIndex stays -1 if no entry matches.
                String[] classNames = getResources().getStringArray(arrayResId);
                String prefix = getPackageName() + ".";
                for (int index = 0; index < classNames.length; index++) {
                    if ("quran.tilawatequran.Mahmoudkhasht.Podcast34984".equals(prefix + classNames[index])) {
                        parentIndex = index;
                        break search;
                    }
                }
            }
        }

        if (savedInstanceState != null) {
            // Restores the index that onSaveInstanceState stored under "Track". Because trackIndex
            // is then no longer -1, onStart shows this track instead of the one in the intent's
            // TRACK_INDEX.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent initialIntent = getIntent();
            if (initialIntent != null) {
                int itemIndex = initialIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast34984_PlaylistManager.getPlaylist();
                showTrack(itemIndex);
            }
        }

        // Attempt to load advert
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyColorTheme take the text color from the toolbar theme attribute.
        applyColorTheme(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shows the remembered track, or the one named by the intent's TRACK_INDEX,
     * then connects to the services and registers for their broadcasts.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The manager's playlist is fetched only when none is held. A playlist adopted from the
        // service or set by onNewIntent is therefore kept across stop and start.
        if (playlist == null) {
            playlist = Podcast34984_PlaylistManager.getPlaylist();
        }

        if (playlist != null) {
            // A remembered trackIndex takes precedence over the intent. If the intent's
            // TRACK_INDEX extra is missing (-1), no track is shown until the audio service
            // connection adopts one.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent initialIntent = getIntent();
                if (initialIntent != null) {
                    int itemIndex = initialIntent.getIntExtra("TRACK_INDEX", -1);
                    if (itemIndex != -1) {
                        showTrack(itemIndex);
                    }
                }
            }
        }

        // The preference is re-read on every start, so a change made on the preferences screen
        // applies when the user returns.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // The bind uses the START action with player type 2. BIND_AUTO_CREATE creates the service
        // if needed, and the result arrives asynchronously in audioConnection.
        if (!audioConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("quran.tilawatequran.Mahmoudkhasht.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. Android keeps a started service running
        // after onStop unbinds it, and BIND_IMPORTANT raises the bound service's priority.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent startCacheIntent = new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startCacheIntent);
            bindService(startCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // When the service is already bound, both the shared cache file and this podcast's own
            // cache file are reloaded. A fresh bind runs the same loads in cacheConnection.
            cacheService.loadSharedCache("audio_cache.dat");
            cacheService.loadCache("Podcast34984_cache.dat");
        }

        // Register for service broadcasts
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.Mahmoudkhasht.broadcast.STATE_CHANGED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.broadcast.POSITION_CHANGED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.broadcast.TRACK_CHANGED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.broadcast.ERROR");
            // The filter lists the default category, so broadcasts that carry it still match. The
            // two filters below do the same.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (fileDownloadReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.PROGRESS");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloadReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(fileDownloadReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.DELETED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.ERROR");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.LOADED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // This returns early until the audio service is connected, and audioConnection calls it
        // again once the connection is made.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved here because the unbinding below sets cacheService to null.
        AudioCacheService.requestSave(this, cacheService);

        if (audioConnected) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulling these makes the next start look the views up again through findViewById.
        statusText = null;
        seekBar = null;
    }

    /**
     * Shows the episode named by a newly delivered intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, including those in onStart, read this
            // intent's TRACK_INDEX.
            setIntent(intent);

            // The manager's current playlist replaces the held one, but a null result keeps the
            // old playlist in place.
            Playlist newPlaylist = Podcast34984_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int itemIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (itemIndex != -1) {
                showTrack(itemIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When shareEnabled is set, Share stays as an always-shown action with its icon. Otherwise
        // the item is removed outright, so later lookups of R.id.share find nothing.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is shown only when the service holds this playlist and its current index
        // names a real track other than the shown one. For example, with current index 5 and
        // trackIndex 2 the item is visible, and with current index -1 it is hidden.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isCurrentPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Download, cancel and delete follow the same rules as the context menu. Cancel here
        // covers QUEUED and DOWNLOADING, while updateMenuItems later narrows it to DOWNLOADING
        // only.
        if (offlineEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);

            // externalFile is true for a remote item that is not yet cached. Download and cancel
            // are shown only for such files.
            boolean externalFile = audioItem != null && audioItem.isRemote() && !cacheService.isCached(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(externalFile && canDownload(uri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(externalFile && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                // Delete is limited to remote items that are in the cache, so local and asset
                // files never offer it.
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isCached(uri));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Same stop rule as the context menu: a STOP intent is sent only when the service
            // holds this playlist.
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent("quran.tilawatequran.Mahmoudkhasht.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;

            // Same rewind rule as the context menu: the service and the cache progress are reset,
            // and the visible bar is reset only when the shown track is the one playing.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null) {
                            cacheService.setProgress(playingItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;

            case R.id.goto_current_track:
                // With no playlist the toast reads error_no_playlist. With a playlist whose
                // current index is -1 it reads no_current_track. Otherwise the current track is
                // shown and no toast appears.
                int currentTrackIndex = -1;
                int errorMessageResId = R.string.error_no_playlist;

                if (playlist != null) {
                    currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        errorMessageResId = R.string.no_current_track;
                    }
                }

                if (currentTrackIndex == -1) {
                    Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteDownloadedFile(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share:
                // The share text is built as title, an optional parenthesised list of artist,
                // album and date, a space, then the item's uri. For example, title "Ep 1" with
                // artist "A", album "B" and a parseable date gives "Ep 1 (A, B, date) uri". With
                // no metadata it is "Ep 1 uri". If only an unparseable date exists, the
                // parentheses stay empty.
                String shareText = "";
                String headline = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        shareText = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            shareText += " (";

                            if (hasArtist) {
                                shareText += artist;
                                if (hasAlbum) {
                                    shareText += ", " + album;
                                }

                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        // The date is formatted as an abbreviated date without
                                        // time, for the device's locale.
                                        shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                shareText += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            shareText += ")";
                        }

                        shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else {
                    // Without a playlist the activity title is shared instead. With a playlist but
                    // no item at trackIndex, shareText stays empty.
                    shareText = headline;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The text is wrapped in the listening_to format string and offered to any app
                // that accepts plain-text sends.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

                startActivity(sendIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void startPlayback(PlaybackMode mode) {
        // There are four routes for the shown track. Local and asset files play at once, remote
        // cached files play from the cache, and remote uncached files stream in STREAM mode or are
        // queued for download otherwise. Live streams and other non-remote items return without
        // doing anything.
        if (playlist == null || !playlist.hasItem(trackIndex)) {
            return;
        }

        // The service receives this playlist and player type before the PLAY intent arrives, so
        // the track index in the intent refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlayRequested(true);
        }

        Intent serviceIntent;
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        if (audioItem.isLocalFile() || audioItem.isAssetFile()) {
            // This audio is from a local file uri, so we'll be able to play it immediately
            serviceIntent = new Intent("quran.tilawatequran.Mahmoudkhasht.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.PLAYER_TYPE", 2);
            // The start position is read from the seek bar in milliseconds, so a bar the user
            // dragged beforehand sets where playback begins. The same value is saved as the file's
            // cache progress.
            int seekTo = getSeekPosition();
            serviceIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.SEEK_TO", seekTo);
            if (cacheService != null) {
                cacheService.setProgress(audioItem.uri, seekTo);
            }

            updateStatusText(CacheItem.Status.PLAYING);
            startAudioService(serviceIntent);
            return;
        }

        // Live streams and items that are neither local nor remote return without playback or a
        // message.
        if (audioItem.isLiveStream() || !audioItem.isRemote()) {
            return;
        }

        // Every remaining route needs the cache service to look up status or queue work. Without
        // it a toast reports the problem.
        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (cacheService.isCached(audioItem.uri)) {
            // The cached file is available
            serviceIntent = new Intent("quran.tilawatequran.Mahmoudkhasht.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            serviceIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.SEEK_TO", seekTo);
            cacheService.setProgress(audioItem.uri, seekTo);

            // The status reads STREAMING when the service is already streaming this very file, and
            // PLAYING otherwise.
            updateStatusText(audioService != null && isCurrentFile(audioService.getPlayingItem().uri) && audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
            startAudioService(serviceIntent);
            return;
        }

        if (mode == PlaybackMode.STREAM) {
            // We're streaming
            serviceIntent = new Intent("quran.tilawatequran.Mahmoudkhasht.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            serviceIntent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.SEEK_TO", seekTo);
            cacheService.setProgress(audioItem.uri, seekTo);

            // The inverse of the cached case: PLAYING when the service is already playing this
            // file from a local copy, and STREAMING otherwise.
            updateStatusText(audioService != null && isCurrentFile(audioService.getPlayingItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
            startAudioService(serviceIntent);
            return;
        }

        // We're downloading then playing
        if (!canDownload(audioItem.uri)) {
            return;
        }

        String fromUri = audioItem.uri;
        if (fromUri != null && fromUri.length() > 0) {
            // Downloading needs external storage. If it is unavailable, a toast explains this and
            // nothing is queued.
            if (ConnectivityUtils.isExternalStorageAvailable()) {
                int seekTo = getSeekPosition();
                cacheService.setProgress(audioItem.uri, seekTo);

                // The current position is saved first so playback can resume from it. A false
                // result means nothing was queued and is reported with a toast.
                boolean enqueued = cacheService.download(fromUri, true);
                if (!enqueued) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The service is started first so it keeps running independently of the binding. If a
     * connection already exists, the seek bar is refreshed here because no connect callback will
     * come to do it.
     */
    private void startAudioService(Intent serviceIntent) {
        startService(serviceIntent);

        if (!audioConnected) {
            audioBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Exactly one of play and pause is visible. The buttons container's click is pointed at the
     * matching listener, so tapping anywhere in it does what the visible button shows.
     */
    private void setPlayPauseVisible(boolean showPause) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the uri of the item at trackIndex, or an empty string when there is no playlist or
     * item. Receivers reject empty broadcast uris before comparing, so an empty result never
     * matches them.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    /**
     * For example, NONE, CANCELLED or PAUSED allow a download, while QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING do not. An unbound cache service always yields false.
     */
    private boolean canDownload(String fileUri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.Status status = cacheService.getStatus(fileUri);
        return status != CacheItem.Status.QUEUED
                && status != CacheItem.Status.DOWNLOADING
                && status != CacheItem.Status.DOWNLOADED
                && status != CacheItem.Status.PLAYING;
    }

    /**
     * A null or empty uri never counts as the current file, even when getCurrentFileUri would also
     * return empty.
     */
    private boolean isCurrentFile(String fileUri) {
        if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
            return true;
        }

        return false;
    }

    private boolean isDownloading(String fileUri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.Status status = cacheService.getStatus(fileUri);
        return status == CacheItem.Status.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fileUri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.Status status = cacheService.getStatus(fileUri);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Without the cache service every file reports NONE.
     */
    private CacheItem.Status getCacheStatus(String fileUri) {
        if (cacheService != null) {
            return cacheService.getStatus(fileUri);
        }

        return CacheItem.Status.NONE;
    }

    /**
     * For example, with the cache reporting DOWNLOADED the result is DOWNLOADED. With NONE or no
     * service, the given fallback such as PLAYING or STOPPED is returned.
     */
    private CacheItem.Status resolveCacheState(String fileUri, CacheItem.Status ifCacheItemIsNone) {
        CacheItem.Status result = CacheItem.Status.NONE;
        if (cacheService != null) {
            result = cacheService.getStatus(fileUri);
        }

        if (result == CacheItem.Status.NONE) {
            result = ifCacheItemIsNone;
        }

        return result;
    }

    /**
     * Progress is in milliseconds because both setupSeekBar and showTrack set the bar's maximum in
     * milliseconds. When there is no seek bar, playback starts at 0.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * A pause is sent only when the service holds this playlist on this track. The cache status is
     * set to PAUSED before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.currentTrack == trackIndex) {
                    if (cacheService != null) {
                        cacheService.setStatus(getCurrentFileUri(), CacheItem.Status.PAUSED);
                    }

                    Intent serviceIntent = new Intent("quran.tilawatequran.Mahmoudkhasht.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Each item's visibility is compared with its new value, and the menu is invalidated only if
     * at least one changed. Cancel here requires DOWNLOADING, so a QUEUED file hides it until the
     * download begins.
     */
    private void updateMenuItems() {
        boolean updated = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            boolean canShowDownloadMenus = false;

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !cacheService.isCached(uri)) {
                canShowDownloadMenus = true;
            }

            if (downloadItem != null) {
                boolean currentlyVisible = downloadItem.isVisible();
                boolean newVisibility = canShowDownloadMenus && canDownload(uri);
                if (currentlyVisible != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    updated = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentlyVisible = cancelDownloadItem.isVisible();
                boolean newVisibility = canShowDownloadMenus && isDownloading(uri);
                if (currentlyVisible != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    updated = true;
                }
            }

            if (deleteItem != null) {
                boolean currentlyVisible = deleteItem.isVisible();
                boolean newVisibility = audioItem != null && audioItem.isRemote() && cacheService.isCached(uri);
                if (currentlyVisible != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    updated = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updated = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updated = true;
            }
        }

        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

    private SeekBar getSeekBar() {
        // The seek bar is looked up lazily and cached in the field. onStop clears it so it is
        // looked up again.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The binder's service reference can yield null. In that case the flag is still set, but
     * nothing is loaded or refreshed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            if (cacheService != null) {
                // The shared cache file is loaded before this podcast's own file. Cache status and
                // saved progress are read right after this.
                cacheService.loadSharedCache("audio_cache.dat");
                cacheService.loadCache("Podcast34984_cache.dat");

                // Check loaded cached status
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        // If this item is not currently playing, restore its saved position
                        boolean alreadyPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrack == trackIndex;
                        // A track the service is already playing keeps its live position. Only an
                        // idle track has its saved position restored onto the seek bar.
                        if (!alreadyPlaying) {
                            restoreSavedProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // As with the cache connection, a null reference from the binder leaves this screen
            // unconnected and returns before any flag is set.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioConnected = true;
            setupSeekBar();

            if (playlist != null) {
                // This activity already has a playlist. The service takes it over unless it is
                // already busy with a different one.
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service playlist is simply replaced with this screen's
                // playlist and player type 2.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Adopting the service's instance makes both sides share one object, so the
                    // current index the screen reads matches the service.
                    playlist = serviceList;
                } else {
                    if (serviceList.playbackState == AudioService.State.Preparing || serviceList.playbackState == AudioService.State.Playing || serviceList.playbackState == AudioService.State.Paused) {
                        // A playlist that is preparing, playing or paused is left in place.
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                supportInvalidateOptionsMenu();

                // Blink the time while this track is paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.playerState == AudioService.State.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            AudioItem playingItem = audioService.getPlayingItem();

                            if (item.isSameItem(playingItem)) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // No playlist yet: adopt the service's playlist if it belongs to this activity.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0) {
                    // A playlist is adopted only for player type 2 and when its owner class name
                    // equals this class or its owner tag appears in the class name. The screen
                    // then shows the playlist's current track.
                    boolean samePlayerType = audioService.getPlayerType() == 2;
                    if (samePlayerType) {
                        String activityClassName = Podcast34984_Episode.this.getClass().getName();
                        boolean ownedByThisScreen = activityClassName.equals(serviceList.ownerClassName)
                                || activityClassName.contains(serviceList.ownerTag);

                        if (ownedByThisScreen) {
                            playlist = serviceList;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            audioConnected = false;
            audioService = null;
        }

    };

    /**
     * The seek bar is always looked up fresh here. If the service is ready on the shown track, the
     * bar follows the service's duration and position. Otherwise it shows the cache's saved
     * progress, for example 65000 ms shown as 1:05 by formatMillis.
     */
    private void setupSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean serviceHasSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean playingCurrentTrack = serviceHasSameList && audioService.currentTrack == trackIndex;
        boolean playerReady = audioService.isPlayerReady();
        boolean resumable = playerReady && playingCurrentTrack;

        if (resumable) {
            seekBar.setMax(audioService.getDuration());
            int startAt = audioService.getPosition();
            if (startAt > 0) {
                seekBar.setProgress(startAt);
                setCurrentTime(TimeFormatter.formatMillis(startAt));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

            if (audioService.isPlaying()) {
                // The updater is posted on the seek bar after 1000 ms and keeps re-posting itself
                // while playback continues.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem currentItem = null;
            if (playlist != null) {
                currentItem = playlist.getItem(trackIndex);
            }

            if (cacheService != null && currentItem != null) {
                int startAt = cacheService.getProgress(currentItem.uri);
                if (startAt > 0) {
                    seekBar.setProgress(startAt);
                    setCurrentTime(TimeFormatter.formatMillis(startAt));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Only user drags act. The service seeks only when it is on this track, but the time text
        // and cache progress update in every case, so the next play starts from the dragged point.
        // Nothing is done while the audio service is unbound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekbar, int progress, boolean userSeekbar) {
                if (userSeekbar) {
                    if (audioService != null) {
                        boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameItem = audioService.currentTrack == trackIndex;
                        if (sameList && sameItem) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            public void onStopTrackingTouch(SeekBar seekbar) {
            }
        });

        // Pause is shown only when the service is playing and resumable holds, meaning it is on
        // the shown track.
        boolean showPause = audioService.isPlaying() && resumable;
        setPlayPauseVisible(showPause);
    }

    /**
     * An index with no item in the playlist leaves the screen unchanged. Otherwise trackIndex is
     * updated first, and every later lookup in this method depends on it.
     */
    private void showTrack(int itemIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(itemIndex);
        if (item == null) {
            return;
        }

        trackIndex = itemIndex;

        String titleText = item.title;
        String descriptionText = item.description;
        String dateText = item.date;
        String artistName = item.artist;

        if (dateText != null && dateText.length() > 0) {
            Date then = DateParser.parse(dateText);
            Date now = new Date();
            if (then != null) {
                // A parseable date is replaced with a relative span at minute resolution using
                // abbreviated units and months. An unparseable date is shown as its raw text.
                dateText = DateUtils.getRelativeTimeSpanString(then.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
        }

        TextView onScreenText = findViewById(R.id.title_text);
        if (onScreenText != null) {
            onScreenText.setText(titleText);
        }

        String trackText;
        onScreenText = findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The one-based position and the playlist size fill the x_of_y string. For example,
            // trackIndex 2 in a 10-item playlist passes 3 and 10.
            trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (onScreenText != null) {
                onScreenText.setText(trackText);
                onScreenText.setVisibility(View.VISIBLE);
            }
        } else {
            if (onScreenText != null) {
                onScreenText.setVisibility(View.GONE);
            }
        }

        onScreenText = findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (onScreenText != null) {
                onScreenText.setText(dateText);
                onScreenText.setVisibility(View.VISIBLE);
            }
        } else {
            if (onScreenText != null) {
                onScreenText.setVisibility(View.GONE);
            }
        }

        // Only a null description falls back to the placeholder text. An empty string is shown as
        // empty.
        if (descriptionText == null) {
            descriptionText = getString(R.string.no_description);
        }

        onScreenText = findViewById(R.id.description_text);
        if (onScreenText != null) {
            onScreenText.setText(descriptionText);
        }

        // The artist heading, divider and text are shown or hidden together, so the section never
        // appears half filled.
        boolean hasArtist = artistName != null && artistName.length() > 0;
        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);
        if (hasArtist) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artistName);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Update cache
        updateStatusFor(item.uri);

        // The download bar stays visible only while the cache reports DOWNLOADING for this file.
        if (getCacheStatus(item.uri) != CacheItem.Status.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreSavedProgress(item.uri);

        // The item's duration is in seconds, so the total time uses formatSeconds and the bar's
        // maximum is scaled to milliseconds. For example, 90 gives a maximum of 90000.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }


        // The menu items and the play state are refreshed last, once trackIndex and the views
        // describe the new track.
        updateGotoTrackItem();
        updateMenuItems();
        syncPlaybackState();
    }

    /**
     * Mirrors the STATE_CHANGED handling but reads the service's current state directly. It does
     * not check whether the service is on the shown track.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            setPlayPauseVisible(playing);

            AudioService.State state = audioService.getState();
            if (state == AudioService.State.Playing) {
                setupSeekBar();
                stopBlink();

                // A cached status such as DOWNLOADED wins over PLAYING. PLAYING is used only when
                // the cache reports NONE.
                updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.Status.PLAYING));
            } else if (state == AudioService.State.Paused) {
                startBlink();

                updateStatusText(CacheItem.Status.PAUSED);
            } else if (state == AudioService.State.Stopped) {
                resetProgress();
                stopBlink();

                updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.Status.STOPPED));
            } else if (state == AudioService.State.Preparing) {
                stopBlink();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Buffering is announced only for remote files without a cached copy, since
                    // cached and local files need no network.
                    if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isCached(audioItem.uri))) {
                        // We'll assume this item can be buffered
                        showStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void updateGotoTrackItem() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            // Visible only when a track is shown, the service holds this playlist, and the
            // playlist's current index is a different track. The menu is invalidated only when the
            // visibility actually changes.
            boolean newVisibility = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();

            if (visible != newVisibility) {
                gotoCurrentItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Only positive saved positions are applied, so a zero or missing value leaves the bar and
     * time text as they were.
     */
    private void restoreSavedProgress(String fileUri) {
        if (cacheService != null) {
            int saved = cacheService.getProgress(fileUri);
            if (saved > 0 && getSeekBar() != null) {
                seekBar.setProgress(saved);
                setCurrentTime(TimeFormatter.formatMillis(saved));
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void updateStatusFor(String fileUri) {
        if (cacheService != null) {
            CacheItem.Status status = cacheService.getStatus(fileUri);
            updateStatusText(status);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // A service that is neither playing nor paused ends the cycle. A paused service gets
            // one refresh and is not rescheduled.
            if (seekBar == null || audioService == null || !audioService.isPlaying() && !audioService.isPaused()) {
                return;
            }

            boolean serviceHasSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean playingCurrentTrack = serviceHasSameList && audioService.currentTrack == trackIndex;
            // Positions are applied only when the service is on the shown track. The cycle still
            // continues while another track plays, so updates resume if the shown track becomes
            // the playing one.
            if (playingCurrentTrack) {
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Always resets the time text to 0:00, even when no seek bar is found.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    // Toggles the current time text on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            // Nothing toggles until setCurrentTime has looked up the time view. Each tick applies
            // the current flag and then inverts it.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    private void setCurrentTime(String timeText) {
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(timeText);
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            // The timer is stopped only when the time view exists, which leaves it visible rather
            // than caught in its hidden phase.
            if (timeCurrentText != null) {
                // Stop blinking and leave the time visible
                blinkTimer.stop();
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }


    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void updateStatusText(CacheItem.Status status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY clear the status line. Every other status shows its own label.
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * -1 means the text color is taken from the theme named by the toolbar_theme attribute, and a
     * theme id of 0 keeps the previous color. Any other value is used as the color itself. It is
     * applied to both buttons and to four text views.
     */
    private void applyColorTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeResolver.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTextColor = ThemeResolver.getTextColor(ThemeResolver.resolveTheme(this, themeId));
            }
        } else {
            toolbarTextColor = toolbarColor;
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor) {
        // A background of -1 leaves the controls and header colors alone. The text color is still
        // passed on, and -1 there falls back to the theme.
        if (swatchBackgroundColor != -1) {
            swatchColor = swatchBackgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }

            LinearLayout header = findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(swatchColor);
            }
        }

        applyColorTheme(swatchTextColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under the key that onCreate reads back, so a recreated activity shows the same
        // track.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same content layout used in onCreate.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // Uses the playback mode from preferences, so a remote uncached episode either streams
            // or is queued for download.
            startPlayback(playbackMode);
        }
    }

    class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quran.tilawatequran.Mahmoudkhasht.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.STATE");
                int playerType = intent.getIntExtra("quran.tilawatequran.Mahmoudkhasht.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("quran.tilawatequran.Mahmoudkhasht.extra.CURRENT_ITEM");
                // Any mismatch resets the controls to the idle look. Examples are a player type
                // other than 2, a missing item, or the playlist's current index differing from
                // trackIndex, which happens when another track plays.
                if (playerType != 2
                        || playlist == null
                        || item == null
                        || playlist.getCurrentIndex() != trackIndex
                        || !item.isSameItem(playlist.getCurrentItem())) {
                    resetProgress();
                    setPlayPauseVisible(false);
                    stopBlink();
                } else {
                    // Transition between play and pause and tell activity to show
                    // the correct icon
                    setPlayPauseVisible(AudioService.State.valueOf(newState) == AudioService.State.Playing);

                    if (AudioService.State.valueOf(newState) == AudioService.State.Playing) {
                        setupSeekBar();
                        stopBlink();

                        updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.Status.PLAYING));
                    } else if (AudioService.State.valueOf(newState) == AudioService.State.Paused) {
                        startBlink();

                        updateStatusText(CacheItem.Status.PAUSED);
                    } else if (AudioService.State.valueOf(newState) == AudioService.State.Stopped) {
                        resetProgress();
                        stopBlink();

                        updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.Status.STOPPED));
                    } else if (AudioService.State.valueOf(newState) == AudioService.State.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isCached(audioItem.uri))) {
                                // We'll assume this item can be buffered
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Go-to-current is refreshed only on entering Playing, when the playlist's
                    // current index may have moved.
                    if (AudioService.State.valueOf(newState) == AudioService.State.Playing) {
                        updateGotoTrackItem();
                    }
                }
            } else if ("quran.tilawatequran.Mahmoudkhasht.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUri = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILE");
                // Position updates for other files are ignored. For the shown file the bar, the
                // time text and the cache's saved progress all take the new position in
                // milliseconds.
                if (isCurrentFile(fileUri)) {
                    int seekPosition = intent.getIntExtra("quran.tilawatequran.Mahmoudkhasht.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fileUri, seekPosition);
                    }
                }
            } else if ("quran.tilawatequran.Mahmoudkhasht.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing on this screen shows the now playing text
            } else if ("quran.tilawatequran.Mahmoudkhasht.broadcast.TRACK_CHANGED".equals(action)) {
                int itemIndex = intent.getIntExtra("quran.tilawatequran.Mahmoudkhasht.extra.TRACK_INDEX", -1);
                // A track change that lands on the track already shown, or in another playlist,
                // causes no redraw.
                if (itemIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(itemIndex);
                }
            } else if ("quran.tilawatequran.Mahmoudkhasht.broadcast.ERROR".equals(action)) {
                // A playback error is shown as the ERROR status only while the audio service is
                // bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.Status.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME");
                // Only loads of the shared cache file or this podcast's own file refresh the
                // menus. Loads of other podcasts' caches are ignored.
                if (cacheFile != null && (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast34984_cache.dat"))) {
                    updateMenuItems();
                }

                return;
            } else if ("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // A download starting for the shown file can switch Download to Cancel, so the
                    // menus are refreshed.
                    if (fileUri.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }

                return;
            } else if ("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.DOWNLOADED".equals(action) || "quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is
                        // hidden, the menus refreshed and the DOWNLOADED status shown and stored
                        // in the cache.
                        hideDownloadProgress();

                        updateMenuItems();
                        updateStatusText(CacheItem.Status.DOWNLOADED);

                        if (cacheService != null && playlist != null) {
                            // -1 marks that the service is not on this track. In that case only the
                            // DOWNLOADED status is stored and the saved position is kept.
                            int seekPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                            if (seekPosition != -1) {
                                cacheService.setProgressAndStatus(fileUri, seekPosition, CacheItem.Status.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fileUri, CacheItem.Status.DOWNLOADED);
                            }
                        }
                    }
                }

                return;
            } else if ("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        // The deletion message shows first. After 4500 ms the status is rebuilt
                        // from the service (PLAYING or PAUSED) or, failing that, from the cache,
                        // and the menus are refreshed.
                        showStatusMessage(context.getString(R.string.status_deleted));
                        if (uiHandler != null) {
                            uiHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.Status.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.Status.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                updateStatusText(cacheService.getStatus(getCurrentFileUri()));
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            updateStatusText(cacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast34984_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }

                return;

            } else if ("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        updateStatusText(CacheItem.Status.CANCELLED);
                        updateMenuItems();
                    }
                }
                return;
            } else if ("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors name the file under the FILE extra, not FROM_URI. A non-empty
                // message is shown through the error_message format, and otherwise the generic
                // ERROR label is shown.
                String fileUri = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.Status.ERROR);
                        }
                        updateMenuItems();
                    }
                }
                return;
            } else if ("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        // The status name is turned back into CacheItem.Status with valueOf, which
                        // throws on a name that is not one of its constants.
                        String statusCode = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.STATUS");
                        if (statusCode != null) {
                            CacheItem.Status status = CacheItem.Status.valueOf(statusCode);
                            updateStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks downloads made by the file downloader. Only events whose FROM_URI equals the shown
     * file change the screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        long totalReceived = intent.getLongExtra("quran.tilawatequran.Mahmoudkhasht.extra.PROGRESS_BYTES", 0);
                        long totalToReceive = intent.getLongExtra("quran.tilawatequran.Mahmoudkhasht.extra.TOTAL_BYTES", 0);

                        // With a known total, the text shows bytes received of the total and the
                        // bar moves. With a total of 0, only the received byte count is shown and
                        // the bar is left unchanged.
                        if (totalToReceive > 0) {
                            showStatusMessage(TimeFormatter.formatProgressBytes(context, totalReceived, totalToReceive, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both counts go through the same conversion, so their ratio is what
                            // sets the bar's fill.
                            setDownloadProgress(TimeFormatter.toProgressValue(totalReceived), TimeFormatter.toProgressValue(totalToReceive));
                        } else {
                            showStatusMessage(TimeFormatter.formatBytes(context, totalReceived, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }

                return;
            } else if ("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        updateStatusText(CacheItem.Status.CANCELLED);
                        // A cancelled or failed download hides the bar and refreshes the menus so
                        // Download can be offered again.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }

                return;
            } else if ("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.Status.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }

                return;
            }
        }

        /**
         * Max is set before progress so progress is not limited by an older, smaller maximum. The
         * bar hides once received reaches the total. For example, 500 of 1000 stays visible and
         * 1000 of 1000 hides.
         */
        private void setDownloadProgress(int totalReceived, int totalToReceive) {
            if (downloadProgress == null) {
                downloadProgress = findViewById(R.id.download_progress);
            }

            if (downloadProgress != null) {
                downloadProgress.setMax(totalToReceive);
                downloadProgress.setProgress(totalReceived);
                downloadProgress.setVisibility(totalReceived < totalToReceive ? View.VISIBLE : View.GONE);
            }
        }
    }
}
