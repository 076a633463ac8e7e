/*
 * Reconfigures the current MainActivity's text-entry bar for one kind of input. It sets the header
 * title, hint and starting text, stores the key code the action key sends, and relabels the OK
 * button. When there is no activity or bottom bar it does nothing.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import net.welrifen.teste.MainActivity;

public final class ChatFieldUpdater implements Runnable {
	public final int kind;
	public final String text;
	public final int enterKey;

	public ChatFieldUpdater(int kind, String text, int enterKey) {
		this.kind = kind;
		this.text = text;
		this.enterKey = enterKey;
	}

	@Override
	public final void run() {
		MainActivity current = MainActivity.atual;
		if (current != null && current.bottomBar != null) {
			String[] titles = new String[] { Localizer.translate("Texto"), Localizer.translate("Conta"), Localizer.translate("Senha"), Localizer.translate("Nome"), "Chat" };
			String[] hints = new String[] { "", Localizer.translate("sua conta"), Localizer.translate("sua senha"), Localizer.translate("nome do personagem"), Localizer.translate("sua mensagem") };
			// A kind outside 0..4 falls back to 0, the plain text field. The titles and hints
			// arrays are read with this kind.
			int which = kind >= 0 && kind < 5 ? kind : 0;
			current.headerText.setText(titles[which]);
			current.inputText.setHint(hints[which]);
			TextView input = current.inputText;
			String initial = text != null ? text : "";
			input.setText(initial);
			current.enterKeyCode = enterKey;
			// updateKeyboardLayout runs only when the field kind changes and glView has a View
			// parent.
			if (current.keyboardMode != which) {
				current.keyboardMode = which;
				if (current.glView != null && current.glView.getParent() instanceof View) {
					current.updateKeyboardLayout((View)current.glView.getParent());
				}
			}
			String label;
			// Key 9 overrides the field kind with a Next label. Otherwise the password field (2)
			// shows Enter, chat (4) shows Send, and the rest show OK.
			if (enterKey == 9) {
				label = Localizer.translate("Próximo");
			} else if (which == 2) {
				label = Localizer.translate("Entrar");
			} else if (which == 4) {
				label = Localizer.translate("Enviar");
			} else {
				label = "OK";
			}
			current.okButton.setText(label);
		}
	}
}
