/*
 * One piece of a pack: the bytes at offset..offset+length, with their SHA-256, and every game path
 * that receives them.
 */
package unnamed;

import java.util.ArrayList;

public final class PackGroup {
    public final String checksum;
    public final long offset;
    public final long length;
    public final ArrayList<String> paths = new ArrayList<>();

    public PackGroup(String checksum, long offset, long length) {
        this.checksum = checksum;
        this.offset = offset;
        this.length = length;
    }
}
