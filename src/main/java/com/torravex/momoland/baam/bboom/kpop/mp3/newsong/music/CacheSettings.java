package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The audio cache settings, read from the app's default preferences. Each is on unless its key
 * holds false. The callers hold no context, so the application is found through ActivityThread.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Cached files are used for playback. */
    public static boolean isCacheEnabled() {
        return preferences().getBoolean("audio_cache_enabled", true);
    }

    /** Entries queued in the cache are downloaded without being asked. */
    public static boolean isAutoDownloadEnabled() {
        return preferences().getBoolean("audio_cache_auto_download", true);
    }

    /** Tracks may be downloaded into, and deleted from, the cache. */
    public static boolean canDownload() {
        return preferences().getBoolean("audio_cache_can_download", true);
    }

    static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(application());
    }
}
