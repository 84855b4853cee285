package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file, a live stream, or a playlist file
 * (.m3u or .pls) that expansion replaces by its tracks.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as named in a screen's _types array ("asset", "remote", "stream",
     * "m3u", "pls"; case does not matter).
     */
    public enum Type {
        ASSET, REMOTE, STREAM, M3U, PLS;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** True for a playlist file that expansion turns into its tracks. */
        public boolean isPlaylist() {
            return this == M3U || this == PLS;
        }

        static Type fromName(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    /** Asset path relative to the playlist's assetFolder, or a web address. */
    public String uri;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A shared item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A web address the cache can fetch; a playlist file is expanded instead. */
    public boolean isDownloadable() {
        return isWebUrl() && !type.isPlaylist();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Same address and title: the same track, whatever its metadata. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && eq(uri, other.uri) && eq(title, other.title);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return isSameTrack(other) && type == other.type && eq(description, other.description)
                && eq(artist, other.artist) && eq(album, other.album) && eq(year, other.year);
    }

    @Override
    public int hashCode() {
        return (uri == null ? 0 : uri.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
    }

    static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
