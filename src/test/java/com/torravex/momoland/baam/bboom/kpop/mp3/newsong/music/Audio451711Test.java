/*
 * Robolectric tests for the Audio451711 screen, whose playlist is expanded, saved and loaded by
 * the Audio451711_PlaylistManager service. start() binds AudioService and a single
 * AudioCacheService for the whole test, then builds a new screen. It loops: it pulls the intents
 * that the app started, runs those aimed at the manager through one shared controller, and records
 * each action's last name segment. It stops once the list has four rows and the manager reports
 * SAVED. trackInfo drops dialog 2, selects a row in group 6, and polls for the dialog titled as
 * expected. tearDown stops every screen and releases the cache service and any server.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What differs from Audio451697 and Audio451703: its expandable playlist through its own manager,
 * and the track-info results through its pieces (TrackInfoListener, the Downloader's error codes).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio451711Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created from the first manager intent and reused afterwards, so a second start() reaches the
     * same manager instance.
     */
    private ServiceController<Audio451711_PlaylistManager> manager;
    /**
     * Every screen built by start() is kept here so that tearDown can pause, stop and destroy it.
     */
    private final List<ActivityController<Audio451711>> screens = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioCacheService> cache;

    /** Stops the screens, so none of them still hears the manager in the next test. */
    @After
    public void tearDown() {
        for (ActivityController<Audio451711> screen : screens) {
            screen.pause().stop().destroy();
        }
        if (cache != null) {
            cache.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** The manager's actions that start() ran, in order. */
    private final List<String> actions = new ArrayList<>();

    /** Starts the screen and runs the manager intents it sends until its four rows are saved. */
    private Audio451711 start() throws InterruptedException {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
        Intent bind = new Intent(app, AudioCacheService.class);
        // Created once per test and reused by a later start(), so both screens share the same
        // cache service.
        if (cache == null) {
            cache = Robolectric.buildService(AudioCacheService.class).create();
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cache.get().onBind(bind));
        screens.add(Robolectric.buildActivity(Audio451711.class).setup());
        Audio451711 activity = screens.get(screens.size() - 1).get();
        // Cleared so that the list holds only the actions run for this start.
        actions.clear();
        // Bounded to 500 passes of 10 ms. Both conditions must hold, since four rows can appear
        // before the manager has saved.
        for (int i = 0; i < 500 && (rows(activity) != 4
                || Audio451711_PlaylistManager.readStatus(activity) != PlaylistStatus.SAVED); i++) {
            // Drains every started service on each pass. Intents for other services are taken off
            // the queue and ignored.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (Audio451711_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                    if (manager == null) {
                        manager = Robolectric.buildService(Audio451711_PlaylistManager.class, intent).create();
                    }
                    // The loop counter serves as the start id, so each command gets a new one
                    // within a pass.
                    manager.withIntent(intent).startCommand(0, i);
                    // Keeps the text after the last dot, for example an action ending in ".LOAD"
                    // becomes "LOAD".
                    actions.add(intent.getAction().replaceAll(".*\\.", ""));
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    private static int rows(Audio451711 activity) {
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // The adapter is null until the playlist has been set, which counts as zero rows.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Asks for the info of row index, and waits (bounded) until the info dialog shows title. */
    private static Dialog trackInfo(Audio451711 activity, int index, String title) throws InterruptedException {
        // Drops dialog 2 first, so each request prepares the dialog again instead of reusing the
        // last one.
        activity.removeDialog(2);
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing() && title.equals(text(d, R.id.title_text))) {
                return d;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info for " + title);
    }

    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        return v == null || v.getVisibility() != View.VISIBLE ? null : v.getText().toString();
    }

    @Test
    public void ownPlaylistIsExpandedAndSavedByItsManagerThenLoadedFromTheFile() throws Exception {
        Audio451711 first = start();
        // No file yet: the load misses, the mix.m3u row is expanded into its two tracks and saved.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), actions);
        // The saved playlist file is written to app-private storage.
        assertTrue(first.getFileStreamPath("Audio451711_playlist.json").exists());
        // An expandable playlist gets a refresh action, unlike the fixed one in Audio451703.
        assertNotNull(((Toolbar) first.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));

        // The next start loads the fresh file instead of expanding again.
        screens.remove(0).pause().stop().destroy();
        start();
        assertTrue(actions.contains("LOAD"));
        // The file saved by the first start is loaded, so no expansion runs this time.
        assertFalse(actions.contains("EXPAND"));
    }

    @Test
    public void trackInfoThroughItsListenersAndOnlyCodesMinus3AndMinus1GoToLastBadUri() throws Exception {
        // Held in an array so the test can change the HTTP status between requests.
        final int[] status = {404};
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The page never carries a status, whatever status code is sent with it.
            byte[] body = "<html><body>no status here</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(status[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        Audio451711 activity = start();
        // A row expanded from mix.m3u, pointed at a remote file: its tags come to TrackInfoListener.
        AudioItem track = Audio451711_PlaylistManager.getCurrentPlaylist().getItem(1);
        // Points row 1 at a path on the local server and marks it REMOTE, so its tags come from
        // the metadata retriever.
        track.uri = url.replace("/live", "/track2.wav");
        track.type = AudioItem.Type.REMOTE;
        // The shadow retriever looks the tags up by this exact URI string.
        ShadowMediaMetadataRetriever.addMetadata(track.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        Dialog d = trackInfo(activity, 1, "Track 2");
        assertEquals("Artist A", text(d, R.id.artist_text));
        // The description comes from the mix.m3u row that the track was expanded from.
        assertEquals("Placeholder mix", text(d, R.id.description_text));

        AudioItem stream = Audio451711_PlaylistManager.getCurrentPlaylist().getItem(3);
        stream.uri = url;
        // With a 404 response, the dialog shows no stream status and the URI is not recorded as
        // bad.
        d = trackInfo(activity, 3, "Live stream");
        assertNull(text(d, R.id.shoutcast_text));
        assertNull(activity.lastBadUri);

        // A 200 page without a status is recorded in lastBadUri.
        status[0] = 200;
        trackInfo(activity, 3, "Live stream");
        assertEquals(url, activity.lastBadUri);

        // Once the server is stopped, a fetch from /closed cannot connect, and that URI is
        // recorded too.
        server.stop(0);
        // Cleared so that tearDown does not stop the server a second time.
        server = null;
        stream.uri = url.replace("/live", "/closed");
        trackInfo(activity, 3, "Live stream");
        assertEquals(stream.uri, activity.lastBadUri);
    }
}
