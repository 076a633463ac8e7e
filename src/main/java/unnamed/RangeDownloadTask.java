/*
 * Downloads one byte range through DownloadUtils.fetchRange, which passes finished files to a
 * FileResultHandler that records them in the output map. Bytes already in the range's temp file
 * count as progress first. Up to three attempts are made, with waits of 1, 3 and 9 seconds. An
 * integrity failure is retried, while a 404 stops at once. Returns null on success, otherwise a
 * translated message chosen from the last failure.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

public final class RangeDownloadTask implements Callable {
    public final GameUpdater downloader;
    public final Range range;
    public final HashMap partsByKey;
    public final ProgressCounter progress;
    public final HashMap state;
    public final long[] clock;

    public RangeDownloadTask(GameUpdater gameUpdater, Range range, HashMap partsByKey, ProgressCounter progressCounter, HashMap state, long[] clock) {
        this.downloader = gameUpdater;
        this.range = range;
        this.partsByKey = partsByKey;
        this.progress = progressCounter;
        this.state = state;
        this.clock = clock;
    }

    @Override
    public final Object call() {
        File tmpDir = this.downloader.tmpDir;
        File tempRangeFile = DownloadUtils.tempRangeFile(tmpDir, this.range);
        long start = this.range.start;
        long end = this.range.end;
        // The resumed amount is capped at the range length, end - start. For example, a 5000-byte
        // temp file for range 1000-4000 counts as 3000.
        long resumed = tempRangeFile.isFile() ? Math.min(tempRangeFile.length(), end - start) : 0;
        if (resumed > 0) {
            this.progress.onProgress(resumed);
        }
        // One handler serves all attempts and writes into the shared maps, so files finished by
        // any attempt are recorded in the same place.
        FileResultHandler fileResultHandler = new FileResultHandler(this.downloader, this.partsByKey, this.state, this.clock);
        Exception exc = null;
        for (int i = 0; i < 3; i++) {
            try {
                DownloadUtils.fetchRange(this.range, new UrlAllowlistFilter(this.downloader.host), tmpDir, this.progress, fileResultHandler);
                return null;
            } catch (IntegrityException e) {
                exc = e;
                Log.w("welrifen-launcher", e.getMessage() + " (tentativa " + (i + 1) + "): a faixa sera baixada de novo");
            } catch (Exception e) {
                exc = e;
                Log.w("welrifen-launcher", "faixa " + this.range.packageHash.substring(0, 8) + " " + start + "-" + end + " (tentativa " + (i + 1) + "): " + exc);
                if ((exc instanceof ErrorCodeException) && ((ErrorCodeException) exc).code == 404) {
                    break;
                }
            }
            // After the third failure the 9 s wait still runs before the loop ends.
            long delay = i == 0 ? 1000 : i == 1 ? 3000 : 9000;
            try {
                Thread.sleep(delay);
            } catch (InterruptedException interrupted) {
                return Localizer.translate("Interrompido.");
            }
        }
        // Only the last exception decides the message: an integrity failure first, then no
        // connection for non-HTTP errors or codes of 0 or below, otherwise the server message.
        if (exc instanceof IntegrityException) {
            return Localizer.translate("Um arquivo do jogo veio errado; vamos baixar de novo. Toque em TENTAR DE NOVO.");
        }
        return (!(exc instanceof ErrorCodeException) || ((ErrorCodeException) exc).code <= 0) ? Localizer.translate("Sem internet. O download continua de onde parou: toque para tentar de novo.") : Localizer.translate("O servidor de download não entregou o jogo. Toque para tentar de novo.");
    }
}
