package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * A screen's playlist: its tracks, the current track, and the play order and repeat mode that
 * decide which track comes next. Built by {@link PlaylistBuilder}, saved to and read from the
 * app's files by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user skipped; TRACK_END: the current track finished playing. */
    public enum AdvanceReason { MANUAL, TRACK_END }

    /**
     * The application context last handed to the model (isExpandable, a PlaylistBuilder made
     * with a context, fromResources). Expansion reads asset playlists through it, also in a
     * builder made from an id and name alone.
     */
    private static Context appContext;
    private static Collator collator;

    public String id;
    public String name;
    public String description;
    public String author;
    public String imageUrl;
    public String version;
    public String category;
    public String album;
    /** Folder of the asset tracks inside the app's assets; "" for the assets root. */
    public String assetFolder = "";
    /** The activity that shows this playlist. */
    public String activityClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public final List<AudioItem> items;
    private int currentIndex = -1;
    /** The shuffled order: position -> item index. Used while playOrder is SHUFFLE. */
    private int[] order;
    /** Whether order was drawn for SHUFFLE; a screen may set playOrder on a list built in order. */
    private boolean shuffled;

    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The current item's index, -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.eq(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new shuffled order that starts with the current track, so moving on from it visits
     * every other track once.
     */
    public void shuffle() {
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        int pos = 0;
        if (isValidIndex(currentIndex)) {
            order[pos++] = currentIndex;
        }
        for (int index : rest) {
            order[pos++] = index;
        }
        shuffled = true;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** Same playlist id: the same playlist, whatever version of its content. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && AudioItem.eq(id, other.id);
    }

    /**
     * Readies the comparison of contentEquals for the current locale: texts that differ only in
     * their Unicode normal form (from resources, from a file) compare equal.
     */
    public static synchronized void prepareComparison() {
        collator = Collator.getInstance();
        collator.setStrength(Collator.IDENTICAL);
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
    }

    private static synchronized boolean same(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (collator == null) {
            prepareComparison();
        }
        return collator.compare(a, b) == 0;
    }

    /** Same description and the same tracks in the same order; the current track is no content. */
    public boolean contentEquals(Playlist other) {
        if (other == null || items.size() != other.items.size()
                || !same(id, other.id) || !same(name, other.name) || !same(description, other.description)
                || !same(author, other.author) || !same(imageUrl, other.imageUrl)
                || !same(version, other.version) || !same(category, other.category)
                || !same(album, other.album) || !same(assetFolder, other.assetFolder)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            AudioItem a = items.get(i);
            AudioItem b = other.items.get(i);
            if (a.type != b.type || !same(a.uri, b.uri) || !same(a.title, b.title)
                    || !same(a.description, b.description) || !same(a.artist, b.artist)
                    || !same(a.album, b.album) || !same(a.year, b.year)) {
                return false;
            }
        }
        return true;
    }

    /**
     * What a player opens for the track at index: a web address as it is, an asset as its path
     * inside the assets (assetFolder/uri). Null for an index out of range.
     */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        if (item == null) {
            return null;
        }
        return item.isWebUrl() ? item.uri : assetPath(assetFolder, item.uri);
    }

    static String assetPath(String folder, String file) {
        return (folder == null || folder.length() == 0) ? file : folder + "/" + file;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index) || playOrder != PlayOrder.SHUFFLE) {
            return isValidIndex(index) ? index : -1;
        }
        for (int pos = 0; pos < order.length; pos++) {
            if (order[pos] == index) {
                return pos;
            }
        }
        return -1;
    }

    private int indexAt(int pos) {
        return playOrder == PlayOrder.SHUFFLE ? order[pos] : pos;
    }

    /**
     * Makes the next track in play order current. At the end of a track, ONE_TRACK keeps the
     * track, and past the last track only ALL_TRACKS starts over; a MANUAL move always goes on,
     * wrapping to the first track. No track current: the first one.
     *
     * @return false when nothing comes next (the end of the list was reached, or it is empty)
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        drawOrderIfNeeded();
        int pos = positionOf(currentIndex) + 1;
        if (pos >= items.size()) {
            if (reason == AdvanceReason.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            pos = 0;
        }
        currentIndex = indexAt(pos);
        return true;
    }

    /** Makes the previous track in play order current, wrapping from the first to the last. */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        drawOrderIfNeeded();
        int pos = positionOf(currentIndex) - 1;
        currentIndex = indexAt(pos < 0 ? items.size() - 1 : pos);
        return true;
    }

    private void drawOrderIfNeeded() {
        if (playOrder == PlayOrder.SHUFFLE && !shuffled) {
            shuffle();
        }
    }

    /** True when a track of the screen's arrays names a playlist file, which EXPAND replaces. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        appContext = context.getApplicationContext();
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesResId);
        String[] files = r.getStringArray(filesResId);
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.Type.fromName(types[i]).isPlaylist()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from a screen's arrays. addTracks expands playlist files (.m3u, .pls, as
     * an asset or at a web address) into their tracks; it runs on the caller's thread (the
     * managers' worker thread) and stops early when cancel is called from another thread.
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String name;
        public String description;
        public String author;
        public String imageUrl;
        public String version;
        public String category;
        public String album;
        public String assetFolder = "";
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        public PlaylistBuilder(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** addTracks with the four string arrays of the given resource ids. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            appContext = context.getApplicationContext();
            Resources r = context.getResources();
            return addTracks(r.getStringArray(filesResId), r.getStringArray(titlesResId),
                    r.getStringArray(descriptionsResId), r.getStringArray(typesResId));
        }

        /**
         * Adds one track per file; a track whose type is M3U or PLS is replaced by the tracks its
         * file lists. A playlist file that cannot be read adds nothing.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            moveState(State.PENDING, State.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                if (type.isPlaylist()) {
                    try {
                        expand(files[i], title, description, type);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
            moveState(State.RUNNING, State.PENDING);
            return this;
        }

        private void expand(String file, String title, String description, AudioItem.Type type)
                throws IOException {
            boolean web = file.startsWith("http://") || file.startsWith("https://");
            InputStream in;
            if (web) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                if (appContext == null) {
                    throw new IOException("No context to read the asset " + file);
                }
                in = appContext.getAssets().open(assetPath(assetFolder, file));
            }
            // Entries are relative to the playlist file's own folder.
            String base = file.substring(0, file.lastIndexOf('/') + 1);
            List<String[]> entries = new ArrayList<String[]>();
            TreeMap<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                String entryTitle = null;
                while ((line = reader.readLine()) != null) {
                    if (isCancelled()) {
                        return;
                    }
                    line = line.trim();
                    if (type == AudioItem.Type.PLS) {
                        // FileN=address and TitleN=title, N from 1
                        int equalsIndex = line.indexOf('=');
                        boolean isFile = line.startsWith("File");
                        if (equalsIndex > 0 && (isFile || line.startsWith("Title"))) {
                            try {
                                int n = Integer.parseInt(line.substring(isFile ? 4 : 5, equalsIndex));
                                String[] entry = plsEntries.get(n);
                                if (entry == null) {
                                    plsEntries.put(n, entry = new String[2]);
                                }
                                entry[isFile ? 0 : 1] = line.substring(equalsIndex + 1).trim();
                            } catch (NumberFormatException e) {
                                // not an entry line
                            }
                        }
                    } else if (line.startsWith("#EXTINF")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(new String[] {line, entryTitle});
                        entryTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
            entries.addAll(plsEntries.values());
            for (String[] entry : entries) {
                if (entry[0] == null) {
                    continue;
                }
                String uri = entry[0].startsWith("http://") || entry[0].startsWith("https://")
                        ? entry[0] : base + entry[0];
                // A web address in a playlist file is taken for a live stream.
                AudioItem.Type entryType = uri.startsWith("http://") || uri.startsWith("https://")
                        ? AudioItem.Type.STREAM : AudioItem.Type.ASSET;
                String entryTitle = entry[1] != null && entry[1].length() > 0 ? entry[1] : title;
                items.add(new AudioItem(uri, entryTitle, description, entryType));
            }
        }

        /** The playlist, or null when the builder was cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.version = version;
            playlist.category = category;
            playlist.album = album;
            playlist.assetFolder = assetFolder;
            playlist.activityClassName = activityClassName;
            playlist.expandMode = expandMode;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
            moveState(state, State.FINISHED);
            return playlist;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        private synchronized void moveState(State from, State to) {
            if (state == from && state != State.CANCELLED) {
                state = to;
            }
        }

        /** Adding tracks (expanding) right now. */
        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** Not built yet. */
        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files (save) and reads one back (open, then
     * load). The managers set {@link #state} to CANCELLED from another thread to stop it.
     */
    public static class PlaylistLoader {
        /** PENDING: not started, or opened and waiting for load. */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was last saved, in milliseconds since the epoch (set by open and save). */
        public long timestamp;
        private Playlist playlist;
        private String filename;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Finds the file and its timestamp without reading it; an empty file fails.
         *
         * @throws FileNotFoundException when there is no such file
         */
        public void open(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            this.filename = filename;
            timestamp = file.lastModified();
            moveTo(file.length() > 0 ? LoaderState.PENDING : LoaderState.FAILED);
        }

        /** Reads the opened file; null when cancelled meanwhile. */
        public Playlist load(Context context) throws IOException {
            moveTo(LoaderState.RUNNING);
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                char[] buffer = new char[4096];
                int n;
                while ((n = reader.read(buffer)) != -1 && !isCancelled()) {
                    text.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            if (isCancelled()) {
                return null;
            }
            try {
                playlist = fromJson(new JSONObject(text.toString()));
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            }
            moveTo(LoaderState.FINISHED);
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            byte[] bytes;
            try {
                bytes = toJson(playlist).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            timestamp = context.getFileStreamPath(filename).lastModified();
            moveTo(LoaderState.FINISHED);
        }

        private synchronized void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            JSONArray order = new JSONArray();
            for (int index : p.order) {
                order.put(index);
            }
            return new JSONObject().put("id", p.id).put("name", p.name)
                    .put("description", p.description).put("author", p.author)
                    .put("imageUrl", p.imageUrl).put("version", p.version)
                    .put("category", p.category).put("album", p.album)
                    .put("assetFolder", p.assetFolder).put("activityClassName", p.activityClassName)
                    .put("expandMode", p.expandMode.name()).put("playOrder", p.playOrder.name())
                    .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex)
                    .put("order", order).put("items", items);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray array = o.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject j = array.getJSONObject(i);
                AudioItem item = new AudioItem(text(j, "uri"), text(j, "title"),
                        text(j, "description"), AudioItem.Type.valueOf(j.getString("type")));
                item.artist = text(j, "artist");
                item.album = text(j, "album");
                item.year = text(j, "year");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = text(o, "id");
            p.name = text(o, "name");
            p.description = text(o, "description");
            p.author = text(o, "author");
            p.imageUrl = text(o, "imageUrl");
            p.version = text(o, "version");
            p.category = text(o, "category");
            p.album = text(o, "album");
            p.assetFolder = text(o, "assetFolder");
            p.activityClassName = text(o, "activityClassName");
            p.expandMode = ExpandMode.valueOf(o.getString("expandMode"));
            p.playOrder = PlayOrder.valueOf(o.getString("playOrder"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.currentIndex = o.getInt("currentIndex");
            JSONArray order = o.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                p.order[i] = order.getInt(i);
            }
            p.shuffled = p.playOrder == PlayOrder.SHUFFLE;
            return p;
        }

        /** A JSON string, or null for a key that was saved as null (put drops those). */
        private static String text(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }
}
