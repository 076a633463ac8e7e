/*
 * Downloads over HTTP with every request and every redirect hop checked against a UrlFilter.
 * openConnection builds each request and follows redirects by hand. fetchBytes reads a whole 200
 * response into memory under a size cap. downloadToFile writes one byte span of a resource into a
 * file, resumes from whatever is already on disk, and reports byte counts to a ProgressCallback.
 * Progress is reported as deltas: written bytes add to it, and bytes discarded from a file are
 * taken back with a negative call. Each connection is disconnected in a finally block once its
 * body has been read.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HttpDownloader {
    /**
     * Sent as the User-Agent on every request; the field is static and not final, so changing it
     * affects all later connections.
     */
    public static String userAgent = "ExampleLauncherMobile/0 (android)";
    /**
     * Matches values like "bytes 100-199/1000"; the total may be "*" and parseContentRange does
     * not use it.
     */
    public static final Pattern contentRangePattern = Pattern.compile("^\\s*bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)\\s*$");

    public static byte[] fetchBytes(String urlString, UrlFilter urlFilter, int maxSize, boolean noCache, int timeout, int maxRedirects) throws IOException {
        // The single timeout value is used for both connect and read, and passing noCache as true
        // sends Cache-Control: no-cache.
        HttpURLConnection connection = openConnection(urlString, urlFilter, null, noCache, timeout, timeout, maxRedirects);
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new ErrorCodeException("HTTP " + responseCode, responseCode);
            }
            // A missing Content-Length reads as -1 and passes this check, but the per-chunk check
            // below still enforces maxSize.
            if (connection.getContentLengthLong() > maxSize) {
                throw new ErrorCodeException("grande demais (" + connection.getContentLengthLong() + " bytes)", responseCode);
            }
            try (InputStream inputStream = connection.getInputStream();
                 ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read > 0) {
                        // Example: with maxSize 1048576 and 1040000 bytes already buffered, a
                        // 16384-byte chunk brings the total to 1056384 and aborts before anything
                        // is written.
                        if (byteArrayOutputStream.size() + read > maxSize) {
                            throw new ErrorCodeException("grande demais", responseCode);
                        }
                        byteArrayOutputStream.write(buffer, 0, read);
                    } else {
                        // read returns -1 at end of stream, which returns the buffered body; the
                        // finally block still disconnects.
                        return byteArrayOutputStream.toByteArray();
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes bytes from startOffset up to, but not including, endOffset into file, resuming from
     * the file's current length.
     */
    public static void downloadToFile(String urlString, UrlFilter urlFilter, File file, long startOffset, long endOffset, boolean serverKnowsRanges, ProgressCallback progressCallback) throws IOException {
        long expectedSize = endOffset - startOffset;
        long length = file.isFile() ? file.length() : 0L;
        // A file longer than the span cannot be resumed, so it is deleted and the progress it
        // already counted is withdrawn, capped at the span size.
        if (length > expectedSize) {
            file.delete();
            if (length > 0) {
                progressCallback.onProgress(-Math.min(length, expectedSize));
            }
            length = 0L;
        } else if (length == expectedSize && expectedSize > 0) {
            return;
        }
        long existingLength = length;
        long rangeStart = startOffset + existingLength;
        // Example without serverKnowsRanges: offsets 1000 to 2000 with 300 bytes on disk give
        // "1300-1999". With serverKnowsRanges the range is open-ended when resuming and absent on
        // a fresh start.
        String rangeHeader = serverKnowsRanges ? existingLength > 0 ? rangeStart + "-" : null : rangeStart + "-" + (endOffset - 1);
        // Uses a 15 s connect timeout, a 30 s read timeout and up to 3 redirects, without the
        // no-cache header.
        HttpURLConnection connection = openConnection(urlString, urlFilter, rangeHeader, false, 15000, 30000, 3);
        try {
            int responseCode = connection.getResponseCode();
            boolean append;
            if (responseCode == 206 && rangeHeader != null) {
                long[] range = parseContentRange(connection.getHeaderField("Content-Range"));
                // A partial response that does not begin exactly at rangeStart would misalign the
                // file, so the file is discarded and its progress withdrawn.
                if (range == null || range[0] != rangeStart) {
                    if (existingLength > 0) {
                        progressCallback.onProgress(-existingLength);
                    }
                    file.delete();
                    throw new ErrorCodeException("Content-Range " + connection.getHeaderField("Content-Range") + " (esperado comecar em " + rangeStart + ")", responseCode);
                }
                append = existingLength > 0;
            } else if (responseCode == 200) {
                // A 200 carries the whole resource, which is not the wanted span when an explicit
                // sub-range was asked for, so that case fails. Otherwise the file is rewritten
                // from zero.
                if (rangeStart > 0 && !serverKnowsRanges) {
                    throw new ErrorCodeException("o servidor ignorou o Range (200 para a faixa " + rangeStart + "-)", responseCode);
                }
                if (existingLength > 0) {
                    progressCallback.onProgress(-existingLength);
                }
                existingLength = 0;
                append = false;
            } else if (responseCode != 416 || existingLength <= 0 || !serverKnowsRanges) {
                throw new ErrorCodeException("HTTP " + responseCode, responseCode);
            } else {
                return;
            }
            File parentFile = file.getParentFile();
            // Parent folders are created before the output stream opens, because FileOutputStream
            // fails when the folder is missing.
            if (parentFile != null && !parentFile.isDirectory()) {
                parentFile.mkdirs();
            }
            try (InputStream inputStream = connection.getInputStream();
                 FileOutputStream fileOutputStream = new FileOutputStream(file, append)) {
                int readSize = 65536;
                byte[] buffer = new byte[65536];
                long received = existingLength;
                // With an open-ended range the stream is read until it ends
                while (true) {
                    // With an explicit range the loop stops as soon as the span is full, even if
                    // the server sends more.
                    if (received >= expectedSize && !serverKnowsRanges) {
                        break;
                    }
                    if (!serverKnowsRanges) {
                        // Each read is capped at the bytes still missing; for example, 1000
                        // expected and 990 received gives a 10-byte read.
                        readSize = (int) Math.min(65536, expectedSize - received);
                    }
                    int read = inputStream.read(buffer, 0, readSize);
                    if (read <= 0) {
                        break;
                    }
                    received += read;
                    // An overshoot throws before the write, so the extra chunk never reaches the
                    // file.
                    if (received > expectedSize) {
                        throw new ErrorCodeException("veio mais que o tamanho do manifesto", responseCode);
                    }
                    fileOutputStream.write(buffer, 0, read);
                    progressCallback.onProgress(read);
                    readSize = 65536;
                }
                fileOutputStream.flush();
                // sync asks the system to push the written data to the storage device before the
                // stream closes.
                fileOutputStream.getFD().sync();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns a connection whose response is already received and is not a redirect; the caller
     * must disconnect it.
     */
    public static HttpURLConnection openConnection(String urlString, UrlFilter urlFilter, String range, boolean noCache, int connectTimeout, int readTimeout, int maxRedirects) throws IOException {
        URL url = new URL(urlString);
        int redirectCount = 0;
        while (true) {
            if (!urlFilter.isAllowed(url)) {
                // A rejected URL fails with code -1 because no response exists.
                throw new ErrorCodeException("host recusado: " + url.getProtocol() + "://" + url.getHost(), -1);
            }
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setConnectTimeout(connectTimeout);
            httpURLConnection.setReadTimeout(readTimeout);
            httpURLConnection.setRequestProperty("User-Agent", userAgent);
            // Identity encoding keeps bodies uncompressed, so Content-Length and byte ranges count
            // the bytes that are actually stored.
            httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
            if (noCache) {
                httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
            }
            if (range != null) {
                httpURLConnection.setRequestProperty("Range", "bytes=" + range);
            }
            // getResponseCode sends the request and waits for the status line.
            int responseCode = httpURLConnection.getResponseCode();
            // Redirects are followed by hand so every hop passes the URL filter
            if (responseCode == 301 || responseCode == 302 || responseCode == 303 || responseCode == 307 || responseCode == 308) {
                String location = httpURLConnection.getHeaderField("Location");
                httpURLConnection.disconnect();
                // maxRedirects is the number of hops followed: with 2, a third redirect throws.
                if (location == null || redirectCount >= maxRedirects) {
                    throw new ErrorCodeException("redirecionamento demais", responseCode);
                }
                // A relative Location is resolved against the current URL.
                url = new URL(url, location);
                redirectCount++;
            } else {
                return httpURLConnection;
            }
        }
    }

    /**
     * Returns {first, last} from a Content-Range value, or null when it is absent, malformed,
     * reversed or too large for a long. Example: "bytes 100-199/1000" gives {100, 199}.
     */
    private static long[] parseContentRange(String str) {
        if (str == null) {
            return null;
        }
        Matcher matcher = contentRangePattern.matcher(str);
        if (!matcher.matches()) {
            return null;
        }
        try {
            long first = Long.parseLong(matcher.group(1));
            long last = Long.parseLong(matcher.group(2));
            if (last < first) {
                return null;
            }
            return new long[]{first, last};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
