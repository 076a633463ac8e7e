/*
 * Progress callback shared by the download tasks of one update run. Each chunk's byte count is
 * added both to the run's done count and to its network byte count, and both are then passed with
 * the status text, the run's total and its start time to GameUpdater.reportProgress. The
 * AtomicLongs let several download threads share the counts, and a negative count rolls progress
 * back.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public final class ProgressCounter implements ProgressCallback {
    public final GameUpdater downloader;
    public final AtomicLong done;
    public final AtomicLong transferred;
    public final long[] clock;
    public final String text;
    public final long total;
    public final long startedAt;

    public ProgressCounter(GameUpdater gameUpdater, AtomicLong done, AtomicLong transferred, long[] clock, String text, long total, long startedAt) {
        this.downloader = gameUpdater;
        this.done = done;
        this.transferred = transferred;
        this.clock = clock;
        this.text = text;
        this.total = total;
        this.startedAt = startedAt;
    }

    @Override
    public final void onProgress(long bytes) {
        // The done count comes from this atomic add, but the network count is read afterwards, so
        // bytes added by another thread in between may already be included.
        long doneNow = this.done.addAndGet(bytes);
        this.transferred.addAndGet(bytes);
        this.downloader.reportProgress(this.clock, this.text, doneNow, this.total, this.transferred.get(), this.startedAt);
    }
}
