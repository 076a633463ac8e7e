/*
 * Fetches one launcher endpoint chosen by kind and returns the raw body. Kinds 0 and 1 append the
 * argument string to the URL and allow only the launcher's hosts. Any other kind takes a
 * HostWhitelist argument for its filter. Each request caps the body size, waits 8 s and follows
 * two redirects.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class RemoteFetchTask implements Callable {
    public final int kind;
    public final Object argument;

    public RemoteFetchTask(Object argument, int kind) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public final Object call() throws IOException {
        switch (this.kind) {
            case 0:
                return HttpDownloader.fetchBytes("https://launcher.example/api/news/list.php" + ((String) this.argument), new AllowlistUrlFilter(), 1048576, true, 8000, 2);
            case 1:
                return HttpDownloader.fetchBytes("https://launcher.example/api/events.php" + ((String) this.argument), new AllowlistUrlFilter(), 262144, true, 8000, 2);
            default:
                return HttpDownloader.fetchBytes("https://launcher.example/api/server/links.php", new UrlAllowlistFilter((HostWhitelist) this.argument), 8192, true, 8000, 2);
        }
    }
}
