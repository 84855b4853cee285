/*
 * Keeps an in-memory map from audio URLs to cache items, hands each download to a separate
 * downloader service, and stores or reads that map through saver, loader and updater services that
 * identify a map by a cache filename. Results come back only as local broadcasts, which four inner
 * receivers registered in onCreate turn into status changes, relayed broadcasts and bookkeeping.
 * The map object moves between services through a static registry keyed by filename, so a map is
 * registered before a saver is started and looked up again when a loader reports it has finished.
 * The fields currentFile, loadingFile and savingFile stop a second load or save of the same file
 * from starting while one runs. queuedUrls and pendingCount track downloads in flight and decide
 * when the foreground notification goes away and the dirty map is saved, while changedAt, savedAt
 * and savingAt decide whether it is dirty.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the service through the binder from onBind; started clients send actions to
 * onStartCommand, and everything else arrives as broadcasts from the helper services.
 */
public class AudioCacheService extends Service implements CacheConnectionHolder {


    /**
     * Filename of the cache the in-memory map belongs to; it stays empty until openCache runs, and
     * it travels with every download so receivers can tell whether a broadcast concerns this cache
     * or another one.
     */
    private String currentFile = "";
    /**
     * File a loader was last started for; startLoader refuses to start another loader for the same
     * name, and the name is cleared when that load ends, is cancelled or fails.
     */
    private String loadingFile;
    /**
     * File a save is running for; startSaver starts no second save for this name, and only saver
     * broadcasts carrying this name are acted on.
     */
    private String savingFile;
    /**
     * When non-empty, this file is handed to startLoader once the running save ends, whether it
     * succeeded, was cancelled or failed.
     */
    private String pendingFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs with a download in flight; the set is created on first use and set back to null when
     * its last entry is removed, so null and empty mean the same thing.
     */
    private Set<String> queuedUrls;
    AudioCacheMap cache;
    private CacheConnectionHolder.CacheStatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Number of download jobs still holding the foreground notification; every decrement clamps it
     * at zero before stopping the foreground state.
     */
    private int pendingCount;
    /**
     * Time in milliseconds of the last status change, merge or load; compared with savedAt to tell
     * whether the map needs saving.
     */
    private long changedAt;
    private long savedAt;
    /**
     * Start time of the save now running, copied into savedAt when that save reports success.
     */
    private long savingAt;

