/*
 * Fetches the server status body from the launcher host, capped at 64 KiB, with 8 s timeouts and
 * two redirects.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class ServerStatusTask implements Callable {
    @Override
    public final Object call() throws IOException {
        return HttpDownloader.fetchBytes("https://launcher.example/server/status.php", new AllowlistUrlFilter(), 65536, true, 8000, 2);
    }
}
