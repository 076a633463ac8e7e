package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Adds downloaded byte counts to a shared counter and posts at most about one status update every
 * 200 ms to GameUpdater. The update carries status 2, a text naming the new version, formatted
 * progress and a percentage. The counter and the one-element timestamp array are shared with the object
 * that created this listener.
 */
public final class DownloadProgressListener implements ProgressCallback {
    public final GameUpdater notifier;
    public final AtomicLong downloadedBytes;
    public final long[] lastReportMillis; // [0] = instante do ultimo relatorio
    public final DownloadInfo version;
    public final long baseBytes;
    public final long baseTime;

    public DownloadProgressListener(GameUpdater notifier, AtomicLong downloadedBytes, long[] lastReportMillis,
                             DownloadInfo version, long baseBytes, long baseTime) {
        this.notifier = notifier;
        this.downloadedBytes = downloadedBytes;
        this.lastReportMillis = lastReportMillis;
        this.version = version;
        this.baseBytes = baseBytes;
        this.baseTime = baseTime;
    }

    @Override
    public void onProgress(long bytes) {
        // addAndGet keeps the total correct when several threads report chunks.
        long done = downloadedBytes.addAndGet(bytes);
        long now = System.currentTimeMillis();
        // relata no maximo a cada 200 ms
        if (now - lastReportMillis[0] > 200L) {
            lastReportMillis[0] = now;
            String statusText = Localizer.translate("Baixando a versão nova do app (") + version.name + ")";
            // Passes the bytes and time counted since baseBytes and baseTime along with the
            // overall totals.
            String details = GameUpdater.formatProgress(done, version.size,
                    done - baseBytes, now - baseTime);
            // For 5,000,000 bytes done of 20,000,000, the result is 25. Math.max keeps a size of 0
            // from dividing by zero.
            int pct = (int) (done * 100L / Math.max(1L, version.size));
            notifier.postStatus(2, statusText, details, pct, 0L);
        }
    }
}
