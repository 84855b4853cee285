package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

/**
 * A Shoutcast server's status as its 7.html page gives it. {@link #empty()} is the one result
 * that stands for "no stream status", told apart by reference.
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the source is on the air, 0 when not. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    public DownloadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song on the air; empty, never null, when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
