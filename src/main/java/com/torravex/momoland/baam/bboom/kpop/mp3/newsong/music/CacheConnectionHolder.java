package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

/**
 * Held by whoever owns the cache map for a connection (AudioCacheService), and names the callback
 * that the map calls when an entry changes.
 */
public interface CacheConnectionHolder {

    interface CacheStatusListener {
        /** Called with the entry's status whenever the entry of url changes. */
        void onStatusChanged(String url, CacheItem.CacheState status);
    }
}
