/*
 * Predicate deciding whether a given URL is accepted.
 */
package unnamed;

import java.net.URL;

public interface UrlFilter {
    boolean isAllowed(URL url);
}
