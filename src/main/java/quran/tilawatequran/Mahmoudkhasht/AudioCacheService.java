package quran.tilawatequran.Mahmoudkhasht;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service that downloads audio files into the audio cache and loads and saves the cache files.
// Loading, saving and downloading are delegated to other services; their results arrive as local broadcasts.
public class AudioCacheService extends Service
        implements AudioCacheManager
{
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Used for sending and receiving local broadcasts.
    LocalBroadcastManager localBroadcastManager;

    // Cache maps by file name.
    private static Map<String, AudioCacheMap> cacheMaps;

    private Set<String> pendingDownloads;

    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    private String savingFile;
    private String loadingFile;
    private String currentFile = "";
    private String queuedFile = "";

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private int foregroundCount;

    // This is a deleter listener that receives delete events from an AudioCacheMap.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success)
        {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The cache starts with the default capacity and the delete listener; onCreate adds the
     * status listener.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    // This is a status listener that receives status change events from an AudioCacheMap.
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            // Each status change stamps lastChangeTime, which isChangedSinceSave compares with
            // lastSaveTime to decide whether a save is needed.
            lastChangeTime = System.currentTimeMillis();
            Intent response = new Intent();
            response.setAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.STATUS_CHANGE");
            response.addCategory(Intent.CATEGORY_DEFAULT);
            response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.STATUS", status.name());
            response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILE", key);
            localBroadcastManager.sendBroadcast(response);
            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    // This is a status listener that can be used to listen to status events from an AudioCacheMap.
    private StatusListener externalListener;

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel = "audio_cache";
            NotificationChannel notificationChannel = new NotificationChannel(channel, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The cache is rebuilt when a previous onDestroy set it to null or it was left as the
        // shared empty map.
        if (cache == null || cache == AudioCacheMap.emptyMap)
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        cache.statusListener = statusListener;

        // Receive the following broadcast events via the LocalBroadcastManager:
        // 1. When the FileDownloader has started running (notify that the download has actually started).
        // 2. When the FileDownloader has updated its progress (so we can update the notification).
        // 3. When the FileDownloader has successfully downloaded a file.
        // 4. When the FileDownloader has been cancelled.
        // 5. When the FileDownloader has stopped due to an error.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.PROGRESS");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Receive the following broadcast events via the LocalBroadcastManager:
        // 1. When the AudioCacheSaver has successfully saved a file.
        // 2. When the AudioCacheSaver has been cancelled.
        // 3. When the AudioCacheSaver has stopped due to an error.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.Mahmoudkhasht.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // savingFile is reset only when the receiver is first registered, so a service that
            // keeps its receivers keeps its save in progress.
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFile = "";
        }

        // Receive the following broadcast events via the LocalBroadcastManager:
        // 1. When the AudioCacheLoader has successfully loaded a file.
        // 2. When the AudioCacheLoader did not find the file.
        // 3. When the AudioCacheLoader has been cancelled.
        // 4. When the AudioCacheLoader has stopped due to an error.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.Mahmoudkhasht.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        // Receive the following broadcast events via the LocalBroadcastManager:
        // 1. When the AudioCacheUpdater has successfully saved an item.
        // 2. When the AudioCacheUpdater has been cancelled.
        // 3. When the AudioCacheUpdater has stopped due to an error.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.Mahmoudkhasht.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Called when this service is no longer needed.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Receivers are removed before the final save, so the SAVED broadcast for it is not seen
        // by this instance and lastSaveTime is not updated.
        saveIfChanged();
        if (cache != null) {
            // Listeners are detached because the map can outlive this service in the static
            // cacheMaps and must not call back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Called when a client binds to this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Called when all clients have unbound from this service.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String file = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUDIO_CACHE_FILENAME");
            // inCache is true only when the broadcast names the currently selected cache file;
            // events for other files are still handled if the key happens to be in the current
            // cache.
            boolean inCache = file != null && file.equals(currentFile);
            if ("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // This event posted to notify that the download has actually started.
                String key = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI");
                if (key != null && key.length() > 0 && (inCache || cache.contains(key)))
                {
                    String toPath = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(key);
                    Intent response = new Intent();
                    response.setAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.DOWNLOADING");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI", key);
                    response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(response);
                }
            }
            if ("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // This event posted to notify that FileDownloader has downloaded a file successfully.
                String key = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (inCache || cache.contains(key))
                    {
                        // Mark as completed.
                        String toPath = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.TO_PATH");
                        cache.setCompleted(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplay = intent.getParcelableExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY_INTENT");
                            if (autoplay != null)
                            {
                                try {
                                    // Execute the autoplay intent.
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException x) {
                                }
                            }
                        }
                        // The pending flag must be read before removePendingDownload clears it, or
                        // the foreground count would never be decremented for this download.
                        boolean pending = inCache || isPendingDownload(key);
                        removePendingDownload(key);
                        broadcastDownloaded(key, toPath);
                        if (pending) {
                            // foregroundCount counts showForeground calls, one per download
                            // request; each finished, cancelled or failed download takes one back,
                            // and the notification is dropped only when the count reaches zero.
                            // Clamping at zero keeps extra end events from driving it negative.
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                // Save the cache after the last download completes.
                                saveIfChanged();
                                // Make sure our notification is gone.
                                stopForeground(true);
                            }
                        }
                    }
                    // When the download belongs to a cache file other than the current one, the
                    // in-memory cache is not that file's cache, so AudioCacheUpdater is started to
                    // record the downloaded path in that file instead.
                    if (!inCache)
                    {
                        // Mark the file as downloaded in the corresponding audio cache.
                        String toPath = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.TO_PATH");
                        if (file != null && file.length() > 0 && key != null && key.length() > 0 && toPath != null && toPath.length() > 0)
                        {
                            Intent update = new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            update.putExtras(intent.getExtras());
                            update.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUDIO_CACHE_FILENAME", file);
                            update.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.KEY", key);
                            update.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }
            if ("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // This event posted to notify that FileDownloader has made some progress.
                String key = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI");
                if (key != null && key.length() > 0 && (inCache || cache.contains(key)))
                {
                    long downloaded = intent.getLongExtra("quran.tilawatequran.Mahmoudkhasht.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("quran.tilawatequran.Mahmoudkhasht.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.TO_PATH");
                    // Show only the file name of the target path.
                    if (toPath != null) {
                        // Only the last path segment is shown, e.g. "/data/x/001.mp3" shows as
                        // "001.mp3"; a path with neither separator is shown whole.
                        int i = toPath.lastIndexOf('/');
                        if (i < 0)
                            i = toPath.lastIndexOf('\\');
                        if (i >= 0)
                            toPath = toPath.substring(i + 1);
                    }
                    else
                        toPath = "";
                    Notification ntf = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int) total, (int) downloaded, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, ntf);
                }
            }
            if ("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // This event posted to notify that FileDownloader has been cancelled.
                String key = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI");
                if (key != null && key.length() > 0 && (inCache || cache.contains(key)))
                {
                    // Update the cache item.
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (inCache || isPendingDownload(key)) {
                        removePendingDownload(key);
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            // Save the cache after the last download completes.
                            saveIfChanged();
                            // Make sure our notification is gone.
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.ERROR".equals(action))
            {
                // This event posted to notify that FileDownloader has stopped due to an error.
                String key = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI");
                if (key != null && key.length() > 0 && (inCache || cache.contains(key)))
                {
                    // Update the cache item.
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent response = new Intent();
                        response.setAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.ERROR");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.ERROR_MESSAGE", errorMessage);
                        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(response);
                    }
                    else
                        broadcastError();
                    if (inCache || isPendingDownload(key)) {
                        removePendingDownload(key);
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            // Save the cache after the last download completes.
                            saveIfChanged();
                            // Make sure our notification is gone.
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the actions sent to this service with startService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service. A null intent or action would
        // throw here; with START_NOT_STICKY the system does not redeliver a null intent after a
        // kill.
        if (action.equals("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.START"))
        {
        }
        else if (action.equals("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.SAVE_CACHE"))
        {
            // Save the cache to disk.
            boolean onlyIfChanged = intent.getBooleanExtra("quran.tilawatequran.Mahmoudkhasht.extra.ONLY_IF_CHANGED", false);
            // An empty file name falls back to the current cache file; if none is selected,
            // startSaver or loadFile drops the request.
            String filename = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // Without ONLY_IF_CHANGED the cache is saved even if nothing changed.
            if (!onlyIfChanged || isChangedSinceSave())
                saveFile(filename);
        }
        else if (action.equals("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.LOAD_CACHE"))
        {
            // Load the cache from disk.
            String filename = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadFile(filename);
        }
        else if (action.equals("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("quran.tilawatequran.Mahmoudkhasht.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI");
            deleteDownloadedFile(fromUri);
        }
        // Don't restart the service if it is killed.
        return START_NOT_STICKY;
    }

    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * When the cache is null (after onDestroy) the getters return neutral values: empty item,
     * progress -1, status NONE, false or an empty string.
     */
    public final CacheItem getCacheItem(String fromUri)
    {
        if (cache != null)
            return cache.getItem(fromUri);
        return CacheItem.empty();
    }

    /**
     * True when a status change, load or merge happened after the last SAVED broadcast from
     * AudioCacheSaver; both times are wall-clock milliseconds.
     */
    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    private void saveCurrentFile()
    {
        putCacheMap(currentFile, cache);
        saveFile(currentFile);
    }

    /**
     * Saves the current cache file if there are any changes since the last save,
     * either directly through the given service or by starting the service.
     */
    static void requestSave(Context context, AudioCacheService service)
    {
        if (service != null)
            service.saveIfChanged();
        else {
            Intent intent = new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Saves only the current file; nothing is saved when no file is selected.
     */
    private void saveIfChanged()
    {
        if (isChangedSinceSave())
            startSaver(currentFile, cache);
    }

    private void showForeground(Notification notification)
    {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Loads the given cache file, merges the current cache into it and deletes the file afterwards.
     */
    public final void loadSharedCache(String filename)
    {
        // Files already marked not found are skipped, so a missing file is not looked up again on
        // each call; the flag stays in shared preferences.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME", filename);
            intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Before switching, the current cache is stored and saved under its file name, unless no file
     * has been selected yet, in which case its entries are merged into the selected cache instead
     * of being saved.
     */
    public final void loadCache(String filename)
    {
        if (filename.length() > 0)
        {
            if (cache != null) {
                if (filename.equals(currentFile))
                    return;
                if (currentFile == null || currentFile.length() <= 0) {
                    // No cache file selected yet; keep the current entries in the selected cache.
                    openFile(filename, true);
                    return;
                }
                saveCurrentFile();
            }
            openFile(filename, false);
        }
    }

    public final String getCacheDirectory()
    {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    public final void setProgress(String fromUri, int progress)
    {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    @Override
    public final int getProgress(String fromUri)
    {
        if (cache != null)
            return cache.getProgress(fromUri);
        return -1;
    }

    public final void setStatus(String fromUri, CacheItem.Status status)
    {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    @Override
    public final CacheItem.Status getStatus(String fromUri)
    {
        if (cache != null)
            return cache.getStatus(fromUri);
        return CacheItem.Status.NONE;
    }

    public final void setCompleted(String fromUri, boolean completed)
    {
        if (cache != null)
            cache.setCompleted(fromUri, completed);
    }

    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status)
    {
        if (cache != null)
            cache.setProgressAndStatus(fromUri, progress, status);
    }

    public final boolean isInCache(String fromUri)
    {
        if (cache != null)
            return cache.contains(fromUri);
        return false;
    }

    public final boolean isCached(String fromUri)
    {
        if (cache != null)
            return cache.isDownloaded(fromUri);
        return false;
    }

    public final String getFilePath(String fromUri)
    {
        if (cache != null)
            return cache.getFilePath(fromUri);
        return "";
    }

    public final String getCacheKey(String path)
    {
        if (cache != null)
            return cache.getKey(path);
        return "";
    }

    /**
     * Download a file without overwriting an already downloaded copy.
     * @param fromUri the URI of the file to download.
     * @param autoplay whether to play the file once it is downloaded.
     * @return true if the file was downloaded, or is pending download or already in the cache.
     */
    public final boolean download(String fromUri, boolean autoplay)
    {
        return download(fromUri, false, autoplay, null);
    }

    /**
     * Download a file.
     * @param fromUri the URI of the file to download.
     * @param overwrite whether to download the file again if it is already downloaded.
     * @return true if the file was downloaded, or is pending download or already in the cache.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Don't download it if it's already downloading.
        if (isPendingDownload(fromUri))
            return true;
        if (cache == null || fromUri == null || fromUri.length() == 0)
            return false;
        if (!overwrite && cache.isDownloaded(fromUri)) {
            // This file has already been downloaded.
            // Return success; the file already exists.
            String path = cache.getFilePath(fromUri);
            File file = new File(path);
            // If the cache says downloaded but the file is gone, the method falls through and
            // downloads it again.
            if (file.exists()) {
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }
        if (!ConnectivityUtils.isAvailable())
            return false;
        // Make sure we stay on to complete this download, and show the progress in the notification.
        Notification ntf = getNotificationBuilder()
                .setContentText("")
                .build();
        showForeground(ntf);
        // We can download now; update the download progress and start downloading.
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
        File dir = new File(cache.getDirectory());
        dir.mkdirs();

        // Find a suitable name for the downloaded file.
        String toPath = cache.createFilePath(fromUri);
        cache.setFilePath(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI", fromUri);
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY", autoplay);
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.TIMESTAMP",  System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY_INTENT", autoplayIntent);
        // We have checked if the file is already downloaded or being downloaded.
        // No need to allow FileDownloader to check these again.
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("quran.tilawatequran.Mahmoudkhasht.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // The URI is added to the pending set only after the downloader is started; a DOWNLOADING
        // broadcast also adds it, and the set ignores duplicates.
        addPendingDownload(fromUri);
        return true;
    }

    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    private void removePendingDownload(String fromUri)
    {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            // The set is dropped when empty and rebuilt on the next add.
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    final boolean isPendingDownload(String fromUri)
    {
        return pendingDownloads != null &&
                fromUri != null &&
                pendingDownloads.contains(fromUri);
    }

    /**
     * The builder is made once and reused, so each progress update changes only the text and
     * progress on the same notification id.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final void cancelDownload(String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() == 0)
            return;

        CacheItem.Status status = cache.getStatus(fromUri);
        // Only queued or downloading items can be cancelled; the result arrives later as a
        // FileDownloader CANCELLED broadcast.
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            // Start a service to cancel the download now.
            Intent intent = new Intent("quran.tilawatequran.Mahmoudkhasht.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI", fromUri);
            intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    public final boolean deleteDownloadedFile(final String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() == 0)
            return false;
        if (!cache.isDownloaded(fromUri))
            return false;
        final String filename = cache.getFilePath(fromUri);
        // A downloaded item with no recorded path is reported as deleted without changing its
        // status.
        if (filename == null || filename.length() == 0)
            return true;
        File f = new File(filename);
        if (f.exists()) {
            final AudioCacheMap map = cache;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                    if (success) {
                        // The deletion runs in the background; completed and status are updated
                        // in the map the delete was asked of, only after it succeeds, and on
                        // failure an error carrying the path is broadcast.
                        map.setCompleted(fromUri, false);
                        map.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastDeleted(fromUri, filename);
                    }
                    else
                    {
                        // Set an error message.
                        String message = getString(R.string.unable_to_delete_file, filename);
                        broadcastErrorMessage(fromUri, message);
                    }
                }
            }).execute(filename);
        }
        else
        {
            cache.setCompleted(fromUri, false);
            cache.setStatus(fromUri, CacheItem.Status.READY);
        }
        return true;
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent response = new Intent();
        response.setAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.DELETED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI", key);
        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(response);
    }

    final void broadcastLoaded(String filename)
    {
        Intent msg = new Intent();
        msg.setAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.LOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(msg);
    }

    final void broadcastError()
    {
        Intent response = new Intent();
        response.setAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILE", "");
        localBroadcastManager.sendBroadcast(response);
    }

    final void broadcastErrorMessage(String file, String errorMessage)
    {
        Intent response = new Intent();
        response.setAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.ERROR_MESSAGE", errorMessage);
        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILE", file);
        localBroadcastManager.sendBroadcast(response);
    }

    final void broadcastCancelled(String filename)
    {
        Intent msg = new Intent();
        msg.setAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.CANCELLED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(msg);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent response = new Intent();
        response.setAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.DOWNLOADED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI", fromUri);
        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(response);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent response = new Intent();
        response.setAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.ALREADY_IN_CACHE");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI", fromUri);
        response.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(response);
    }

    /**
     * The not-found flag is kept per file name in the "AudioCacheService" preferences and is never
     * cleared in this class.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() == 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + filename, true);
            editor.apply();
        }
    }

    private static boolean isNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() == 0)
            return false;
        boolean value = false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
            value = prefs.getBoolean("notfound_" + filename, false);
        return value;
    }

    final void loadFile(String filename)
    {
        // A second load of the file already loading is dropped; loadingFile is cleared when the
        // loader reports success, cancel, not found or error.
        if (filename == null || filename.length() == 0 || filename.equals(loadingFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME", filename);
        // Load the new cache from disk.
        loadingFile = filename;
        startService(intent);
        // A queued load of this same file is satisfied by this call, so the queue is cleared.
        if (filename.equals(queuedFile))
            queuedFile = "";
    }

    /**
     * Returns null for an empty name or when no map has been stored for the file.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * A null map removes the entry for the file name.
     */
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }

    private void startSaver(String filename, AudioCacheMap map)
    {
        // Only one save per file name runs at a time: a request for the file already being saved
        // is dropped until SAVED, CANCELLED or ERROR clears savingFile.
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is published in the static cacheMaps before the saver starts, since the saver is
        // given only the file name.
        putCacheMap(filename, map);
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    private void saveFile(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * With merge, entries of the current cache are merged into the selected one; without it the
     * selected cache replaces the current one as is. When no map is held for the file, an empty
     * cache becomes current at once and the loader fills it later.
     */
    private void openFile(String filename, boolean merge)
    {
        // The listeners are reattached because a map from cacheMaps may have been used by another
        // service instance whose listeners were cleared in onDestroy.
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            // Create a new cache and load its data from disk.
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cache.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, cache);
            loadFile(filename);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge && cache != null && newCache != cache)
                newCache.merge(cache);
            cache = newCache;
        }
        currentFile = filename;
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("quran.tilawatequran.Mahmoudkhasht.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // This event posted to notify that AudioCacheLoader ran successfully.
                // Get the filename.
                String filename = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("quran.tilawatequran.Mahmoudkhasht.extra.MERGE_AND_DELETE", false)) {
                        // Merge the current cache into the loaded one, then delete the loaded file.
                        boolean deleted = false;
                        // The merge only runs for a file other than the current one, and only when
                        // the loader left a map for it in cacheMaps.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap newCache = getCacheMap(filename);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = statusListener;
                                if (newCache != cache && cache != null)
                                    newCache.merge(cache);
                                cache = newCache;
                                // The merged map is stored under the current file name, so the
                                // loaded file's entries are kept in the current cache file.
                                AudioCacheService.putCacheMap(currentFile, cache);
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // Set an error message.
                                            if (!success) {
                                                String message = getString(R.string.unable_to_delete_file, path);
                                                broadcastErrorMessage(path, message);
                                            }
                                        }
                                    }).execute(path);
                                }
                                // After the merge the loaded file is deleted and marked not found,
                                // so keepCurrent will not load it again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    // Remove this cache from the Map.
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // The merge changes the cache, so the change time is stamped to make
                            // the next saveIfChanged write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // Select the cache now.
                        openFile(filename, true);
                        if (filename.equals(queuedFile))
                            queuedFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                    else if (filename.equals(loadingFile)) {
                        // The cache was switched while this file loaded; its map stays in cacheMaps.
                        loadingFile = "";
                    }
                }
            }
            if ("quran.tilawatequran.Mahmoudkhasht.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // This event posted to notify that AudioCacheLoader was cancelled.
                String filename = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            if ("quran.tilawatequran.Mahmoudkhasht.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // This event posted to notify that AudioCacheLoader failed since the file wasn't found on disk.
                String filename = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME");
                // A missing file during a merge-and-delete is only recorded so it is not tried
                // again; no error is broadcast since no load was requested by a client.
                if (intent.getBooleanExtra("quran.tilawatequran.Mahmoudkhasht.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            if ("quran.tilawatequran.Mahmoudkhasht.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // This event posted to notify that AudioCacheLoader failed due to an error.
                String filename = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME");
                // Errors in merge-and-delete loads are not reported, because loadingFile was never
                // set for them.
                if (!intent.getBooleanExtra("quran.tilawatequran.Mahmoudkhasht.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("quran.tilawatequran.Mahmoudkhasht.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // This event posted to notify that AudioCacheUpdater added an item successfully.
                String key = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                String path = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY", false);
                if (autoplay)
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("quran.tilawatequran.Mahmoudkhasht.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                    {
                        try {
                            // Execute the autoplay intent.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException x) {
                        }
                    }
                }
                // The foreground count is released only for downloads this service still holds as
                // pending; other SAVED events are only passed on as downloaded.
                if (isPendingDownload(key))
                {
                    removePendingDownload(key);
                    broadcastDownloaded(key, path);
                    if (--foregroundCount <= 0) {
                        foregroundCount = 0;
                        // Save the cache after the last update completes.
                        saveIfChanged();
                        // Make sure our notification is gone.
                        stopForeground(true);
                    }
                }
                else
                    broadcastDownloaded(key, path);
            }
            if ("quran.tilawatequran.Mahmoudkhasht.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // This event posted to notify that AudioCacheUpdater was cancelled.
                String key = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    removePendingDownload(key);
                    if (--foregroundCount <= 0) {
                        foregroundCount = 0;
                        // Save the cache after the last update completes.
                        saveIfChanged();
                        // Make sure our notification is gone.
                        stopForeground(true);
                    }
                }
            }
            if ("quran.tilawatequran.Mahmoudkhasht.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // This event posted to notify that AudioCacheUpdater failed due to an error.
                String key = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.KEY");
                if (key == null || key.length() <= 0 || !isPendingDownload(key))
                    return;
                removePendingDownload(key);
                if (--foregroundCount <= 0) {
                    foregroundCount = 0;
                    // Save the cache after the last update completes.
                    saveIfChanged();
                    // Make sure our notification is gone.
                    stopForeground(true);
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("quran.tilawatequran.Mahmoudkhasht.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // This event posted to notify that AudioCacheSaver ran successfully.
                // Get the filename.
                String filename = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME");
                // Broadcasts for any file other than the one this service is saving are ignored,
                // so stale saver results cannot clear savingFile.
                if (filename == null || !filename.equals(savingFile))
                    return;
                // lastSaveTime is set only for a successful save of the file being saved, so a
                // cancelled or failed save leaves the cache counted as changed. It is the time the
                // save started, so a change made while it ran still counts as unsaved.
                lastSaveTime = saveStartTime;
                Intent msg = new Intent();
                msg.setAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast.SAVED");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(msg);
                savingFile = "";
                // If there's a queued load request, run that now.
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadFile(queuedFile);
                    queuedFile = "";
                }
            }
            if ("quran.tilawatequran.Mahmoudkhasht.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // This event posted to notify that AudioCacheSaver was cancelled.
                String filename = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile))
                    return;
                // Notify that the cache save was cancelled.
                broadcastCancelled(filename);
                savingFile = "";
                // If there's a queued load request, run that now.
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadFile(queuedFile);
                    queuedFile = "";
                }
            }
            if ("quran.tilawatequran.Mahmoudkhasht.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // This event posted to notify that AudioCacheSaver failed due to an error.
                String filename = intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile))
                    return;
                broadcastError();
                savingFile = "";
                // If there's a queued load request, run that now.
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadFile(queuedFile);
                    queuedFile = "";
                }
            }
        }
    }
}
