/*
 * Opens the connection, sends the Accept header when one is given, and rejects a non-2xx HTTP
 * status or a listed MIME type before any file is written. The body is then copied through an
 * 8192-byte buffer, with progress reported in chunks. The connection is disconnected on every way
 * out.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Downloads a URL to a file in chunks, telling a listener the total size and the progress after
 * each chunk. A failed or stopped download leaves no partial file behind.
 */
public final class DownloadHelper {

    public interface Listener {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Throws IOException on a bad status, a rejected type or a read or write failure. A download
     * stopped by the listener returns normally with the file deleted.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + ((HttpURLConnection) connection).getResponseMessage());
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off before comparing, so "audio/mpeg; charset=x" is checked
                // as "audio/mpeg", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable MIME type: " + mimeType);
                    }
                }
            }
            // URLConnection gives -1 when the length is unknown, and that -1 is passed on as it
            // is.
            listener.setTotalBytes(connection.getContentLength());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                int read;
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progress += read;
                    // With a chunk size of 20000 and full 8192-byte reads, reports come at 24576,
                    // then 49152. A chunk size of 0 or less reports after every read.
                    if (progress - reported >= listener.getChunkSize()) {
                        reported = progress;
                        stopped = listener.onProgress(progress);
                    }
                }
                // Reports the tail past the last chunk so the listener sees the final count. An
                // empty body gets no report.
                if (!stopped && progress != reported) {
                    stopped = listener.onProgress(progress);
                }
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            if (stopped) {
                file.delete();
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
