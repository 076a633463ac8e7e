/*
 * Plain record of one stored file: its name, content hash, size and offset.
 */
package unnamed;

public final class FileRecord {
    public long offset;
    public String name;
    public String hash;
    public long size;
}
