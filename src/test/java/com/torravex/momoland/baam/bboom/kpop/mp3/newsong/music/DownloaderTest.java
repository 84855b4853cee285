/*
 * Tests Downloader against an HttpServer on a free loopback port that answers only /7.html; each
 * test sets the page and status, and the handler records the User-Agent. Because only /7.html is
 * served, stream addresses such as /;stream.mp3 and /live must be turned into a request for
 * /7.html on the same host. fetch runs a Downloader and polls the main looper until
 * onDownloadFinish arrives, returning the result together with any error callback's url and code.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Downloader: a stream address's 7.html status page, served on 127.0.0.1, into a DownloadResult. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private HttpServer server;
    private String base;
    /**
     * These are volatile because the server's handler thread reads page and status and writes
     * agent, while the test thread does the reverse.
     */
    private volatile String page;
    private volatile int status;
    private volatile String agent;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The body length becomes Content-Length, and the status is whatever the test set, so
            // a 404 still comes with a body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs a Downloader on url; returns {result, url given to onDownloadError, error code}. */
    private Object[] fetch(String url) throws InterruptedException {
        final Object[] out = new Object[3];
        // A one-element array lets the anonymous listener set a flag the method can read.
        final boolean[] done = new boolean[1];
        new Downloader(new MetadataLoadTask.MetadataLoadListener() {
            @Override
            public void onDownloadFinish(DownloadResult result) {
                out[0] = result;
                // Only the finish callback ends the wait, so on failure the error code must
                // already be stored when the null result arrives.
                done[0] = true;
            }

            @Override
            public void onDownloadError(String errorUrl, int code) {
                out[1] = errorUrl;
                out[2] = code;
            }
        }).execute(url);
        // Up to 500 rounds of 10 ms, about 5 s; idling delivers the result callback that is posted
        // to the main looper after the background request.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no result", done[0]);
        return out;
    }

    @Test
    public void statusPageOfTheStreamsServerIsParsed() throws Exception {
        status = 200;
        // The status line holds comma-separated numbers (current, status, peak, max, unique
        // listeners, bitrate) and then the title; the title's own comma is kept, so everything
        // after the sixth comma is "Band - Song, Part 2".
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,7,100,2,128,Band - Song, Part 2</body></html>";
        Object[] out = fetch(base + "/;stream.mp3");
        DownloadResult result = (DownloadResult) out[0];
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(7, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, Part 2", result.getSongTitle());
        // A successful parse reports no error code.
        assertNull(out[2]);
        // The request carries a browser-style User-Agent beginning with "Mozilla".
        assertTrue(agent.startsWith("Mozilla"));
    }

    @Test
    public void failuresGiveTheirCodeThenANullResult() throws Exception {
        status = 200;
        page = "<html><body>Not a status line</body></html>";
        String url = base + "/live";
        Object[] out = fetch(url);
        assertNull(out[0]);
        assertEquals(url, out[1]);
        // A 200 page without a status line gives a null result, and the error names the requested
        // url with ERROR_NOT_STATUS_PAGE.
        assertEquals(Downloader.ERROR_NOT_STATUS_PAGE, out[2]);

        status = 404;
        // An HTTP error status is passed on as the code itself, here 404.
        assertEquals(404, fetch(url)[2]);

        // With the server stopped the connection is refused, which is reported as
        // ERROR_CONNECTION.
        server.stop(0);
        out = fetch(url);
        assertNull(out[0]);
        assertEquals(Downloader.ERROR_CONNECTION, out[2]);
    }
}
