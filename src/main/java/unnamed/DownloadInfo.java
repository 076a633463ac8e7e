/*
 * One app version offered by mobile.json: its version code and name, whether the update is forced,
 * and the APK asset with its size, SHA-256 and signing certificate SHA-256.
 */
package unnamed;

public final class DownloadInfo {
    public long size;
    public int code;
    public String asset;
    public boolean forced;
    public String checksum;
    public String certSha256;
    public String name;

    public DownloadInfo() {
    }
}
