package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of what the track-info dialog shows: a stream's status (Downloader) or a
 * track's tags (AssetInfoTask, RemoteInfoTask). Listeners are called on the main thread, and not
 * at all once the task is cancelled.
 */
public abstract class MetadataLoadTask<P, R> extends AsyncTask<P, Void, R> {

    /** Gets a task's result as a DownloadResult. */
    public interface MetadataLoadListener {
        /**
         * result is null when the fetch failed. Tag tasks, which have no stream status, hand
         * DownloadResult.empty() on success.
         */
        void onDownloadFinish(DownloadResult result);

        /**
         * A Downloader's failure, before onDownloadFinish(null): url is the stream address asked
         * for; code is Downloader.ERROR_CONNECTION, Downloader.ERROR_NOT_STATUS_PAGE or the HTTP
         * response code.
         */
        default void onDownloadError(String url, int code) {
        }
    }

    /** Hands a tag task's result to whichever listener the task was made with. */
    static TrackInfoListener forListener(final MetadataLoadListener listener) {
        return new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                listener.onDownloadFinish(info != null ? DownloadResult.empty() : null);
            }
        };
    }

    /** Reads the tags of the retriever's data source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
            // Nothing is left to read from it.
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
