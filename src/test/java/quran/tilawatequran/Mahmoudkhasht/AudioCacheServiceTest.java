/*
 * Robolectric tests that drive AudioCacheService through AppHost against a local StubPodcastHost
 * serving files from a temp folder, plus a GatedAudioServer for downloads that pause until its
 * gate is counted down. The recorder receiver collects every AudioCache broadcast and
 * FileDownloader's DOWNLOADED, and records the download notification's text at each one; received
 * and statuses filter these by action and extra. setUp starts the service, loads CACHE and clears
 * the list, so each test asserts only on its own broadcasts. Waits go through host.runUntil with a
 * 10000 limit and are asserted true.
 */
package quran.tilawatequran.Mahmoudkhasht;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String CACHE = "Podcast34984_cache.dat";
    /**
     * Holds 100000 bytes of a pattern that repeats every 256 bytes, so a stored copy that is cut
     * short or shifted fails assertArrayEquals.
     */
    private static final byte[] DATA = new byte[100000];

    static {
        for (int i = 0; i < DATA.length; i++)
            DATA[i] = (byte) i;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    // What the download notification shows when each broadcast arrives.
    private final List<String> shown = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
            // Null when no download notification is posted at that moment, and then nothing is
            // recorded.
            Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
            if (notification != null)
                shown.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
    };
    private StubPodcastHost server;
    private GatedAudioServer gated;
    private File served;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        served = Files.createTempDirectory("served").toFile();
        server = new StubPodcastHost(served, 0);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ERROR", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED"})
            filter.addAction("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast." + action);
        // Registered before the service's receiver, so it sees the notification of the last progress.
        filter.addAction("quran.tilawatequran.Mahmoudkhasht.FileDownloader.broadcast.DOWNLOADED");
        // FileDownloader's broadcasts carry CATEGORY_DEFAULT, and a filter lacking it would not
        // match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        Intent start = new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.START", null, app, AudioCacheService.class);
        host.answerBinds(start);
        service = host.service(AudioCacheService.class);
        // The cache maps are kept for the process: only the run's first service loads the file,
        // which is missing.
        boolean loads = AudioCacheService.getCacheMap(CACHE) == null;
        // On the run's first load, the missing file still answers with a broadcast, which the wait
        // below expects.
        service.loadCache(CACHE);
        // If an earlier test already loaded CACHE, nothing is broadcast, so the wait ends at once.
        assertTrue(host.runUntil(() -> !loads || !broadcasts.isEmpty(), 10000));
        broadcasts.clear();
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The receiver is removed first, so broadcasts made during shutdown aren't recorded.
        host.shutdown();
        server.stop();
        if (gated != null)
            gated.stop();
    }

    private String serve(String name, byte[] data) throws Exception
    {
        Files.write(new File(served, name).toPath(), data);
        // A loopback URL on the stub host's port for the file just written.
        return "http://127.0.0.1:" + server.port() + "/" + name;
    }

    private Intent request(String action, String extra, String value)
    {
        Intent intent = new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra("quran.tilawatequran.Mahmoudkhasht.extra." + extra, value);
        return intent;
    }

    private String download(String name) throws Exception
    {
        String uri = serve(name, DATA);
        app.startService(request("DOWNLOAD", "FROM_URI", uri));
        // Waits until the service counts the URI as cached.
        assertTrue(host.runUntil(() -> service.isCached(uri), 10000));
        return uri;
    }

    private static String extra(Intent intent, String name)
    {
        return intent.getStringExtra("quran.tilawatequran.Mahmoudkhasht.extra." + name);
    }

    // The AudioCache broadcasts of the action, with the extra's value.
    private List<Intent> received(String action, String extra, String value)
    {
        List<Intent> found = new ArrayList<>();
        // A null value matches every broadcast of the action.
        for (Intent intent : broadcasts)
            if (intent.getAction().equals("quran.tilawatequran.Mahmoudkhasht.AudioCache.broadcast." + action)
                    && (value == null || value.equals(extra(intent, extra))))
                found.add(intent);
        return found;
    }

    private List<String> statuses(String uri)
    {
        List<String> found = new ArrayList<>();
        for (Intent intent : received("STATUS_CHANGE", "FILE", uri))
            found.add(extra(intent, "STATUS"));
        return found;
    }

    @Test
    public void downloadIntentStoresTheServedFile() throws Exception
    {
        String uri = download("001.mp3");
        String path = service.getFilePath(uri);
        assertArrayEquals(DATA, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
        // A clean download produces its status changes in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(path, extra(received("DOWNLOADING", "FROM_URI", uri).get(0), "TO_PATH"));
        assertEquals(path, extra(received("DOWNLOADED", "FROM_URI", uri).get(0), "TO_PATH"));
        // The recorder saw the file name as the notification text while the notification was still
        // up.
        assertTrue(shown.contains(new File(path).getName()));
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // Once the download ends, foreground is stopped and the notification removed.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadErrorsAndCancelLeaveNoFile() throws Exception
    {
        // Binds a free loopback port and then closes it, so a connection there is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/004.mp3";
        closed.close();
        // Three failures: an HTML page refused for its content type, a 404, and a refused
        // connection.
        String[] uris = {serve("page.html", DATA), "http://127.0.0.1:" + server.port() + "/missing.mp3", unreachable};
        for (String uri : uris)
            app.startService(request("DOWNLOAD", "FROM_URI", uri));
        assertTrue(host.runUntil(() -> received("ERROR", null, null).size() == 3, 10000));
        List<String> messages = new ArrayList<>();
        for (String uri : uris)
            messages.add(extra(received("ERROR", "FILE", uri).get(0), "ERROR_MESSAGE"));
        assertTrue(messages.get(0).contains("text/html"));
        assertTrue(messages.get(1).contains("404"));
        // The connection error's text is only checked to be non-empty.
        assertTrue(messages.get(2).length() > 0);
        for (String uri : uris) {
            assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());

        gated = new GatedAudioServer(DATA);
        String uri = gated.uri;
        app.startService(request("DOWNLOAD", "FROM_URI", uri));
        host.run();
        File partial = new File(service.getFilePath(uri));
        // Waits until some bytes are on disk while the gate is still shut.
        assertTrue(host.runUntil(() -> partial.length() > 0 && service.getStatus(uri) == CacheItem.Status.DOWNLOADING, 10000));
        // Cancelled while the gate is shut, so once it opens the worker sees the cancel on its
        // next read and deletes the partial file.
        service.cancelDownload(uri);
        host.run();
        gated.gate.countDown();
        assertTrue(host.runUntil(() -> service.getStatus(uri) == CacheItem.Status.CANCELLED, 10000));
        assertFalse(partial.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfDownloadedUriAnswersAlreadyInCache() throws Exception
    {
        String uri = download("002.mp3");
        // A second request for a downloaded URI is answered from the cache with its path, status
        // READY and no foreground notification.
        app.startService(request("DOWNLOAD", "FROM_URI", uri));
        host.run();
        assertEquals(service.getFilePath(uri), extra(received("ALREADY_IN_CACHE", "FROM_URI", uri).get(0), "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // With its copy gone it is downloaded again to the same path, and no count is left held:
        // that download's end stops the foreground.
        String path = service.getFilePath(uri);
        // Removing the copy makes the next request download again instead of answering
        // ALREADY_IN_CACHE.
        assertTrue(new File(path).delete());
        app.startService(request("DOWNLOAD", "FROM_URI", uri));
        assertTrue(host.runUntil(() -> received("DOWNLOADED", "FROM_URI", uri).size() == 2, 10000));
        assertEquals(path, service.getFilePath(uri));
        assertTrue(new File(path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadIsRefusedOffline() throws Exception
    {
        // Robolectric starts with a connected active network; clearing it makes ConnectivityUtils
        // report offline.
        assertTrue(ConnectivityUtils.isAvailable());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(ConnectivityUtils.isAvailable());
        String uri = serve("005.mp3", DATA);
        // Offline, download returns false and leaves the entry at NONE, with no foreground.
        assertFalse(service.download(uri, false));
        assertEquals(CacheItem.Status.NONE, service.getStatus(uri));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception
    {
        String uri = download("006.mp3");
        File file = new File(service.getFilePath(uri));
        app.startService(request("DELETE", "FROM_URI", uri));
        assertTrue(host.runUntil(() -> service.getStatus(uri) == CacheItem.Status.READY, 10000));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(file.getPath(), extra(received("DELETED", "FROM_URI", uri).get(0), "TO_PATH"));

        // A non-empty directory at the path can't be deleted.
        assertTrue(new File(file, "inside").mkdirs());
        service.setCompleted(uri, true);
        // deleteDownloadedFile returns true on accepting the request; the failure arrives later as
        // an ERROR broadcast.
        assertTrue(service.deleteDownloadedFile(uri));
        assertTrue(host.runUntil(() -> received("ERROR", "FILE", uri).size() == 1, 10000));
        // The message names the path that could not be deleted.
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), extra(received("ERROR", "FILE", uri).get(0), "ERROR_MESSAGE"));
        assertTrue(file.isDirectory());
    }

    @Test
    public void cacheFileRoundTrip()
    {
        app.startService(request("LOAD_CACHE", "FILENAME", "missing.dat"));
        // A missing cache file answers ERROR with an empty FILE extra.
        assertTrue(host.runUntil(() -> received("ERROR", "FILE", "").size() == 1, 10000));

        // Nothing has changed yet: ONLY_IF_CHANGED starts no save.
        AudioCacheService.requestSave(app, null);
        // requestSave only queues a start, so onStartCommand is called by hand with it; an empty
        // queue afterwards shows no save was started.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertNull(shadowOf(app).peekNextStartedService());

        String paused = "http://127.0.0.1/paused.mp3", downloaded = "http://127.0.0.1/downloaded.mp3";
        service.setProgressAndStatus(paused, 1500, CacheItem.Status.PAUSED);
        service.setStatus(downloaded, CacheItem.Status.DOWNLOADED);
        service.setCompleted(downloaded, true);
        // Sets the path directly on the process-wide map for CACHE.
        AudioCacheService.getCacheMap(CACHE).setFilePath(downloaded, "/podcasts/downloaded.mp3");
        AudioCacheService.requestSave(app, null);
        // A changed cache is saved under CACHE and answers SAVED.
        assertTrue(host.runUntil(() -> received("SAVED", "FILENAME", CACHE).size() == 1, 10000));

        // A new process: the service loads the file.
        host.shutdown();
        // Dropping the kept map forces the new service to read CACHE from disk.
        AudioCacheService.putCacheMap(CACHE, null);
        AudioCacheService fresh = host.service(AudioCacheService.class);
        fresh.loadCache(CACHE);
        assertTrue(host.runUntil(() -> received("LOADED", "FILENAME", CACHE).size() == 1, 10000));
        assertEquals(CacheItem.Status.PAUSED, fresh.getStatus(paused));
        assertEquals(1500, fresh.getProgress(paused));
        // A paused entry with no file counts as not cached.
        assertFalse(fresh.isCached(paused));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getStatus(downloaded));
        // The downloaded entry keeps its path and cached state across the reload.
        assertTrue(fresh.isCached(downloaded));
        assertEquals("/podcasts/downloaded.mp3", fresh.getFilePath(downloaded));
    }

    @Test
    public void sharedCacheIsMergedIntoTheCurrentOne() throws Exception
    {
        String current = "http://127.0.0.1/current.mp3", shared = "http://127.0.0.1/shared.mp3";
        service.setProgress(current, 300);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        map.setProgressAndStatus(shared, 700, CacheItem.Status.PAUSED);
        File file = app.getFileStreamPath("audio_cache.dat");
        // Writes a second cache file whose entry must end up in CACHE.
        AudioCacheSaver.write(file, map);

        service.loadSharedCache("audio_cache.dat");
        service.loadCache(CACHE);
        // The shared file is deleted once it has been merged.
        assertTrue(host.runUntil(() -> !file.exists(), 10000));
        assertEquals(1, received("LOADED", "FILENAME", "audio_cache.dat").size());
        assertEquals(CacheItem.Status.PAUSED, service.getStatus(shared));
        // The shared entry lands in CACHE's map with its 700 ms, while current keeps its 300.
        assertEquals(700, AudioCacheService.getCacheMap(CACHE).getProgress(shared));
        assertEquals(300, service.getProgress(current));
        assertNull(AudioCacheService.getCacheMap("audio_cache.dat"));
        // A preference flag records the shared file as gone, and its map is not kept.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_audio_cache.dat", false));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInIt() throws Exception
    {
        gated = new GatedAudioServer(DATA);
        String uri = gated.uri;
        service.download(uri, false);
        // Switches cache files while the download is held at the gate.
        service.loadCache("other.dat");
        // The switch saves the download's cache file first.
        assertTrue(host.runUntil(() -> received("SAVED", "FILENAME", CACHE).size() == 1, 10000));
        gated.gate.countDown();
        assertTrue(host.runUntil(() -> !service.isPendingDownload(uri), 10000));
        String path = extra(received("DOWNLOADED", "FROM_URI", uri).get(0), "TO_PATH");
        // The gated server's full body is twice DATA's length, so this shows the whole file
        // arrived.
        assertEquals(2 * DATA.length, new File(path).length());
        AudioCacheMap saved = AudioCacheLoader.read(app.getFileStreamPath(CACHE));
        assertTrue(saved.isDownloaded(uri));
        assertEquals(path, saved.getFilePath(uri));
        // The download is recorded in CACHE's saved file, not in the now-current other.dat.
        assertFalse(service.isInCache(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachePastCapacityDropsTheLeastRecentlyUsed() throws Exception
    {
        // A cache file of its own, so that the other tests' entries stay in theirs.
        service.loadCache("capacity.dat");
        AudioCacheMap map = AudioCacheService.getCacheMap("capacity.dat");
        File older = new File(served, "older.mp3"), newer = new File(served, "newer.mp3");
        assertTrue(older.createNewFile() && newer.createNewFile());
        map.setFilePath("older", older.getPath());
        map.setFilePath("newer", newer.getPath());
        // Reading older's progress counts as a use, so newer becomes the least recently used.
        service.getProgress("older");
        // With older and newer already present, capacity - 1 new keys make capacity + 1 entries,
        // one over the limit, so newer is dropped and its file deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity() - 1; i++)
            service.setProgress("key" + i, i);
        host.run();
        assertFalse(service.isInCache("newer"));
        assertFalse(newer.exists());
        // Dropping an entry deletes its file and broadcasts DELETED with the file's path.
        assertEquals(newer.getPath(), extra(received("DELETED", "FROM_URI", "newer").get(0), "TO_PATH"));
        assertTrue(service.isInCache("older"));
        assertTrue(older.exists());
    }
}
