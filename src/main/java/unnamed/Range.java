/*
 * One byte range start..end (end exclusive) of a pack at url, fetched with one request, and the
 * pieces it holds.
 */
package unnamed;

import java.util.ArrayList;

public final class Range {
    public final String url;
    public final String packageHash;
    public final long start;
    public final long end;
    public final ArrayList<PackGroup> parts = new ArrayList<>();

    public Range(String url, String packageHash, long start, long end) {
        this.url = url;
        this.packageHash = packageHash;
        this.start = start;
        this.end = end;
    }
}
