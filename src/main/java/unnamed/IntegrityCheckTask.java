/*
 * Runs GameUpdater.runUpdate with the full, quick and strict flags, then clears the updater's
 * downloading flag whether the run returns or throws.
 */
package unnamed;

import android.util.Log;

public final class IntegrityCheckTask implements Runnable {
	public final GameUpdater target;
	public final boolean fullCheck;
	public final boolean quickCheck;
	public final boolean strict;

	public IntegrityCheckTask(GameUpdater target, boolean fullCheck, boolean quickCheck, boolean strict) {
		this.target = target;
		this.fullCheck = fullCheck;
		this.quickCheck = quickCheck;
		this.strict = strict;
	}

	@Override
	public final void run() {
		GameUpdater updater = this.target;
		boolean full = this.fullCheck;
		boolean quick = this.quickCheck;
		boolean strict = this.strict;
		Throwable ex;
		try {
			updater.runUpdate(full, quick, strict);
		} catch(Throwable caught) {
			ex = caught;
			try {
				Log.e("jogo-launcher", "conferencia: " + ex, ex);
				updater.postStatus(8, Localizer.translate("Algo deu errado ao conferir os arquivos. Toque para tentar de novo."), null, -1, 0L);
			} finally {
				updater.downloading = false;
			}
			return;
		}
		updater.downloading = false;
	}
}
