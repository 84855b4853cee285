/*
 * Robolectric tests for the Audio451703 screen: its fixed playlist, the tags and descriptions in
 * its track-info dialog, and the live-stream status read from a local HTTP server. start() binds
 * live AudioService and AudioCacheService instances into the shadow application, builds the
 * activity, and drains the main looper. Each test then asks for track info, either through a
 * context item in group 6 or through showDialog(3). infoDialog polls until an AlertDialog with the
 * expected title is showing. Between two requests, again() must drop the dialog so that it is
 * prepared anew, and tearDown releases the cache service and any server that a test started.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import static org.junit.Assert.assertEquals;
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
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** What differs from Audio451697: its own playlist, and the track-info paths of its merged pieces. */
@RunWith(RobolectricTestRunner.class)
public class Audio451703Test {
    /**
     * Only the live-stream test starts this server, so it stays null elsewhere and tearDown checks
     * it before stopping.
     */
    private HttpServer server;
    /**
     * Kept so that tearDown can destroy the cache service created by start().
     */
    private ServiceController<AudioCacheService> cache;

    @After
    public void tearDown() {
        if (cache != null) {
            cache.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private Audio451703 start() {
        Application app = RuntimeEnvironment.getApplication();
        // The AudioService instance is created here so that its binder can be registered for
        // bindService on its component name; the activity then connects to this instance.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
        Intent bind = new Intent(app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The cache service is registered by intent rather than by component name, and this test's
        // controller owns it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cache.get().onBind(bind));
        Audio451703 activity = Robolectric.buildActivity(Audio451703.class).setup().get();
        // Runs work posted during setup, such as service connection callbacks, before a test looks
        // at the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits (bounded) until the info dialog shows the title, then returns the dialog. */
    private static Dialog infoDialog(String title) throws InterruptedException {
        // Bounded to 500 passes with a 10 ms sleep each, about 5 s. Each pass idles the main
        // looper so that results posted back from background work are delivered.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // Matching the title skips an older dialog, or one that was shown before its data
            // arrived.
            if (d instanceof AlertDialog && d.isShowing()
                    && title.equals(text(d, R.id.title_text))) {
                return d;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info for " + title);
    }

    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // Returns null for a view that is absent or not visible, so assertNull covers a field that
        // the dialog hides.
        return v == null || v.getVisibility() != View.VISIBLE ? null : v.getText().toString();
    }

    /** Robolectric's showDialog prepares a dialog only when it creates it: drop the last one. */
    private static void again(Audio451703 activity) {
        activity.removeDialog(2);
    }

    private static void trackInfo(Audio451703 activity, int index) {
        // The item id carries the row index, and group id 6 routes the item to the track-info
        // handling in onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    @Test
    public void ownPlaylistIsBuiltFromItsArraysWithoutRefresh() {
        Audio451703 activity = start();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The playlist has four rows, built without any manager service.
        assertEquals(4, list.getAdapter().getItemCount());
        // Not expandable: no manager round trip, so no refresh action.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void remoteTagsShowThenAssetWithoutTagsKeepsNoneOfThem() throws Exception {
        Audio451703 activity = start();
        String remote = activity.getString(R.string.remote_track_url);
        // The shadow retriever returns these tags only for this exact data source, the remote URL
        // string.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
        // Row index 2 is titled "Track 3", as the next line waits for.
        trackInfo(activity, 2);
        Dialog d = infoDialog("Track 3");
        assertEquals("Artist A", text(d, R.id.artist_text));
        assertEquals("Album B", text(d, R.id.album_text));
        assertEquals("Placeholder remote track", text(d, R.id.description_text));

        again(activity);
        trackInfo(activity, 0);
        d = infoDialog("Track 1");
        // The asset row has no tags, so both fields are hidden rather than keeping "Artist A" and
        // "Album B" from the previous dialog.
        assertNull(text(d, R.id.artist_text));
        assertNull(text(d, R.id.album_text));
        // Once the dialog is shown, the activity has cleared the item it was asked about.
        assertNull(activity.pendingItem);
    }

    @Test
    public void unreadableAssetFallsBackToTitleAndNoItemToasts() throws Exception {
        Audio451703 activity = start();
        // The asset name is not packed, so tags cannot be read; the dialog still shows the item's
        // own title and description.
        activity.pendingItem = new AudioItem("missing.wav", "Gone", "Not packed", AudioItem.Type.ASSET);
        activity.showDialog(3);
        Dialog d = infoDialog("Gone");
        assertEquals("Not packed", text(d, R.id.description_text));
        // No loader task is left after the dialog opens.
        assertNull(activity.pendingTask);

        // pendingItem was consumed by the first request and is not set again, so this request has
        // no item and ends in a toast.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStreamStatusFrom7HtmlAndABadPageIsNotAskedAgain() throws Exception {
        // Held in an array so the handler can serve a different page later. The sixth
        // comma-separated value shows as the bitrate, and the seventh is appended to the title.
        final String[] page = {"<html><body>5,1,9,100,4,128,Song A</body></html>"};
        // Counts fetches of /7.html, to prove that a page without a status is not fetched a third
        // time.
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream URL has the path /live, yet the hits counter shows the status is fetched from
        // /7.html on the same host and port.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        AudioItem stream = new AudioItem(url, "Live", "Placeholder live stream", AudioItem.Type.STREAM);
        Audio451703 activity = start();

        activity.pendingItem = stream;
        activity.showDialog(3);
        // With a status, the title is the item name, two line separators, then the song title.
        Dialog d = infoDialog("Live" + System.lineSeparator() + System.lineSeparator() + "Song A");
        assertTrue(text(d, R.id.shoutcast_text).contains("Bitrate: 128"));

        page[0] = "<html><body>no status here</body></html>";
        again(activity);
        activity.pendingItem = stream;
        activity.showDialog(3);
        d = infoDialog("Live");
        assertNull(text(d, R.id.shoutcast_text));
        // The page had no status, so the stream's URL is recorded in lastBadUri.
        assertEquals(url, activity.lastBadUri);
        assertEquals(2, hits.get());

        again(activity);
        activity.pendingItem = stream;
        activity.showDialog(3);
        infoDialog("Live");
        // The third request finds the URL in lastBadUri and makes no fetch, so the count stays at
        // 2.
        assertEquals(2, hits.get());
    }
}
