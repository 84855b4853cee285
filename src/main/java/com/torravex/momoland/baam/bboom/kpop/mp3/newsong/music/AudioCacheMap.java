package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, looked up by track URL. Setters create a missing entry;
 * statusListener hears of every status change. The map is reached from the services' worker threads as
 * well, so access is synchronized; the listener is called outside the lock.
 */
public class AudioCacheMap {

    /** A shared map that stays empty; nothing attaches callbacks to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteCallback {
        void onDelete(String url, String path, boolean success);
    }

    DeleteCallback deleteCallback;
    CacheConnectionHolder.CacheStatusListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /** Returns the entry itself, or an empty item when url has none. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String url) {
        return getItem(url).status;
    }

    /** True when url has a downloaded file kept in the cache (its entry is pinned). */
    public synchronized boolean isInCache(String url) {
        CacheItem item = items.get(url);
        return item != null && item.pinned;
    }

    public String getPath(String url) {
        return getItem(url).path;
    }

    /** The folder that holds the downloaded files. */
    public String getFolder() {
        return new File(CacheSettings.application().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A file in getFolder named after the URL: its hash and its last path segment. */
    public String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return new File(getFolder(), Integer.toHexString(url.hashCode()) + "_" + (name != null ? name : "track")).getAbsolutePath();
    }

    public synchronized void setPath(String url, String path) {
        entry(url).path = path;
    }

    /**
     * A cancelled download that keeps nothing (not pinned, no saved position) leaves no entry.
     */
    public void setStatus(String url, CacheItem.CacheState status) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = items.get(url);
            if (status == CacheItem.CacheState.CANCELLED && (item == null || (!item.pinned && item.progress == 0))) {
                if (items.remove(url) != null) {
                    changed = status;
                }
            }
            else {
                item = entry(url);
                if (item.status != status) {
                    item.status = status;
                    changed = status;
                }
            }
        }
        notifyChanged(url, changed);
    }

    public synchronized void setPinned(String url, boolean pinned) {
        entry(url).pinned = pinned;
    }

    /** Sets the saved playback position of url. */
    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    /**
     * Copies the entries of other into this map; they replace entries for the same URL. A
     * replaced entry's file is deleted when the new entry keeps its file elsewhere, and the result
     * goes to deleteCallback.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> incoming = new ArrayList<CacheItem>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                incoming.add(copy(item));
            }
        }
        for (final CacheItem item : incoming) {
            final CacheItem old;
            synchronized (this) {
                old = items.put(item.fileName, item);
            }
            if (old != null && item.path.length() > 0 && old.path.length() > 0 && !old.path.equals(item.path) && new File(old.path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (deleteCallback != null) {
                            deleteCallback.onDelete(item.fileName, old.path, success);
                        }
                    }
                }).execute(old.path);
            }
        }
    }

    /** Writes every entry to out, the format load reads. */
    public synchronized void save(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (CacheItem item : items.values()) {
            data.writeUTF(item.fileName);
            data.writeUTF(item.path);
            data.writeUTF(item.status.name());
            data.writeBoolean(item.pinned);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /** Reads a map written by save; it has no callbacks yet. */
    public static AudioCacheMap load(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        AudioCacheMap cache = new AudioCacheMap(null);
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            item.fileName = data.readUTF();
            item.path = data.readUTF();
            item.status = CacheItem.CacheState.valueOf(data.readUTF());
            item.pinned = data.readBoolean();
            item.progress = data.readInt();
            cache.items.put(item.fileName, item);
        }
        return cache;
    }

    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.fileName = url;
            items.put(url, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.fileName = item.fileName;
        result.path = item.path;
        result.status = item.status;
        result.pinned = item.pinned;
        result.progress = item.progress;
        return result;
    }

    private void notifyChanged(String url, CacheItem.CacheState status) {
        CacheConnectionHolder.CacheStatusListener listener = statusListener;
        if (status != null && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }
}
