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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Audio451711 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemListener, PlaylistAdapter.ListEventListener {
    // variabel dan konstan
    private static final String PREFERENCES_NAME = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioActivity";
    /**
     * The values of these keys name stored preferences and saved-state entries. Changing them
     * loses what was stored before.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String TRACK_INFO_VISIBLE_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TRACK_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String SHOW_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * The service and this screen compare playlists by this id. Every list built here must use the
     * same value.
     */
    private static final String PLAYLIST_ID = "Audio451711/playlist_878325_686881_451711";
    private static final String PLAYLIST_FILE = "Audio451711_playlist.json";
    private static final String CACHE_FILE = "Audio451711_cache.dat";

    /**
     * Used as the "no color" value for applyThemeColors.
     */
    private static final int NO_COLOR = -1;
    // masa berlaku playlist (1 hari)
    private static final long TTL = 24L * 60L * 60L * 1000L;
    // id dialog
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Matched in onActivityResult. It is separate from the permission request codes 1 to 3, which
     * go to onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle come from preferences, not from the loaded file, so a
                // reloaded list always takes the user's current modes.
                Playlist.RepeatMode repeatMode
                        = Audio451711.this.getRepeatMode();
                Playlist.PlayOrder shuffleMode
                        = Audio451711.this.getShuffleMode();
                Playlist loadedPlaylist
                        = Audio451711_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list goes back to the manager and is written to PLAYLIST_FILE,
                    // with the modes applied above.
                    savePlaylistFile();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();
                    // If the service is paused on this list, the time text starts blinking again.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() ==
                                    AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays via
                // the manager.
                expandPlaylist();
            } else if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // This mirrors the PLAYLIST_LOADED branch, but it does not save the file here.
                // expandPlaylist already asks the manager to save after expanding.
                boolean attachToService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode
                        = Audio451711.this.getRepeatMode();
                Playlist.PlayOrder shuffleMode
                        = Audio451711.this.getShuffleMode();
                Playlist loadedPlaylist
                        = Audio451711_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
            } else if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451711.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus constant name. An unknown name
                    // makes valueOf throw. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // pelacak layanan audio
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing the playlist shown here.
            // Another list's state must not drive these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.STATE");
                intent.getIntExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name. A missing or unknown value makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // seekBar is cleared in onStop, so it is looked up again before use.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopStatusBlink();
                        if (statusText != null) {
                            // The title is blanked on stop unless the status already shows the
                            // no-track text. The no-track text itself is left in place.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopStatusBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:

                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        stopStatusBlink();

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if ( blinkController != null ) {
                            blinkController.start();
                        }

                        break;
                    default:
                        break;
                }
                // recyclerView is set in onCreate and is assumed non-null here. Rows are redrawn
                // so their play markers follow the new state.
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // refreshPlaybackUi takes from getDuration.
                    int seekPosition = intent.getIntExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no-track string. While the service is stopped,
                // any other incoming text is blanked unless the status already reads no-track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if ((playbackState == AudioService.PlaybackState.Stopped) && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.SetRingtoneService.ERROR".equals(action)) {}
            }
        }
    }

    // sinkronisasi cache task
    final class CacheSyncTask extends AsyncTask {
        Audio451711 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Brings the cache records of this playlist's items into line with the files on disk and
         * with the player. It returns whether any record changed, and then the list is redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean readEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared instead, so
                    // no row counts as the current track.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled each step so onStop can end a long pass early.
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked cached loses that mark when reading is disabled
                                // or its file is gone.
                                if (cacheItem.pinned) {
                                    boolean haveFile = readEnabled && activity.hasCacheFile(cacheItem.fileName);
                                    if (!haveFile) {
                                        activity.cacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = readEnabled && activity.hasCacheFile(cacheItem.fileName);
                                    if (haveFile) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.status;
                                // Queued items start downloading only when downloads are enabled
                                // and the item is cacheable and not a live stream.
                                if (downloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    boolean canDownload = (item.isDownloadable() &&
                                            !(item.type.isLiveStream()));
                                    if (canDownload) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playingThisPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track of this playlist is marked STREAMING, PLAYING or
                            // PAUSED from the live service state. A stopped service leaves it
                            // unmarked.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean haveFile = readEnabled && activity.hasCacheFile(cacheItem.fileName);
                                    if (!haveFile) {
                                        activity.cacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = readEnabled && activity.hasCacheFile(cacheItem.fileName);
                                    if (haveFile) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is boxed because the task is untyped. onPostExecute casts it back.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter
                            = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public final void onItemSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The menu item id carries the track index, and the group id picks the action.
        // onContextItemSelected relies on both: 6 is track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent i = new Intent(
                            audioService.getPlayAction(), null,
                            Audio451711.this,
                            audioService.getClass());
                    i.putExtra(
                            "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra(
                            "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PLAYER_TYPE",
                            0);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            Audio451711.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            Audio451711.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null,
                            Audio451711.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            Audio451711.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlayOrder shuffleMode
                        = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        setShuffleMode(
                                Playlist.PlayOrder.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                        setShuffleMode(
                                Playlist.PlayOrder.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode
                        = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so it is passed to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    // pendingItem must be set before showDialog. onPrepareDialog reads it to start
                    // the metadata fetch.
                    pendingItem = selected;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }
        // Groups 1 to 3 double as the permission request codes that onRequestPermissionsResult and
        // requestStoragePermission map to ringtone types. Groups 11 to 19 also expect the item id
        // to be a track index.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Writing system settings is checked first. The storage permission is asked
                    // only after that, so one tap may lead through both prompts.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String description = describeItem(selected);
                            String shareText = description.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getStationName(this, stationId))
                                    : description;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(Intent.createChooser(intent, getString(R.string.audio_context_menu_share)));
                    }
                }
                return true;
            case 11: {
                if (playlist == null) {
                    return true;
                }
                AudioItem selected = playlist.getItem(itemId);
                if (selected == null || !selected.isDownloadable() || selected.type.isLiveStream()) {
                    return true;
                }
                // Two separate codes from NotificationIds.next() keep the play and load
                // PendingIntents apart. PendingIntents with the same code and an equal intent
                // would be treated as one.
                int requestCode = NotificationIds.next();
                Playlist currentPlaylist = this.playlist;
                String title = selected.title;
                Intent playIntent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.audio.action.PLAY",
                        null, this, AudioService.class);
                playIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }
                playIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio451711_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TITLE", title);
                }
                // The load intent lets the service reload this playlist from PLAYLIST_FILE when
                // the download finishes and playback starts.
                Intent loadIntent = Audio451711_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                playIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // Without a PendingIntent there is nothing to run after the download, so the
                // download is not started either.
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                if (cacheService != null) {
                    cacheService.startDownload(selected.uri, false, true, autoplayIntent);
                } else {
                    Intent downloadIntent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", selected.uri);
                    downloadIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(downloadIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancel(selected.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the chosen row is the service's current track in
                // this same playlist. For any other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:
                // The saved position goes back to 0 whether the track is current or not. Only the
                // current track is also seeked in the player.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.delete(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                menu);
        if (shareActionEnabled) {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            final MenuItem refreshItem
                    = menu.findItem(R.id.refresh);
            this.refreshItem = refreshItem;
            // A refresh request that arrived before the menu existed set startProgressPending. It
            // is applied now that refreshItem is known.
            if (startProgressPending) {
                startRefreshSpinner();
            }
        } else {
            // refreshItem is cleared so the refresh helpers do nothing while there is no refresh
            // action.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Share and refresh are removed from the inflated menu when disabled. The rest of the
        // items are left to the superclass.
        return super.onCreateOptionsMenu(
                inflater, menu, false);
    }

    // klik pada item opsi
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position and current index are saved before the playlist is rebuilt, so
                // refreshPlaylistView can scroll back.
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
            }
            break;
            // The shuffle items leave result false, so after the mode changes the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            // Repeat changes need a playlist. Without one, the item is passed to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            Audio451711.this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.goto_current_track:
                // The playing track of this list is scrolled to the top; without one the toast says so.
                if (isPlayingCurrentPlaylist() && audioService.hasCurrentTrack() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    result = true;
                    break;
                }
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share: {
                String nowPlayingText = "";
                // A prepared service supplies the now-playing text, plus the uri for remote items.
                // Otherwise the playlist's current item is described. If neither gives text, the
                // station name is used.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isWebUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = describeItem(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(Intent.createChooser(intent, getString(R.string.audio_context_menu_share)));
                result = true;
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemId;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Checks the submenu entry that matches the stored mode, so the radio group shows
                // the current setting.
                itemId = (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode
                        = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        int resid = R.array.activity_000_classes;
        return res.getStringArray(resid);
    }

    @Override
    protected boolean isParentReachable() {
        AndromoActivity.ParentResolver checker = parentResolver;
        String name = "material";
        return checker.isReachable(this, name);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        // -1 means no swatch, so the controls keep their background. The accent is passed on
        // either way.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControlsLayout
                    = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio451711_activity_title);
        return title;
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the system write-settings screen, permission is checked again. If
        // granted, the saved action continues to the storage permission step. If not, the pending
        // action is dropped. A value of -1 in either field means nothing is pending.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // muat UI
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio451711_activity_title);

        ViewStub stub
                = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }


        // The audio_main layout must contain R.id.recycler. The next line dereferences it.
        recyclerView = findViewById(
                R.id.recycler
        );
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getStationId(this);
        }

        // A pendingItem in the saved state means a metadata fetch was still running, and it is
        // restarted when the dialog is shown again.
        boolean showTrackInfo = false;
        if ( savedInstanceState != null ) {
            showingTrackInfo
                    = savedInstanceState.getBoolean(TRACK_INFO_VISIBLE_KEY);
            lastBadUri
                    = savedInstanceState
                    .getString(TRACK_INFO_HTML_KEY);
            pendingItem
                    = (AudioItem)savedInstanceState
                    .getParcelable(TRACK_INFO_TRACK_KEY);
            if ( pendingItem != null ) {
                showTrackInfo = true;
            }
            trackTitle
                    = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum
                    = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist
                    = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear
                    = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast
                    = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription
                    = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY
                    = savedInstanceState
                    .getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            String statusText
                    = savedInstanceState
                    .getString(STATUS_TEXT_KEY);
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            startProgressPending
                    = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction
                    = savedInstanceState.getBoolean(SHOW_REFRESH_ACTION_KEY);
            playlistExpandable
                    = savedInstanceState
                    .getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent asks for no track. refreshPlaylistView or onServiceConnected
            // plays it later.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // While the manager is already loading or expanding, no second request is started. The
        // playlist arrives later through PlaylistManagerReceiver.
        if ( !Audio451711_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable
                    = Playlist.isExpandable(this,
                    R.array.Audio451711_track_types,
                    R.array.Audio451711_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is sent while a track-info dialog is open or being fetched.
                // Otherwise the age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long ttl
                        = (showingTrackInfo || showTrackInfo) ? 0 : TTL;
                requestPlaylistLoad(ttl);
            } else {
                // A list that cannot expand is built right away from the resource arrays. It gets
                // the same PLAYLIST_ID, so hasSameId matches the service's copy.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                builder = builder.fromResources(this,
                        R.array.Audio451711_track_files,
                        R.array.Audio451711_track_titles,
                        R.array.Audio451711_track_descriptions,
                        R.array.Audio451711_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags are kept. They are only worked out again on a fresh
            // start.
            if (savedInstanceState == null) {
                playlistExpandable
                        = Playlist.isExpandable(this,
                        R.array.Audio451711_track_types,
                        R.array.Audio451711_track_files);
                needRefreshAction = playlistExpandable;
            }
            // startRefreshSpinner sets startProgressPending while no menu exists yet, and
            // onCreateOptionsMenu then picks that up.
            if ( Audio451711_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }


        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout
                = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }
        // NO_COLOR makes applyThemeColors derive the color from the toolbar theme.
        applyThemeColors(NO_COLOR);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismissal paths clear showingTrackInfo. Otherwise
                                // onSaveInstanceState would store it and onCreate would ask for a
                                // fresh load again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and drops pendingItem, so the saved state
                        // does not restart it. removeDialog discards the instance so the next
                        // request builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Each section is shown only when its text is non-empty. Heading, divider and value
            // are hidden together so no empty labels remain.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // kembalikan posisi gulir sebelumnya
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // The fetch starts on every prepare of the progress dialog. Its results come back
            // through showTrackInfo or the listener below.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastBadUri is not queried again. It is shown at
                    // once with an empty result.
                    if (differsFromLastBad(item.uri)) {
                        this.pendingItem = item;
                        Downloader shoutcastTask = new Downloader(new MetadataLoadTask.MetadataLoadListener() {
                            @Override
                            public final void onDownloadFinish(DownloadResult loadResult) {
                                showTrackInfo(item, loadResult);
                            }

                            @Override
                            public final void onDownloadError(String urlString, int type) {
                                // Types -3 and -1 both record the URL in lastBadUri. Every other type leaves it
                                // unchanged.
                                switch (type) {
                                    case -3:
                                    case -1:
                                        lastBadUri = urlString;
                                    default:
                                }
                            }
                        });
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoListener metadataListener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(TrackInfo trackInfo) {
                        // The progress dialog is removed before the info dialog is shown.
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        pendingTask = null;
                        trackTitle = item.title;

                        // A null trackInfo leaves artist, album and year empty rather than null. trackShoutcast is
                        // always cleared.
                        if (trackInfo != null) {
                            trackArtist = trackInfo.artist;
                            trackAlbum = trackInfo.album;
                            trackYear = trackInfo.year;
                        } else {
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                        }

                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        // This flag is set before the info dialog is shown.
                        showingTrackInfo = true;
                        pendingItem = null;
                        showDialog(TRACK_INFO_DIALOG_ID);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.assetFolder : null;
                        // Asset paths are relative to the playlist folder: folder "music" and uri
                        // "a.mp3" give "music/a.mp3", and an empty or null folder, or no playlist
                        // yet (a restored dialog before the list is reloaded), leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                    // pendingTask and pendingItem were cleared above, before the post.
                                    // These are the same field values as the null-trackInfo case of the
                                    // track info listener.
                                    trackTitle = item.title;
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is just
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        // Removes the progress dialog, then shows the message.
                        Toast.makeText(Audio451711.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled, and the service reference dropped, so later callbacks find
        // neither.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // Set again by onRetainCustomNonConfigurationInstance when the activity is being
        // recreated.
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults means the request was interrupted, and it counts as
                // denied. The pending code and index are cleared after any result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the screen: an EXPANDED list is expanded again, and a SAVED one is
        // reloaded if it is under a day old.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio451711_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(TTL);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(TRACK_INFO_TRACK_KEY, pendingItem);
        }
        outState.putString(TRACK_INFO_HTML_KEY, lastBadUri);
        outState.putBoolean(TRACK_INFO_VISIBLE_KEY, showingTrackInfo);
        // The scroll offset is taken only while the info dialog is open. Otherwise the last stored
        // value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
        outState.putBoolean(START_PROGRESS_KEY, startProgressPending);
        outState.putBoolean(SHOW_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting stops a second bind while the first is still connecting. It is reset in
        // onStop after unbinding.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only once per start and unregistered in onStop. The null
        // checks keep the two in step.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.STATE_CHANGED");
            filter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.POSITION_CHANGED");
            filter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.TRACK_CHANGED");
            filter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451711.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451711.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451711.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is not written while the manager is already saving.
        if (playlistExpandable && !Audio451711_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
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
        // These cached views are looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        // This also clears startProgressPending, so a refresh left over from before the stop is
        // not replayed.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Uses the activity's own preferences (getPreferences), not the named PREFERENCES_NAME file
     * that holds the repeat and shuffle modes.
     */
    private void savePlaybackState() {
        if ( layoutManager != null ) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and 0 is stored instead.
            if ( firstItem == -1 ) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {

                    prefsEditor.putInt(LIST_INDEX_KEY, firstItem);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        prefsEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before a rebuild or
                    // the pause finishes.
                    prefsEditor.commit();
                }
            }
        }
    }

    // memperluas playlist
    private void expandPlaylist() {
        Intent intent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451711.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio451711_PlaylistManager.class);

        // An empty list with this id and the current modes becomes the manager's current playlist
        // before the expand starts. The manager fills it from the resource ids passed below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio451711_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio451711_track_files);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio451711_track_titles);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio451711_track_descriptions);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio451711_track_types);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Saving after expanding means the next start can load the file instead of expanding
        // again.
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451711.PlaylistManager.action.LOAD",
                null, this, Audio451711_PlaylistManager.class);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The maximum age is in milliseconds, and it decides whether the saved file is still
        // accepted.
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451711.PlaylistManager.action.SAVE",
                null, this, Audio451711_PlaylistManager.class);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager saves its static current playlist, so this must be set before the service
        // starts.
        Audio451711_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Points the service at newPlaylist while keeping the track the service is on. If the service
     * holds a different list and the ids differ, it returns without touching the service. If the
     * ids match, the current index is re-found in the new list. Example: the old list's index 2 no
     * longer matches the service's item Y, and Y sits at position 5 of the new list, so the new
     * list's current index becomes 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldAudioList = audioService.getPlaylist();
            if (oldAudioList != null) {
                Playlist.prepareComparison();
                if (!oldAudioList.contentEquals(playlist)) {
                    if (!oldAudioList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // An index of -1, or an index whose item is not the one the service reports as
                    // current, means the old index cannot be trusted. The item is then searched
                    // for in the new list, first by item and then by uri.
                    int pos = oldAudioList.getCurrentIndex();
                    if (pos == -1 ||
                            !AudioItem.areSameTrack(oldAudioList.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = newPlaylist.indexOf(currentItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // If no match is found, pos stays -1 or out of range and the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The playback state is copied from the service so the list rows match what the
                // service is actually doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * True only when the service holds a list with the same id as the one shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean hasCacheFile(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Builds the share text, always wrapped in the listening_to string. Examples: title "Song",
     * artist "A", album "B" gives "Song (A, B)". Album "B" and year "Y" without an artist give
     * "Song (B, Y)". Year alone gives "Song (Y)". Remote items also get " " and their uri. With no
     * title, only the uri is used.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode
                = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // When the key is missing, OFF is used. A stored name that is not a RepeatMode
            // constant makes valueOf throw.
            String modeStr = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }
        // The playlist, then the service, are used only when no preferences object was returned.
        if (repeatMode == null) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator;
        int color = activeColor;

        repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF and unknown modes are drawn dimmed. ONE_TRACK uses the repeat-one icon.
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Menu callers pass null, so choosing from the menu shows no toast. Only the indicator
        // button shows one.
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * Accepts only the three RingtoneManager types. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    private void setAsRingtone(int index, int ringtoneType) {

        // Setting a sound requires mounted external storage, an item in range that is not a live
        // stream, and, for ringtones only, a phone radio.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        setRingtoneIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService() {
        // When no TelephonyManager is returned, the device is assumed to have a phone.
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasPhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhoneService;
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 (M) there is no runtime check for writing settings, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private void showToast(String message) {
        if ( (message != null) && (message.length() > 0) ) {
            // One Toast is reused, so quick mode changes replace its text instead of queueing
            // several messages.
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String message) {
        TextView currentTimeView = this.currentTimeView;
        if ( currentTimeView == null ) {
            currentTimeView = findViewById(R.id.time_current);
            this.currentTimeView = currentTimeView;
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(message);
        }
    }

    private String getAnalyticsEventName() {
        return this.getActivityTypeForAnalytics().toLowerCase() + "_event";
    }

    private void setTotalTimeText(String message) {
        TextView totalTimeView = this.totalTimeView;
        if ( totalTimeView == null ) {
            totalTimeView = findViewById(R.id.time_total);
            this.totalTimeView = totalTimeView;
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText(message);
        }
    }

    private void stopStatusBlink() {
        // This stops the blinking and leaves the time text visible.
        if ( blinkController != null && currentTimeView != null ) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when this screen's playlist is the one playing. Exactly one of play
        // and pause is visible.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String message) {
        // statusText keeps the last text even without a view. It is saved in instance state and
        // compared against the no-track string elsewhere.
        statusText = message;

        TextView trackTitleView = this.trackTitleView;
        if ( trackTitleView == null ) {
            trackTitleView = findViewById(R.id.track_title);
            this.trackTitleView = trackTitleView;
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(message);
        }
    }

    private void setShuffleMode(Playlist.PlayOrder playOrder, String statusMessage) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
            // Turning shuffle on reshuffles now. Turning it off only changes the order flag.
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                // The service list is not shuffled again when its order already matches this list,
                // for example when both are the same object after onServiceConnected.
                boolean alreadyShuffled
                        = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!alreadyShuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playOrder);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, playOrder.name());
                prefsEditor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder playMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // When the key is missing, SEQUENTIAL is used. A stored name that is not a PlayOrder
            // constant makes valueOf throw.
            String modeStr = prefs.getString(PLAYLIST_MODE_KEY, Playlist.PlayOrder.SEQUENTIAL.name());
            playMode = Playlist.PlayOrder.valueOf(modeStr);
        }
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.playOrder;
            } else if (audioService != null) {
                playMode = audioService.getPlayOrder();
            } else {
                playMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return playMode;
    }

    private void updateShuffleIndicator(Playlist.PlayOrder shuffleMode) {
        ImageButton shuffleIndicator;
        int color;

        shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                // SHUFFLE keeps whatever icon is set and only takes the active color.
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyThemeColors(int baseColor) {
        ImageView imageView;
        TextView textView;
        // -1 means no base color was given, so the foreground color of the toolbar theme is used.
        // If that theme does not resolve, activeColor is left unchanged.
        if (baseColor == NO_COLOR) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                baseColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
                activeColor = baseColor;
            }
        } else {
            activeColor = baseColor;
        }
        // Inactive is a dimmed active color when the toolbar theme resolves, and the same color
        // otherwise.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId), activeColor);
        }

        View view = findViewById(R.id.play);
        if (view != null) {
            imageView = (ImageView)view;
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            imageView = (ImageView)view;
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.track_title);
        if (view != null) {
            textView = (TextView)view;
            textView.setTextColor(activeColor);
        }

        view = findViewById(R.id.time_current);
        if (view != null) {
            textView = (TextView)view;
            textView.setTextColor(activeColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            imageView = (ImageView)view;
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            imageView = (ImageView)view;
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            imageView = (ImageView)view;
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            imageView = (ImageView)view;
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null) {
            textView = (TextView)view;
            textView.setTextColor(activeColor);
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again each time, because onStop clears the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    int duration;
                    int position;
                    duration = audioService.getDuration();
                    // The seek bar maximum is the track duration, so progress values and seekTo
                    // share its units.
                    seekBar.setMax(duration);

                    // The title is taken from the service only when no title view is cached yet or
                    // the status shows the no-track text. A title the user already sees is not
                    // overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The progress update starts only while playing. ProgressUpdater keeps
                    // rescheduling itself once a second after that.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        // Dragging while another list plays only moves the time
                                        // text. The player is not seeked.
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                String noTrack = getString(R.string.no_track);
                setTrackTitle(noTrack);


                stopStatusBlink();

                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshPlaylistView() {
        if ( recyclerView == null ) {
            return;
        }
        // The adapter is created once. Later calls only swap in the current playlist.
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio451711
                    )
            );
        } else {
            PlaylistAdapter adapter
                    = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs
                = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            // Scrolls back to the first fully visible row saved by savePlaybackState.
            int listIndex
                    = prefs.getInt(LIST_INDEX_KEY, 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // A track requested in the launching intent is played once, and only if the service is
            // stopped or paused on another list. It is then cleared to -1.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist
                        = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // refreshPending is left alone when neither case applies.
                return;
            }
            refreshPending = false;
        }
    }

    private void playTrack(int index) {
        if ( playlist != null ) {
            // The index is set before the adapter is asked for the item, so both point at the same
            // row.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter
                = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPlayAction(), null, Audio451711.this, audioService.getClass());
                i.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TRACK_INDEX", index);
                startService(i);
                // The title view is looked up again on the next update.
                trackTitleView = null;
                // If not yet bound, binding triggers onServiceConnected, which refreshes the UI.
                // If already bound, it is refreshed here.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // layanan audio koneksi

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if ( audioService != null ) {
                if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if ( blinkController != null ) {
                        blinkController.start();
                    }
                }
            }
            // An empty service is given this playlist. A service holding the same id keeps its
            // instance, and this screen and the adapter adopt it, so both edit one object.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) ||
                        (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter
                            = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(serviceList);
                    }
                }
                // Autoplay requests that arrived before the service was bound are carried out
                // here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The service switches file first and then loads this activity's own cache file.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }

    /**
     * startProgressPending becomes true only when there is no refresh item yet.
     * onCreateOptionsMenu applies it later.
     */
    private void startRefreshSpinner() {
        boolean result = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            result = false;
        }
        startProgressPending = result;
    }

    // broadcast
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The code and index are stored in fields because the permission result reports only the
     * request code. -1 in both means nothing is pending.
     */
    private void requestStoragePermission(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

        // If the permission is already granted, the action runs at once and the pending fields are
        // cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message
                        = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button sends the request. Any other button drops the
                        // pending action.
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio451711.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio451711.this.permissionRequestCode = -1;
                        Audio451711.this.permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Receives the context-menu group (1 to 3) as the code, which is later passed to
     * requestStoragePermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;

        String message
                = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch ( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package. The answer
                        // comes back in onActivityResult under WRITE_SETTINGS_REQUEST.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        String packageName
                                = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music";
                        Uri uri = Uri.parse("package:" + packageName);
                        intent.setData(uri);
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio451711.this.permissionRequestCode = -1;
                Audio451711.this.permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Clears the pending fetch and then posts the dialog update to the thread that owns handler.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;

        Handler uiHandler = handler;
        if ( uiHandler != null ) {
            Runnable uiRunnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    // Only a real stream result fills the stream section. Its lines are status,
                    // current and unique listeners, peak, maximum, and bitrate.
                    if ( (result != null) && (result != DownloadResult.empty() ) ) {
                        String newLine
                                = System.getProperty("line.separator");
                        // The stream's song title goes under the playlist title, separated by a
                        // blank line.
                        if ( result.getSongTitle().length() > 0 ) {
                            trackTitle
                                    = item.title +
                                    newLine + newLine +
                                    result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        String streamStatusText
                                = (result.streamStatus != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackShoutcast
                                = streamStatusText +
                                newLine +
                                getString(
                                        R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) +
                                newLine +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        result.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) +
                                newLine +
                                getString(
                                        R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Streams have no artist, album or year fields, so those sections stay hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);
                    differsFromLastBad(item.uri);
                }
            };
            uiHandler.post(uiRunnable);
        }
    }
    /**
     * False for a null key or one equal to lastBadUri.
     */
    private boolean differsFromLastBad(String key) {
        return ((key != null) && (!key.equals(lastBadUri)));
    }

    /**
     * Moves the seek bar once a second while playing. It stops rescheduling itself once the
     * service is no longer playing.
     */
    final class ProgressUpdater implements Runnable {

        @Override
        public void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getCurrentPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        // update seek
                        seekBar.postDelayed(progressUpdater,1000);
                    }
                }
            }
        }
    }



    private final Handler handler = new Handler();

    private AudioService audioService;
    private AudioCacheService cacheService;
    private ProgressUpdater progressUpdater = new ProgressUpdater();
    private Playlist playlist;
    private CacheConnectionHolder cacheHolder;
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    // kedipkan teks waktu saat jeda
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (statusBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });
    private boolean statusBlinkOn = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no station was chosen, and onCreate replaces it with the default.
     */
    int stationId = -1;
    private String statusText;
    /**
     * -1 means no ringtone action is waiting for a permission.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private Toast toast = null;
    private int toolbarColor;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    private MenuItem refreshItem;
    private boolean startProgressPending;
    private boolean needRefreshAction;
    /**
     * -1 means no track was requested to autoplay.
     */
    private int autoPlayTrack = -1;
    private boolean refreshPending;
    boolean showingTrackInfo;

    /**
     * Non-null only while a metadata fetch for the info dialog is outstanding. It is saved with
     * the instance state.
     */
    AudioItem pendingItem;
    volatile String lastBadUri;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    private boolean playlistExpandable;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private View trackInfoView;
    int trackInfoScrollY;
    MetadataLoadTask pendingTask;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private static boolean defaultEnabled = true;
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    private int lastRotation = -1;
}
