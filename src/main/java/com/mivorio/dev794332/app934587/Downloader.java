/*
 * Streams an HTTP response body into a local file in one static call. It checks status and content
 * type first, then reports progress to a caller-supplied callback that can abort the transfer. The
 * private constructor keeps the class a static utility.
 */
package com.mivorio.dev794332.app934587;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP for FileDownloader.
 */
final class Downloader {

    /**
     * setTotalBytes is told the length when the server gives one; onProgress is told the bytes
     * received about every getProgressStep() bytes and returns true to stop the transfer.
     */
    interface ProgressCallback {
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);

        int getProgressStep();
    }

    private Downloader() {
    }

    /**
     * Sends acceptHeader as the Accept header and refuses a response that is not 2xx or whose MIME
     * type is in unacceptableMimeTypes, with an IOException and before toFile is written. Returns
     * false when the callback stopped the transfer. A transfer that stops or fails leaves no file.
     */
    static boolean download(String fromUri, File toFile, String acceptHeader,
                            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 204 / 100 is 2 and passes, while 304 /
            // 100 is 3 and throws.
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and case is folded, so "Text/HTML; charset=UTF-8" becomes
                // "text/html". The collection must hold lowercase types for contains to match.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType);
            }
            // getContentLength returns -1 when the length is unknown or too large for an int, so
            // setTotalBytes is not called in that case.
            long totalBytes = connection.getContentLength();
            if (totalBytes >= 0)
                callback.setTotalBytes(totalBytes);

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // The first report comes once at least one step has arrived. With a step of 0,
                // every read is reported.
                long nextReport = callback.getProgressStep();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextReport) {
                        // Returning here still runs the finally block. complete is false, so the
                        // partial file is deleted and the caller sees false.
                        if (callback.onProgress(progressBytes))
                            return false;
                        // The next threshold counts from the bytes actually received. If every
                        // read fills the 8192-byte buffer and the step is 100000, reports come at
                        // 106496 and then 212992 bytes.
                        nextReport = progressBytes + callback.getProgressStep();
                    }
                }
                complete = true;
            } finally {
                in.close();
                out.close();
                // complete is set only after the loop ends normally, so a read or write
                // IOException also removes the partial file once both streams are closed.
                if (!complete)
                    toFile.delete();
            }
            return true;
        } finally {
            // Runs on every path, including the early throws for status or content type.
            connection.disconnect();
        }
    }
}
