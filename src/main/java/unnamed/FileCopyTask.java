/*
 * Downloads one piece of content that one or more game paths share, verifies it, and places a copy
 * at each path. All paths are resolved first, and one path outside the game folder rejects the
 * whole group. The download goes into a resumable part file named after the hash and is checked by
 * length and SHA-256. Only then is it copied to each extra path and moved to the first, with each
 * file recorded in the shared state map. Returns null on success, otherwise a translated message
 * for the user.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public final class FileCopyTask implements Callable {
    public final GameUpdater downloader;
    /**
     * FileEntry items sharing one hash. The entry at index 0 supplies the URL, size and hash for
     * all of them.
     */
    public final List jobs;
    public final ProgressCounter progress;
    public final HashMap state;
    public final long[] clock;

    public FileCopyTask(GameUpdater gameUpdater, List jobs, ProgressCounter progressCounter, HashMap state, long[] clock) {
        this.downloader = gameUpdater;
        this.jobs = jobs;
        this.progress = progressCounter;
        this.state = state;
        this.clock = clock;
    }

    @Override
    public final Object call() {
        File tmpDir = this.downloader.tmpDir;
        FileEntry fileEntry = (FileEntry) this.jobs.get(0);
        ArrayList targets = new ArrayList();
        // Every path is checked before any download, so a rejected path leaves nothing written.
        for (FileEntry entry : (List<FileEntry>) this.jobs) {
            File resolved = this.downloader.resolveInFilesDir(entry.path);
            if (resolved == null) {
                Log.w("welrifen-launcher", "caminho fora da pasta do jogo: " + entry.path);
                return Localizer.translate("Um arquivo da atualização foi recusado. Toque para tentar de novo.");
            }
            targets.add(resolved);
        }
        File partFile = new File(tmpDir, fileEntry.hash + ".parte");
        long resumed;
        if (partFile.isFile()) {
            // Bytes already on disk count as progress up front. They are capped at the expected
            // size, so an oversized part file cannot push progress past it.
            resumed = Math.min(partFile.length(), fileEntry.size);
        } else {
            resumed = 0;
        }
        if (resumed > 0) {
            this.progress.onProgress(resumed);
        }
        Exception exc = null;
        int i = 0;
        // At most three attempts, with a wait of 1, 3 or 9 seconds after each failed one. A 404
        // ends the loop at once, without a wait.
        while (i < 3) {
            try {
                HttpDownloader.downloadToFile(fileEntry.url, new UrlAllowlistFilter(this.downloader.host), partFile, 0, fileEntry.size, true, this.progress);
                if (partFile.length() == fileEntry.size && GameUpdater.fileSha256(partFile).equals(fileEntry.hash)) {
                    // Every further path with the same content gets its own copy before the part file is moved
                    for (int copy = 1; copy < this.jobs.size(); copy++) {
                        // Each copy is written under tmpDir first and then moved to its target.
                        File copyFile = new File(tmpDir, fileEntry.hash + "-" + copy + ".copia");
                        DownloadUtils.copyFile(partFile, copyFile);
                        DownloadUtils.moveFile(copyFile, (File) targets.get(copy));
                        this.downloader.recordFile(this.state, (FileEntry) this.jobs.get(copy), (File) targets.get(copy), this.clock);
                    }
                    // The part file itself becomes the first path. It is moved only after the
                    // copies that read from it are done.
                    DownloadUtils.moveFile(partFile, (File) targets.get(0));
                    this.downloader.recordFile(this.state, fileEntry, (File) targets.get(0), this.clock);
                    StringBuilder sb = new StringBuilder();
                    sb.append("baixado ");
                    sb.append(fileEntry.path);
                    sb.append(this.jobs.size() > 1 ? " (+" + (this.jobs.size() - 1) + " caminhos com o mesmo conteudo)" : "");
                    sb.append(" (");
                    sb.append(fileEntry.size);
                    sb.append(" bytes, sha256 ");
                    sb.append(fileEntry.hash.substring(0, 16));
                    sb.append(", ");
                    sb.append(fileEntry.kind);
                    sb.append(")");
                    Log.i("welrifen-launcher", sb.toString());
                    return null;
                }
                Log.w("welrifen-launcher", "SHA-256 diferente em " + fileEntry.path + " (tentativa " + (i + 1) + "): recusado, nada trocado");
                // A mismatch deletes the part file and subtracts its length from progress, so the
                // next attempt starts from zero without counting those bytes twice.
                long length = partFile.length();
                partFile.delete();
                this.progress.onProgress(-length);
                // The "sha" message marks this failure for the choice of message after the loop.
                exc = new IOException("sha");
            } catch (Exception e) {
                exc = e;
                Log.w("welrifen-launcher", "falhou " + fileEntry.path + " (tentativa " + (i + 1) + "): " + exc);
                if ((exc instanceof ErrorCodeException) && ((ErrorCodeException) exc).code == 404) {
                    break;
                }
            }
            // Delay by attempt index: 0 gives 1000 ms, 1 gives 3000 ms and 2 gives 9000 ms. The
            // last wait still runs after the third failure, before the loop ends.
            long delay = i == 0 ? 1000 : i == 1 ? 3000 : 9000;
            try {
                Thread.sleep(delay);
                i++;
            } catch (InterruptedException interrupted) {
                return Localizer.translate("Interrompido.");
            }
        }
        // The exception is overwritten on each attempt, so only the last failure decides the
        // message, and a checksum failure is tested first.
        if (exc != null && "sha".equals(exc.getMessage())) {
            return Localizer.translate("Um arquivo veio errado; vamos baixar de novo. Toque em TENTAR DE NOVO.");
        }
        // Any exception that is not an ErrorCodeException, or one with a code of 0 or below, is
        // reported as no connection. A positive code gives the server message.
        if (!(exc instanceof ErrorCodeException) || ((ErrorCodeException) exc).code <= 0) {
            return Localizer.translate("Sem internet. Toque para tentar de novo.");
        }
        return Localizer.translate("O servidor de atualização não entregou um arquivo. Toque para tentar de novo.");
    }
}
