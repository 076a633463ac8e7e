/*
 * Holds host lists for the launcher and decides whether a URL points at one of the launcher's own
 * HTTPS endpoints.
 */
package unnamed;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public final class HostWhitelist {
    /**
     * Set form gives quick membership tests for the listed hostnames.
     */
    public static final HashSet<String> allowedHosts = new HashSet<>(Arrays.asList("launcher.example", "www.launcher.example", "github.com", "release-assets.githubusercontent.com", "objects.githubusercontent.com"));
    public static final String[] externalHosts = {"launcher.example", "www.launcher.example", "discord.gg", "discord.com", "www.discord.com", "chat.whatsapp.com", "wa.me"};

    // Only plain https on the default port to the launcher's own hosts
    public static boolean isOwnHostUrl(URL url) {
        // URLs that carry credentials or an explicit port other than 443 fail; a port of -1 means
        // no port was given. Hosts are lower-cased with Locale.ROOT, so case does not matter.
        if (url.getUserInfo() == null && "https".equals(url.getProtocol())
                && (url.getPort() == -1 || url.getPort() == 443)) {
            String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
            if (host.equals("launcher.example") || host.equals("www.launcher.example")) {
                return true;
            }
        }
        return false;
    }
}
