/*
 * Runs in the MetadataLoadTask background step: opens the address with a MediaMetadataRetriever,
 * turns its tags into a TrackInfo through readTags, and delivers it, or null when reading throws,
 * to the listener in onPostExecute.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track file on a web server, given as its address. */
public class RemoteInfoTask extends MetadataLoadTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    public RemoteInfoTask(MetadataLoadListener listener) {
        this(forListener(listener));
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A bad or unreachable address makes the retriever throw; null then reports an
            // unreadable track.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
