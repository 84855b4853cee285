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

/**
 * An {@link IntentService} that loads, expands and saves playlists on its worker
 * thread and reports the results with local broadcasts. The current status is kept
 * in shared preferences; cancel requests are handled in {@link #onStartCommand}.
 */
public class Audio451711_PlaylistManager extends IntentService {

    /**
     * These fields are written by onStartCommand on the main thread and read on the worker thread
     * of onHandleIntent. Volatile makes those writes visible across the two threads.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;
    /**
     * Static, so the current playlist is shared by every instance of the service and outlives a
     * single run of it within the process.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * This name, not the Java package, builds every action, every extra and the shared-preferences
     * file name. Changing it breaks existing receivers and hides the stored status.
     */
    private static final String PACKAGE_NAME
            = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music";
    private static final String CLASS_NAME = "Audio451711.PlaylistManager";

    private static final String ACTION_PREFIX = PACKAGE_NAME + "." + CLASS_NAME + ".";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID
            = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID
            = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS
            = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    public Audio451711_PlaylistManager() {
        super("Audio451711_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist, whatever the age of its file.
     *
     * @param context   The application context.
     * @param filename  Path of the file containing the JSON version of the playlist.
     * @return  Intent for loading the given file. When sent to the service, the playlist
     *          is broadcast if it loads successfully; otherwise the status is broadcast.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio451711_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Ignore the age of the file, always load
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist stored in a JSON file and updates the status.
     *
     * @param filename      path to the file containing the JSON version of the playlist
     * @param maxAgeMillis  maximum age of the file in milliseconds; 0 or less accepts any age
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Create the playlist loader
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        try {
            // Current time, to compute the age of the file
            long currentTimeMillis = System.currentTimeMillis();

            // Read the playlist
            playlistLoader.open(this, filename);

            // A failed open is ERROR_LOADING. On cancel no status is set here.
            if (playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

                // Only load a fresh playlist
                long ageMillis = currentTimeMillis - playlistLoader.timestamp;
                // A max age of 0 or less skips the check. Otherwise a file dated in the future
                // also counts as stale. Example: with the default of 86,400,000 ms, a file
                // modified 25 hours ago is 90,000,000 ms old, so it is STALE and null is returned.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {

                    // Stale. Update the status
                    setStatus(PlaylistStatus.STALE);

                } else {

                    playlist = playlistLoader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Let the audio service know about the loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status stored in shared preferences.
     *
     * @param contextWrapper    context used to open the shared preferences
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences
                = contextWrapper.getSharedPreferences(PACKAGE_NAME + "." + CLASS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {

            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // constant, so renaming a PlaylistStatus constant breaks reading a status saved
            // earlier.
            storedStatus = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return storedStatus;
    }

    /**
     * Returns the action prefix, for example to build an intent filter for the
     * broadcasts of this service:
     * <pre><code>
     * intentFilter.addAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
     * intentFilter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
     * </code></pre>
     *
     * @return  the action prefix for the class, followed by sub fields such as
     *          "action.LOAD", "action.CANCEL", "broadcast.ERROR", etc.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist, ie the last loaded or the last expanded playlist, latest
     * wins rule.
     * @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a JSON file and reports on the status of the save operation.
     * On success the file name is broadcast with the action PLAYLIST_SAVED, otherwise
     * an error is broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist or a null or empty filename ends here before any file is touched.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader field lets onDestroy and a cancel reach this writer.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {

            return;
        }

        try {

            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
            return;

        } catch (final IOException e) {

            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Stores the current status in this object and in shared preferences.
     * @param status    new service status
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        // Request shared preferences associated with this service class
        SharedPreferences sharedPreferences
                = getSharedPreferences(PACKAGE_NAME + "." + CLASS_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {

            // Get read/write permissions for SharedPreferences
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Sanity check
            if (editor != null) {

                // Store playlist status as a string
                editor.putString("STATUS", status.name());
                // commit writes to disk before returning. Every call to setStatus comes from the
                // worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status. The filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is read at send time, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast locally within the app
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the current playlist, ie the last loaded or the last expanded playlist.
     *
     * @return the current playlist, or null if there is none
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }
    
    /**
     * These checks read shared preferences rather than the field, so any component can call them
     * even when the service is not running. A status left by an interrupted run stays stored.
     */
    static boolean isExpanding(final ContextWrapper context) {
    	
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	
    	PlaylistStatus playlistStatus = readStatus(context);
    	return playlistStatus == PlaylistStatus.LOADING
    			|| playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	
    	PlaylistStatus playlistStatus = readStatus(context);
    	return playlistStatus == PlaylistStatus.SAVING
    			|| playlistStatus == PlaylistStatus.EXPANDING;
    }

// LIFECYCLE ==========================================================================================

    @Override
    public void onCreate() {

        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stop a loader that is still busy, unless a save is in progress
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {

            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Stop an expansion that is still busy
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {

            playlistExpander.cancel();
        }

        super.onDestroy();
    }


// ACTIONS ============================================================================================

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null) {

            return;
        }

        final String action = intent.getAction();


        if (ACTION_LOAD.equals(action)) {

            // Expected extras:
            // 1. Path to the JSON playlist file - required
            // 2. Maximum age of the file in milliseconds - optional
            setStatus(PlaylistStatus.LOADING);

            // Get required parameter
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Get optional parameter
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000); // 1 day

            // Sanity check
            if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist from the JSON file
            Playlist playlist = loadPlaylist(filename, maxAge);

            // If loading was cancelled, report it
            if (cancelRequested
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Process the playlist result
            if (playlist != null) {

                if (playlist != null) {

                    // Store a reference to the loaded playlist and broadcast it
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before broadcasting, so receivers that call getCurrentPlaylist get this
                    // playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // Broadcast locally within the app
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                return;
            }

            // Otherwise broadcast error information
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Here the status is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING after a
            // cancelled read.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            // Broadcast locally within the app
            broadcaster.sendBroadcast(broadcastIntent);
            return;

        } else if (ACTION_EXPAND.equals(action)) {

            // Expected extras:
            // 1. resource ids of the arrays to expand from
            // 2. save flag
            // 3. filename if saving
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            Playlist sourcePlaylist = getCurrentPlaylist();

            // Nothing to expand without a current playlist
            if (sourcePlaylist == null) {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = sourcePlaylist.id;

            // Resource ids of the string arrays to expand from
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Save the expanded playlist afterwards only if asked to
            // and the filename is not empty
            boolean saveExpandedPlaylist
                    = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // If cancelled, do not expand
            if (cancelRequested) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;

            } else if (sourcePlaylist != null) {

                // Expand the playlist from the current playlist and the given resources
                Resources resources = getResources();

                if (resources != null) {

                    // Create the playlist builder based on the current playlist
                    playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                            sourcePlaylist.name);

                    if (playlistExpander != null) {

                        // Read the configuration data from the given resources
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] types = resources.getStringArray(typesResId);

                        playlistExpander.assetFolder = sourcePlaylist.assetFolder;
                        playlistExpander.album = sourcePlaylist.album;
                        playlistExpander.author = sourcePlaylist.author;
                        playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                        playlistExpander.activityClassName = sourcePlaylist.activityClassName;

                        // Expand from the resources and build the new playlist
                        playlist = playlistExpander
                                .addTracks(files, titles, descriptions, types)
                                .build();
                    }
                }
            }

            // If cancelled, do not save but broadcast an error.
            if (playlistExpander != null
                    && playlistExpander.isCancelled()) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Process the playlist result
            if (playlist != null) {

                setStatus(PlaylistStatus.EXPANDED);

                // Let the audio service know about the expansion
                AudioService.onPlaylistExpanded(playlist);

                // Notify local broadcast receivers that the playlist has been expanded
                if (playlist != null) {

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // Saving comes after the PLAYLIST_EXPANDED broadcast, so the status goes from
                // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                if (saveExpandedPlaylist) {

                    // Save the expanded playlist
                    savePlaylist(playlist, filename);
                }

                return;
            }

            // Otherwise broadcast error information
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;

        } else if (ACTION_SAVE.equals(action)) {

            // Expected extras:
            // 1. filename
            setStatus(PlaylistStatus.SAVING);

            // Get the target file
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

           // Save the current playlist
           savePlaylist(currentPlaylist, filename);
           return;

        } else if (ACTION_CANCEL.equals(action)) {

            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Handle PlaylistManager-specific actions
        if (intent != null) {

            // onStartCommand runs on the main thread, so a cancel acts on the running job at once
            // instead of waiting behind it in the worker queue.
            if (ACTION_CANCEL.equals(intent.getAction())) {

                cancelRequested = true;

                if (playlistLoader != null) {

                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {

                    playlistExpander.cancel();
                }

                // IntentService's onDestroy quits its worker looper, so intents still queued after
                // this are not handled.
                stopSelf();
            }
        }

        // All other actions are part
        // of the IntentService workflow
        return super.onStartCommand(intent, flags, startId);
    }    
}
