/*
 * Drives AudioCacheService under Robolectric against a local HTTP server that serves a fixed byte
 * pattern, and checks its downloads, deletions, evictions, saves and loads of cache files, and the
 * items a bound client sees. Robolectric records the helper services the cache service starts
 * instead of running them, so startNext builds and starts each one by hand, and await idles the
 * main looper until the matching local broadcast arrives. Every test gets a fresh server, receiver
 * and service from setUp, and tearDown destroys every service the test built.
 */
package com.ixrolio.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every local broadcast action the cache service sends; the filter in setUp and
     * await both add the result name to it.
     */
    private static final String CACHE = "com.example.app.AudioCache.broadcast.";
    /**
     * Prefix of the extra keys, both in commands sent to the service and in values read back from
     * its broadcasts.
     */
    private static final String EXTRA = "com.example.app.extra.";
    /**
     * Body of every reply from the test server; setUp fills it with the low byte of each index, so
     * a downloaded file can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;
    /**
     * Every matching local broadcast since the last clear, in arrival order; await scans it from
     * the end.
     */
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free loopback port and backlog 0 takes the default, so
        // tests never depend on a fixed port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The path prefix picks the reply: /slow streams 100 copies with a 100 ms pause after
            // each, about ten seconds in all, /page is labelled HTML and /missing answers 404,
            // each still with a body.
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length matches what the loop writes: 100 × 20,000 = 2,000,000 bytes for
            // /slow and 20,000 for every other path.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, slow ? 100 * AUDIO.length : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < (slow ? 100 : 1); i++) {
                    out.write(AUDIO);
                    out.flush();
                    if (slow) {
                        Thread.sleep(100);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // A filter must list every category a broadcast carries, so adding the default category
        // lets broadcasts that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String result : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(CACHE + result);
        }
        // Registered on the application, so the receiver also sees broadcasts from the second
        // service some tests build.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = newService();
    }

    /** The local broadcasts outlive a test, so each test's services are destroyed after it. */
    @After
    public void tearDown() {
        // Stops without a grace period, so a slow reply still streaming does not hold up the end
        // of the test.
        server.stop(0);
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private AudioCacheService newService() {
        // create runs onCreate; the controller is kept so tearDown can destroy the service later.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    /** Lets the main looper run until the AudioCache broadcast arrives, and returns the last one. */
    private Intent await(String result) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, roughly ten seconds, before the test fails.
        for (int i = 0; i < 1000; i++) {
            // Local broadcasts are delivered by posting to the main looper, so they reach the
            // receiver only when the test idles it.
            shadowOf(Looper.getMainLooper()).idle();
            // Scanning from the newest means an older broadcast of the same action still counts;
            // tests that wait twice for one action clear the list between waits.
            for (int j = received.size() - 1; j >= 0; j--) {
                if ((CACHE + result).equals(received.get(j).getAction())) {
                    return received.get(j);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + result + " in " + received);
    }

    /** Starts the service of that type that the cache service asks for, as the host would. */
    private ServiceController<? extends Service> startNext(Class<? extends Service> type) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each call removes the next recorded start request from Robolectric's queue.
            Intent intent = shadowOf(app).getNextStartedService();
            // A request for another service type is dropped here and the loop moves on without
            // sleeping.
            if (intent != null && type.getName().equals(intent.getComponent().getClassName())) {
                // Building with the recorded intent and then calling startCommand delivers it as
                // the system would, so the helper sees the extras the cache service put in.
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                controller.startCommand(0, 1);
                return controller;
            }
            // Sleeps only while the queue is empty, giving background work time to ask for the
            // helper.
            if (intent == null) {
                Thread.sleep(10);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    /**
     * Requests a download, runs the FileDownloader it asks for and waits for DOWNLOADED; returns
     * the full URI, such as base + "gone.mp3".
     */
    private String download(String name) throws InterruptedException {
        String uri = base + name;
        assertTrue(service.download(uri));
        startNext(FileDownloader.class);
        await("DOWNLOADED");
        return uri;
    }

    /**
     * Builds an explicit intent for the cache service whose action and single string extra get
     * their prefixes, as in command("DELETE", "FROM_URI", uri).
     */
    private Intent command(String action, String extra, String value) {
        return new Intent("com.example.app.AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value);
    }

    @Test
    public void startCreatesTheChannel() {
        // START with an empty file name must not ask to be restarted after the process is killed,
        // and must create the audio_cache channel at low importance.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(command("START", "FILENAME", ""), 0, 1));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("audio_cache").getImportance());
    }

    @Test
    public void downloadIntentFetchesPinsAndAutoplays() throws Exception {
        String uri = base + "song.mp3";
        // The autoplay PendingIntent is a plain broadcast, so once fired it shows up in
        // Robolectric's recorded broadcasts on the application, not in received.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(command("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        startNext(FileDownloader.class);

        Intent done = await("DOWNLOADED");
        String path = done.getStringExtra(EXTRA + "TO_PATH");
        // The file takes the last path segment of the URI as its name inside the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // No downloader is run the second time: a cached URI is answered with ALREADY_IN_CACHE and
        // the same path.
        assertTrue(service.download(uri));
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineDownloadReturnsFalse() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the service.
        shadowOf(manager).setActiveNetworkInfo(null);
        // Offline, the request is refused at once and no item for the URI becomes available.
        assertFalse(service.download(base + "song.mp3"));
        assertFalse(service.isAvailable(base + "song.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedRepliesEndInError() throws Exception {
        // page.mp3 gets a 200 reply labelled HTML and missing.mp3 a 404; both must end in ERROR
        // with no file left behind.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            // Cleared each round, or await would find the first round's ERROR at once.
            received.clear();
            String uri = base + name;
            assertTrue(service.download(uri));
            startNext(FileDownloader.class);
            assertNotNull(await("ERROR").getStringExtra(EXTRA + "FILE"));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void stoppedDownloaderEndsCancelled() throws Exception {
        String uri = base + "slow.mp3";
        assertTrue(service.download(uri));
        // The slow reply takes about ten seconds, so waiting for DOWNLOADING makes sure the
        // transfer is under way before the downloader is destroyed.
        ServiceController<? extends Service> downloader = startNext(FileDownloader.class);
        await("DOWNLOADING");
        downloader.destroy();
        // Polls up to about ten seconds, idling the main looper each time so the cancellation can
        // be delivered.
        for (int i = 0; i < 1000 && service.getCacheItem(uri).status != CacheItem.CacheStatus.CANCELLED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndUnpins() throws Exception {
        String uri = download("gone.mp3");
        String path = service.getFilePath(uri);
        service.onStartCommand(command("DELETE", "FROM_URI", uri), 0, 1);
        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // Deleting keeps the item but puts it back to READY and no longer cached.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
    }

    @Test
    public void saveThenLoadGivesTheEntriesBack() throws Exception {
        // The entry is set directly with nothing downloaded, so only the save and load path is
        // exercised.
        service.setItemPinned("uri:a", true);
        service.setItemStatus("uri:a", CacheItem.CacheStatus.DOWNLOADED);
        service.onStartCommand(command("SAVE_CACHE", "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        startNext(AudioCacheSaver.class);
        assertEquals("saved", await("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A second service built from scratch can get the entry only through the saved file.
        AudioCacheService other = newService();
        AudioCacheService.registerMap("saved", null);
        ((ServiceBinder<AudioCacheService>) other.onBind(new Intent())).getService().selectCacheFile("saved", true);
        // Selecting "saved" through the binder, as a bound client would, asks for the
        // AudioCacheLoader run here.
        startNext(AudioCacheLoader.class);
        assertEquals("saved", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(other.isCached("uri:a"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getCacheItem("uri:a").status);
    }

    @Test
    public void loadingAMissingFileGivesError() throws Exception {
        // Nothing was ever saved under "absent", so the loader must report ERROR.
        service.onStartCommand(command("LOAD_CACHE", "FILENAME", "absent"), 0, 1);
        startNext(AudioCacheLoader.class);
        await("ERROR");
    }

    @Test
    public void loadOfAnotherFileCanBeRepeated() throws IOException {
        // Writes a map with no entries under "other" so both loads below find a file.
        new AudioCacheMap(10, null).save(app, "other");
        for (int i = 0; i < 2; i++) {
            service.onStartCommand(command("LOAD_CACHE", "FILENAME", "other"), 0, 1);
            // Each round must start a new AudioCacheLoader, so a repeated load of the same file is
            // not skipped.
            Intent load = shadowOf(app).getNextStartedService();
            assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
            // onHandleIntent runs on the test thread, so the load is finished before the main
            // looper is idled.
            Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void mergeAndDeleteTakesInASavedFile() throws Exception {
        // The saved file holds one pinned entry and the current map one queued entry; after the
        // merge both must be present.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPinned("uri:old", true);
        old.save(app, "old");
        service.selectCacheFile("current", false);
        service.setItemStatus("uri:new", CacheItem.CacheStatus.QUEUED);

        // The loader is built directly with MERGE_AND_DELETE rather than requested through the
        // cache service.
        Robolectric.buildService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().startCommand(0, 1);
        assertEquals("old", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("uri:old"));
        assertTrue(service.isAvailable("uri:new"));
        // The file may still exist when LOADED arrives, so the test polls up to about ten seconds
        // for it to go.
        for (int i = 0; i < 1000 && app.getFileStreamPath("old").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("old").exists());
        // After the merge the AudioCacheService preferences must hold notfound_old set to true.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
    }

    @Test
    public void downloadForAnEarlierCacheFileIsWrittenIntoIt() throws Exception {
        service.selectCacheFile("first", false);
        String uri = base + "late.mp3";
        assertTrue(service.download(uri));
        startNext(FileDownloader.class);
        // After this switch the test expects an AudioCacheUpdater to be started, and the finished
        // entry must land in the saved "first" file, not in the current map.
        service.selectCacheFile("second", false);
        startNext(AudioCacheUpdater.class);

        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertTrue(new File(path).exists());
        assertFalse(service.isAvailable(uri));
        AudioCacheMap first = AudioCacheMap.load(app, "first");
        assertTrue(first.isCached(uri));
        assertEquals(path, first.getFilePath(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getItem(uri).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsAndChangesItems() throws Exception {
        // onBind returns a ServiceBinder, so a same-process client gets this very service object.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        List<String> changes = new ArrayList<>();
        bound.setCacheStatusListener((key, status) -> changes.add(key + "=" + status));

        bound.setItemProgressAndStatus("uri:b", 40, CacheItem.CacheStatus.DOWNLOADING);
        bound.setItemProgress("uri:b", 50);
        bound.setItemPinned("uri:b", true);
        bound.setItemStatus("uri:b", CacheItem.CacheStatus.DOWNLOADED);
        // Repeating DOWNLOADED, and changing only progress or the pin, must not reach the
        // listener: it records just the two status transitions.
        bound.setItemStatus("uri:b", CacheItem.CacheStatus.DOWNLOADED);

        assertEquals(50, bound.getCacheItem("uri:b").progress);
        assertTrue(bound.isAvailable("uri:b"));
        assertTrue(bound.isCached("uri:b"));
        assertFalse(bound.isAvailable("uri:c"));
        // The item was never downloaded, so it has no file and its path is empty.
        assertEquals("", bound.getFilePath("uri:b"));
        assertEquals("AudioCache", new File(bound.getCacheDirectory()).getName());
        assertEquals(List.of("uri:b=DOWNLOADING", "uri:b=DOWNLOADED"), changes);
        // Status changes are also broadcast locally, with the status name as an extra.
        assertEquals("DOWNLOADED", await("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void pastCapacityTheOldestUnpinnedEntryIsDropped() throws Exception {
        String uri = download("old.mp3");
        String path = service.getFilePath(uri);
        // The stored file name is the last path segment of the URI.
        assertEquals("old.mp3", service.getItemFileName(uri));
        // Unpinned, the downloaded entry can be evicted; uri:pinned is pinned and must survive.
        service.setItemPinned(uri, false);
        service.setItemPinned("uri:pinned", true);
        // With capacity C, adding C more entries gives C + 2 in all, so the two oldest unpinned
        // ones go: old.mp3 first, then uri:0.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setItemProgress("uri:" + i, 0);
        }
        // Evicting a downloaded entry deletes its file and sends DELETED with its path.
        assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isAvailable(uri));
        assertFalse(service.isAvailable("uri:0"));
        assertTrue(service.isCached("uri:pinned"));
    }
}
