/*
 * Tests three playlist manager IntentServices through their action intents, named under a
 * screen-specific prefix, while extras share the PlaylistManager.extra. prefix. Results arrive as
 * local broadcasts that are collected in received; await takes the first match out of the list, so
 * each broadcast is consumed once. expandLoadSave runs the same EXPAND-with-save, LOAD and SAVE
 * sequence for each manager and checks the current playlist and status it exposes statically. The
 * last two tests cover files that are refused and an expansion cancelled while its worker is
 * inside it.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.";
    /**
     * Extras use this shared prefix, while actions and broadcasts use the screen prefix built in
     * start.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private String prefix;
    private ServiceController<? extends IntentService> controller;
    /**
     * Raised on each send, so every command gets a new startId.
     */
    private int startId;

    private void start(ServiceController<? extends IntentService> serviceController, String screen) {
        controller = serviceController.create();
        // Actions become, for example, PKG + "Audio451697.PlaylistManager.action.LOAD".
        prefix = PKG + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private void send(String action, Object... extras) {
        Intent intent = new Intent(prefix + "action." + action);
        // Extras are passed as key and value pairs, and each value's type picks the putExtra
        // overload, so MAX_AGE_MILLISECS must be given as a Long such as 86400000L.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else if (value instanceof Long) intent.putExtra(key, (Long) value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else intent.putExtra(key, (String) value);
        }
        // The IntentService queues the intent for its worker thread, so results can only be seen
        // through the broadcasts.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Waits (bounded) for a broadcast, which LocalBroadcastManager delivers on the main looper. */
    private Intent await(String broadcast) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s; idling delivers broadcasts sent from the worker.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(prefix + "broadcast." + broadcast)) {
                    // The match is removed and the method returns at once, so iteration never
                    // continues over the changed list, and a second await waits for a new
                    // broadcast.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + broadcast + " broadcast; got " + received);
        return null;
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    /** As the screen's expandPlaylist does: an empty playlist with the id becomes current. */
    private Playlist emptyPlaylist(String id) {
        // Built with no tracks; only its id and screen class are set.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = id;
        builder.activityClassName = "Screen";
        return builder.build();
    }

    /** EXPAND (and save), LOAD of what was saved, SAVE, as one screen drives its manager. */
    private void expandLoadSave(String screen, int[] arrays, int tracks,
            Consumer<Playlist> setCurrent, Supplier<Playlist> current, Supplier<PlaylistStatus> status)
            throws Exception {
        Playlist unexpanded = emptyPlaylist(screen + "/playlist");
        setCurrent.accept(unexpanded);
        // A separate, unstarted AudioService holds the unexpanded list, to check that expansion
        // hands the stopped player the new list.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(unexpanded);
        // EXPAND takes the four array resource ids and a file name; SAVE_AFTER_EXPANDING also
        // writes the result to screen.json, which produces the PLAYLIST_SAVED broadcast awaited
        // below.
        send("EXPAND", "FILES_RES_ID", arrays[0], "TITLES_RES_ID", arrays[1],
                "DESCRIPTIONS_RES_ID", arrays[2], "TRACK_TYPES_RES_ID", arrays[3],
                "FILENAME", screen + ".json", "SAVE_AFTER_EXPANDING", true);
        assertEquals(screen + "/playlist", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = current.get();
        assertEquals(tracks, expanded.size());
        // the stopped player takes the expanded list with its added tracks
        assertSame(expanded, audio.getPlaylist());
        await("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status.get());

        send("LOAD", "FILENAME", screen + ".json");
        assertEquals(screen + ".json", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, status.get());
        // LOAD replaces the current list with a new object whose contents equal the expanded one.
        assertTrue(current.get() != expanded && current.get().contentEquals(expanded));

        send("SAVE", "FILENAME", "copy.json");
        await("PLAYLIST_SAVED");
        // getFileStreamPath resolves to the app's files folder, where SAVE wrote copy.json.
        assertTrue(context.getFileStreamPath("copy.json").isFile());
    }

    /**
     * Shared by the 451697 test and the cancel test, which only needs some arrays to expand.
     */
    private static int[] arrays697 = {R.array.Audio451697_track_files, R.array.Audio451697_track_titles,
            R.array.Audio451697_track_descriptions, R.array.Audio451697_track_types};

    @Test
    public void manager451697ExpandsLoadsAndSaves() throws Exception {
        start(Robolectric.buildService(Audio451697_PlaylistManager.class), "Audio451697");
        expandLoadSave("Audio451697", arrays697, 4, Audio451697_PlaylistManager::setCurrentPlaylist,
                Audio451697_PlaylistManager::getCurrentPlaylist, () -> Audio451697_PlaylistManager.getStatus(context));
        // the .m3u gave its two asset tracks; the stream's address is the setting
        Playlist playlist = Audio451697_PlaylistManager.getCurrentPlaylist();
        // Index 2 comes from the asset playlist, and index 3 is the live stream address.
        assertEquals("track3.wav", playlist.getItem(2).uri);
        assertEquals(context.getString(R.string.live_stream_url), playlist.getItem(3).uri);
        // the expanded list still names its screen, which the player's notification opens
        assertEquals("Screen", playlist.activityClassName);
    }

    @Test
    public void manager451703ExpandsLoadsAndSaves() throws Exception {
        start(Robolectric.buildService(Audio451703_PlaylistManager.class), "Audio451703");
        // Same sequence, except that this manager exposes its status through readStatus.
        expandLoadSave("Audio451703", new int[] {R.array.Audio451703_track_files, R.array.Audio451703_track_titles,
                R.array.Audio451703_track_descriptions, R.array.Audio451703_track_types}, 4,
                Audio451703_PlaylistManager::setCurrentPlaylist, Audio451703_PlaylistManager::getCurrentPlaylist,
                () -> Audio451703_PlaylistManager.readStatus(context));
    }

    @Test
    public void manager451711ExpandsLoadsAndSaves() throws Exception {
        start(Robolectric.buildService(Audio451711_PlaylistManager.class), "Audio451711");
        expandLoadSave("Audio451711", new int[] {R.array.Audio451711_track_files, R.array.Audio451711_track_titles,
                R.array.Audio451711_track_descriptions, R.array.Audio451711_track_types}, 4,
                Audio451711_PlaylistManager::setCurrentPlaylist, Audio451711_PlaylistManager::getCurrentPlaylist,
                () -> Audio451711_PlaylistManager.readStatus(context));
    }

    /**
     * A file older than MAX_AGE is STALE, a missing one NOT_FOUND, an empty one (it fails at open)
     * ERROR_LOADING; none becomes current.
     */
    @Test
    public void staleMissingAndEmptyFilesAreNotLoaded() throws Exception {
        start(Robolectric.buildService(Audio451697_PlaylistManager.class), "Audio451697");
        Playlist current = emptyPlaylist("current");
        Audio451697_PlaylistManager.setCurrentPlaylist(current);
        new Playlist.PlaylistLoader(emptyPlaylist("old")).save(context, "old.json");
        File old = context.getFileStreamPath("old.json");
        // Backdated by two days while MAX_AGE allows one, so the LOAD below reports STALE.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        send("LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("STALE", status(await("PLAYLIST_NOT_LOADED")));
        send("LOAD", "FILENAME", "none.json");
        assertEquals("NOT_FOUND", status(await("PLAYLIST_NOT_LOADED")));
        // A zero-byte file, which exists and so is neither NOT_FOUND nor STALE.
        context.openFileOutput("empty.json", Context.MODE_PRIVATE).close();
        send("LOAD", "FILENAME", "empty.json");
        assertEquals("ERROR_LOADING", status(await("PLAYLIST_NOT_LOADED")));
        assertFalse(Audio451697_PlaylistManager.isLoadingOrExpanding(context));
        // After all three refusals the original current list is still in place.
        assertSame(current, Audio451697_PlaylistManager.getCurrentPlaylist());

        // Registers a second receiver under the 451703 prefix, so only that manager's broadcasts
        // match from here on.
        start(Robolectric.buildService(Audio451703_PlaylistManager.class), "Audio451703");
        send("LOAD", "FILENAME", "empty.json");
        assertEquals("ERROR_LOADING", status(await("PLAYLIST_NOT_LOADED")));
        assertFalse(Audio451703_PlaylistManager.isLoadingOrExpanding(context));
    }

    /** CANCEL, handled on the main thread, stops an expansion that is running on the worker. */
    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        final CountDownLatch reading = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Holds the worker inside the expansion (reading the arrays) until CANCEL has been sent.
        Audio451711_PlaylistManager service = new Audio451711_PlaylistManager() {
            @Override
            public Resources getResources() {
                final Resources base = super.getResources();
                // Wraps the real resources' assets, metrics and configuration, so getStringArray
                // still returns the real arrays.
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        reading.countDown();
                        try {
                            release.await(5, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that await cleared.
                            Thread.currentThread().interrupt();
                        }
                        return base.getStringArray(id);
                    }
                };
            }
        };
        // ServiceController.of wraps this very instance, so the overridden getResources is used.
        start(ServiceController.of(service, null), "Audio451711");
        Playlist current = emptyPlaylist("current");
        Audio451711_PlaylistManager.setCurrentPlaylist(current);
        send("EXPAND", "FILES_RES_ID", arrays697[0], "TITLES_RES_ID", arrays697[1],
                "DESCRIPTIONS_RES_ID", arrays697[2], "TRACK_TYPES_RES_ID", arrays697[3]);
        // Proceeds only once the worker is inside the expansion.
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        assertTrue(Audio451711_PlaylistManager.isExpanding(context));
        send("CANCEL");
        // Lets the worker continue past the arrays, where the cancel takes effect.
        release.countDown();

        assertEquals("CANCELLED_EXPANDING", status(await("ERROR")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio451711_PlaylistManager.readStatus(context));
        // A cancelled expansion leaves the current list untouched.
        assertSame(current, Audio451711_PlaylistManager.getCurrentPlaylist());
    }
}
