/*
 * Receives a long progress value each time the caller reports progress.
 */
package unnamed;

public interface ProgressCallback {
    void onProgress(long progress);
}
