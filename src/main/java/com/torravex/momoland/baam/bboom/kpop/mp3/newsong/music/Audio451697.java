package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item and list-event
 * listener for PlaylistAdapter, so row taps arrive in onItemSelected and row long-presses in
 * onCreateItemContextMenu.
 */
public class Audio451697 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemListener, PlaylistAdapter.ListEventListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether a
     * parent screen can be reached under the key "material".
     */
    private static AndromoActivity.ParentResolver parentLookup = new AndromoActivity.ParentResolver();
    /**
     * Built when the activity object is constructed, so it posts to that thread's looper;
     * showTrackInfo and the asset-error path of onPrepareDialog post through it so dialog and
     * toast calls run there even when reached from a metadata callback.
     */
    private final Handler handler = new Handler();
    /**
     * The list this screen shows and plays. It stays null until onCreate builds it or a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers it, and onServiceConnected may swap
     * it for the service's own instance when both describe the same playlist, so that index and
     * state changes made by the service show up here.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so its background pass stops with the screen.
     */
    private PlaylistCacheSyncTask cacheSyncTask = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Root of the track-info dialog layout, set in onCreateDialog(2); onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView = null;
    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState while the
     * dialog is shown and reapplied by onPrepareDialog after layout; showTrackInfo resets it to 0
     * for each newly fetched track.
     */
    int trackInfoScrollY = 0;
    /**
     * The trackInfo strings hold what the track-info dialog shows. showTrackInfo fills them, the
     * bundle carries them across recreation, and onPrepareDialog hides a section whose string is
     * null or empty.
     */
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), cleared once the result
     * is shown or the fetch is cancelled, and saved under "GettingTrackInfo", so a recreated
     * screen still knows which track the progress dialog was for.
     */
    AudioItem pendingTrackItem = null;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataLoadTask pendingTask = null;
    /**
     * The last live-stream URI whose metadata fetch returned null; asking for info on that same
     * URI again skips the network and shows the item's own fields at once. Volatile so a write
     * made from whichever thread runs the metadata callback is seen by later reads.
     */
    volatile String lastBadUri = null;
    /**
     * True when the resource arrays say the list can be expanded. It selects the playlist-manager
     * path in onCreate and decides whether onStop saves the list and onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable = false;
    /**
     * When true, the first point at which both playlist and service are ready starts track 0;
     * every place that acts on it also clears it, so it fires at most once.
     */
    private boolean playlistRefreshPending = false;
    /**
     * Set while the framework is retaining a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance = false;
    protected RecyclerView playlistView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * The refresh menu item, or null before onCreateOptionsMenu has run or when needRefreshAction
     * removed the item; the spinner methods check it before touching the action view.
     */
    private MenuItem refreshItem = null;
    private boolean startProgressPending = false;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable lists and survives
     * recreation through the bundle.
     */
    private boolean needRefreshAction = false;
    /**
     * True from showTrackInfo until the track-info dialog is dismissed with OK or cancelled; it is
     * saved across recreation, and while it is set onCreate loads the saved list with a maximum
     * age of 0 instead of one day.
     */
    boolean showingTrackInfo = false;
    /**
     * Last text passed to setTrackTitle. refreshPlayerControls and the Stopped and
     * NOW_PLAYING_TEXT handlers compare it with the no_track string to tell a blank title from a
     * real one, and it is restored from the bundle so the title survives rotation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * accentColor colours the play, pause, previous and next buttons, the title, both time labels
     * and the active shuffle or repeat indicator; tintColor colours inactive indicators.
     * applyColorTheme replaces both in onCreate and again when the toolbar swatch is ready.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * A set-as request parked while permission dialogs or the write-settings screen are open; -1
     * in both means nothing is parked. Codes 1, 2 and 3 map to ringtone types 1, 2 and 4 when the
     * request finally runs.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBinding is true from the moment bindService is called until onStop, so onStart does
     * not bind twice while a callback is still outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the per-track context-menu entries and the toolbar share action; each disabled
     * entry is left out of the menu and its selection falls through to the default handling.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    /**
     * Visibility the next blink tick applies to the current-time label; it flips on each tick.
     */
    private boolean blinkState = false;
    private TextView trackTitleView = null;
    /**
     * Display rotation read in onCreate from the window service's default display.
     */
    private int displayRotation = -1;
    /**
     * -1 until onCreate looks it up; it names the station in share text when no track text can be
     * built.
     */
    int stationId = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so messages replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * Looked up again on each refreshPlayerControls call and cleared in onStop, because the view
     * hierarchy can be rebuilt between starts.
     */
    private SeekBar seekBar = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * either in onServiceConnected or in refreshPlaylistAdapter, whichever finds both playlist and
     * service ready first, and it takes priority over playlistRefreshPending.
     */
    private int autoPlayTrack = -1;
    private CacheConnectionHolder playlistLoader;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True once a bind to the cache service has been requested successfully and again when it
     * connects; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    /**
     * On connect it records the service, refreshes the controls, restarts the pause blink,
     * reconciles the two playlists and consumes any pending auto-play request, then repaints the
     * shuffle and repeat indicators from saved preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder carries a reference to the service; the checks below allow for it
            // yielding null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the controls first show whatever the
            // service was already doing.
            refreshPlayerControls();
            if (audioService != null) {
                // A paused service holding this playlist restarts the blinking time label that a
                // fresh screen would otherwise not show.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, simply takes this screen's list;
                // auto-play is turned off so nothing starts until asked.
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(existingPlaylist)) {
                    playlist = existingPlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }
                // An explicit track from the launch intent wins over the start-from-top request,
                // and both flags are cleared here so refreshPlaylistAdapter does not start
                // playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else if (playlistRefreshPending) {
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }
            // Indicators are painted from the saved preferences, not from either playlist, so they
            // match what the options menu will check.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * On connect it records the cache service, selects "audio_cache.dat" and then loads this
     * screen's "Audio451697_cache.dat", in that order; on disconnect it clears the flag and the
     * playlist loader holder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadFile("Audio451697_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Toggles the current-time label between visible and invisible on each tick, which makes the
     * paused blink. stopStatusBlink stops it and leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Updates the seek bar and time label from the service once, then reposts itself 1000 ms later
     * only while the service reports playing, so the loop ends by itself on pause or stop and must
     * be restarted by refreshPlayerControls.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then reads 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Builds share text from a track. With title "T", artist "A", album "B" and year "Y" the text
     * is "T (A, B, Y)"; without an artist it is "T (B, Y)"; with only a year it is "T (Y)". A
     * web-URL track gets its URI appended after a space. A track with no title falls back to its
     * URI alone, and the result is wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(final AudioItem trackItem) {
        String text = "";
        if (trackItem != null) {
            if (trackItem.title != null && trackItem.title.length() > 0) {
                final String artist = trackItem.artist;
                final String album = trackItem.album;
                final String year = trackItem.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, so a bare title gets no empty brackets.
                text = trackItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (trackItem.isWebUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += trackItem.uri;
                }
            } else if (trackItem.uri != null && trackItem.uri.length() > 0) {
                text = trackItem.uri;
            }
        }
        return getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.listening_to, new Object[] {text });
    }
    /**
     * Second step of the set-as flow. The request is parked first so that the rationale dialog and
     * onRequestPermissionsResult can find it. With storage write permission it runs at once;
     * otherwise the system permission request is made, after a rationale dialog when the platform
     * says one should be shown, and the answer completes in onRequestPermissionsResult.
     */
    private void requestStorageThenSetAs(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button issues the system request with the parked code;
            // until then nothing further happens.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // Any button but the positive one, or cancelling the dialog, drops the
                            // parked request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio451697.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system dialog opens directly and the parked request waits
            // for onRequestPermissionsResult with the same code.
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            // Menu code to ringtone type: 1 gives 1 (ringtone), 2 gives 2 (notification sound), 3
            // gives 4 (alarm sound); any other code does nothing but still clears the parked
            // request below.
            switch (requestCode) {
                case 1: {
                    setAsRingtoneOrSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    setAsRingtoneOrSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    setAsRingtoneOrSound(trackIndex, 4);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Asks the playlist manager to load the saved JSON list if it is no older than maxAge
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter triggers expandPlaylist.
     */
    private void requestPlaylistLoad(final long maxAge) {
        final Intent intent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451697.PlaylistManager.action.LOAD", null, this, Audio451697_PlaylistManager.class);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.FILENAME", "Audio451697_playlist.json");
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    /**
     * Fills the track-info fields from a metadata result and swaps the progress dialog for the
     * info dialog. Pending task and item are cleared first, so a recreation after this point does
     * not restart the fetch.
     */
    private void showTrackInfo(final AudioItem trackItem, final DownloadResult result) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            // Posted through the handler so removeDialog and showDialog run on the handler's
            // thread whatever thread delivered the result.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // DownloadResult.empty() is compared by reference, so only that exact object,
                    // or null, takes the plain branch below.
                    if (result != null && result != DownloadResult.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // With song title "S" and item title "T" the title reads "T", a blank
                        // line, then "S"; with no song title it is just "T".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        String statusString;
                        // Any non-zero streamStatus counts as online; the four lines that follow
                        // give listener counts and bitrate, one per line.
                        if (result.streamStatus != 0) {
                            statusString = getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.metadata_status_online);
                        } else {
                            statusString = getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.metadata_status_offline);
                        }
                        final String currentListenersString = getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.metadata_current_listeners, new Object[] {result.currentListeners, result.uniqueListeners });
                        final String peakListenersString = getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.metadata_peak_listeners, new Object[] {result.peakListeners });
                        final String maxListenersString = getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.metadata_max_listeners, new Object[] {result.maxListeners });
                        final String bitrateString = getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.metadata_bitrate, new Object[] {result.bitrate });
                        trackInfoShoutcast = new StringBuilder().append(statusString).append(lineSeparator).append(currentListenersString).append(lineSeparator).append(peakListenersString).append(lineSeparator).append(maxListenersString).append(lineSeparator).append(bitrateString).toString();
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty on every path here, so the info dialog
                    // hides those three sections for fetched results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is built once by onCreateDialog and refilled from the fields above
                    // by onPrepareDialog on each show.
                    showDialog(2);
                    differsFromLastBad(trackItem.uri);
                }
            });
        }
    }
    /**
     * SHUFFLE keeps whatever drawable the button has and recolours it with the accent colour;
     * SEQUENTIAL and any other value reset the shuffle drawable in the tint colour.
     */
    private void updateShuffleIcon(final Playlist.PlayOrder shuffleMode) {
        final ImageButton shuffleIcon = findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Applies a play order to the screen's list and to the service's list, repaints the indicator,
     * saves it under PLAYLIST_MODE and shows the toast if one is given.
     */
    private void setPlayOrder(final Playlist.PlayOrder shuffleMode, final String toastText) {
        // Switching to SHUFFLE reshuffles the screen's list each time, even if it was already
        // shuffled.
        if (playlist != null) {
            playlist.playOrder = shuffleMode;
            if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playOrder = shuffleMode;
            if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the screen's.
                // When both fields hold the same instance, as after onServiceConnected adopts it,
                // the shuffle above has already reordered it and hasSameOrder keeps it from being
                // shuffled twice.
                if (playlist == null) {
                    audioServicePlaylist.shuffle();
                } else if (!audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, so getSavedShuffleMode reads it back with valueOf; commit
                // writes synchronously before the method returns.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and so change the mode without a toast; indicator taps pass a
        // message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * ONE_TRACK shows the repeat-one drawable in the accent colour, ALL_TRACKS the plain repeat
     * drawable in the accent colour, and OFF or any other value the plain drawable in the tint
     * colour.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView repeatIcon = findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The last colour filter set wins, so the accent colour is what shows for
                // ALL_TRACKS.
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Pushes the repeat mode to the service and the screen's list, repaints the indicator, saves
     * it under REPEAT_MODE and shows the toast if one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * One listener serves both buttons and tells them apart by the which argument; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(final String rationaleMessage, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationaleMessage).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * The pause button shows only when playing is true and the service holds this playlist, so
     * playback started from another screen leaves this one showing play.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean playingThisOne = false;
        if (playing) {
            if (isPlayingThisPlaylist()) {
                playingThisOne = true;
            }
        }
        // Buttons are looked up lazily and cached; a null lookup leaves that button alone.
        if (playButton == null) {
            playButton = this.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.play);
        }
        if (playButton != null) {
            if (playingThisOne) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = this.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisOne) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    // True when the given cache file name points to a file that exists on disk.
    private boolean isCachedFilePresent(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
    }
    /**
     * True for a non-null URI unless it equals lastBadUri, the last stream URI whose metadata
     * fetch returned null. A null URI gives false.
     */
    private boolean differsFromLastBad(final String uri) {
        if (uri != null) {
            if (!uri.equals(lastBadUri)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Title reported for analytics, taken from the screen's title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.Audio451697_activity_title);
    }
    /**
     * Fixed activity type "Audio" reported for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * First step of the set-as flow when system settings may not be written. The rationale always
     * shows; OK opens the platform's write-settings screen for this package with request code 50,
     * and onActivityResult continues with the storage step once the grant is present. Cancel, back
     * or any other button drops the parked request.
     */
    private void requestWriteSettingsThenSetAs(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // A package: URI naming this app, so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    // Brings the service's playlist in line with a freshly loaded playlist and hands it to the service.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens until both a service and a new list exist. A service without a list
        // still receives the new one at the end.
        if (audioService != null && newPlaylist != null) {
            final Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Run right before contentEquals, which compares the service's list with the
                // screen's list; callers have already assigned the new list to playlist.
                Playlist.prepareComparison();
                if (!audioServicePlaylist.contentEquals(playlist)) {
                    // Differing content from another playlist means the service belongs to another
                    // screen, so it keeps its list and nothing is handed over.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item there is still the one
                    // it is playing. Otherwise the playing item is looked up in the new list by
                    // item and then by URI; for example, a track that moved from index 3 to 5 is
                    // found at 5.
                    if (index == -1 || !AudioItem.areSameTrack(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1 when the playing item is
                    // gone, leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so rows show the same playing
                // or paused marker before the swap.
                newPlaylist.playerState = audioService.getState();
            }
            // The list is handed over whether or not the content matched; playerType 0 is set on
            // every hand-over on this screen.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }
    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it.
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
    /**
     * Looks the label up lazily and caches it; missing views are ignored.
     */
    private void setTotalTimeText(final String message) {
        if (totalTimeView == null) {
            totalTimeView = this.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }
    /**
     * Colours the controls. themeColor -1 means none was given, so the accent is taken from the
     * toolbar theme's primary text colour, when that theme attribute resolves; otherwise the given
     * colour is used. The tint starts as the accent and becomes the toolbar theme's secondary text
     * colour, with the accent passed as its fallback.
     */
    private void applyColorTheme(final int themeColor) {
        if (themeColor == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            accentColor = themeColor;
        }
        // Tint is derived after the accent because the accent is its starting value and fallback.
        tintColor = accentColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId), accentColor);
        }
        final ImageView playButton = findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        final TextView currentTime = findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        final ImageView prev = findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are reset to the tint colour here; updateShuffleIcon and
        // updateRepeatIcon switch the active mode back to the accent.
        final ImageView shuffleIcon = findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }
    /**
     * Third step of the set-as flow. ringtoneType is 1 for ringtone, 2 for notification sound and
     * 4 for alarm sound. External storage must be mounted, a list present and the index valid;
     * live streams are refused for any type, and a ringtone needs telephony. The work is then
     * handed to SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(final int trackIndex, final int ringtoneType) {
        // Storage is checked first, so a missing card reports that error even when there is no
        // playlist or the index is invalid.
        final boolean sdPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sdPresent) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    // A live stream has no file to copy; the toast names the requested type
                    // through getRingtoneTypeLabel.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.unable_to_set_live_stream, new Object[] {this.getRingtoneTypeLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist's asset folder and the type, enough
                    // to locate the file without this screen.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String errorText = this.getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.unable_to_set_no_external_storage, new Object[] {this.getRingtoneTypeLabel(ringtoneType) });
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Looks the label up lazily and caches it; missing views are ignored. The blinker toggles the
     * same cached view.
     */
    private void setCurrentTimeText(final String message) {
        if (currentTimeView == null) {
            currentTimeView = this.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }
    /**
     * Moves the list to the index, and when the adapter has an item there and a service exists,
     * hands the list to the service and sends it a play intent for that index. Without a service
     * the index change is kept but nothing plays.
     */
    private void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is read through the adapter, so playlistView must already exist, which onCreate
        // ensures.
        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = adapter.getItem(trackIndex);
        }
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                // The play action name comes from the service instance and the intent targets its
                // runtime class, so whatever service class is bound receives it.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes refreshPlayerControls treat the title as
                // unset and write the service's now-playing text.
                trackTitleView = null;
                // A play request while unbound also binds, using the play intent. serviceBinding
                // keeps onStart from binding a second time.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }
    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = this.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Parent screen class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Delegates to the shared resolver with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Yields "audio_event"; callers invoke it and discard the result.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Maps ringtone type 1, 2 or 4 to its label; any other value throws IllegalArgumentException.
     * setAsRingtoneOrSound only receives these three values from this class.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        int resId = -1;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                resId = com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.ringtone;
                break;
            }
            case 2: {
                resId = com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.notification_sound;
                break;
            }
            case 4: {
                resId = com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.alarm_sound;
                break;
            }
        }
        return this.getString(resId);
    }
    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays, save it to the
     * JSON file afterwards and broadcast PLAYLIST_EXPANDED. The spinner starts here and stops on
     * that broadcast or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451697.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio451697_PlaylistManager.class);
        // A descriptor with the fixed id, automatic expand mode, the saved play and repeat modes
        // and this class's name; the manager receives it through the static setter, not the
        // intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio451697/playlist_878325_686881_451697";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playOrder = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio451697_PlaylistManager.setCurrentPlaylist(builder.build());
        // The intent carries resource ids, not the arrays themselves.
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.FILES_RES_ID", com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.array.Audio451697_track_files);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.TITLES_RES_ID", com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.array.Audio451697_track_titles);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.array.Audio451697_track_descriptions);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.array.Audio451697_track_types);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.FILENAME", "Audio451697_playlist.json");
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }
    /**
     * Binds the current list to the RecyclerView, restores the saved scroll row and then consumes
     * any pending auto-play request. It returns at once when the view does not exist yet.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        // The adapter is created once with this activity as both item and list-event listener;
        // later calls only swap its playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.layout.audio_list_row_audio451697));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll row comes from this activity's own preferences, written by savePlaybackState;
        // default 0.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only if the service is stopped, or paused on a different playlist; a
        // playing service, or one paused on this list, is left alone. For example, autoPlayTrack 2
        // with the service paused on this list starts nothing, yet the request is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playlistRefreshPending = false;
            } else if (playlistRefreshPending) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                playlistRefreshPending = false;
            }
        }
    }
    /**
     * One fixed name shared across activities, unlike getPreferences, which is per activity. It
     * holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Reads REPEAT_MODE, defaulting to OFF when unset; valueOf throws IllegalArgumentException for
     * a stored name that is not a RepeatMode constant. The playlist, service and OFF fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            final String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when unset, with the same valueOf rule and the
     * same fallback order as getSavedRepeatMode.
     */
    private Playlist.PlayOrder getSavedShuffleMode() {
        final SharedPreferences prefs = getAppPreferences();
        Playlist.PlayOrder shuffleMode = null;
        if (prefs != null) {
            final String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
            shuffleMode = Playlist.PlayOrder.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                return Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Saves the scroll row and, with a playlist, its player state name and current index, into
     * this activity's preferences; nothing is written while the layout manager is missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for instance one taller than the screen;
            // 0 is stored instead so the restore scroll stays in range.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped; false without a service or a list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Below API 23 (M) no runtime grant exists for writing system settings, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * True when there is no telephony service or its phone type is anything but 0, which is
     * TelephonyManager.PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }
    /**
     * Before the options menu exists there is no refresh item. startProgressPending then records that
     * onCreateOptionsMenu should start the spinner once it finds the item, and the flag is saved
     * across recreation.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }
    /**
     * Clears the pending flag as well, so a spinner requested before the menu existed will not
     * start later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }
    /**
     * Syncs seek bar, time labels, title, play/pause buttons and ticker with the service. With the
     * service holding this list the bar is enabled and live; otherwise everything returns to the
     * idle state. The seek bar is looked up fresh each call.
     */
    private void refreshPlayerControls() {
        seekBar = findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Without a current track the bar stays enabled at 0 and the labels keep their
                // previous text.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it reads no_track, so a
                    // title already set by a NOW_PLAYING_TEXT broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.no_track))) {
                        final String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    // -1 means no position is known; the bar goes to 0 and the label to 0:00. A -1
                    // duration likewise shows 0:00.
                    final int seekPosition = audioService.getCurrentPosition();
                    String positionText = null;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    final int duration = audioService.getDuration();
                    String durationText = null;
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);
                    // The ticker is posted only for a playing service; a paused one keeps a static
                    // bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed each time this branch runs, replacing the previous
                // one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, so the ticker's own setProgress calls do not feed
                        // back into seekTo; a drag while another screen's list plays only moves
                        // the label.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            final String currentTime = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTime);
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: disabled bar at 0, play button shown, both labels 0:00, no_track title,
            // no blink, and rows redrawn so no row shows as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            final String nowPlayingText = getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.no_track);
            setTrackTitle(nowPlayingText);
            stopStatusBlink();
            // playlistView is dereferenced here, so this path also relies on onCreate having found
            // the RecyclerView.
            final RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Hands the current list to the manager through its static setter and asks it to save the JSON
     * file; the resulting PLAYLIST_SAVED broadcast causes no action here.
     */
    private void savePlaylistInBackground() {
        final Intent intent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451697.PlaylistManager.action.SAVE", null, this, Audio451697_PlaylistManager.class);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.FILENAME", "Audio451697_playlist.json");
        Audio451697_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Stops blinking only once the time label has been looked up; before that the blinker is left
     * alone. The label is made visible again in case a tick hid it.
     */
    private void stopStatusBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * The row position becomes each entry's item id, which onContextItemSelected uses as the track
     * index; the group id tells the actions apart. Invalid positions give an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    menu.setHeaderTitle(trackItem.title);
                    // Group 6 is track info; it is added only when an item exists at that
                    // position.
                    menu.add(6, position, 0, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.audio_context_menu_title);
                }
                // The ringtone entry needs telephony as well as the switch, matching the refusal
                // in setAsRingtoneOrSound.
                if (ringtoneMenuEnabled && this.hasTelephony()) {
                    menu.add(1, position, 0, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.audio_context_menu_share);
                }
            }
        }
    }
    /**
     * A tapped row plays at once; negative positions, such as a row no longer in the adapter, are
     * ignored.
     */
    @Override
    public void onItemSelected(final int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        Audio451697.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }
    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSetAs. The
     * result code is not used; the grant is checked directly.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The parked request continues to the storage-permission step only if both parts
                // are still set; a denial drops it.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSetAs(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result, including code 50, is still passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles the transport buttons and the two mode indicators. Play, pause and stop need a
     * service; previous and next drive the service only when it holds this list, otherwise they
     * move this list's cursor without playing anything.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int itemId = view.getId();
            if (itemId == com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play intent asks for index 0.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (itemId == com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (itemId == com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.prev) {
                // isPlayingThisPlaylist implies a non-null service, so the service calls in this
                // branch are reached only with one.
                final boolean samePlaylist = isPlayingThisPlaylist();
                if (samePlaylist) {
                    final Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.next) {
                final boolean samePlaylist = isPlayingThisPlaylist();
                if (samePlaylist) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.indicator_shuffle) {
                // Toggles from the saved mode, not the list's field, so the indicator and
                // preferences stay in step: SEQUENTIAL becomes SHUFFLE and anything else becomes
                // SEQUENTIAL.
                final Playlist.PlayOrder playOrder = getSavedShuffleMode();
                if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlayOrder(Playlist.PlayOrder.SHUFFLE, this.getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, this.getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.audio_shuffle_is_off));
                }
            } else if (itemId == com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }
    /**
     * The item id is the track index set in onCreateItemContextMenu and the group id picks the
     * action. An id of -1 goes straight to the superclass; groups not listed below fall to the
     * default case; the listed groups end by returning true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            // Track info: the item is parked and the progress dialog shown; onPrepareDialog for
            // dialog 3 starts the actual fetch.
            if (item.getGroupId() == 6) {
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (item.getGroupId()) {
                default: {
                    return super.onContextItemSelected(item);
                }
                // Groups 1, 2 and 3 become set-as codes 1, 2 and 3. With the write-settings grant
                // already present the flow skips to the storage step; otherwise the settings
                // screen comes first.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetAs(1, itemId);
                        } else {
                            requestWriteSettingsThenSetAs(1, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetAs(2, itemId);
                        } else {
                            requestWriteSettingsThenSetAs(2, itemId);
                        }
                        return true;
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetAs(3, itemId);
                        } else {
                            requestWriteSettingsThenSetAs(3, itemId);
                        }
                        return true;
                    }
                    break;
                }
                // Share builds text from the chosen row, not from what is playing.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null) {
                                String nowPlaying = buildNowPlayingText(trackItem);
                                // Falls back to naming the station when the built text is empty.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.listening_to, new Object[] {StationNames.getStationName(this, stationId) });
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                Toast.makeText(this, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(Intent.createChooser(shareIntent, getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.audio_context_menu_share)));
                        }
                        return true;
                    }
                    break;
                }
                // Resets a track's saved progress to 0. If it is the current track of this list in
                // the service, playback also seeks to 0; either way the cache entry is reset when
                // the cache service is bound, and rows redraw.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updatePlaylist = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                            }
                            updatePlaylist = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(itemId), 0);
                            updatePlaylist = true;
                        }
                        if (updatePlaylist) {
                            final RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the track's cached copy, directly when the cache service is bound and
                // otherwise through a DELETE intent to that service.
                case 19: {
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(trackItem.uri);
                            } else {
                                final Intent intent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", trackItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Downloads a downloadable, non-stream track and plays it when done. The play
                // intent names the track, playlist, manager prefix and title, and carries a
                // pending load intent so the service can reload this playlist from its JSON file.
                case 11: {
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable()) {
                                final boolean isStream = trackItem.type.isLiveStream();
                                if (!isStream) {
                                    // Fresh request codes keep each PendingIntent distinct, since
                                    // the platform treats PendingIntents that differ only in
                                    // extras as the same one.
                                    final int requestCode = NotificationIds.next();
                                    final Playlist playlist = this.playlist;
                                    final String trackTitle = trackItem.title;
                                    final Intent playIntent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    playIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PLAYLIST_MANAGER_PREFIX", Audio451697_PlaylistManager.getActionPrefix());
                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        playIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TITLE", trackTitle);
                                    }
                                    final Intent loadIntent = Audio451697_PlaylistManager.createLoadIntent(this, "Audio451697_playlist.json");
                                    playIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                                    final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingIntent != null) {
                                        // The bound service takes the download directly; unbound,
                                        // a DOWNLOAD intent with AUTOPLAY true carries the same
                                        // pending play intent.
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                                        } else {
                                            final Intent intent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", trackItem.uri);
                                            intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUTOPLAY", true);
                                            intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(intent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                // Downloads a downloadable, non-stream track without playing it afterwards.
                case 12: {
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable()) {
                                boolean isStream = trackItem.type.isLiveStream();
                                if (!isStream) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(trackItem.uri);
                                    } else {
                                        final Intent intent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", trackItem.uri);
                                        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancels a download; with an unbound cache service nothing is cancelled, though
                // the selection is still reported handled.
                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            final AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null) {
                                audioCacheService.cancel(trackItem.uri);
                            }
                        }
                        return true;
                    }
                    break;
                }
                // Both groups play the chosen track.
                case 14:
                case 15: {
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the chosen row is the current track of this list in
                // the service; otherwise the selection is still reported handled.
                case 16: {
                    if (audioService != null && playlist != null) {
                        final boolean selected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (selected) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(pauseIntent);
                        }
                        return true;
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        final boolean selected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (selected) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(stopIntent);
                        }
                        return true;
                    }
                    break;
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Builds the controls and list, restores saved state, then either builds the playlist at once
     * or asks the playlist manager for it. The step order matters: the list view must exist before
     * refreshPlaylistAdapter, and the saved flags must be read before the manager is consulted.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onStart, which registers the three receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.Audio451697_activity_title);
        // The controls layout is inflated into its stub before any button lookups below.
        final ViewStub stub = this.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            final View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control found in the inflated layout gets this activity as its click listener.
        if (playButton == null) {
            playButton = this.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = this.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevBtn = this.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        final ImageButton nextBtn = this.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        final ImageButton shuffle = this.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = this.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // Looked up without a null check, so the layout must provide the recycler view.
        this.playlistView = this.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // Looked up only while still -1.
        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was showing or a fetch was pending, and
        // affects the load age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // lastBadUri is stored under the key "LastBad7Html", matching onSaveInstanceState.
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is written straight to the view so rotation does not flash the
            // default text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags are restored before the manager check below, which reads
            // playlistExpandable.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // AutoPlayTrack from the launching intent, or -1; it is acted on later when the playlist
        // and service are both ready.
        final Intent startIntent = this.getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        playlistRefreshPending = false;
        // When the manager is idle the list is built or requested now; when it is busy, its
        // broadcast will deliver the list.
        if (!Audio451697_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.array.Audio451697_track_types, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.array.Audio451697_track_files);
            // An expandable list is loaded from the saved JSON with a maximum age of 86400000 ms,
            // one day, or 0 while a track-info dialog is showing or being restored.
            if (playlistExpandable) {
                needRefreshAction = true;
                final long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                this.requestPlaylistLoad(maxAge);
            } else {
                // A non-expandable list is built directly from the four resource arrays with the
                // fixed id and saved modes, and bound to the adapter at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio451697/playlist_878325_686881_451697";
                builder = builder.fromResources(this, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.array.Audio451697_track_files, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.array.Audio451697_track_titles, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.array.Audio451697_track_descriptions, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.array.Audio451697_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playOrder = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a first start the flags are computed here; after recreation the bundle already
            // restored them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.array.Audio451697_track_types, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.array.Audio451697_track_files);
            }
            // An expansion still running, for example one started before rotation, restarts the
            // spinner.
            if (Audio451697_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.contentAdLayout));
        final Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyColorTheme derive colours from the toolbar theme; onToolbarSwatchReady may
        // apply others later.
        applyColorTheme(-1);
    }
    /**
     * Builds dialog 2, track info, and dialog 3, the fetch progress; other ids go to the
     * superclass. These are managed dialogs, so after removeDialog the next showDialog builds a
     * fresh one here.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        switch (dialogId) {
            default: {
                return super.onCreateDialog(dialogId);
            }
            case 2: {
                final LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = factory.inflate(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // OK and cancel both clear the flag, so a dismissed dialog is not shown
                        // again after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next request builds a
                // new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
    }
    /**
     * Share is pinned to the action bar when enabled and removed otherwise. Refresh is kept only
     * for expandable lists, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.share);
        }
        // refreshItem is recorded here for later spinner starts and stops.
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.refresh);
            if (startProgressPending) {
                this.startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.contentAdLayout));
    }
    /**
     * Cancels any metadata fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Handles options-menu items; unhandled ones go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.goto_current_track: {
                // The playing track of this list is scrolled to the top; without one the toast says so.
                if (isPlayingThisPlaylist() && audioService.hasCurrentTrack() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    break;
                }
                Toast.makeText(this, com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The scroll row is saved first, so refreshPlaylistAdapter can restore it when the
            // expanded list arrives.
            case com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Audio451697.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            // Share text prefers the service's now-playing text unless it is empty or reads
            // no_track, with the URI appended for web tracks. Without a current track in the
            // service it is built from this list's current item, and the station name is used when
            // nothing else was found.
            case com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.no_track))) {
                        nowPlaying = getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.listening_to, new Object[] {nowPlayingText });
                    }
                    final AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isWebUrl()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += trackItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        final AudioItem trackItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(trackItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.listening_to, new Object[] {StationNames.getStationName(this, stationId) });
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                this.startActivity(Intent.createChooser(shareIntent, getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.audio_context_menu_share)));
                break;
            }
            // Both shuffle entries apply the mode with no toast, then leave handled false so the
            // item is also passed on to the superclass.
            case com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.shuffle_mode_off: {
                final Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                this.setPlayOrder(shuffleMode, null);
                handled = false;
                break;
            }
            case com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.shuffle_mode_on: {
                final Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SHUFFLE;
                this.setPlayOrder(shuffleMode, null);
                handled = false;
                break;
            }
            case com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    /**
     * Scroll row and player state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }
    /**
     * Dialog 2 gets its five sections filled from the trackInfo fields; dialog 3 starts the
     * metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleView = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    final String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : this.getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.track_has_no_title);
                    titleView.setText(titleText);
                }
                final View artistHeading = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.artist_line);
                final TextView artistText = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.artist_text);
                // Each section follows the same rule: a non-empty string shows heading, divider
                // and text, and a null or empty one hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.album_line);
                final TextView albumText = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.year_line);
                final TextView yearText = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.shoutcast_line);
                final TextView shoutcastStatus = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastStatus != null) {
                        shoutcastStatus.setText(trackInfoShoutcast);
                        shoutcastStatus.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastStatus != null) {
                        shoutcastStatus.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.description_line);
                final TextView descriptionText = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when there is a description.
                        final ScrollView scrollView = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the dialog has been laid out;
                            // scrolling earlier would not take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // No pending track, for example when the dialog was shown without one, drops to the
            // error toast at the end.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams are asked for stream statistics through Downloader unless this URI
                // is lastBadUri.
                if (trackItem.type.isLiveStream()) {
                    if (differsFromLastBad(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        final MetadataLoadTask.MetadataLoadListener listener = new MetadataLoadTask.MetadataLoadListener() {
                            @Override
                            public final void onDownloadFinish(final DownloadResult result) {
                                // A null result marks the URI bad, so the next request for it
                                // skips the network.
                                if (result == null) {
                                    lastBadUri = trackItem.uri;
                                }
                                showTrackInfo(trackItem, result);
                            }
                        };
                        final Downloader downloadTask = new Downloader(listener);
                        pendingTask = downloadTask;
                        downloadTask.execute(new String[] { trackItem.uri });
                        return;
                    }
                    // A known-bad stream gets the empty result at once; showTrackInfo then fills
                    // only title and description.
                    this.showTrackInfo(trackItem, DownloadResult.empty());
                    return;
                }
                // Non-stream tracks use the plain listener, without the bad-URI record.
                pendingTrackItem = trackItem;
                final MetadataLoadTask.MetadataLoadListener listener = new MetadataLoadTask.MetadataLoadListener() {
                    @Override
                    public final void onDownloadFinish(final DownloadResult result) {
                        showTrackInfo(trackItem, result);
                    }
                };
                // Asset tracks are read from a file descriptor opened here; other tracks go to
                // RemoteInfoTask by URI.
                if (trackItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        final String trackUrl = trackItem.uri;
                        final String folder = playlist != null ? playlist.assetFolder : null;
                        // Asset names get the playlist's asset folder as a prefix: folder "music"
                        // and uri "a.mp3" open "music/a.mp3". An empty or null folder, or no
                        // playlist yet (a restored dialog before the list is reloaded), opens the
                        // uri as is.
                        final String assetName = folder != null && !"".equals(folder) ? folder + "/" + trackUrl : trackUrl;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                        return;
                    } catch (IOException e) {
                        // A missing asset clears the fetch state and, through the handler, removes
                        // the progress dialog and shows the error toast.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    final String message = getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.error_getting_metadata, new Object[] {getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.audio_context_menu_track_info) });
                                    Toast.makeText(Audio451697.this, message, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[] { trackItem.uri });
                return;
            }
            // Without a pending track the progress dialog is removed and the same error toast
            // shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        final String message = getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.error_getting_metadata, new Object[] {getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.audio_context_menu_track_info) });
                        Toast.makeText(Audio451697.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenu = menu.findItem(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                // Shuffle "on" is checked unless the saved mode is SEQUENTIAL.
                int shuffleResId = com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.shuffle_mode_on;
                final Playlist.PlayOrder playOrder = getSavedShuffleMode();
                if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
                    shuffleResId = com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.shuffle_mode_off;
                }
                final MenuItem shuffleOption = shuffleSubMenu.findItem(shuffleResId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenu = menu.findItem(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF is the default; ONE_TRACK and ALL_TRACKS pick their own entries.
                int repeatResId = com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.repeat_mode_off;
                final Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ONE_TRACK: {
                        repeatResId = com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatResId = com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem repeatOption = repeatSubMenu.findItem(repeatResId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Codes 1, 2 and 3 complete the parked request as types 1, 2 and 4 when the first grant result
     * is granted. An empty result array, which the platform returns for an interrupted request,
     * counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 4);
                    break;
                }
                break;
            }
        }
        // The parked request is cleared on every result, granted or not, and for any code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * For expandable lists, coming back resets ad state and refreshes the list by manager status:
     * EXPANDED expands again, SAVED reloads with a one-day maximum age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio451697_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Marks that an instance is being retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the track-info dialog state, fetch-in-progress item, bad URI, spinner and refresh
     * flags and title, which onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is pending, so onCreate gets null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds the playback service with a START intent, binds the cache service, registers the three
     * local receivers and refreshes the controls. onStop undoes each of these, so the pairs stay
     * balanced across start and stop cycles.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Sets this activity's own playerType field; the service's field is set separately
        // elsewhere.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bind while the first still waits for its callback.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                final Intent startIntent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PLAYER_TYPE", 0);
                this.bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // bindService reports whether the bind request was accepted, which is what onStop checks
        // before unbinding.
        if (!cacheBound) {
            cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop nulls the fields after
        // unregistering.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.STATE_CHANGED");
            filter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.POSITION_CHANGED");
            filter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.TRACK_CHANGED");
            filter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451697.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451697.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Shows the idle state until the service connects and refreshes again.
        refreshPlayerControls();
    }
    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio451697_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistInBackground();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags, so onStart binds again. A bind still waiting for its
        // callback is undone too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Cache unbinding is guarded by its own flag, independent of the playback service.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Leaves the spinner stopped; an expansion still running restarts it in onCreate after
        // recreation.
        this.stopRefreshSpinner();
    }
    /**
     * bgColor -1 means no background colour, leaving the controls' background as is; fgColor
     * passes through to applyColorTheme, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            final LinearLayout controls = findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(fgColor);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Sets the audio_main layout as the screen's content.
     */
    @Override
    protected void setContentView() {
        this.setContentView(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.layout.audio_main);
    }
    /**
     * Receives the playlist manager's broadcasts: a loaded or expanded list replaces the screen's
     * list and is passed to the service; NOT_LOADED falls back to expanding; errors only stop the
     * spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: true when the service holds no list or
                // holds the screen's old one. For example, a service with no list yields true, so
                // the new list is handed to it below.
                boolean playlistIsPlaying = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistIsPlaying = false;
                }
                // Saved modes are applied to the incoming list, since the manager's copy does not
                // carry the user's current choice.
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.PlayOrder playOrder = getSavedShuffleMode();
                // The manager passes the list through a static field, not the intent; null leaves
                // the screen unchanged.
                final Playlist savedPlaylist = Audio451697_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // A loaded list is saved straight back through the manager.
                    savePlaylistInBackground();
                    // syncServicePlaylist may already have handed the list over; doing it again
                    // here keeps the service on this screen's instance.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded lists follow the same steps as loaded ones except the save, which the
                // manager already did after expanding, and the spinner is stopped whether or not a
                // list came back.
                boolean playlistIsPlaying = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistIsPlaying = false;
                }
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.PlayOrder playOrder = getSavedShuffleMode();
                final Playlist savedPlaylist = Audio451697_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451697.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String statusName = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws IllegalArgumentException for a status name that is not a
                        // PlaylistStatus constant.
                        final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING: {
                                stopRefreshSpinner();
                                break;
                            }
                            case ERROR_LOADING:
                            case ERROR_SAVING: {}
                        }
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    /**
     * Mirrors playback broadcasts into the controls, and ignores every broadcast while the service
     * holds another screen's playlist or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.STATE");
                intent.getIntExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PLAYER_TYPE", 0);
                // valueOf needs a non-null, known state name in the extra.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Playing rebuilds the controls and stops the blink; Paused shows play and
                    // starts the blink.
                    case Playing: {
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                            break;
                        }
                        break;
                    }
                    // Stopped resets the bar and time, shows play and stops the blink; a title
                    // other than no_track is blanked rather than replaced.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if (statusText != null && !statusText.equals(getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.no_track))) {
                            setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button before
                    // any audio is heard.
                    case Preparing: {
                        if (audioService != null) {
                            final String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                }
                // Rows redraw after any state change so the playing marker follows it.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar only if it has been looked up since the last
                // start.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty one arriving while stopped is
                // blanked when the title is not no_track, matching the Stopped handling.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                final String error = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    /**
     * Matches the ringtone service's RINGTONE_SET and ERROR broadcasts by action; neither changes
     * anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.SetRingtoneService.ERROR".equals(action)) {}
            }
        }
    }
    /**
     * Background pass that reconciles each track's cache entry with file state, settings and
     * playback. Its result tells onPostExecute whether rows need redrawing, and the loop checks
     * for cancellation before each track.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        Audio451697 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Rows redraw only when the pass changed something and was not cancelled.
            final Boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged && owner.playlistView != null) {
                final RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Nothing is reconciled without both a playlist and a bound cache service; the result
            // is then false.
            final Playlist ownerPlaylist = owner.playlist;
            boolean listChanged = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // Both settings are read once, before the loop, so a change during the pass is not
                // seen.
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    final boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead;
                    // every use of isCurrentTrack below also requires samePlaylist, so that
                    // comparison never decides anything.
                    final AudioItem currentTrack = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = owner.playlist.size();
                    listChanged = false;
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        final AudioItem trackItem = owner.playlist.getItem(index);
                        if (trackItem != null) {
                            final String theUri = trackItem.uri;
                            final boolean isCurrentTrack = trackItem.isSameTrack(currentTrack);
                            // Only tracks that already have a cache entry are reconciled here; the
                            // current-track status below applies whether or not an entry exists.
                            if (owner.audioCacheService.hasItem(theUri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(theUri);
                                // Pinned entries are unpinned when caching is off or the file has
                                // gone; for example, a pinned track with caching disabled is
                                // unpinned and the list marked changed.
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setPinned(theUri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned downloaded entry is pinned when its file exists
                                    // and caching is on, and reset to NONE otherwise.
                                    if (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setPinned(theUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(theUri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                // The state is taken from the item object fetched above.
                                final CacheItem.CacheState state = cacheItem.status;
                                // Queued entries start downloading when auto-download is on,
                                // limited to downloadable, non-stream tracks.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentTrack)) {
                                    // An entry left marked playing or streaming for a track that
                                    // is no longer current is set to STOPPED.
                                    owner.audioCacheService.setStatus(theUri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The current track of this list gets STREAMING or PLAYING while the
                            // service plays and PAUSED while it is paused.
                            if (samePlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(theUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(theUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track whose service is neither playing nor paused
                                    // keeps its status, and this step does not mark the list
                                    // changed.
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setStatus(theUri, CacheItem.CacheState.PAUSED);
                                }
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the pin and downloaded checks run; no
                    // playback statuses change.
                    final int itemCount = owner.playlist.size();
                    listChanged = false;
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        final AudioItem trackItem = owner.playlist.getItem(index);
                        if (trackItem != null) {
                            final String theUri = trackItem.uri;
                            if (owner.audioCacheService.hasItem(theUri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(theUri);
                                // Pinned with caching on and the file present needs nothing;
                                // otherwise the entry is unpinned.
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setPinned(theUri, false);
                                } else {
                                    // Unpinned entries other than DOWNLOADED are skipped; a
                                    // downloaded one is pinned when its file exists and caching is
                                    // on, and reset to NONE otherwise.
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setPinned(theUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(theUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                final AudioCacheService audioCacheService = owner.audioCacheService;
            }
            // Boxed so onPostExecute can cast it back to Boolean.
            return new Boolean(listChanged);
        }
    }
}
