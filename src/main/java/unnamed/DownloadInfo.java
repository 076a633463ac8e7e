/*
 * Mutable record of one downloadable file: its source, size, checksum, version and state.
 */
package unnamed;

public final class DownloadInfo {
    public long size;
    public int status;
    public String version;
    public boolean complete;
    public String checksum;
    public String fileName;
    public String url;

    public DownloadInfo() {
    }
}
