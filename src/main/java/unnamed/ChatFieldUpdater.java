/*
 * Reconfigures the current MainActivity's text-entry bar for one kind of input. It sets the header
 * title, hint and starting text, stores the IME action code, and relabels the OK button. When
 * there is no activity or bottom bar it does nothing.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import net.welrifen.teste.MainActivity;

public final class ChatFieldUpdater implements Runnable {
	public final int index;
	public final String text;
	public final int state;

	public ChatFieldUpdater(int index, String text, int state) {
		this.index = index;
		this.text = text;
		this.state = state;
	}

	@Override
	public final void run() {
		MainActivity current = MainActivity.atual;
		if (current != null && current.bottomBar != null) {
			String[] titles = new String[] { Localizer.translate("Texto"), Localizer.translate("Conta"), Localizer.translate("Senha"), Localizer.translate("Nome"), "Chat" };
			String[] hints = new String[] { "", Localizer.translate("sua conta"), Localizer.translate("sua senha"), Localizer.translate("nome do personagem"), Localizer.translate("sua mensagem") };
			// An index outside 0..4 falls back to 0, the plain text field. The titles and hints
			// arrays are read with this index.
			int which = index >= 0 && index < 5 ? index : 0;
			current.headerText.setText(titles[which]);
			current.inputText.setHint(hints[which]);
			TextView input = current.inputText;
			String initial = text != null ? text : "";
			input.setText(initial);
			int ime = state;
			current.enterKeyCode = ime;
			// updateKeyboardLayout runs only when the field kind changes and glView has a View
			// parent.
			if (current.keyboardMode != which) {
				current.keyboardMode = which;
				if (current.glView != null && current.glView.getParent() instanceof View) {
					current.updateKeyboardLayout((View)current.glView.getParent());
				}
			}
			String label;
			// State 9 overrides the field kind with a Next label. Otherwise the password field (2)
			// shows Enter, chat (4) shows Send, and the rest show OK.
			if (ime == 9) {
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
