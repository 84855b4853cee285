package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records a finished download (KEY at PATH, pinned, DOWNLOADED) in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the file AudioCacheService has open: the map registered
 * under that name is updated, or else the file is read, and the file is written back. SAVED
 * carries the request's extras; ERROR carries KEY. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.KEY");
        String path = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.PATH");
        Intent broadcast = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap cache = AudioCacheService.findCacheMap(filename);
            if (cache == null) {
                cache = new AudioCacheMap(null);
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                        cache = AudioCacheMap.load(in);
                    }
                }
            }
            cache.setPath(key, path);
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
                cache.save(out);
            }
            broadcast.putExtras(intent.getExtras());
        } catch (IOException e) {
            broadcast.setAction("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
