/*
 * A TrackInfoTask that derives a status-page URL from the stream URL, fetches it off the main
 * thread and parses the comma-separated body into a StreamInfo. doInBackground records the stream
 * URL and any error code in fields. onPostExecute then reads those fields to choose between
 * onError followed by an empty result, or the parsed result alone.
 */
package com.mivorio.dev794332.app934587;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's status from the status page (/7.html) of its Shoutcast server. The
 * callback runs on the main thread: on failure onError gets the stream URL and one of the ERROR_
 * codes, then onLoaded gets StreamInfo.empty().
 */
final class MetadataTask extends TrackInfoTask<String, StreamInfo> {

    interface LoadCallback {
        void onLoaded(StreamInfo info);

        void onError(String url, int status);
    }

    /** The server sent a page that is not a status page. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached or the page not read. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MS = 15000;
    /** A status page is far shorter; a server that sends more is sending something else. */
    private static final int MAX_PAGE_CHARS = 4096;

    private final LoadCallback callback;
    private String url;
    /**
     * Zero means success. It is set on the worker thread and read in onPostExecute, which
     * AsyncTask runs after doInBackground returns.
     */
    private int error;

    MetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // The server answers a client that does not look like a browser with the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Any status other than 200, including other 2xx codes, counts as ERROR_HTTP.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return null;
                }
                // The body is decoded as UTF-8 whatever charset the server declares. A read
                // failure here lands in the IOException catch as ERROR_CONNECTION.
                StreamInfo info = parse(read(new InputStreamReader(connection.getInputStream(), "UTF-8")));
                if (info == null) {
                    error = ERROR_BAD_PAGE;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a malformed stream URL also reports
            // ERROR_CONNECTION.
            error = ERROR_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // error is left at zero only when doInBackground returned a parsed StreamInfo, so the
        // parsed value reaches onLoaded only on success.
        if (error != 0) {
            callback.onError(url, error);
            info = StreamInfo.empty();
        }
        callback.onLoaded(info);
    }

    private static String read(Reader reader) throws IOException {
        StringBuilder page = new StringBuilder();
        char[] buffer = new char[1024];
        int n;
        // The limit is checked before each read, so the page can exceed MAX_PAGE_CHARS by up to
        // one buffer: at 4000 chars, one more 1024-char read gives 5024. The rest is left unread,
        // and a body cut off before </body> then fails parse.
        while (page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) > 0) {
            page.append(buffer, 0, n);
        }
        reader.close();
        return page.toString();
    }

    /**
     * The page body holds CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE; the title may itself hold commas. Returns null for any other page.
     */
    private static StreamInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searching from start keeps an earlier </body> from matching. If start is -1, indexOf
        // treats it as 0, and the start < 0 test rejects the page anyway.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 leaves any further commas in the last field, so a body of
        // "3,1,10,100,5,128,Artist, Song" yields the title "Artist, Song".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // trim lets the numbers carry surrounding spaces. Any other non-numeric text throws,
            // and the page is treated as not a status page.
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
