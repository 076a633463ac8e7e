/*
 * One game file of the update plan: where it goes, where it can come from (asset, pack range or
 * URL), its expected SHA-256 and size, and the kind of source that listed it.
 */
package unnamed;

public final class FileEntry {
    public String path;
    public String sourceName;
    public String assetName;
    public String hash;
    public long size;
    public String origin;
    public int packIndex;
    public long offset;
    public String kind;
    public String url;
}
