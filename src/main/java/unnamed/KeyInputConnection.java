/*
 * Turns soft-keyboard input into game key and character events, sent through MainActivity's static
 * methods with the view's activity. Every method reports success, and committed text is never
 * passed to the base class.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

import net.welrifen.teste.MainActivity;

public final class KeyInputConnection extends BaseInputConnection {
    public final GameInputView view;

    public KeyInputConnection(GameInputView view, GameInputView view2) {
        super(view2, false);
        this.view = view;
    }

    @Override // android.view.inputmethod.BaseInputConnection, android.view.inputmethod.InputConnection
    public final boolean sendKeyEvent(KeyEvent event) {
        // Only KeyEvent.ACTION_DOWN is forwarded; up events are consumed silently.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            MainActivity.handleKey(this.view.activity, event.getKeyCode(), event);
        }
        return true;
    }

    @Override // android.view.inputmethod.BaseInputConnection, android.view.inputmethod.InputConnection
    public final boolean commitText(CharSequence text, int pos) {
        String s = text.toString();
        // Walks by code point, so a character stored as a surrogate pair yields one sendLetter
        // call, not two.
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            MainActivity.sendLetter(this.view.activity, cp);
        }
        return true;
    }

    @Override // android.view.inputmethod.BaseInputConnection, android.view.inputmethod.InputConnection
    public final boolean deleteSurroundingText(int before, int after) {
        // Sends key 8 once for each character before the cursor; the after count is ignored, and
        // zero or a negative count sends nothing.
        for (int i = 0; i < before; i++) {
            MainActivity.sendKey(this.view.activity, 8);
        }
        return true;
    }

    @Override // android.view.inputmethod.BaseInputConnection, android.view.inputmethod.InputConnection
    public final boolean performEditorAction(int action) {
        // Every editor action, whatever its id, sends key 13.
        MainActivity.sendKey(this.view.activity, 13);
        return true;
    }
}
