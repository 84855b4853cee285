/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast and, for loads and expansions, to AudioService. Progress is kept as a
 * PlaylistStatus, both in a volatile field and in private shared preferences, so the static
 * readers can query it from outside a running instance. The static currentPlaylist links the
 * actions: a successful load sets it, an expand reads and then replaces it, and a save writes it
 * out, so expand and save need an earlier load or a setCurrentPlaylist call. Cancel intents are
 * acted on in onStartCommand on the main thread, which marks the active loader and builder
 * cancelled while onHandleIntent checks for that.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio451703_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451703.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451703.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451703.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451703.PlaylistManager.action.CANCEL";

    private static final String PREFERENCES_NAME = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451703.PlaylistManager";
    private static final String PREFERENCE_KEY_STATUS = "STATUS";

    /**
     * These results are sent through LocalBroadcastManager, so only receivers registered inside
     * this app process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451703.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451703.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451703.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a different prefix from the actions, without the Audio451703 segment, so
     * getActionPrefix does not match them.
     */
    static final String EXTRA_FILENAME = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Carries status.name() in the not-loaded and error broadcasts, read at the moment of sending.
     */
    static final String EXTRA_STATUS = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread through updateStatus and read by onDestroy on the main thread,
     * hence volatile; the preference copy is what the static readers see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives each service instance and is shared by all of them and by the static
     * accessors at the end.
     */
    private static Playlist currentPlaylist;

    /**
     * Written from onStartCommand on the main thread and read inside onHandleIntent on the worker
     * thread.
     */
    private volatile boolean cancelled;

    /**
     * Hold the loader or builder currently in use so the cancel and destroy paths can reach it;
     * each load or save replaces the loader and each expand replaces the builder.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio451703_PlaylistManager() {
        super("Audio451703_PlaylistManager");
    }

    /**
     * Passing 0 as the max age turns off the staleness check in loadPlaylist, which only applies
     * when the age limit is above zero; without the extra the handler would use its one-day
     * default.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio451703_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN until updateStatus has stored a value; stored values are enum names, so
     * valueOf maps them back.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if((preferences != null) && (preferences.contains(PREFERENCE_KEY_STATUS))) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Every request and broadcast action string in this class begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451703.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast path uses this instance, and onCreate runs before any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, so destroying the service does not cancel the loader
        // that is writing the file; a running or pending load is cancelled, and a builder is
        // cancelled in all cases.
        if(!(this.status == PlaylistStatus.SAVING)) {
            if((this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // the worker thread is busy inside onHandleIntent.
        if((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // Nothing in this class clears this flag, so later load and expand intents in this
            // instance see it as set.
            this.cancelled = true;

            if(this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.expander != null) {
                this.expander.cancel();
            }

            // stopSelf without a start id asks the service to stop whatever other start requests
            // are outstanding.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work, so isLoadingOrExpanding reports true while
                // the file is read.
                this.updateStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips the loader and reports ERROR_LOADING with an
                // error broadcast.
                if((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked only after loadPlaylist returns. A load cancelled
                    // after it finished has already set FRESH and called
                    // AudioService.onPlaylistLoaded, yet it ends here as CANCELLED_LOADING, with
                    // currentPlaylist unchanged.
                    if(!cancelled &&
                            ((this.loader == null) || (!this.loader.isCancelled())) &&
                            ((this.expander == null) || (!this.expander.isCancelled()))) {
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist changes only after a load that succeeded and was
                                // not cancelled; expand and save read it later.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left. That is STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }

            }
            else if (ACTION_EXPAND.equals(action)) {
                this.updateStatus(PlaylistStatus.EXPANDING);

                // A local copy gives this expansion one snapshot, even if setCurrentPlaylist
                // replaces the static field meanwhile.
                Playlist currPlaylist = currentPlaylist;

                if(currPlaylist != null) {
                    final String currPlaylistId = currPlaylist.id;

                    Playlist expandedPlaylist = null;

                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that matches no array, so an expand
                    // intent needs valid array ids for all four extras.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still passes this check,
                    // so savePlaylist receives null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Unlike a load, an expansion checks the flag before doing any work, and then
                    // again through the builder once it is done.
                    if(cancelled) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currPlaylist.id);
                        return;
                    }
                    else {
                        if(currPlaylist != null) {
                            Resources res = getResources();

                            if(res != null) {
                                // The new builder goes into the field first so a cancel from the
                                // main thread can reach it; it takes its metadata from the current
                                // playlist and its tracks from the four resource arrays.
                                this.expander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.name);

                                if(this.expander != null) {
                                    String[] fileArray = res.getStringArray(filesResId);
                                    String[] titleArray = res.getStringArray(titlesResId);
                                    String[] descriptionArray = res.getStringArray(descriptionsResId);
                                    String[] trackTypeArray = res.getStringArray(trackTypesResId);

                                    this.expander.description = currPlaylist.description;
                                    this.expander.author = currPlaylist.author;
                                    this.expander.category = currPlaylist.category;
                                    this.expander.imageUrl = currPlaylist.imageUrl;

                                    expandedPlaylist = this.expander.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                                }
                            }
                        }
                    }

                    // Checked after build because a cancel can arrive while the tracks are added;
                    // a playlist built before the cancel is then dropped.
                    if((this.expander != null) && (this.expander.isCancelled())) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currPlaylistId);
                    }
                    else {
                        if(expandedPlaylist != null) {
                            // The order is EXPANDED, then AudioService, then the currentPlaylist
                            // swap and broadcast, then an optional save, which moves the status on
                            // to SAVED or ERROR_SAVING.
                            this.updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist. currentPlaylist is
                            // replaced only below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if(expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcaster.sendBroadcast(expandedIntent);
                            }

                            if(saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, currPlaylistId);
                        }
                    }
                }
                else {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; if it is null or the filename is
                // missing, savePlaylist reports ERROR_SAVING.
                this.updateStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, open failure, staleness, a missing file or an I/O error. Each case
     * except a cancel also sets its own status.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if(this.loader != null) {
            try {
                // The current time is taken before open, so time spent opening does not count
                // toward the file's age.
                long currentTimeMillis = System.currentTimeMillis();

                this.loader.open(this, filename);

                if((this.loader.isCancelled()) || (this.loader.isFailed())) {
                    // A failed open is ERROR_LOADING. The caller treats a cancelled loader as a
                    // cancel and a failed one as not loaded.
                    if(this.loader.isFailed()) {
                        this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
                // 90000000 exceeds the limit and the result is STALE; a timestamp in the future
                // gives a negative age, which also counts as stale.
                final long ageMillis = currentTimeMillis - this.loader.timestamp;

                if((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis))) {
                    this.updateStatus(PlaylistStatus.STALE);

                    return null;
                }

                // The full load runs only after the age check, so a stale file is never read past
                // its header data.
                playlist = this.loader.load(this);
                this.updateStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException notfe) {
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename; success broadcasts SAVED
     * and returns early, and every other path falls through to ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            this.updateStatus(PlaylistStatus.SAVING);

            // The loader is replaced with one that wraps the playlist; while the status is SAVING,
            // onDestroy leaves it running, but a cancel intent still marks it cancelled.
            if ((this.loader = new Playlist.PlaylistLoader(playlist)) != null) {
                try {
                    this.loader.save(this, filename);

                    this.updateStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(savedIntent);

                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // Reached on invalid input or when save threw an IOException.
        this.updateStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field is set first, then commit writes the preference synchronously, so the value is
     * stored before any broadcast that follows; a receiver calling readStatus sees the new status.
     */
    private void updateStatus(final PlaylistStatus playlistStatus) {
        this.status = playlistStatus;

        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putString(PREFERENCE_KEY_STATUS, playlistStatus.name());

                preferencesEditor.commit();
            }
        }
    }

    /**
     * The status extra is read at send time, so each caller stores its status through updateStatus
     * before calling this; a null filename or id leaves that extra out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply a playlist for a later expand or save without a load.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
}
