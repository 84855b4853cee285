/*
 * Runs each load request on the IntentService worker thread, one at a time. It turns FILENAME into
 * a file in the app's private files, parses it with AudioCacheMap.load and hands the map to
 * AudioCacheService. It then sends a local broadcast with the outcome whether or not the load
 * succeeded.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's FILENAME and MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // This default stands when the file is absent, so only an existing file can end as LOADED
        // or ERROR.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            // Try-with-resources closes the stream both after a successful read and when an
            // IOException is thrown.
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                // Registration runs only after load returns, so a read that fails part-way
                // registers nothing.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(in));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.FILENAME", filename);
        // The flag is passed through unchanged and is false when the request lacks it.
        broadcast.putExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.extra.MERGE_AND_DELETE", false));
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
