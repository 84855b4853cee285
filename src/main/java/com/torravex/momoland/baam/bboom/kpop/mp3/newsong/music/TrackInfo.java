package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

/** The tags of a track file; a missing tag is an empty string. */
public class TrackInfo {
    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    public TrackInfo(String title, String album, String artist, String year) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }
}
