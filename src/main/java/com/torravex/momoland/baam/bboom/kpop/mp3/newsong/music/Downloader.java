package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the 7.html status page of the Shoutcast server a stream address points at and parses
 * it into a DownloadResult. The page's body is one line of seven comma-separated fields:
 * current listeners, stream status, peak listeners, maximum listeners, unique listeners, bitrate
 * and the song title (which may itself hold commas).
 */
public class Downloader extends MetadataLoadTask<String, DownloadResult> {

    /** The server could not be reached or the page not read. */
    public static final int ERROR_CONNECTION = -1;
    /** The page read is not a 7.html status line. */
    public static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MS = 10000;

    private final MetadataLoadListener listener;
    private String url;
    private int errorCode;

    public Downloader(MetadataLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast serves the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                errorCode = code;
                return null;
            }
            DownloadResult result = parse(read(connection.getInputStream()));
            if (result == null) {
                errorCode = ERROR_NOT_STATUS_PAGE;
            }
            return result;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            listener.onDownloadError(url, errorCode);
        }
        listener.onDownloadFinish(result);
    }

    /** The status in a 7.html page, or null when the page holds none. */
    static DownloadResult parse(String html) {
        String body = html;
        int start = html.toLowerCase(Locale.US).indexOf("<body>");
        if (start >= 0) {
            body = html.substring(start + "<body>".length());
        }
        body = body.replaceAll("<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new DownloadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
