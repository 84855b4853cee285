/*
 * Runs AssetInfoTask under Robolectric on the track1.wav asset, with ShadowMediaMetadataRetriever
 * primed for that asset's descriptor region: once with two tags, once with an exception. Each test
 * executes the task with a listener that fills a small array, then polls through await until it is
 * filled.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** AssetInfoTask: an asset track's tags, or the failure, in each listener shape the screens use. */
@RunWith(RobolectricTestRunner.class)
public class AssetInfoTaskTest {

    /**
     * The descriptor, start offset and length form the DataSource key the shadow matches, so
     * priming and the task must use one opened asset.
     */
    private AssetFileDescriptor open() throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().openFd("track1.wav");
    }

    /**
     * Up to 300 rounds of idling the main looper, which delivers onPostExecute, and sleeping 10
     * ms, about 3 s in all; it returns quietly on timeout and leaves the failure to the assertion.
     */
    private static void await(Object[] box) throws InterruptedException {
        for (int i = 0; i < 300 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void tagsReachTheListenerMissingOnesEmpty() throws Exception {
        AssetFileDescriptor fd = open();
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // Album and year are not primed, so they arrive as empty strings.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        final Object[] box = new Object[1];
        new AssetInfoTask(new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                box[0] = new String[] {info.title, info.album, info.artist, info.year};
            }
        }).execute(fd);
        await(box);
        assertArrayEquals(new String[] {"Song", "", "Band", ""}, (String[]) box[0]);
    }

    @Test
    public void unreadableTrackFinishesWithoutAResult() throws Exception {
        AssetFileDescriptor fd2 = open();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd2.getFileDescriptor(), fd2.getStartOffset(), fd2.getLength()), new IllegalArgumentException("not audio"));
        // Two slots because the result is expected to be null: finished[0] shows the callback ran
        // at all, finished[1] holds what it got.
        final Object[] finished = new Object[2];
        new AssetInfoTask(new MetadataLoadTask.MetadataLoadListener() {
            @Override
            public void onDownloadFinish(DownloadResult result) {
                finished[0] = "done";
                finished[1] = result;
            }
        }).execute(fd2);
        await(finished);
        assertEquals("done", finished[0]);
        assertNull(finished[1]);
    }
}
