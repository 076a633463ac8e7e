package unnamed;

import java.net.URL;
import java.util.Locale;

/**
 * Accepts only https URLs with no user info, on the default port or 443, whose lower-cased host is
 * in HostWhitelist.allowedHosts. For github.com, the path must also sit under the release-download
 * prefix of one repository. The source field is stored but is not read by isAllowed.
 */
public final class UrlAllowlistFilter implements UrlFilter {
    public final Object source;

    public UrlAllowlistFilter(Object source) {
        this.source = source;
    }

    /** So https na porta padrao, sem credenciais, para hosts permitidos; no github so releases. */
    @Override
    public boolean isAllowed(URL url) {
        if (url.getUserInfo() == null) {
            // getPort returns -1 when the URL names no port, so both it and an explicit 443 pass.
            // A URL on port 8443 is refused.
            if ("https".equals(url.getProtocol())
                    && (url.getPort() == -1 || url.getPort() == 443)) {
                String host = url.getHost();
                String path = "";
                String lowerHost = host == null ? "" : host.toLowerCase(Locale.ROOT);
                // The host is compared in lower case, so mixed-case hosts still match the
                // allowlist.
                if (HostWhitelist.allowedHosts.contains(lowerHost)) {
                    if (lowerHost.equals("github.com")) {
                        if (url.getPath() != null) {
                            path = url.getPath();
                        }
                        // URL.getPath does not decode escapes. Refusing "%" keeps encoded dots or
                        // slashes from slipping past the "..", "//" and prefix checks.
                        if (!path.startsWith("/example-user/welrifen-client/releases/download/") || path.contains("..")
                                || path.contains("%") || path.contains("//")) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
