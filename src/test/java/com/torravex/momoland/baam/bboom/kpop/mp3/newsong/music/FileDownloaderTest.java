/*
 * Tests the FileDownloader service against a loopback HttpServer: /track.mp3 serves 3 MiB of
 * patterned bytes, /page.html serves HTML and /missing.mp3 answers 404. When /track.mp3 is
 * requested with a query string, the handler holds the response after the first MiB until release
 * opens, which keeps a download running long enough to cancel it. Requests are intents with
 * FROM_URI and TO_PATH extras, and the service reports progress through local broadcasts recorded
 * in received. await scans those while idling the main looper, and actions turns them into short
 * names for order checks.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Extra names and broadcast actions are spelled out from this prefix, such as PREFIX +
     * "extra.TO_PATH".
     */
    static final String PREFIX = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.";
    static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    private final List<Intent> received = new ArrayList<>();
    /**
     * tearDown also counts this down, so a handler still holding a response is freed before the
     * server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The 3 MiB body is filled with (byte)(i * 31), so a dropped, repeated or misplaced chunk
     * fails assertArrayEquals.
     */
    private final byte[] body = new byte[3 * 1024 * 1024];
    private HttpServer server;
    private String base;
    private Context context;
    private File target;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared up front, which is why the last PROGRESS can report
            // TOTAL_BYTES equal to body.length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1024 * 1024);
                // A query such as ?slow holds the response after 1 MiB for up to 10 s, while the
                // test sends CANCEL.
                if (exchange.getRequestURI().getQuery() != null) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 1024 * 1024, body.length - 1024 * 1024);
            } catch (Exception ignored) {
                // the client went away
            }
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length 4 matches the four bytes of "<p/>".
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        context = RuntimeEnvironment.getApplication();
        target = new File(context.getFilesDir(), "track.mp3");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private Intent request(String path) {
        Intent intent = new Intent(context, FileDownloader.class);
        // A null path leaves FROM_URI out, which the service rejects as invalid parameters.
        if (path != null) {
            intent.putExtra(PREFIX + "extra.FROM_URI", base + path);
        }
        intent.putExtra(PREFIX + "extra.TO_PATH", target.getAbsolutePath());
        return intent;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // Each call builds a fresh service instance; tests that send more commands keep the
        // returned controller.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    /** Waits for a broadcast with the action's last word, delivering the main looper's queue. */
    private Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s; received is never cleared here, so this returns
        // the first matching broadcast, including one seen before.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(BROADCAST + action)) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " broadcast, got " + actions());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Removes the BROADCAST prefix, leaving names such as "PROGRESS".
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    @Test
    public void downloadsTheServedBytesWithProgress() throws Exception {
        start(request("/track.mp3"));

        Intent done = await("DOWNLOADED");
        assertEquals(target.getAbsolutePath(), done.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        // The last PROGRESS broadcast reports 3,145,728 bytes done of 3,145,728.
        Intent progress = received.get(actions().lastIndexOf("PROGRESS"));
        assertEquals(body.length, progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(body.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        // DOWNLOADING is always the first broadcast.
        assertEquals("DOWNLOADING", actions().get(0));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        Intent intent = request("/track.mp3?slow");
        ServiceController<FileDownloader> controller = start(intent);
        await("DOWNLOADING");

        // The cancel intent names no component; withIntent delivers it to the running instance
        // directly.
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL");
        // The download is named by its full source URI, ?slow included.
        cancel.putExtra(PREFIX + "extra.FROM_URI", intent.getStringExtra(PREFIX + "extra.FROM_URI"));
        controller.withIntent(cancel).startCommand(0, 2);
        // Releasing after the cancel lets the server finish sending, so the service must discard
        // the data it is still receiving.
        release.countDown();

        await("CANCELLED");
        // Waits up to 5 s for the target to disappear before asserting that no file is left.
        for (int i = 0; i < 500 && target.exists(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(target.exists());
        assertFalse(actions().contains("DOWNLOADED"));
    }

    @Test
    public void aFolderAsTargetGetsTheFileNamedAfterTheURL() throws Exception {
        Intent intent = request("/track.mp3");
        // TO_PATH is a folder, and the service writes into it under the URL's last segment,
        // track.mp3, which equals target.
        intent.putExtra(PREFIX + "extra.TO_PATH", context.getFilesDir().getAbsolutePath());
        start(intent);
        assertEquals(target.getAbsolutePath(), await("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cancelWithoutExtrasStopsWhateverRuns() throws Exception {
        ServiceController<FileDownloader> controller = start(request("/track.mp3?slow"));
        await("DOWNLOADING");
        // A CANCEL with no FROM_URI stops the download that is running, whichever it is.
        controller.withIntent(new Intent(PREFIX + "FileDownloader.action.CANCEL")).startCommand(0, 2);
        release.countDown();
        await("CANCELLED");
        assertFalse(actions().contains("DOWNLOADED"));
    }

    /** A cancel for a request still in the queue cancels it when its turn comes. */
    @Test
    public void cancelForAQueuedRequestCancelsIt() throws Exception {
        ServiceController<FileDownloader> controller = start(request("/track.mp3?slow"));
        await("DOWNLOADING");
        File second = new File(context.getFilesDir(), "second.mp3");
        // Queued behind the held download, with its own target so the two files cannot collide.
        controller.withIntent(request("/track.mp3").putExtra(PREFIX + "extra.TO_PATH", second.getAbsolutePath())).startCommand(0, 2);
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL");
        // This URI has no ?slow, so it matches the queued request and not the running one.
        cancel.putExtra(PREFIX + "extra.FROM_URI", base + "/track.mp3");
        controller.withIntent(cancel).startCommand(0, 3);
        release.countDown();

        assertEquals(base + "/track.mp3", await("CANCELLED").getStringExtra(PREFIX + "extra.FROM_URI"));
        // PROGRESS entries are removed because their count varies; the running download finishes
        // and the queued one is then cancelled.
        assertEquals("[DOWNLOADING, DOWNLOADED, CANCELLED]", actions().toString().replace("PROGRESS, ", ""));
        assertFalse(second.exists());
    }

    @Test
    public void errorsAreBroadcastWithoutAPartialFile() throws Exception {
        // Without FROM_URI the error message is the app's error_invalid_parameters string.
        start(request(null));
        assertEquals(context.getString(R.string.error_invalid_parameters),
                await("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));

        for (String path : new String[]{"/missing.mp3", "/page.html"}) {
            received.clear();
            Intent intent = request(path);
            // text/html is declared unacceptable, so /page.html is refused by its Content-Type,
            // while /missing.mp3 fails on its 404 status.
            intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(java.util.Arrays.asList("text/html")));
            start(intent);
            String message = await("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(path.equals("/page.html") ? "text/html" : "404"));
            // A failed download leaves no partial file behind.
            assertFalse(target.exists());
            assertFalse(actions().contains("DOWNLOADED"));
        }
    }
}
