/*
 * What estado.json records of one verified file: hash, size, modification time and kind.
 */
package unnamed;

public final class CacheEntry {
    public String hash;
    public long size;
    public long lastModified;
    public String kind;
}
