/*
 * URL filter accepting only what HostWhitelist.isOwnHostUrl accepts.
 */
package unnamed;

import java.net.URL;

public final class AllowlistUrlFilter implements UrlFilter {
    @Override
    public final boolean isAllowed(URL url) {
        return HostWhitelist.isOwnHostUrl(url);
    }
}
