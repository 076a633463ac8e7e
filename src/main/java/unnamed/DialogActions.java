/*
 * Click listener for a launcher dialog button. Mode 0 opens the site in the launcher and then
 * closes the dialog. Any other mode closes the dialog and starts an update check, unless the
 * updater is already downloading.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import net.welrifen.teste.LauncherActivity;

public final class DialogActions implements View.OnClickListener {
    public final int mode;
    public final LauncherActivity activity;
    public final Dialog[] dialogs;

    public DialogActions(LauncherActivity launcherActivity, Dialog[] dialogArr, int mode) {
        this.mode = mode;
        this.activity = launcherActivity;
        this.dialogs = dialogArr;
    }

    @Override
    public final void onClick(View view) {
        if (this.mode != 0) {
            this.dialogs[0].dismiss();
            // The check, with flags true and false, runs only when no download is in progress.
            if (!this.activity.updater.downloading) {
                this.activity.checkForUpdates(true, false);
            }
            return;
        }
        this.activity.openUrl("https://site.example/");
        this.dialogs[0].dismiss();
    }
}
