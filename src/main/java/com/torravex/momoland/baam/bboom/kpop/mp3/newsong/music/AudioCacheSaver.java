package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's files and
 * broadcasts SAVED, or ERROR when no map is registered or the write fails. It is started as a
 * foreground service, so it shows a notification on AudioCacheService's "audio_cache" channel.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    /** Runs a cache file writer (this saver, the updater) in the foreground, with its notification. */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCacheMap(filename);
        String result = "ERROR";
        if (cache != null) {
            try (OutputStream out = new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
                cache.save(out);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
