/*
 * Click listener that dismisses the dialog held in slot 0 of a shared one-element array, and both
 * modes do the same. The array lets the listener exist before the dialog, which must be stored in
 * slot 0 before any click.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

public final class DialogDismisser implements View.OnClickListener {
    public final int mode;
    public final Dialog[] dialogs;

    public DialogDismisser(Dialog[] dialogArr, int mode) {
        this.mode = mode;
        this.dialogs = dialogArr;
    }

    @Override
    public final void onClick(View view) {
        if (this.mode != 0) {
            this.dialogs[0].dismiss();
            return;
        }
        this.dialogs[0].dismiss();
    }
}
