/*
 * Plain holder of index state: raw bytes, an entry list, a keyed map and a dirty flag.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class IndexData {
    public boolean dirty;
    public byte[] data;
    public ArrayList entries;
    public LinkedHashMap index;
}
