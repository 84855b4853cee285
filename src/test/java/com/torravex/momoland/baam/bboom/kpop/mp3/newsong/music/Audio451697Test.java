/*
 * Drives the Audio451697 screen end to end under Robolectric with the real AudioService and
 * AudioCacheService. setUp creates both services and registers their binders so the screen's binds
 * reach them. It then builds the screen and waits until the list has four rows and the service
 * holds a playlist. until is the shared engine: it passes each service intent the screen started
 * to a per-class ServiceController, records it in started, and idles the main looper, so service
 * work and screen updates happen in order. Playback is simulated by ShadowMediaPlayer; network
 * lookups go to a local HttpServer set up by serve.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.function.BooleanSupplier;

/** Screen Audio451697 with the real services, bound and started as Android would. */
@RunWith(RobolectricTestRunner.class)
public class Audio451697Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> started = new ArrayList<>();
    private ActivityController<Audio451697> controller;
    private Audio451697 activity;
    private AudioService audio;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Every source lasts 60000 ms, which is why the total time shows 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent bind = new Intent(app, AudioService.class);
        // The started and the bound AudioService are one instance, so tests read playback state
        // directly from audio.
        audio = (AudioService) service(bind).get();
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), audio.onBind(bind));
        Intent cache = new Intent(app, AudioCacheService.class);
        // The cache binder is registered for this exact intent, the same one until skips.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(cache).get().onBind(cache));
        controller = Robolectric.buildActivity(Audio451697.class).setup();
        activity = controller.get();
        // Loading is asynchronous, so tests start only once the playlist is in place.
        until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4 && audio.getPlaylist() != null);
    }

    /** Stops the screen: its receivers would outlive the test in the local broadcast manager. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // Only tests that called serve have a server.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * One controller per service class, created on first use and reused for later starts, as
     * Android keeps one running instance per service.
     */
    private ServiceController<? extends Service> service(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
        }
        return services.get(name);
    }

    /** Runs what the screen started and delivers the main looper until done holds (at most 5 s). */
    private void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500; i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric lists a bind among the started services; a bind starts nothing.
                if (intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                    continue;
                }
                started.add(intent);
                // startId is the running count of starts, so each delivery gets a new, higher id.
                service(intent).withIntent(intent).startCommand(0, started.size());
            }
            // Idling after delivery lets service callbacks and broadcasts reach the screen before
            // done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView list() {
        return view(R.id.recycler);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Only attached child views are read, so the result is the rows laid out, not every
        // adapter item.
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        // A single round: services the click started are run and queued main-thread work is
        // delivered.
        until(() -> true);
    }

    /** A row's context menu entry: group 6 info, 1 ringtone, 2 notification, 3 alarm. */
    private void contextItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem();
        item.setItemId(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void playRow(int row) throws Exception {
        list().getChildAt(row).performClick();
        // Rows are matched to the playing track by title.
        until(() -> audio.isPlaying() && audio.getCurrentItem().title.equals(titles().get(row)));
    }

    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>12,1,30,100,9,128,Song A</body></html>".getBytes("UTF-8");
            // Only /7.html answers 200; every other path, such as /track3.wav, gets 404 with the
            // same body. By the assertions below, the body is a stream status: 12 listeners, 30
            // peak, 100 maximum, 9 unique, 128 kbit/s and the current song.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void listShowsRowsAndSelectedRowPlays() throws Exception {
        // Rows follow the playlist order, with the live stream last.
        assertEquals("[Track 1, Track 2, Track 3, Live stream]", titles().toString());
        // The bound cache service loads this screen's own cache file.
        assertTrue(started.stream().anyMatch(intent -> AudioCacheLoader.class.getName().equals(intent.getComponent().getClassName())
                && "Audio451697_cache.dat".equals(intent.getStringExtra(activity.getPackageName() + ".extra.FILENAME"))));
        playRow(1);
        assertEquals("Track 2", text(R.id.track_title));
        // While a track plays, the play button gives way to pause.
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void controlsPauseStepSeekAndStop() throws Exception {
        playRow(0);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.next);
        until(() -> audio.isPlaying() && audio.getCurrentItem().title.equals("Track 2"));
        click(R.id.prev);
        until(() -> audio.isPlaying() && audio.getCurrentItem().title.equals("Track 1"));
        SeekBar seekBar = view(R.id.seekbar);
        // The listener is called directly, as a user drag would call it; the label changes at once
        // while the service's seek lands later, hence the wait.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        until(() -> audio.getCurrentPosition() >= 30000);
        click(R.id.stop);
        assertTrue(audio.isStopped());
        // Stopping clears the title and resets the position label.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() throws Exception {
        ImageView shuffle = view(R.id.indicator_shuffle);
        ImageView repeat = view(R.id.indicator_repeat);
        // The off-state colour filter is kept so the test checks the change, not a particular
        // colour.
        Object offFilter = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlayOrder.SHUFFLE, audio.getPlayOrder());
        assertNotEquals(offFilter, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The menu entries set the modes outright, undoing both button toggles and restoring the
        // off tint.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, audio.getPlayOrder());
        assertEquals(offFilter, shuffle.getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Both modes persist as enum names in the AudioActivity preferences file.
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + ".AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsTheTrackThroughAChooser() throws Exception {
        playRow(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        // The send intent arrives wrapped in a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text names the playing track.
        assertEquals("Listening to Track 1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The shown track-info texts (title, stream, description); then the dialog is closed. */
    private String info() throws Exception {
        // Track info loads asynchronously, so the dialog is awaited until it shows.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String texts = "";
        for (int id : new int[] {R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // Hidden views are skipped, so a track without stream status gives two parts.
            texts += view.getVisibility() == View.VISIBLE ? view.getText() + "|" : "";
        }
        dialog.dismiss();
        // Robolectric prepares a managed dialog only once, Android on every show.
        activity.removeDialog(2);
        return texts;
    }

    @Test
    public void trackInfoForAssetRemoteFileAndStreamAndItsError() throws Exception {
        String base = serve();
        contextItem(6, 0);
        assertEquals("Track 1|Placeholder track|", info());
        AudioItem remote = audio.getPlaylist().getItem(2);
        // Row 2 becomes a remote track on the local server by changing the service's playlist item
        // in place.
        remote.type = AudioItem.Type.REMOTE;
        remote.uri = base + "/track3.wav";
        contextItem(6, 2);
        assertEquals("Track 3|Placeholder mix|", info());
        // The live row now points at the local server, whose only 200 answer is /7.html.
        audio.getPlaylist().getItem(3).uri = base + "/live";
        contextItem(6, 3);
        assertEquals("Live stream\n\nSong A|Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s|Placeholder live stream|", info());
        // A missing asset makes the lookup fail, which shows a toast instead of the dialog.
        audio.getPlaylist().getItem(0).uri = "missing.wav";
        contextItem(6, 0);
        until(() -> "Error getting the Track info.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** "title type;" of each request that reached SetRingtoneService. */
    private String soundRequests() {
        String requests = "";
        for (Intent intent : started) {
            AudioItem item = intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
            // Intents without a track add nothing; Track 1 as ringtone gives "Track 1 1;".
            requests += item == null ? "" : item.title + " " + intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0) + ";";
        }
        return requests;
    }

    private void writeSettings(int mode) {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsSoundGoesThroughThePermissionStepsToTheService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write-settings errored, the screen explains and sends the user to the system
        // settings page; the grant is allowed again before the result returns.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Coming back from settings with the grant allowed moves on to the storage permission
        // request.
        shadowOf(activity).receiveResult(settings, 0, null);
        String[] storage = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals("[android.permission.WRITE_EXTERNAL_STORAGE]", Arrays.toString(storage));
        shadowOf(app).grantPermissions(storage);
        // The granted result lets the pending ringtone request go on; the next request, row 1 as
        // notification, needs no further steps.
        activity.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        contextItem(2, 1);
        // The types in the results are 1 for ringtone and 2 for notification.
        until(() -> soundRequests().equals("Track 1 1;Track 2 2;"));
        contextItem(3, 3);
        // The live stream is refused on the screen with a toast.
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistWithTheSpinner() throws Exception {
        MenuItem refresh = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // peek leaves the intent queued, so until below still runs the expand.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        // The refresh item shows a spinner while expanding and loses it when done.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        until(() -> refresh.getActionView() == null);
        // The expanded playlist ends up saved.
        assertEquals(PlaylistStatus.SAVED, Audio451697_PlaylistManager.getStatus(activity));
        assertEquals(4, titles().size());
    }

    @Test
    @Config(qualifiers = "w360dp-h300dp")
    public void goToCurrentScrollsToThePlayingTrack() throws Exception {
        // The 300dp-high screen leaves row 3 out of view; with nothing playing, the menu entry
        // only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
        // Row 3 is selected through the listener because it is not laid out to click.
        activity.onItemSelected(3);
        until(() -> audio.isPlaying());
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        assertNotEquals(3, layout.findLastVisibleItemPosition());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Scrolling happens over later frames, hence the wait.
        until(() -> layout.findLastVisibleItemPosition() == 3);
    }

    @Test
    public void stateSurvivesRotation() throws Exception {
        playRow(1);
        // The service outlives the screen, so the recreated screen must find the playing track and
        // show pause again.
        controller.recreate();
        activity = controller.get();
        until(() -> titles().size() == 4 && view(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("Track 2", text(R.id.track_title));
        assertTrue(audio.isPlaying());

        // track info of an asset track still loading when the screen turns: Android prepares the
        // restored progress dialog before the list is back (Robolectric restores no managed dialogs)
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the info load is still pending when state
        // is saved.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        contextItem(6, 0);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // A fresh screen restored from the saved state, created only.
        activity = Robolectric.buildActivity(Audio451697.class).create(state).get();
        activity.onPrepareDialog(3, new ProgressDialog(activity));
        // The second collected task runs only after the new screen has prepared its dialog.
        tasks.get(1).run();
        // The info result still reaches a dialog on the restored screen.
        assertEquals("Track 1|Placeholder track|", info());
    }
}
