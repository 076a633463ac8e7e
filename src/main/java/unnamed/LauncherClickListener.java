/*
 * Click handler for the launcher screen. Each instance is bound to one action number, and onClick
 * dispatches on it to open a page, start an APK download, drive the main button, or open the
 * settings dialog. The main button (action 5) acts on the last StatusInfo stored in
 * launcher.statusInfo. It does nothing until a status has been posted or while updater.downloading is
 * set.
 */
package unnamed;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import net.welrifen.teste.LauncherActivity;
import net.welrifen.teste.MainActivity;

public final class LauncherClickListener implements View.OnClickListener {
	public final int action;
	public final LauncherActivity launcher;

	public LauncherClickListener(LauncherActivity launcher, int action) {
		this.action = action;
		this.launcher = launcher;
	}

	@Override
	public final void onClick(View ignored) {
		// Actions 0, 1 and any unknown number open fixed pages. Actions 2 and 3 open the links
		// carried by the launcher's feed.
		switch (this.action) {
		case 0:
			launcher.openUrl("https://jogo.example/register.php");
			break;
		case 1:
			launcher.openUrl("https://jogo.example/");
			break;
		case 2:
			launcher.openUrl(launcher.feed.discordLink);
			break;
		case 3:
			launcher.openUrl(launcher.feed.whatsappLink);
			break;
		case 4:
			// Setting retryApkDownload first makes a later tap in the retry state (case 7) restart
			// the APK download rather than rerun the update check.
			launcher.retryApkDownload = true;
			launcher.updater.startPackageUpdate();
			break;
		case 5:
			StatusInfo statusInfo = launcher.statusInfo;
			if (statusInfo != null && !launcher.updater.downloading) {
				// These case numbers are the same ones LauncherTask uses to label the button, for
				// example case 2 is BAIXAR, 6 is INSTALAR and 3 or 4 is JOGAR. Both switches must
				// change together.
				switch (IndexMath.decrementNonZero(statusInfo.status)) {
				case 2:
					launcher.checkForUpdates(false, true);
					break;
				case 5:
					DownloadInfo updateInfo = launcher.updater.pendingApp;
					// Without a pending app version there is nothing to download, so the button
					// opens the site. This matches its ABRIR O SITE label.
					if (updateInfo != null && updateInfo.asset != null) {
						launcher.retryApkDownload = true;
						launcher.updater.startPackageUpdate();
					} else {
						launcher.openUrl("https://jogo.example/");
					}
					break;
				case 7:
					// A failed APK download is retried directly. Any other failure reruns the
					// update check.
					if (launcher.retryApkDownload) {
						launcher.updater.startPackageUpdate();
					} else {
						launcher.checkForUpdates(false, false);
					}
					break;
				case 6:
					File pendingFile = launcher.updater.pendingFile;
					if (pendingFile != null && pendingFile.isFile()) {
						// Without permission to request package installs, an explanatory dialog
						// with a Permitir action is shown instead of the installer intent.
						if (!launcher.getPackageManager().canRequestPackageInstalls()) {
							launcher.showInfoDialog(Localizer.translate("Atualizar o app"), Localizer.translate("Para atualizar, permita que o WelriFen instale atualizações. Depois volte aqui e toque em INSTALAR."), Localizer.translate("Permitir"), new ActionRunnable(launcher, 0));
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// The APK is passed as a content URI under the apk authority, keyed by
							// the file's name, so the installer reads it through the provider and
							// not by path.
							intent.setDataAndType(new Uri.Builder().scheme("content").authority("net.welrifen.teste.apk").appendPath(pendingFile.getName()).build(), "application/vnd.android.package-archive");
							// FLAG_GRANT_READ_URI_PERMISSION lets the installer read that URI.
							// NEW_TASK starts it as its own task.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								Log.i("jogo-launcher", "abrindo o instalador: " + pendingFile.getName());
								launcher.startActivity(intent);
							} catch(Throwable ex) {
								Log.w("jogo-launcher", "instalador: " + ex);
							}
						}
					} else {
						// If the downloaded file is gone, a fresh check runs instead of the
						// install.
						launcher.checkForUpdates(false, false);
					}
					break;
				case 3:
				case 4:
					// Play requires the signature check to pass. On failure a dialog with Close
					// and open-site buttons is shown, with a dismiss listener bound to the
					// launcher, and the game is not started.
					if (!DownloadUtils.verifySignature(launcher)) {
						TextView warning = launcher.createTextView(14.4F, false, 0xFFF0EBE6);
						warning.setText(Localizer.translate("Este aplicativo não é o oficial do WelriFen. Baixe o WelriFen pelo site oficial ou pela Play Store."));
						warning.setLineSpacing(DownloadUtils.dpToPx(launcher, 3.0F), 1.0F);
						LinearLayout column = launcher.createDialogLayout();
						// The one-slot array lets the button listeners reach the dialog, which can
						// only be created after the buttons exist.
						Dialog[] holder = new Dialog[1];
						launcher.addWithMargin(column, launcher.createButton(Localizer.translate("Fechar"), false, new DialogDismisser(holder, 0)));
						launcher.addWithMargin(column, launcher.createButton(Localizer.translate("Abrir o site"), true, new DialogActions(launcher, holder, 0)));
						holder[0] = launcher.createDialog(Localizer.translate("App não oficial"), warning, column, 470.0F);
						holder[0].setOnDismissListener(new FinishOnDismissListener(launcher));
						holder[0].show();
					} else if (!GameUpdater.isCompleteInstall(launcher.getFilesDir())) {
						launcher.checkForUpdates(false, false);
					} else {
						Log.i("jogo-launcher", "JOGAR: pacote completo (" + (launcher.updater.planHash != null ? launcher.updater.planHash.substring(0, 16) : "?") + "), abrindo o jogo");
						try {
							// The current language is written to the registry before the game
							// starts. A write failure is only logged, so play still proceeds.
							Localizer.saveLanguage(new RegistryFile(launcher.getFilesDir()), Localizer.language);
						} catch(Exception ex) {
							Log.w("jogo-launcher", "registro.ini (idioma): " + ex);
						}
						Intent intent = new Intent(launcher, MainActivity.class);
						intent.putExtra("md_do_launcher", true);
						launcher.startActivity(intent);
						launcher.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						launcher.finish();
					}
				}
			}
			break;
		case 6:
			// settingsOpening makes repeated taps start the language scan only once. The scan runs on
			// the executor as LauncherTask kind 1, which posts the settings dialog back to the
			// main handler.
			if (!launcher.settingsOpening) {
				launcher.settingsOpening = true;
				File files = launcher.getFilesDir();
				launcher.executor.execute(new LauncherTask(launcher, files, 1));
			}
			break;
		default:
			launcher.openUrl("https://jogo.example/");
			break;
		}
	}
}
