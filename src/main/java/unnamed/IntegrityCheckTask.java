/*
 * Runs GameUpdater.runUpdate with the deep, confirmed and ask-on-mobile-data flags, then clears the
 * updater's downloading flag whether the run returns or throws.
 */
package unnamed;

import android.util.Log;

public final class IntegrityCheckTask implements Runnable {
	public final GameUpdater target;
	public final boolean deep;
	public final boolean confirmed;
	public final boolean askMobileData;

	public IntegrityCheckTask(GameUpdater target, boolean deep, boolean confirmed, boolean askMobileData) {
		this.target = target;
		this.deep = deep;
		this.confirmed = confirmed;
		this.askMobileData = askMobileData;
	}

	@Override
	public final void run() {
		GameUpdater updater = this.target;
		try {
			updater.runUpdate(deep, confirmed, askMobileData);
		} catch(Throwable ex) {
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
