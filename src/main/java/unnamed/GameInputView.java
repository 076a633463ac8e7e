/*
 * Focusable view that reports itself as a text editor so the soft keyboard attaches, hands
 * keyboard input to KeyInputConnection, and routes hardware key presses to
 * MainActivity.handleKey.
 */
package unnamed;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import net.welrifen.teste.MainActivity;

public final class GameInputView extends View {
    public final MainActivity activity;

    public GameInputView(MainActivity activity, MainActivity context) {
        super(context);
        this.activity = activity;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public final boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public final InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The input type depends on whether activity.inputMode equals 2.
        outAttrs.inputType = this.activity.inputMode == 2
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_DONE;
        return new KeyInputConnection(this, this);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Runs once: the first key from a device whose id is not -1, while the keyboard state is
        // nonzero, re-lays out the GL view's parent.
        if (!activity.alwaysShowBar && event.getDeviceId() != -1 && activity.inputMode != 0) {
            activity.alwaysShowBar = true;
            if (activity.glView != null && activity.glView.getParent() instanceof View) {
                activity.updateKeyboardLayout((View) activity.glView.getParent());
            }
        }
        // Keys the game does not handle fall through to the default View handling.
        return MainActivity.handleKey(this.activity, keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
