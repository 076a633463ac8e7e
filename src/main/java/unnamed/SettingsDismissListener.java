/*
 * When the settings dialog is dismissed, unregisters it from activity.openDialogs and runs the
 * audio applier once more, so the last switch and bar values are saved however the dialog was closed.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;

import net.welrifen.teste.LauncherActivity;

public final class SettingsDismissListener implements DialogInterface.OnDismissListener {
    public final LauncherActivity activity;
    public final Dialog[] dialogs;
    public final AudioSettingsApplier applier;

    public SettingsDismissListener(LauncherActivity launcherActivity, Dialog[] dialogs, AudioSettingsApplier applier) {
        this.activity = launcherActivity;
        this.dialogs = dialogs;
        this.applier = applier;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.activity.openDialogs.remove(this.dialogs[0]);
        this.applier.run();
    }
}
