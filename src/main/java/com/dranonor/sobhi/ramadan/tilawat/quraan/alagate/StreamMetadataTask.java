/*
 * Runs in the background through PendingTask, which is given the listener. doInBackground derives
 * the status page's URL from the stream URL, downloads the page and passes its text to parse, and
 * the StreamMetadata that parse returns becomes the task's result. parse is static and works on
 * the page text alone. For example, a stream at path /live on port 8000 is looked up at /7.html on
 * port 8000.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener figures from its Shoutcast server's /7.html (same host and port as
 * the stream). The body holds "current,status,peak,max,unique,bitrate,song title". Any failure
 * gives StreamMetadata.empty().
 */
public class StreamMetadataTask extends PendingTask<String> {

    /**
     * Applies to connecting and, separately, to each wait for data while reading.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // Keeps the protocol, host and port but drops the path and query. A URL with no port
            // keeps -1, which URL takes as the protocol's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Shoutcast v1 serves the page, not the stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // Stops reading once the task is cancelled; the bytes read so far are still
                // parsed.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, count);
                }
                // Decoded as UTF-8 whatever charset the server declares.
                return parse(out.toString("UTF-8"));
            } finally {
                // Runs whether parse returned or the read threw.
                connection.disconnect();
            }
        } catch (Exception e) {
            // A malformed URL, refused connection, timeout or HTTP error status all end here.
            return StreamMetadata.empty();
        }
    }

    /** Parses a 7.html page; empty() when it does not hold the six figures. */
    static StreamMetadata parse(String html) {
        String body = html;
        // Keeps only the text between the first <body> and the first </body>; a page without both
        // tags is parsed whole.
        int start = body.indexOf("<body>");
        int end = body.indexOf("</body>");
        if (start >= 0 && end > start) {
            body = body.substring(start + "<body>".length(), end);
        }
        // The limit of 7 keeps commas inside the song title. For example,
        // "12,1,40,100,30,128,Artist - Song, Live" gives 12 current listeners, bitrate 128 and the
        // title "Artist - Song, Live".
        String[] fields = body.trim().split(",", 7);
        // Fewer than six comma-separated parts, as with an empty body, means there are no figures.
        if (fields.length < 6) {
            return StreamMetadata.empty();
        }
        try {
            // Six fields with no seventh give an empty description.
            StreamMetadata metadata = new StreamMetadata(fields.length > 6 ? fields[6].trim() : "");
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field, the server's status, is stored as online.
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }
}
