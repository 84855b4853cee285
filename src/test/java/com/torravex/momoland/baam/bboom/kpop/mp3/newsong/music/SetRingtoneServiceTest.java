/*
 * Starts SetRingtoneService under Robolectric the way the screens do and checks which broadcast it
 * answers with. An asset track should be copied into the media store and made the default
 * ringtone. A live stream should be refused with an error broadcast and leave the ringtone unset.
 * The helper registers a local receiver for both actions and starts the service with the item, an
 * empty folder and the ringtone type. It then idles the main looper until an answer arrives.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the service as the screens do and waits for its answer. */
    private String setAsRingtone(AudioItem item) throws InterruptedException {
        // A one-element array lets the anonymous receiver write the answer back to the helper.
        final String[] result = new String[1];
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                result[0] = intent.getAction();
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // startCommand passes flags 0 and start id 1 together with the intent.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Runs up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so
        // that broadcasts queued on it reach the receiver.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns null if neither broadcast arrived in time.
        return result[0];
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws Exception {
        // The test expects the new media row at id 1 under the external audio address.
        Uri expected = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Bytes the service writes to that address are collected in copy, so the copied length can
        // be checked.
        shadowOf(context.getContentResolver()).registerOutputStream(expected, copy);
        String result = setAsRingtone(new AudioItem("track1.wav", "Track 1", "", AudioItem.Type.ASSET));
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result);
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        try (AssetFileDescriptor asset = context.getAssets().openFd("track1.wav")) {
            // The copy must hold exactly as many bytes as the asset itself.
            assertEquals(asset.getLength(), copy.size());
        }
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        String result = setAsRingtone(new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.Type.STREAM));
        // A STREAM item is expected to get the error broadcast, not the success one.
        assertEquals(SetRingtoneService.BROADCAST_ERROR, result);
        // The default ringtone stays null, so the refusal left no ringtone behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
