/*
 * Closes the launcher when a dialog it is attached to is dismissed, calling finishAffinity so
 * every activity of this affinity in the task finishes too.
 */
package unnamed;

import android.content.DialogInterface;

import net.welrifen.teste.LauncherActivity;

public final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    public final LauncherActivity activity;

    public FinishOnDismissListener(LauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.activity.finishAffinity();
    }
}
