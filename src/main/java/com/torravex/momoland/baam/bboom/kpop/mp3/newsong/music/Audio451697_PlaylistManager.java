/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. A load reads a saved playlist file, rejects it if
 * it is older than the requested age, and otherwise makes it the shared static currentPlaylist. An
 * expand rebuilds that current playlist with tracks from four string-array resources and may then
 * save it; a save writes the current playlist to a file. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, so other components can poll it through the static
 * getStatus helpers. A cancel request, seen on the calling thread, flags the running loader or
 * builder so the worker drops its result.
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

public class Audio451697_PlaylistManager
  extends IntentService
{
  /**
   * Prefix shared by the four request actions and the five broadcast actions; getActionPrefix
   * exposes it so receivers can build or match these action strings.
   */
  private static final String ACTION_PREFIX = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451697.PlaylistManager.";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED;
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED;
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED;
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED;
  private static final String ACTION_BROADCAST_ERROR;
  private static final String ACTION_CANCEL;
  private static final String ACTION_EXPAND;
  private static final String ACTION_LOAD;
  private static final String ACTION_SAVE;
  private static final String EXTRA_DESCRIPTIONS_RES_ID;
  private static final String EXTRA_FILENAME;
  private static final String EXTRA_FILES_RES_ID;
  private static final String EXTRA_MAX_AGE_MILLISECS;
  private static final String EXTRA_PLAYLIST_ID;
  private static final String EXTRA_SAVE_AFTER_EXPANDING;
  private static final String EXTRA_STATUS;
  private static final String EXTRA_TITLES_RES_ID;
  private static final String EXTRA_TRACK_TYPES_RES_ID;
  /**
   * Private preferences file and key that hold the name of the most recent status, so it can be
   * read from outside this service.
   */
  private static final String PLAYLIST_MANAGER_STATUS_SETTINGS_PREFS_NAME;
  private static final String PLAYLIST_MANAGER_STATUS_SETTINGS_PREFS_STATUS;
  /**
   * Written in onStartCommand on the main thread and read in onHandleIntent on the worker thread,
   * hence volatile; nothing in this class resets it once set.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the latest builder and loader so cancellation and onDestroy can reach work in progress;
   * each load and each save replaces loader.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives any one service instance. Load, expand and setCurrentPlaylist write it;
   * save reads it.
   */
  private static Playlist currentPlaylist;
  
  static
  {
    ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    EXTRA_FILENAME = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.FILENAME";
    EXTRA_STATUS = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.STATUS";
    EXTRA_MAX_AGE_MILLISECS = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    EXTRA_FILES_RES_ID = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.FILES_RES_ID";
    EXTRA_TITLES_RES_ID = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.TITLES_RES_ID";
    EXTRA_DESCRIPTIONS_RES_ID = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    EXTRA_TRACK_TYPES_RES_ID = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    EXTRA_PLAYLIST_ID = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.PLAYLIST_ID";
    EXTRA_SAVE_AFTER_EXPANDING = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    PLAYLIST_MANAGER_STATUS_SETTINGS_PREFS_NAME = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.Audio451697.PlaylistManager";
    PLAYLIST_MANAGER_STATUS_SETTINGS_PREFS_STATUS = "STATUS";
  }
  
  public Audio451697_PlaylistManager()
  {
    super("Audio451697_PlaylistManager");
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel has to be handled here because onHandleIntent runs queued intents one at a time, so a
    // cancel sent to the queue would wait until the current job ended.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still queued; onHandleIntent matches none of its branches for it, so it
    // does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy()
  {
    // While a save is running, the loader is not marked cancelled, so a save in progress is left
    // to finish.
    if ((status != PlaylistStatus.SAVING) && 
      (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    String filename;
    int filesResId;
    long maxAgeMillis;
    Playlist playlist;
    Intent broadcast;
    int titlesResId;
    int descriptionsResId;
    String playlistId;
    int trackTypesResId;
    if (ACTION_LOAD.equals(action))
    {
      // LOADING is written before the file is read, so pollers see it for the whole read.
      setStatus(PlaylistStatus.LOADING);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // 86400000 ms is one day (24 × 60 × 60 × 1000), the age limit used when the intent carries
      // none.
      maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      playlist = loadPlaylist(filename, maxAgeMillis);
      // A cancel drops even a playlist that was read successfully, and currentPlaylist keeps its
      // earlier value.
      if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist == null) {
          return;
        }
        broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
        return;
      }
      // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
      broadcast = new Intent();
      broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcast);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Takes a local copy so later writes to currentPlaylist cannot change which playlist this
      // expand works on.
      Playlist thisPlaylist = currentPlaylist;
      if (thisPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      playlistId = thisPlaylist.id;
      // Each id falls back to 0 when absent, and getStringArray throws for an id that does not
      // exist, so callers must pass all four.
      filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test, but savePlaylist then rejects it with ERROR_SAVING and
      // an error broadcast.
      boolean saveAfterExpand = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, thisPlaylist.id);
        playlist = null;
        return;
      }
      else
      {
        playlist = getExpandedPlaylist(thisPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
      }
      if ((expander != null) && (expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (playlist != null)
      {
        // The status is set before the broadcast, so receivers that call getStatus see EXPANDED.
        setStatus(PlaylistStatus.EXPANDED);
        
        // AudioService receives the expanded playlist. The next call makes it currentPlaylist.
        AudioService.onPlaylistExpanded(playlist);
        
        playlist = broadcastExpandedPlaylist(playlist);
        if (saveAfterExpand) {
          if (playlist != null) {
            savePlaylist(playlist, filename);
          }
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saves whatever currentPlaylist holds at this moment; if no playlist has been loaded or
      // expanded it is null, and the result is ERROR_SAVING.
      savePlaylist(currentPlaylist, filename);
      return;
    }
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return null;
    }
    try
    {
      // The clock is read before opening, and the stored timestamp is subtracted afterwards. For
      // example, a limit of 86400000 and a file stamped 90000000 ms ago give STALE; a stamp later
      // than now gives a negative age, which is also STALE.
      long age = System.currentTimeMillis();
      loader.open(this, filename);
      // A cancel without a failure leaves the status at LOADING; the caller's check of
      // loader.isCancelled then sets CANCELLED_LOADING.
      if ((loader.isCancelled()) || (loader.isFailed())) {
        if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }
      age -= loader.timestamp;
      // A maxAgeMillis of 0 or less accepts a playlist of any age.
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      // FRESH is set only after load returns, so an IOException thrown by load leaves
      // ERROR_LOADING instead.
      playlist = loader.load(this);
      setStatus(PlaylistStatus.FRESH);
      
      AudioService.onPlaylistLoaded(playlist);
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    
    // The loader wraps the playlist to be written. Because it replaces the field, onDestroy skips
    // cancelling it while the status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try
    {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcast);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  private Playlist getExpandedPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
  {
    Resources r;
    // r is assigned inside the condition; the check short-circuits, so getResources is only called
    // for a non-null playlist.
    if ((playlist == null) || ((r = getResources()) == null)) {
      return null;
    }
    // Stored in the field before the tracks are added, so a cancel that arrives during the build
    // can reach it.
    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
    if (expander == null) {
      return null;
    }
    String[] files = r.getStringArray(filesResId);
    String[] titles = r.getStringArray(titlesResId);
    String[] descriptions = r.getStringArray(descriptionsResId);
    String[] types = r.getStringArray(trackTypesResId);
    // Copies the source playlist's metadata so the expanded playlist keeps the same id, name and
    // details and differs only in its tracks.
    expander.description = playlist.description;
    expander.imageUrl = playlist.imageUrl;
    expander.author = playlist.author;
    expander.version = playlist.version;
    expander.activityClassName = playlist.activityClassName;
    return expander.addTracks(files, titles, descriptions, types).build();
  }
  
  private Playlist broadcastExpandedPlaylist(Playlist playlist)
  {
    if (playlist != null)
    {
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // The expanded playlist replaces currentPlaylist before the broadcast, so a receiver that
      // reads getCurrentPlaylist gets the new tracks.
      currentPlaylist = playlist;
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcast);
    }
    return playlist;
  }
  
  /**
   * Reads the status field, so callers must call setStatus with the error state before calling
   * this. Filename and id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // commit writes synchronously, so a getStatus call made right after sees the new value.
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATUS_SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }
    // The enum name is stored so that valueOf in getStatus can turn it back into the same
    // constant.
    editor.putString(PLAYLIST_MANAGER_STATUS_SETTINGS_PREFS_STATUS, status.name());
    editor.commit();
  }
  
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_STATUS_SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
    // Before any request has run, the key is absent and UNKNOWN is returned.
    if ((prefs == null) || (!prefs.contains(PLAYLIST_MANAGER_STATUS_SETTINGS_PREFS_STATUS))) {
      return PlaylistStatus.UNKNOWN;
    }
    return PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_SETTINGS_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
  }
  
  /**
   * Lets callers avoid starting new work while a load or expand is in progress; it relies on the
   * status last saved in preferences.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    // Explicit component intent, so startService delivers it to this service; the data URI is
    // null.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio451697_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the age check, so a load started with this intent never ends as
    // STALE.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
}