    /**
     * Registry shared by every instance in the process, created on the first registration as a
     * ConcurrentHashMap because other services read and write it as well.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores a null or empty filename; a null map removes the entry instead of storing it, so
     * registerCacheMap("a", null) drops whatever was registered under "a".
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the filename is null or empty, when nothing was ever registered, or when
     * the name has no entry.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }


    /**
     * Returning true tells Android to call onRebind instead of onBind when clients bind again
     * after all of them unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receives the result of deletions carried out by the map itself; success is relayed as a
     * DELETED broadcast, failure as an error broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            }
            else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to whichever map is current; each change stamps changedAt, which makes the map
     * dirty until a save started after that moment completes, then relays the change as a
     * STATUS_CHANGE broadcast carrying the state's enum name.
     */
    private CacheConnectionHolder.CacheStatusListener statusListener = new CacheConnectionHolder.CacheStatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState status) {
            changedAt = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.STATUS", status.name());
            intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            // Forwarded only when a listener has been set, after the broadcast has gone out.
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Creates a map before onCreate runs so the field is never null during construction; the
     * status listener is attached to it in onCreate.
     */
    public AudioCacheService() {
        super();
        cache = new AudioCacheMap(deleteCallback);
    }

    /**
     * Saves to currentFile only when isChanged is true; with an empty currentFile startSaver does
     * nothing.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            this.startSaver(currentFile, this.cache);
        }
    }


    /**
     * Stores the flag under "notfound_" plus the filename in the private preferences file
     * "AudioCacheService"; apply writes it to disk in the background, and loadFile reads the same
     * key to skip the file.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty filename, a null map, or a file already being saved. The
     * map is registered under the filename before the saver starts, since the saver only receives
     * the filename; ContextCompat uses startForegroundService on Android O and later and
     * startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, cache);
            intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME", filename);
            savingFile = filename;
            // Recorded before the saver starts, so a status change during the save has a later
            // changedAt and still counts as unsaved afterwards.
            savingAt = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }


    /**
     * Two cases: if no map is registered under the filename, a fresh empty map is created,
     * registered and a loader is started to fill it, and the old map is dropped without merging.
     * If a map is registered, it gets this service's callbacks and becomes current, and with merge
     * set it first has merge called on it with the old map. currentFile is updated in both cases.
     */
    private void openCache(String filename, boolean merge) {
        AudioCacheMap newCache = AudioCacheService.findCacheMap(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            AudioCacheService.registerCacheMap(filename, cache);
            this.startLoader(filename);
        }
        else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            // Merging a map with itself is skipped, which happens when the registered map is
            // already the current one.
            if (merge && cache != null && newCache != cache) {
                newCache.merge(this.cache);
            }
            cache = newCache;
        }
        currentFile = filename;
    }

    /**
     * The cache counts as dirty when the last status change is newer than the last completed save.
     * For example, changedAt 1500 and savedAt 1200 gives true. When the SAVED broadcast arrives,
     * savedAt takes the time that save started.
     */
    private boolean isChanged() {
        return changedAt > savedAt;
    }

    /**
     * Built once and reused, so the first notification and later progress updates all change the
     * same builder; the channel id matches the channel created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves the current map under the given name through startSaver, with the same guards against
     * empty names and duplicate saves.
     */
    private void saveFile(String filename) {
        this.startSaver(filename, this.cache);
    }

    /**
     * Creates the set lazily; adding a URL already present leaves the set unchanged.
     */
    private void addQueued(String url) {
        if (this.queuedUrls == null) {
            this.queuedUrls = new ArraySet<String>();
        }
        this.queuedUrls.add(url);
    }

    /**
     * Sends the generic error broadcast, with an empty FILE extra and no message, used when no
     * more detail is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Relays a cancelled save or load for the given cache filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error broadcast tied to one URL together with readable text.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that the named cache file was loaded or merged into the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Does nothing for a null or empty name or for the file already being loaded, so repeated
     * requests while a load runs start only one loader; a loaded file that was waiting as
     * pendingFile stops waiting.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME", filename);
            loadingFile = filename;
            this.startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }


    /**
     * Each of these setters does nothing when the map is null, which is the case after onDestroy.
     */
    public final void setProgress(String url, int progress) {
        if (cache != null)
            cache.setProgress(url, progress);
    }

    public final void setStatus(String url, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(url, status);
    }

    public final void setPinned(String url, boolean pinned) {
        if (cache != null)
            cache.setPinned(url, pinned);
    }


    /**
     * Relays a finished download with the source URI and the local path it was written to.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Relays a deleted file with the URI it came from and the path that was removed.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", fromUri);
        intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URL or when no download is in flight.
     */
    final boolean isQueued(String url) {
        return (this.queuedUrls != null && url != null) ? this.queuedUrls.contains(url) : false;
    }

    /**
     * Returns true when the download is already queued, already cached with its file present, or
     * has been started, and false otherwise. A URL already queued returns at once without counting
     * a pending job, so calling it twice for one URL counts one job, not two.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isQueued(fromUri)) {
            return true;
        }
        // The text is reset to empty on every counted call, so a new job starts with a blank line
        // until the first progress broadcast fills in the file name.
        Notification notification = this.getNotificationBuilder().setContentText("").build();
        // Every call that gets past the queued check counts one pending job and puts the service
        // in the foreground. A call that starts no download takes it back before returning; the
        // downloader, updater and receivers below decrement the count when a tracked URL
        // finishes, is cancelled or fails.
        this.pendingCount++;
        // Uses the same notification id as the progress updates, so those updates replace this
        // notification rather than adding a second one.
        this.startForeground(R.id.audio_download_notification, notification);

        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite set, the cache check is skipped and the download runs again even when
            // the item is cached.
            if (!overwrite && this.cache.isInCache(fromUri)) {
                // we already downloaded this URI!
                String path = this.cache.getPath(fromUri);
                File file = new File(path);
                // A cached entry whose file no longer exists falls through and is downloaded again
                // into a freshly created path.
                if (file.exists()) {
                    this.cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", fromUri);
                    intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    releasePending();
                    return true;
                }
            }
            // If downloading is not allowed, or the cache or URI is missing, the method returns
            // false, after taking back its pending job.
            if (CacheSettings.canDownload()) {
                // The item is marked QUEUED before the downloader starts, so a DOWNLOADING or
                // error broadcast always finds it in the map.
                this.cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File folder = new File(this.cache.getFolder());
                // The return value is ignored; if the folder cannot be created, the downloader is
                // still started and its failure comes back as an error broadcast.
                folder.mkdirs();
                String path = this.cache.createPath(fromUri);
                // The new path is stored in the map and then read back from it, so the downloader
                // writes to exactly the path the map records.
                this.cache.setPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", fromUri);
                intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TO_PATH", this.cache.getPath(fromUri));
                intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUTOPLAY", autoplay);
                // Tags the job with the cache file it belongs to; if currentFile changes before
                // the job ends, the receiver hands the result to the updater instead of this map.
                intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable, alongside the accept
                // header asking for audio.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                this.startService(intent);
                // Queued only after the downloader has been started, so a repeat call now returns
                // true early until the job ends.
                this.addQueued(fromUri);
                return true;
            }
        }
        releasePending();
        return false;
    }

    /** Takes back the pending job of a startDownload call that started no download. */
    private void releasePending() {
        pendingCount--;
        if (pendingCount <= 0) {
            pendingCount = 0;
            stopForeground(true);
        }
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return this.startDownload(fromUri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; the pending job and queue entry are released
     * later, when the downloader's CANCELLED broadcast reaches the receiver.
     */
    public final void cancel(String URI) {
        if (this.cache != null && URI != null && URI.length() > 0) {
            CacheItem.CacheState status = this.cache.getStatus(URI);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", URI);
                intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUDIO_CACHE_FILENAME", currentFile);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true when the request was accepted: the file delete was started in the background,
     * the file was already missing, or the entry had no path. Returns false with no map, an empty
     * URI, downloads not allowed, or a URI not in the cache.
     */
    public final boolean delete(final String URI) {
        boolean result = false;
        if (this.cache != null && URI != null && URI.length() > 0 && CacheSettings.canDownload() && this.cache.isInCache(URI)) {
            final String pathToDelete = this.cache.getPath(URI);
            if (pathToDelete != null && pathToDelete.length() > 0) {
                File file = new File(pathToDelete);
                if (file.exists()) {
                    // Runs the delete off the calling thread; the callback unpins the item and
                    // resets it to READY only after the file was actually removed.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setPinned(URI, false);
                                cache.setStatus(URI, CacheItem.CacheState.READY);
                                broadcastDeleted(URI, pathToDelete);
                            }
                            else {
                                broadcastErrorMessage(URI, getString(R.string.unable_to_delete_file, pathToDelete));
                            }
                        }
                    });
                    task.execute(pathToDelete);
                    result = true;
                }
                else {
                    // A missing file counts as already deleted, so the item is unpinned and reset
                    // at once and no DELETED broadcast is sent.
                    cache.setPinned(URI, false);
                    cache.setStatus(URI, CacheItem.CacheState.READY);
                    result = true;
                }
            }
            else {
                // An entry without a path reports success but its pinned flag and state stay as
                // they are.
                result = true;
            }
        }
        return result;
    }


    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(String URI) {
        return (cache != null) ? this.cache.getItem(URI) : CacheItem.empty();
    }

    public final boolean hasItem(String URI) {
        if (cache != null) {
            return this.cache.hasItem(URI);
        }
        else {
            return false;
        }
    }


    public final boolean isInCache(String URI) {
        if (cache != null) {
            return this.cache.isInCache(URI);
        }
        else {
            return false;
        }
    }

    public final String getPath(String URI) {
        if (cache != null) {
            return this.cache.getPath(URI);
        }
        else {
            return "";
        }
    }

    /**
     * Asks the loader to read another cache file so it can be merged into the current map and then
     * deleted; filename must not be null. The current file and files flagged by markNotFound are
     * skipped.
     */
    public final void loadFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    // True when the file was already found missing or has been merged away.
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME", filename);
                intent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * For example, with currentFile "a", switchFile("b") registers and saves "a" and then opens
     * "b" without merging. With currentFile empty, the map built so far is merged into "b". A
     * filename equal to currentFile does nothing, and with no map "b" is simply opened.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(currentFile)) {
                    if (currentFile != null && currentFile.length() > 0) {
                        // Registers the outgoing map under its own name before saving it, so the
                        // saver can find it after the map changes.
                        AudioCacheService.registerCacheMap(currentFile, cache);
                        saveFile(currentFile);
                    }
                    else {
                        openCache(filename, true);
                        return;
                    }
                }
                else {
                    return;
                }
            }
            this.openCache(filename, false);
        }
    }

    /**
     * Handles the downloader's broadcasts. A broadcast is acted on when it carries the current
     * cache filename or when the current map has the URL; anything else is ignored here, except
     * that a finished download for another cache file is passed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUDIO_CACHE_FILENAME");
            // False when the job was tagged with a different or missing cache filename, which
            // happens when the file was switched after the download started.
            boolean currentCache = (filename != null && filename.equals(currentFile));

            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (currentCache || cache.hasItem(fromUrl)) {
                        String toPath = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TO_PATH");
                        cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
                        // A job that reports DOWNLOADING is added to the queue even if it was not
                        // started by startDownload here, so repeat download calls for it return
                        // early.
                        addQueued(fromUrl);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI", fromUrl);
                        broadcastIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (currentCache || cache.hasItem(fromUrl)) {
                        String toPath = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TO_PATH");
                        // A finished download is pinned as well as marked DOWNLOADED.
                        cache.setPinned(fromUrl, true);
                        cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URL leaves the queue; a job for the current cache counts
                        // even when it is not in the queue, and the zero clamp keeps the count
                        // from going negative.
                        boolean updatePending = currentCache || isQueued(fromUrl);
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        // For example, with pendingCount at 2, the first of two finished downloads
                        // lowers it to 1, and the second lowers it to 0, which saves the map if
                        // dirty and drops the foreground notification.
                        if (updatePending) {
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A job tagged with another cache file is passed to the updater with all of
                    // its original extras, plus the file, key and path, so the updater can record
                    // the download in that file.
                    if (!currentCache) {
                        String toPath = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUrl != null && fromUrl.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.KEY", fromUrl);
                            updateIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }

            // Progress updates change only the notification; no status change or broadcast is
            // sent.
            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (currentCache || cache.hasItem(fromUrl)) {

                        long progressBytes = intent.getLongExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.TO_PATH");
                        String name = "";
                        if (path != null) {
                            name = path;
                            // Keeps only the part after the last '/', or after the last '\' when
                            // no '/' exists, so "/music/song.mp3" is shown as "song.mp3".
                            int offset = name.lastIndexOf('/');
                            if (offset < 0) {
                                offset = name.lastIndexOf('\\');
                            }
                            if (offset >= 0) {
                                name = name.substring(offset + 1);
                            }
                        }
                        // Both sizes are cast to int, which keeps only the low 32 bits, so the bar
                        // tracks sizes exactly only up to Integer.MAX_VALUE bytes.
                        Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // A cancelled job is marked CANCELLED and releases its pending job in the same way as
            // a finished one, but sends no relayed broadcast.
            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (currentCache || cache.hasItem(fromUrl)) {
                        cache.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);
                        boolean updatePending = currentCache || isQueued(fromUrl);
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        if (updatePending) {
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (currentCache || cache.hasItem(fromUrl)) {
                        // The item is marked ERROR before the broadcast goes out, so listeners
                        // that read the item already see the new state.
                        cache.setStatus(fromUrl, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The downloader's error text goes in the ERROR_MESSAGE extra here. Without
                            // text, the generic error with an empty FILE is sent.
                            broadcastIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            broadcastError();
                        }
                        // Same release as for a finished job: leave the queue, lower the count,
                        // and at zero save if dirty and stop the foreground state.
                        boolean updatePending = currentCache || isQueued(fromUrl);
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        if (updatePending) {
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }

    }

    /**
     * Only broadcasts for the file in savingFile are handled; results of saves started elsewhere
     * are ignored. Each outcome clears savingFile, so the same file can be saved again, and starts
     * the loader for any file waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // savedAt is set only on a successful save of the file this service started,
                    // to the time the save started, so a change made while it ran stays unsaved.
                    // After CANCELLED or ERROR the cache stays dirty, so the next saveIfChanged
                    // tries again.
                    savedAt = savingAt;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves savedAt unchanged, so the map stays dirty.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles loader results. A merge load, marked MERGE_AND_DELETE, folds another file's map into
     * the current one; a normal load only counts for the file that is current, and failures only
     * count for the file in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.MERGE_AND_DELETE", false)) {
                        boolean replace = false;
                        // The current file cannot be merged into itself, and a loaded file that
                        // was not found in the registry leaves everything unchanged.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap newCache = AudioCacheService.findCacheMap(filename);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteCallback = deleteCallback;
                                    newCache.statusListener = statusListener;
                                    // The loaded map gets merge called on it with the current map
                                    // and then replaces it, registered under currentFile, so the
                                    // current name now refers to the merged map.
                                    if (newCache != cache && cache != null) {
                                        newCache.merge(cache);
                                    }
                                    cache = newCache;
                                    AudioCacheService.registerCacheMap(currentFile, cache);
                                }
                                // The merged file lives in the app's private files directory; it
                                // is deleted in the background and the result of the delete is
                                // ignored.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String pathToDelete = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(pathToDelete);
                                }
                                // Flagging the file and removing its registry entry keep loadFile
                                // from merging the same file twice.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                replace = true;
                            }
                        }
                        if (replace) {
                            // The merged map counts as dirty, so the next saveIfChanged writes it
                            // under currentFile.
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // The loaded map is normally registered by now and is adopted and merged;
                        // if it is not, openCache creates an empty map, and the loader it asks for
                        // is skipped because loadingFile still holds this name.
                        openCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        changedAt = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, after the map is adopted, so the guard in startLoader
                        // covers the whole load.
                        loadingFile = "";
                    }
                }
                return;
            }
            // Only a cancelled load of the file in loadingFile is relayed.
            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }
            // For a merge load, the missing file is only flagged so loadFile stops asking for it;
            // for a normal load of the file in loadingFile, a generic error is relayed.
            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME");
                if (intent.getBooleanExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            // Errors of merge loads are ignored; a failed normal load of the file in loadingFile
            // is relayed as a generic error.
            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME");
                if (!intent.getBooleanExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles the updater's results for downloads that finished under another cache file; only
     * keys still in the queue release a pending job, so a key already released by the downloader
     * receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheUpdater.broadcast.SAVED".equals(intent.getAction())) {
                String key = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PATH");
                    // The autoplay flag and PendingIntent are read from the updater's broadcast,
                    // and a cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean updatePending = isQueued(key);
                    if (updatePending) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A key no longer queued still gets its DOWNLOADED broadcast, but the
                        // count and the foreground state stay as they are.
                        broadcastDownloaded(key, path);
                    }
                }

                return;
            }
            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheUpdater.broadcast.CANCELLED".equals(intent.getAction())) {
                String key = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.KEY");
                // An empty or unqueued key is ignored, so cancellations of jobs no longer tracked
                // change nothing.
                boolean updatePending = key != null && key.length() > 0 && isQueued(key);
                if (updatePending) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    pendingCount--;
                    if (pendingCount <= 0) {
                        pendingCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheUpdater.broadcast.ERROR".equals(intent.getAction())) {
                String key = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.KEY");
                // Same handling as a cancellation: no broadcast, only the release of a queued key.
                boolean updatePending = key != null && key.length() > 0 && isQueued(key);
                if (updatePending) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty()) {
                            queuedUrls = null;
                        }
                    }
                    pendingCount--;
                    if (pendingCount <= 0) {
                        pendingCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands each binding client a new binder that wraps this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained first because every receiver registration and every broadcast below goes
        // through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created on Android O and later, where notifications need a channel; low importance
            // keeps the download notification silent, and creating a channel that already exists
            // is harmless.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so the status listener
        // below is never attached to a shared map.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(deleteCallback);
        }
        this.cache.statusListener = this.statusListener;
        // Each receiver is registered only once; the filters match the action names the helper
        // services broadcast, with the default category added to match the category set on those
        // broadcasts.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // No save can be running for a receiver that has just been registered, so the name
                // is reset to allow the next save.
                savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Reset for the same reason, so the first load request is not skipped.
                loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no broadcast reaches the service after its map is
        // detached below.
        if (this.downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before the map is cleared, because startSaver registers the map it is given; saving
        // after the field is null would do nothing.
        this.saveIfChanged();
        if (this.cache != null) {
            // The map may stay in the registry after this service is gone, so its callbacks into
            // this service are removed.
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start request must carry an action; unknown actions are ignored and the service
        // just stays started.
        String action = intent.getAction();

        // START only starts the service; it needs no work of its own.
        if (action.equals("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.action.START")) {
        } else if (action.equals("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME");
            // A missing or empty filename defaults to the current cache file.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when isChanged is true; without it, the
            // save always runs.
            if (!intent.getBooleanExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                this.saveFile(filename);
            }

        } else if (action.equals("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // The filename defaults to currentFile in the same way; startLoader ignores it when it
            // is still empty or already loading.
            this.startLoader(filename);

        } else if (action.equals("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUTOPLAY_INTENT");
            // The result is ignored; outcomes reach clients only as broadcasts.
            this.startDownload(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCache.action.DELETE")) {

            String fromUri = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FROM_URI");
            // Any outcome, including a refused delete, is reported only through broadcasts.
            this.delete(fromUri);

        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // start requests are still pending.
        return Service.START_NOT_STICKY;
    }



}
