package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets from the playlist's assetFolder,
 * remote files and live streams by their address. Screens bind to it through ServiceBinder and
 * start it with the actions of the get*Action methods; it reports through local broadcasts
 * (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR) and shows a
 * notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the managers' static calls. Read and written on the main thread. */
    private static WeakReference<AudioService> running;

    /**
     * The player the screens ask for (the PLAYER_TYPE extra, a PlayerType ordinal; 0 is STREAM).
     * It goes back out with every STATE_CHANGED broadcast.
     */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /** The track in the player; null while stopped. */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /** A PLAY request waits for its playlist: pendingTrackIndex of pendingPlaylistId. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private BroadcastReceiver managerReceiver;
    private LocalBroadcastManager broadcastManager;
    private final int notificationId = NotificationIds.next();

    /**
     * A playlist manager loaded a playlist. When a PLAY request waits for that playlist (see
     * PLAYLIST_LOAD_INTENT) and autoPlay is still set, the service takes it and plays the track.
     * Called on the manager's worker thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running != null ? running.get() : null;
                if (service != null && service.autoPlay && playlist != null
                        && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(playlist.id)) {
                    service.autoPlay = false;
                    service.unregisterManagerReceiver();
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * A playlist manager replaced this playlist by its expanded version. A stopped service takes
     * the expanded list, so no later PLAY request starts an entry that expansion replaced. A
     * playing service keeps its list until a screen hands over the expanded one. Called on the
     * manager's worker thread.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running != null ? running.get() : null;
                if (service != null && service.state == PlaybackState.Stopped && playlist != null
                        && playlist.isSamePlaylist(service.playlist)) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = new WeakReference<AudioService>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        } else if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track's playlist is not the one held here (a download that finished after
                // its screen went away): it is loaded first, and onPlaylistLoaded plays the track.
                loadThenPlay(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getStringExtra(EXTRA_TITLE), loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unregisterManagerReceiver();
        if (running != null && running.get() == this) {
            running = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list to play from; the track in the player plays on. */
    public void setPlaylist(Playlist playlist) {
        // A list of the same content keeps the service's place in it, as the screens expect.
        if (playlist != null && this.playlist != null && playlist != this.playlist && playlist.contentEquals(this.playlist)) {
            playlist.setCurrentIndex(this.playlist.getCurrentIndex());
        }
        this.playlist = playlist;
    }

    /**
     * Whether a PLAY request that waits for its playlist still plays when the playlist arrives.
     * The screens clear it when they hand over a playlist of their own.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Playing, or preparing to play. */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A prepared track is in the player (playing or paused): position and duration are known. */
    public boolean hasCurrentTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The track in the player comes from an address (a remote file or a live stream). */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** The title of the track in the player, "" when there is none. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds, -1 without a prepared track. */
    public int getCurrentPosition() {
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 without a prepared track. */
    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    /** Seeks in a prepared track; POSITION_CHANGED follows when the seek is done. */
    public void seekTo(int positionMillis) {
        if (hasCurrentTrack()) {
            player.seekTo(positionMillis);
        }
    }

    /**
     * Plays the track at index (an invalid index: the playlist's current track, else the first).
     * A paused track is resumed, and a track that is already playing goes on.
     */
    void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        if (state != PlaybackState.Stopped && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startCurrentTrack();
    }

    void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    void stop() {
        autoPlay = false;
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    void next() {
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            startCurrentTrack();
        }
    }

    void previous() {
        if (playlist != null && playlist.moveToPrevious()) {
            startCurrentTrack();
        }
    }

    private void startCurrentTrack() {
        releasePlayer();
        int index = playlist.getCurrentIndex();
        currentItem = playlist.getItem(index);
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            String source = playlist.getTrackUri(index);
            if (currentItem.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(source);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(source);
            }
        } catch (IOException e) {
            e.printStackTrace();
            fail();
            return;
        }
        send(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void loadThenPlay(String playlistId, int index, String managerPrefix, String title, PendingIntent loadIntent) {
        autoPlay = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (title != null) {
            nowPlayingText = title;
            sendNowPlayingText();
        }
        if (managerPrefix != null && managerReceiver == null) {
            // The manager found no saved playlist: the request is dropped with an error.
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    unregisterManagerReceiver();
                    if (autoPlay) {
                        autoPlay = false;
                        sendError(getString(R.string.audio_playlist_not_loaded));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            autoPlay = false;
            unregisterManagerReceiver();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** The end of a track moves on in play order; ONE_TRACK repeats it, ALL_TRACKS wraps. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_END)) {
            startCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player && hasCurrentTrack()) {
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
        }
    }

    /** The track cannot be played: the service stops, then reports the error. */
    private void fail() {
        String title = nowPlayingText;
        stop();
        sendError(getString(R.string.audio_unable_to_play, title));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        updateNotification();
    }

    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(playlist != null && playlist.name != null ? playlist.name : getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.activityClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, immutable()));
        }
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play), actionIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause), actionIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop), actionIntent(ACTION_STOP));
        startForeground(notificationId, builder.build());
    }

    private PendingIntent actionIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), immutable());
    }

    private static int immutable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    private void sendNowPlayingText() {
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }
}
