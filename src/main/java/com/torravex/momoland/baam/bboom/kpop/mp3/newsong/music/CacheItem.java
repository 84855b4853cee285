package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

/**
 * One entry of the audio cache: what is known about a track URL, where its file is kept and
 * whether it stays offline.
 */
public class CacheItem {

    /** Where a track stands in the cache and in playback. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The track URL the entry is filed under, the key AudioCacheService.getPath takes. */
    public String fileName = "";
    /** The cached file on disk, or empty when none has been assigned. */
    public String path = "";
    public CacheState status = CacheState.NONE;
    /** True while the downloaded file is kept for offline play. */
    public boolean pinned;
    /** The saved playback position in milliseconds. */
    public int progress;

    /** An entry that stands for no track. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
