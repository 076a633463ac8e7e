/*
 * Mutable carrier for one response as raw bytes, parsed JSON and whether it came from cache.
 */
package unnamed;

import org.json.JSONObject;

public final class ResponseHolder {
    public boolean fromCache;
    public byte[] bytes;
    public JSONObject json;

    public ResponseHolder() {
    }
}
