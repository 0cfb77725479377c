package quran.tilawatequran.Mahmoudkhasht;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };
    private StubPodcastHost server;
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
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        Intent start = new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.START", null, app, AudioCacheService.class);
        host.answerBinds(start);
        service = host.service(AudioCacheService.class);
        service.loadCache("Podcast34984_cache.dat");
        host.run();
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        host.shutdown();
        server.stop();
    }

    private String serve(String name, byte[] data) throws Exception
    {
        Files.write(new File(served, name).toPath(), data);
        return "http://127.0.0.1:" + server.port() + "/" + name;
    }

    @Test
    public void downloadIntentStoresTheServedFile() throws Exception
    {
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        String uri = serve("001.mp3", data);
        Intent download = new Intent("quran.tilawatequran.Mahmoudkhasht.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra("quran.tilawatequran.Mahmoudkhasht.extra.FROM_URI", uri);
        app.startService(download);
        assertTrue(host.runUntil(() -> service.isCached(uri), 10000));
        assertArrayEquals(data, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
    }
}
