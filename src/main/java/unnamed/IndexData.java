/*
 * A parsed base index: its raw bytes, its packs, its files keyed by lowercased path and its
 * "leve" (light APK) flag.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class IndexData {
    public boolean light;
    public byte[] data;
    public ArrayList packs;
    public LinkedHashMap index;
}
