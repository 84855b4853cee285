package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

/** Gets the tags an AssetInfoTask or RemoteInfoTask read, on the main thread. */
public interface TrackInfoListener {
    /** info is null when the track could not be read. */
    void onTrackInfo(TrackInfo info);
}
