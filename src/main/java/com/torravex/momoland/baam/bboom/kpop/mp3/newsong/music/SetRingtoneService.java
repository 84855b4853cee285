/*
 * Each request runs on the IntentService worker thread, one after another. onHandleIntent reads
 * the track and sound type, and copyToMediaStore streams the file through copy into a new
 * MediaStore entry. Only a non-null entry address is made the default sound and reported as
 * success. Both outcomes go out through LocalBroadcastManager, so only receivers in this app get
 * them, and both carry the requested type.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone (RINGTONE_TYPE 1), the notification sound (2) or the alarm sound
 * (4): copies it from the assets (AUDIO_FOLDER) or from its web address into shared storage,
 * registers the copy with MediaStore and sets it as the default sound of that type. Broadcasts
 * RINGTONE_SET, or ERROR when the track is a live stream or cannot be copied.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // With no type extra the request counts as a ringtone (1).
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Uri soundUri = null;
        // A null item or a live stream skips copying and ends in ERROR.
        if (item != null && !item.type.isLiveStream()) {
            try {
                soundUri = copyToMediaStore(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            } catch (IOException e) {
                // An I/O failure leaves soundUri null, so it becomes the ERROR broadcast rather
                // than a crash.
                e.printStackTrace();
            }
        }
        if (soundUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        }
        Intent result = new Intent(soundUri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The copy's MediaStore address, null when MediaStore took no entry. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // The last path segment: "songs/a.mp3" gives "a.mp3"; with no slash lastIndexOf gives -1,
        // so the whole uri is used.
        String fileName = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Any type but notification or alarm goes to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        // An unknown extension falls back to audio/mpeg, so the entry always has a MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag of the requested type is set, and IS_MUSIC false keeps the copy out of
        // music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // Remote tracks are downloaded here on the worker thread, since network access is not
        // allowed on the main thread.
        InputStream in = item.isAsset() ? getAssets().open(Playlist.assetPath(folder, item.uri))
                : new URL(item.uri).openStream();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore places the file and hands out a stream to it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // When MediaStore takes no entry, nothing is written and the null address leads to
                // ERROR.
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
                return uri;
            }
            // Before Q the file is written straight into the public folder and its path is
            // registered in the DATA column.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // A file of the same name is overwritten.
            File file = new File(dir, fileName);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        } finally {
            // The input is closed on every path; copy closes the output.
            in.close();
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1, writing only the count bytes each read filled;
     * closes out even when a step fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
