/*
 * Applies a keyboard mode and text box base to the current MainActivity. It stores both values,
 * asks the glView's parent to reapply insets and adjust its layout, then shows or hides the soft
 * keyboard on the hidden input field. With no current activity it does nothing.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import net.welrifen.teste.MainActivity;

public final class KeyboardModeUpdater implements Runnable {
	public final float base;
	public final int mode;

	public KeyboardModeUpdater(int mode, float base) {
		this.base = base;
		this.mode = mode;
	}

	@Override
	public final void run() {
		MainActivity current = MainActivity.atual;
		if (current != null) {
			current.textBoxBase = this.base;
			if (current.glView != null && current.glView.getParent() instanceof View) {
				((View)current.glView.getParent()).requestApplyInsets();
			}
			InputMethodManager manager = (InputMethodManager) current.getSystemService(Context.INPUT_METHOD_SERVICE);
			int previous = current.inputMode;
			int mode = this.mode;
			current.inputMode = mode;
			// The physical keyboard state is reset to -1 only on the change from closed (0) to
			// open.
			if (mode != 0 && previous == 0) {
				current.physicalKeyboard = -1;
			}
			Log.i("jogo", "teclado: modo " + mode);
			if (current.glView != null && current.glView.getParent() instanceof View) {
				current.updateKeyboardLayout((View)current.glView.getParent());
			}
			if (mode == 0) {
				// Mode 0 means closed, so the keyboard is hidden using the hidden input's window
				// token.
				manager.hideSoftInputFromWindow(current.hiddenInput.getWindowToken(), 0);
			} else {
				current.hiddenInput.requestFocus();
				// restartInput runs only when the mode actually changes, so repeated calls with
				// the same mode just show the keyboard.
				if (previous != mode) {
					manager.restartInput(current.hiddenInput);
				}
				manager.showSoftInput(current.hiddenInput, 0);
			}
		}
	}
}
