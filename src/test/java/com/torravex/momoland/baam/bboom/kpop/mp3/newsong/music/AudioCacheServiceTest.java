/*
 * Robolectric tests of AudioCacheService, driven by its action intents and through the service
 * object taken from its binder. A local HTTP server serves a small track at /track.mp3, a stream
 * at /slow.mp3 that latches hold open, and 404 for other paths. Robolectric records the helper
 * services that the cache starts (FileDownloader, AudioCacheLoader, AudioCacheSaver) but does not
 * run them. runNext plays the system's part by taking the next started intent of a type and
 * running it in a new controller. The service's local broadcasts are collected in received; last
 * and statuses read them, and waitFor polls until a condition holds, idling the main looper on
 * each pass.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService through its intents and binder, with FileDownloader and its helper services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PKG = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music";
    /**
     * Prefix of the extra keys that the service reads and writes, such as FROM_URI and TO_PATH.
     */
    private static final String X = PKG + ".extra.";
    /**
     * Prefix of the action names the service accepts, such as DOWNLOAD, DELETE and SAVE_CACHE.
     */
    private static final String ACTION = PKG + ".AudioCache.action.";
    /**
     * The whole body served for /track.mp3, compared byte for byte against the downloaded file.
     */
    private static final byte[] TRACK = "ID3 placeholder audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every controller created through start(), destroyed by tearDown.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * Counted down once the first 1 KiB of /slow.mp3 has been sent, so the test knows the download
     * is under way.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds the rest of /slow.mp3 back until the test or tearDown counts it down.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Clears any map registered under this file name by an earlier test in the same JVM.
        AudioCacheService.registerCacheMap("audio_cache.dat", null); // each test is a new process
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            // The exchange is closed right after the full body, so the client sees a complete
            // response.
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares a body of 3 << 20 = 3,145,728 bytes, far more than the first 1 KiB written,
            // so the download is still running while the handler waits on slowRelease.
            exchange.sendResponseHeaders(200, 3 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                // Flushed so that the client has received data before slowRequested is counted
                // down.
                out.flush();
                slowRequested.countDown();
                slowRelease.await(10, TimeUnit.SECONDS);
                for (int i = 0; i < 3 << 10; i++) {
                    out.write(new byte[1024]);
                }
            } catch (Exception e) {
                // the client hung up after the cancel
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Listens for the six broadcast actions that these tests read back through last and
        // statuses.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PKG + ".AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releases a slow handler that is still waiting, so its thread ends before the server
        // stops.
        slowRelease.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
    }

    @Test
    public void downloadStoresTrackInCacheAndStartsAutoplay() throws Exception {
        String url = base + "/track.mp3";
        Intent play = new Intent(PKG + ".audio.action.PLAY").setClassName(app, PKG + ".AudioService");
        // The autoplay PendingIntent targets AudioService's PLAY action, and the service starts it
        // once the file is downloaded.
        ServiceController<AudioCacheService> controller = start(AudioCacheService.class, new Intent(ACTION + "DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        // The cache service only starts FileDownloader; this runs it.
        runNext(FileDownloader.class);
        waitFor(() -> last("DOWNLOADED") != null);

        Intent downloaded = last("DOWNLOADED");
        String path = downloaded.getStringExtra(X + "TO_PATH");
        assertEquals(url, downloaded.getStringExtra(X + "FROM_URI"));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        AudioCacheService service = bind(controller);
        assertTrue(service.isInCache(url));
        assertEquals(path, service.getPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).status);
        // The states the service broadcast for this URL, in the order received.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(url).toString());
        // The FileDownloader intent was already taken by runNext, so the next started service is
        // the autoplay PLAY intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PKG + ".AudioService", started.getComponent().getClassName());
        assertEquals(PKG + ".audio.action.PLAY", started.getAction());
        // asked again, the cached track is not fetched again and the service leaves the foreground
        assertTrue(service.download(url));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void cancelDuringDownloadLeavesNoEntryAndNoFile() throws Exception {
        String url = base + "/slow.mp3";
        // A null intent creates the service without calling onStartCommand.
        AudioCacheService service = bind(start(AudioCacheService.class, null));
        service.download(url);
        // The cache path is assigned when the download is queued, before any bytes arrive.
        String path = service.getPath(url);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        // Waits for the service to report DOWNLOADING, so the cancel below hits a running
        // download.
        waitFor(() -> service.getItem(url).status == CacheItem.CacheState.DOWNLOADING);

        service.cancel(url);
        // The cancel starts FileDownloader again; its intent goes to the same downloader with
        // start id 2, which then stops itself.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        idle();
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Lets the server finish, so the downloader's connection ends and the partial file is
        // removed.
        slowRelease.countDown();
        waitFor(() -> !new File(path).exists());
        assertEquals("[QUEUED, DOWNLOADING, CANCELLED]", statuses(url).toString());
        // A download cancelled mid-stream leaves no cache entry behind.
        assertFalse(service.hasItem(url));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String url = base + "/track.mp3";
        ServiceController<AudioCacheService> controller = start(AudioCacheService.class, null);
        String path = download(bind(controller), url);

        // Sends the delete as an action intent rather than a binder call.
        controller.withIntent(new Intent(ACTION + "DELETE").putExtra(X + "FROM_URI", url)).startCommand(0, 2);
        waitFor(() -> last("DELETED") != null);
        // The DELETED broadcast carries the path of the file that was removed.
        assertEquals(path, last("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(controller.get().isInCache(url));
    }

    @Test
    public void cacheFileIsSavedAndLoadedBackWithPinnedAndProgress() throws Exception {
        String url = base + "/track.mp3";
        String other = base + "/other.mp3";
        ServiceController<AudioCacheService> first = start(AudioCacheService.class, null);
        AudioCacheService service = bind(first);
        // Switching files starts AudioCacheLoader, which runs next, before any download.
        service.switchFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        String path = download(service, url);
        Thread.sleep(5);
        service.setStatus(other, CacheItem.CacheState.QUEUED); // a change while that save is still to run
        runNext(AudioCacheSaver.class); // the save that follows the last download
        waitFor(() -> last("SAVED") != null);
        // Changes made after the first save, so that only the second save can carry them.
        service.setProgress(url, 1234);
        service.setPinned(other, true);
        service.setProgress(other, 4321);
        received.clear();
        // the change made during the save keeps the cache unsaved
        first.withIntent(new Intent(ACTION + "SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true)).startCommand(0, 2);
        runNext(AudioCacheSaver.class);
        waitFor(() -> last("SAVED") != null);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        // Removed from controllers after destroy, so tearDown does not destroy it again.
        first.destroy();
        controllers.remove(first);

        AudioCacheService.registerCacheMap("audio_cache.dat", null); // as in a new process
        AudioCacheService reloaded = bind(start(AudioCacheService.class, null));
        reloaded.switchFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        waitFor(() -> last("LOADED") != null);
        CacheItem item = reloaded.getItem(url);
        // The path, state, pinned flag and progress of both URLs survive the save and reload.
        assertEquals(path, item.path);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(1234, item.progress);
        assertTrue(reloaded.getItem(other).pinned);
        assertEquals(4321, reloaded.getItem(other).progress);
    }

    @Test
    public void failingDownloadBroadcastsErrorWithMessage() throws Exception {
        String url = base + "/missing.mp3";
        AudioCacheService service = bind(start(AudioCacheService.class, null));
        service.download(url);
        runNext(FileDownloader.class);
        waitFor(() -> last("ERROR") != null);
        // The service reports the HTTP status code and reason text as the error message.
        assertEquals("HTTP 404 Not Found", last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).status);
        assertFalse(service.isInCache(url));
    }

    /** Merging entries made before the cache file loaded: a file is deleted only when replaced by another. */
    @Test
    public void mergeDeletesAReplacedFileOnlyForAnotherFile() throws Exception {
        File kept = new File(app.getFilesDir(), "kept.mp3");
        File replaced = new File(app.getFilesDir(), "replaced.mp3");
        Files.write(kept.toPath(), new byte[1]);
        Files.write(replaced.toPath(), new byte[1]);
        List<String> deleted = new ArrayList<>();
        // The callback records each path the loaded map deletes, standing in for the map's
        // file-removal listener.
        AudioCacheMap loaded = new AudioCacheMap((url, path, success) -> deleted.add(path));
        loaded.setPath("a", kept.getPath());
        loaded.setPath("b", replaced.getPath());
        AudioCacheMap inMemory = new AudioCacheMap(null);
        // Entry "a" gets only progress, so "a" keeps the file path from the loaded map.
        inMemory.setProgress("a", 5000);
        inMemory.setPath("b", new File(app.getFilesDir(), "new.mp3").getPath());

        // Deletion may finish after merge returns, so the test waits for it below.
        loaded.merge(inMemory);
        waitFor(() -> deleted.size() == 1);
        assertEquals(replaced.getPath(), deleted.get(0));
        assertFalse(replaced.exists());
        assertTrue(kept.exists());
        // The merged entry takes its progress from the in-memory map and its path from the loaded
        // one.
        assertEquals(5000, loaded.getItem("a").progress);
    }

    /**
     * Downloads url through a real FileDownloader run, waits until it is both cached and
     * DOWNLOADED, and returns its path.
     */
    private String download(AudioCacheService service, String url) throws Exception {
        service.download(url);
        runNext(FileDownloader.class);
        waitFor(() -> service.isInCache(url) && service.getItem(url).status == CacheItem.CacheState.DOWNLOADED);
        return service.getPath(url);
    }

    private <S extends Service> ServiceController<S> start(Class<S> type, Intent intent) {
        ServiceController<S> controller = Robolectric.buildService(type, intent).create();
        controllers.add(controller);
        // onStartCommand runs with start id 1 only when an intent is given.
        return intent != null ? controller.startCommand(0, 1) : controller;
    }

    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // The binder is a ServiceBinder whose serviceRef points back at the service, giving the
        // tests direct access to its methods.
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    /** The system's part: runs the service the code under test started. */
    private <S extends Service> ServiceController<S> runNext(Class<S> type) {
        return start(type, nextStarted(type));
    }

    private Intent nextStarted(Class<?> type) {
        // Drains started intents in order, dropping those of other types, and fails if none
        // matches.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /**
     * Returns the latest broadcast with the given action, or null if none was received.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(PKG + ".AudioCache.broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    private List<String> statuses(String url) {
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            // Only STATUS_CHANGE broadcasts whose FILE extra equals url are counted, in the order
            // received.
            if (intent.getAction().endsWith(".STATUS_CHANGE") && url.equals(intent.getStringExtra(X + "FILE"))) {
                result.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return result;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 1000 passes of 10 ms, about 10 s; idling lets the service's main-thread work run. The
     * final assert fails the test if the condition never became true.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
