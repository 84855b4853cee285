/*
 * Drives AudioService under Robolectric the way a screen does: the service is created with a start
 * intent and bound to reach the instance, and it is given a three-track playlist. Each command
 * goes in as a start intent that carries a track index, and then the main looper is idled so that
 * preparation, completion and local broadcasts run. A receiver records every state or error
 * broadcast as a string, so tests compare state sequences. Because the shadow MediaPlayer reports
 * every track as DURATION ms long, advancing the looper clock by that amount ends exactly one
 * track.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** AudioService started and bound as the screens do; every track lasts DURATION ms. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The media info provider reports this length for every track, and finishTrack advances the
     * clock by the same amount, so one call ends one track.
     */
    private static final int DURATION = 3000;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order by the receiver registered in setUp; each entry is the state name,
     * or the error message when the broadcast has no state extra.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source gets a 3000 ms duration and no preparation delay, so a prepare
        // completes on the next looper idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // LocalBroadcastManager drops an intent whose categories are not all in the filter, so
        // this line is needed for broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                // Error broadcasts carry no EXTRA_STATE, so their message is recorded in its
                // place; missingTrackStopsWithError relies on this to see "Unable to play Track
                // 1".
                broadcasts.add(state != null ? state : intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
        Intent start = new Intent(AudioService.ACTION_START, null, context, AudioService.class);
        // create() runs only onCreate; commands arrive later through send.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder's serviceRef yields the service object that the tests then call directly, as
        // a bound screen would.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
        playlist = new Playlist.PlaylistBuilder("test", "Test").addTracks(
                new String[] {"track1.wav", "track2.wav", "track3.wav"},
                new String[] {"Track 1", "Track 2", "Track 3"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "asset"}).build();
        // Play requests choose their track by index from this list.
        service.setPlaylist(playlist);
    }

    /**
     * Sends one command through onStartCommand, as a notification button or screen would;
     * trackIndex -1 is passed for actions that ignore it.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        // Runs the work the command posted, such as prepare completion and the broadcasts that
        // follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String playing() {
        return service.getCurrentItem().title;
    }

    /** Lets the current track play to its end. */
    private void finishTrack() {
        // Advancing the paused clock by exactly DURATION lets the shadow player complete, and the
        // service then moves on, repeats or stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    @Test
    public void playsMovesPausesAndStops() {
        send(service.getPlayAction(), 0);
        assertEquals("Track 1", playing());
        // Preparing comes first, and Playing only follows after the idle in send finishes the
        // prepare.
        assertEquals("[Preparing, Playing]", broadcasts.toString());
        assertEquals(DURATION, service.getDuration());
        // "android.text" is the notification's text extra, which shows the current title.
        assertEquals("Track 1", shadowOf(controller.get()).getLastForegroundNotification()
                .extras.getString("android.text"));
        send(service.getNextAction(), -1);
        assertEquals("Track 2", playing());
        send(service.getPreviousAction(), -1);
        assertEquals("Track 1", playing());
        broadcasts.clear();
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 0);
        // Resuming after a pause broadcasts no Preparing, so the paused track is not prepared
        // again.
        assertEquals("[Paused, Playing]", broadcasts.toString());
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Stopped", broadcasts.get(broadcasts.size() - 1));
        // Once stopped, the service reports position -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // Starts on index 1 (Track 2); under the default repeat mode its end advances to Track 3.
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals("Track 3", playing());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track wraps round to the first.
        finishTrack();
        assertEquals("Track 1", playing());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the same track plays again after it ends.
        finishTrack();
        assertEquals("Track 1", playing());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of the last track (index 2) stops playback instead of wrapping.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleVisitsEveryTrackOnce() {
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        // The current index is set before shuffle() builds the order, and play then starts from
        // index 1.
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        send(service.getPlayAction(), 1);
        List<String> visited = new ArrayList<String>();
        // The cap of 5 keeps the loop finite if playback never stops; three distinct titles mean
        // each track played once before the stop.
        while (!service.isStopped() && visited.size() < 5) {
            visited.add(playing());
            finishTrack();
        }
        assertEquals(3, visited.size());
        assertEquals(3, new HashSet<String>(visited).size());
    }

    /** A screen hands over a reloaded list of the same tracks: the service keeps its place. */
    @Test
    public void sameListHandedOverKeepsTheCurrentTrack() {
        send(service.getPlayAction(), 1);
        // A new Playlist object with the same contents; Next still goes from Track 2 to Track 3,
        // so the index survived the handover.
        service.setPlaylist(new Playlist.PlaylistBuilder("test", "Test").addTracks(
                new String[] {"track1.wav", "track2.wav", "track3.wav"},
                new String[] {"Track 1", "Track 2", "Track 3"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "asset"}).build());
        send(service.getNextAction(), -1);
        assertEquals("Track 3", playing());
    }

    @Test
    public void missingTrackStopsWithError() {
        // The first item now points at an asset that cannot be opened, so playing it ends in
        // Stopped followed by an error broadcast.
        playlist.getItem(0).uri = "missing.mp3";
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("[Stopped, Unable to play Track 1]", broadcasts.toString());
    }

    @Test
    public void playRequestForAnotherPlaylistLoadsItFirst() {
        // With no list loaded, the play request has to rely on EXTRA_PLAYLIST_ID and the load
        // PendingIntent.
        service.setPlaylist(null);
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, "test");
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getBroadcast(context, 0, new Intent("load"), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, 1);
        // Nothing plays while the requested list is still being loaded.
        assertFalse(service.isPlaying());
        // This static callback hands over the loaded list, and the pending request then plays its
        // index 2, which is Track 3.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Track 3", playing());
    }
}
