/*
 * Progress callback for one file. Each chunk's byte count is added both to that file's counter and
 * to a shared total, and both are then passed with the fixed sizes to GameUpdater.reportProgress.
 * The AtomicLongs let several download threads share the total, and a negative count rolls
 * progress back.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public final class ProgressCounter implements ProgressCallback {
    public final GameUpdater downloader;
    public final AtomicLong doneBytes;
    public final AtomicLong totalDone;
    public final long[] pieceSizes;
    public final String fileName;
    public final long size;
    public final long total;

    public ProgressCounter(GameUpdater gameUpdater, AtomicLong fileDone, AtomicLong allDone, long[] sizes, String name, long fileSize, long totalSize) {
        this.downloader = gameUpdater;
        this.doneBytes = fileDone;
        this.totalDone = allDone;
        this.pieceSizes = sizes;
        this.fileName = name;
        this.size = fileSize;
        this.total = totalSize;
    }

    @Override
    public final void onProgress(long bytes) {
        GameUpdater gameUpdater = this.downloader;
        // The file count comes from this atomic add, but the total is read afterwards, so bytes
        // added by another thread in between may already be included.
        long addAndGet = this.doneBytes.addAndGet(bytes);
        this.totalDone.addAndGet(bytes);
        gameUpdater.reportProgress(this.pieceSizes, this.fileName, addAndGet, this.size, this.totalDone.get(), this.total);
    }
}
