/*
 * Runs one of three launcher jobs chosen by kind. Kind 0 downloads and verifies an app APK into
 * the cache, reporting through updater.postStatus. Kind 1 checks the files directory for English
 * and Spanish language files and posts the settings dialog to the main handler. Any other kind
 * applies a StatusInfo to the launcher's text, progress bar and buttons, which touches views and
 * so must run on the UI thread.
 */
package unnamed;

import android.os.StatFs;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.welrifen.teste.LauncherActivity;

public final class LauncherTask implements Runnable {
	public final int kind;
	public final Object first;
	public final Object second;

	/**
	 * first and second are cast by kind: (GameUpdater, DownloadInfo) for 0, (LauncherActivity,
	 * File) for 1, and (LauncherActivity, StatusInfo) for any other kind.
	 */
	public LauncherTask(Object first, Object second, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
	}

	@Override
	public final void run() {
		switch (kind) {
		case 0:
			{
				GameUpdater updater = (GameUpdater) first;
				DownloadInfo info = (DownloadInfo) second;
				try {
					try {
						// The APK is stored in cache/apk under its asset name and fetched into a
						// .parte file first, so a half-written download is never taken for the
						// finished one.
						File appDir = new File(updater.context.getCacheDir(), "apk");
						appDir.mkdirs();
						File target = new File(appDir, info.asset);
						File partFile = new File(appDir, info.asset + ".parte");
						// An existing file with the right size and SHA-256 is reused without
						// downloading, but it still goes through validateApk.
						if (target.isFile() && target.length() == info.size && GameUpdater.fileSha256(target).equals(info.checksum)) {
							String problem = updater.validateApk(target, info);
							if (problem != null) {
								Log.w("jogo-launcher", "APK recusado: " + problem);
								// A rejected APK is deleted so the next attempt fetches it again.
								target.delete();
								updater.postStatus(8, Localizer.translate("O app baixado não é o oficial do WelriFen e foi apagado (") + problem + ").", null, -1, 0L);
								return;
							}
							updater.pendingFile = target;
							Log.i("jogo-launcher", "APK " + info.asset + " conferido (sha256, pacote, versao " + info.code + ", certificado)");
							updater.postStatus(7, Localizer.translate("Versão nova do app (") + info.name + Localizer.translate(") pronta. Toque em INSTALAR."), null, 100, 0L);
							return;
						} else {
							long free = new StatFs(updater.context.getCacheDir().getPath()).getAvailableBytes();
							// exige o tamanho do APK mais 200 MB livres
							if (free < info.size + 209715200L) {
								// Shortfall in GB, at least 0.1. For example, a 50 MB APK with 100
								// MB free needs 250 MB, so it is 150 MB short, about 0.146 GB,
								// shown as 0.1 GB.
								double gb = Math.max(0.1, (info.size + 209715200L - free) / 1.073741824E9);
								updater.postStatus(8, Localizer.translate("Pouco espaço: libere ") + String.format(Localizer.currentLocale(), "%.1f GB", gb) + Localizer.translate(" para atualizar o app."), null, -1, 0L);
								return;
							}
							long resume = 0L;
							if (partFile.isFile()) {
								// The progress counter starts at the partial file's length, capped
								// at info.size.
								resume = Math.min(partFile.length(), info.size);
							}
							AtomicLong downloaded = new AtomicLong(resume);
							long t0 = System.currentTimeMillis();
							long b0 = downloaded.get();
							long[] lastTick = new long[] { 0L };
							String baseUrl = GameUpdater.RELEASES_URL + info.asset;
							Exception lastError = null;
							// Up to three attempts. After each failed attempt, including the last,
							// the loop sleeps 1 s, then 3 s, then 9 s.
							for (int tentativa = 0; tentativa < 3; ++tentativa) {
								try {
									UrlAllowlistFilter apkFilter = new UrlAllowlistFilter(updater.host);
									HttpDownloader.downloadToFile(baseUrl, apkFilter, partFile, 0L, info.size, true, new DownloadProgressListener(updater, downloaded, lastTick, info, b0, t0));
									// Only the exact size with a matching SHA-256 ends the loop.
									// Otherwise the part file is deleted and the counter reset, so
									// the next attempt starts from zero.
									if (partFile.length() == info.size && GameUpdater.fileSha256(partFile).equals(info.checksum)) {
										lastError = null;
										break;
									}
									partFile.delete();
									downloaded.set(0L);
									lastError = new IOException("SHA-256 do APK diferente");
								} catch(Exception ex) {
									lastError = ex;
								}
								Thread.sleep(tentativa == 0 ? 1000L : tentativa == 1 ? 3000L : 9000L);
							}
							if (lastError != null) {
								Log.w("jogo-launcher", "APK: " + lastError);
								// The message depends on whether the last error was the hash
								// mismatch, detected by its text.
								String message = lastError.getMessage() != null && lastError.getMessage().contains("SHA-256") ? "O app novo veio errado. Toque para baixar de novo." : "Sem internet para baixar o app novo.";
								updater.postStatus(8, Localizer.translate(message), null, -1, 0L);
								return;
							}
							// Any old target is removed first so the rename can take its name.
							target.delete();
							if (!partFile.renameTo(target)) {
								throw new IOException("rename do APK");
							}
							String problem = updater.validateApk(target, info);
							if (problem != null) {
								Log.w("jogo-launcher", "APK recusado: " + problem);
								target.delete();
								updater.postStatus(8, Localizer.translate("O app baixado não é o oficial do WelriFen e foi apagado (") + problem + ").", null, -1, 0L);
								return;
							}
							updater.pendingFile = target;
							Log.i("jogo-launcher", "APK " + info.asset + " conferido (sha256, pacote, versao " + info.code + ", certificado)");
							updater.postStatus(7, Localizer.translate("Versão nova do app (") + info.name + Localizer.translate(") pronta. Toque em INSTALAR."), null, 100, 0L);
							return;
						}
					} catch(Throwable ex) {
						Log.e("jogo-launcher", "APK: " + ex);
						updater.postStatus(8, Localizer.translate("Não deu para atualizar o app agora. Toque para tentar de novo."), null, -1, 0L);
						return;
					}
				} finally {
					updater.downloading = false;
				}
			}
		case 1:
			{
				LauncherActivity launcher = (LauncherActivity) first;
				File files = (File) second;
				RegistryFile registry = new RegistryFile(files);
				boolean hasEnglish = Localizer.hasLanguageFiles(files, 1);
				boolean hasSpanish = Localizer.hasLanguageFiles(files, 2);
				// The file checks run on the calling thread. The dialog is built later on the main
				// handler.
				launcher.mainHandler.post(new SettingsDialogRunnable(launcher, registry, hasEnglish, hasSpanish));
				return;
			}
		default:
			LauncherActivity launcher = (LauncherActivity) first;
			StatusInfo info = (StatusInfo) second;
			// statusInfo keeps this status so the main button's click handler can act on it.
			launcher.statusInfo = info;
			launcher.updateText.setText(info.message);
			// Status 8 and status 5 get their own text color and bar style (2 and 1). All other
			// statuses use style 0.
			int color = info.status == 8 ? 0xFFF05252 : (info.status == 5 ? 0xFFF5B041 : 0xFFF0EBE6);
			launcher.updateText.setTextColor(color);
			// A percent shows only for statuses 1 and 2 with a non-negative value. For example,
			// status 2 at 37 shows 37%.
			launcher.progressText.setText(info.percent >= 0 && (info.status == 2 || info.status == 1) ? (info.percent + "%") : "");
			boolean active = info.status == 2 || info.status == 1;
			int modeId = info.status == 8 ? 2 : (info.status == 5 ? 1 : 0);
			ProgressBarView bar = launcher.progressBar;
			// An error (status 8) draws a full bar.
			bar.progress = info.status == 8 ? 100 : info.percent;
			bar.animating = active;
			bar.style = modeId;
			bar.invalidate();
			String subtitle = info.subtitle;
			if (subtitle == null) {
				// Without a subtitle in the status, the launcher builds its default info text.
				subtitle = launcher.versionSummary();
			}
			launcher.serverInfoText.setText(subtitle);
			// The secondary button stays hidden unless the play state below finds a pending app
			// update.
			launcher.retryButton.setVisibility(View.GONE);
			switch (IndexMath.decrementNonZero(info.status)) {
			case 0:
				launcher.updatePlayButton("CONFERINDO", false);
				break;
			case 1:
				launcher.updatePlayButton(Localizer.translate("BAIXANDO ") + Math.max(0, info.percent) + "%", false);
				break;
			case 2:
				launcher.updatePlayButton(Localizer.translate("BAIXAR ") + GameUpdater.formatMegabytes(info.size).replace(",0", "") + " MB", true);
				break;
			case 5:
				DownloadInfo appInfo = launcher.updater.pendingApp;
				launcher.updatePlayButton(appInfo == null || appInfo.asset == null ? "ABRIR O SITE" : "ATUALIZAR O APP", true);
				break;
			case 6:
				launcher.updatePlayButton("INSTALAR", true);
				break;
			case 7:
				launcher.updatePlayButton("TENTAR DE NOVO", true);
				break;
			case 3:
			case 4:
				{
					launcher.updatePlayButton("JOGAR", true);
					DownloadInfo pendingApp = launcher.updater.pendingApp;
					// The update offer appears when pendingApp has an asset and is not
					// forced.
					if (pendingApp != null && !pendingApp.forced && pendingApp.asset != null) {
						launcher.retryButton.setText(Localizer.translate("Atualizar o app (") + pendingApp.name + ")");
						launcher.retryButton.setVisibility(View.VISIBLE);
					}
					// novidades so aparecem uma vez por versao instalada
					if (!launcher.changelogChecked) {
						// changelogChecked limits this check to the first play status in this launcher
						// instance. codigo_visto limits it to once per version code.
						launcher.changelogChecked = true;
						int seenCode = launcher.prefs.getInt("codigo_visto", 0);
						if (launcher.versionCode > seenCode) {
							launcher.prefs.edit().putInt("codigo_visto", launcher.versionCode).apply();
							File cache = launcher.getCacheDir();
							File appDir = new File(cache, "apk");
							// After a version change, a SettingsWriter of kind 1 for the apk cache
							// directory is queued on the executor.
							launcher.executor.execute(new SettingsWriter(appDir, 1));
							ArrayList log = launcher.updater.changelog;
							// A seenCode of 0 means nothing was recorded before, so no changelog
							// is shown. For example, seen 12 and versionCode 13 shows the notes
							// once and stores 13.
							if (seenCode != 0 && log != null && !log.isEmpty()) {
								StringBuilder text = new StringBuilder();
								for (Object noteObj : log) {
									String note = (String) noteObj;
									text.append("•  ").append(note).append('\n');
								}
								launcher.showInfoDialog(Localizer.translate("Novidades da versão ") + launcher.versionName, text.toString().trim(), null, null);
							}
						}
					}
					break;
				}
			}
			return;
		}
	}
}
