/*
 * Exercises Playlist under Robolectric through its builder and loader. The tests cover building
 * from resource arrays, saving to a file and reading it back, drawing a shuffled order when moving
 * to the next track, and expanding playlist-file entries into their tracks. A local HTTP server on
 * a system-chosen port serves a .pls body, so the web case needs no outside network. A latch holds
 * one path open so that a cancel can arrive while the builder is still downloading.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call makes a new builder and playlist, so a test may change items or the index without
     * touching another test's playlist.
     */
    private Playlist fromResources697() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio451697/test";
        return builder.fromResources(context, R.array.Audio451697_track_files,
                R.array.Audio451697_track_titles, R.array.Audio451697_track_descriptions,
                R.array.Audio451697_track_types).build();
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        Playlist playlist = fromResources697();
        // A non-ASCII artist checks that the save and load round trip keeps characters beyond
        // ASCII.
        playlist.getItem(0).artist = "Artist \u00e9";
        // A non-zero index shows that the current position survives the round trip, not only the
        // items.
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistLoader(playlist).save(context, "t.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "t.json");
        Playlist loaded = loader.load(context);
        assertTrue(loaded.contentEquals(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        // Any positive timestamp passes; the test does not fix its value.
        assertTrue(loader.timestamp > 0);
    }

    /** A screen sets SHUFFLE on a list built in order: moving on draws a shuffled order first. */
    @Test
    public void shuffleSetAfterBuildingPlaysEveryTrackOnceOutOfOrder() {
        // Twenty tracks make an accidentally ascending shuffle very unlikely; the file names
        // double as titles and descriptions.
        String[] files = new String[20];
        String[] types = new String[20];
        for (int i = 0; i < files.length; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        Playlist playlist = new Playlist.PlaylistBuilder("s", "S").addTracks(files, files, files, types).build();
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        playlist.setCurrentIndex(0);
        List<Integer> visited = new ArrayList<>();
        // Nineteen moves starting from track 0 should each visit one of the other nineteen indices
        // exactly once, and never return to 0.
        for (int i = 1; i < files.length; i++) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(19, new HashSet<>(visited).size());
        assertFalse(visited.contains(0));
        // Passing the visits through a TreeSet gives the ascending list 1 to 19, so a shuffle that
        // came out in order fails here.
        assertNotEquals(visited, new ArrayList<>(new TreeSet<>(visited)));
    }

    @Test
    public void assetM3uExpandsIntoItsTracks() {
        Playlist playlist = fromResources697();
        // The m3u entry in the resources expands, giving four items in all; the last one has a
        // live-stream type.
        assertEquals(4, playlist.size());
        assertEquals("Track 1", playlist.getItem(0).title);
        AudioItem second = playlist.getItem(1);
        assertEquals("track2.wav", second.uri);
        assertEquals("Track 2", second.title);
        assertEquals(AudioItem.Type.ASSET, second.type);
        assertEquals("track3.wav", playlist.getItem(2).uri);
        assertTrue(playlist.getItem(3).type.isLiveStream());
        // isExpandable reports true for the same arrays the builder has just expanded.
        assertTrue(Playlist.isExpandable(context, R.array.Audio451697_track_types, R.array.Audio451697_track_files));
    }

    /** A .pls at a web address: its entries become streams; a cancel while it downloads builds nothing. */
    @Test
    public void webPlsExpandsAndCancelStopsIt() throws Exception {
        // The latch holds only requests for /slow.pls, for up to five seconds, so the builder is
        // still waiting on that download when it is cancelled.
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body lists one absolute entry and one relative entry; only the first has its own
            // title.
            byte[] body = "[playlist]\nFile1=http://127.0.0.1/a\nTitle1=A\nFile2=b\n".getBytes("UTF-8");
            try {
                if (exchange.getRequestURI().getPath().equals("/slow.pls")) {
                    release.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still sends the response.
                Thread.currentThread().interrupt();
            }
            // The content length is the byte count of the UTF-8 body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(
                    new String[] {base + "list.pls"}, new String[] {"Radio"}, new String[] {""},
                    new String[] {"pls"}).build();
            assertEquals(2, playlist.size());
            assertEquals("A", playlist.getItem(0).title);
            // The relative File2 is resolved against the .pls address, giving base + "b". Having
            // no title of its own, it takes the entry's title, Radio.
            assertEquals(base + "b", playlist.getItem(1).uri);
            assertEquals("Radio", playlist.getItem(1).title);
            assertTrue(playlist.getItem(1).type.isLiveStream());

            // The field is final so that the worker lambda can capture it.
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
            Thread worker = new Thread(() -> builder.addTracks(new String[] {base + "slow.pls"},
                    new String[] {"Radio"}, new String[] {""}, new String[] {"pls"}));
            worker.start();
            // Polls up to 500 times at 10 ms, about five seconds, until the builder reports that
            // it has started.
            for (int i = 0; i < 500 && !builder.isRunning(); i++) {
                Thread.sleep(10);
            }
            // The cancel comes before the release, so the download is still blocked when the
            // cancel lands.
            builder.cancel();
            release.countDown();
            // The bounded join keeps a stuck worker from hanging the test.
            worker.join(5000);
            assertTrue(builder.isCancelled());
            // A cancelled builder builds nothing, so build returns null.
            assertNull(builder.build());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
