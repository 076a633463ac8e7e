/*
 * Callback for range downloads. When a file inside a pack group is finished, it finds that path's
 * FileEntry in the group's list and records the file through GameUpdater.recordFile.
 */
package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public final class FileResultHandler {
    public final HashMap partsByKey;
    public final HashMap state;
    public final long[] clock;
    public final GameUpdater downloader;

    public FileResultHandler(GameUpdater gameUpdater, HashMap partsByKey, HashMap state, long[] clock) {
        this.partsByKey = partsByKey;
        this.state = state;
        this.clock = clock;
        this.downloader = gameUpdater;
    }

    public final void onFileReady(String path, PackGroup packGroup, File file) {
        // Only the first entry with an equal path is recorded, and a path missing from the list is
        // ignored. The group must be a key in partsByKey.
        for (FileEntry fileEntry : (List<FileEntry>) this.partsByKey.get(packGroup)) {
            if (fileEntry.path.equals(path)) {
                this.downloader.recordFile(this.state, fileEntry, file, this.clock);
                return;
            }
        }
    }
}
