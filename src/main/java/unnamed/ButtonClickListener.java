/*
 * Click listener whose mode picks the action on the stored object. Mode 0 hides MainActivity's
 * keyboard, mode 1 sends Enter through MainActivity, and any other value dismisses the object as a
 * Dialog.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import net.welrifen.teste.MainActivity;

public final class ButtonClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Must be a MainActivity for modes 0 and 1 and a Dialog otherwise, or the cast throws.
     */
    public final Object target;

    public ButtonClickListener(Object obj, int mode) {
        this.mode = mode;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        if (mode == 0) {
            MainActivity.hideKeyboard((MainActivity) target);
        } else if (mode != 1) {
            Dialog dialog = (Dialog) target;
            dialog.dismiss();
        } else {
            MainActivity.sendActionKey((MainActivity) target);
        }
    }
}
