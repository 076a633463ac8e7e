/*
 * Runs one of three jobs chosen by mode. Modes 0 and 1 save value as the language index in a
 * registry file: mode 0 builds the RegistryFile from a directory, and mode 1 is given one
 * directly. Any other mode treats value as the game's frame limit and asks the window and surface
 * for a matching display refresh rate. Errors from the save and display calls are logged and not
 * rethrown.
 */
package unnamed;

import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;

import net.welrifen.teste.MainActivity;

public final class MultiTask implements Runnable {
	public final int mode;
	public final Object target;
	public final int value;

	/**
	 * Arguments come in the order target, value, mode. The target's type must match the branch
	 * that mode selects, or the cast in run throws ClassCastException.
	 */
	public MultiTask(Object target, int value, int mode) {
		this.mode = mode;
		this.target = target;
		this.value = value;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0:
			File file = (File) target;
			try {
				Localizer.saveLanguage(new RegistryFile(file), value);
			} catch(Exception ex) {
				Log.w("jogo-launcher", "registro.ini (idioma): " + ex);
			}
			break;
		case 1:
			RegistryFile registry = (RegistryFile) target;
			try {
				Localizer.saveLanguage(registry, value);
			} catch(Exception ex) {
				Log.w("jogo-launcher", "registro.ini (idioma): " + ex);
			}
			break;
		default:
			// Refresh-rate branch. Value 0 means no limit and values above 60 make a request.
			// Values 1 to 60 leave best at 0, so no mode is requested. Negative values are only
			// logged as 33/60.
			MainActivity activity = (MainActivity) target;
			try {
				Display display = activity.getWindowManager().getDefaultDisplay();
				Display.Mode currentMode = display.getMode();
				float wanted = 0f;
				int best = 0;
				// 0 = sem limite (ate 1000 Hz); acima de 60 pede ate limite + 1 Hz.
				// O resto fica sem pedido; abaixo de 61 Hz tambem nao pede nada.
				if (value == 0 || value > 60) {
					// The cap allows one extra Hz. For value 90 the cap is 91, so a 90 Hz mode
					// qualifies and 120 Hz is skipped. Value 0 allows anything up to 1000 Hz.
					float cap = (value == 0) ? 1000f : (value + 1.0F);
					for (Display.Mode m : display.getSupportedModes()) {
						// Only modes with the current physical resolution, in either orientation,
						// are candidates, so the request never changes the resolution.
						if (m.getPhysicalWidth() == currentMode.getPhysicalWidth()
								&& m.getPhysicalHeight() == currentMode.getPhysicalHeight()
								|| m.getPhysicalWidth() == currentMode.getPhysicalHeight()
										&& m.getPhysicalHeight() == currentMode.getPhysicalWidth()) {
							float r = m.getRefreshRate();
							if (r > cap) continue;
							if (r > wanted) { wanted = r; best = m.getModeId(); }
						}
					}
					// A best candidate of 60 Hz or less is dropped. Id 0 then means no preferred
					// mode.
					if (wanted < 61f) { wanted = 0f; best = 0; }
				}
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				// Attributes are reapplied only when the id changes. A best of 0 clears an earlier
				// preference.
				if (lp.preferredDisplayModeId != best) {
					lp.preferredDisplayModeId = best;
					activity.getWindow().setAttributes(lp);
				}
				// Android 11+: pede a mesma taxa tambem no Surface do jogo.
				if (Build.VERSION.SDK_INT >= 30 && activity.glView != null) {
					Surface surf = activity.glView.getHolder().getSurface();
					if (surf != null && surf.isValid()) {
						// On API 31 and up a compat helper sets the rate, and on API 30 another
						// helper does. A wanted of 0 is passed through when nothing was picked.
						if (Build.VERSION.SDK_INT >= 31)
							SurfaceCompat.setFrameRateCompat(surf, wanted);
						else
							WindowCompat.setSurfaceFrameRate(surf, wanted);
					}
				}
				Log.i("jogo", "fps: limite do jogo "
						+ (value < 0 ? "33/60" : (value == 0 ? "sem limite" : String.valueOf(value)))
						+ " -> tela " + (best == 0 ? "sem pedido (como sempre)" : (wanted + " Hz (modo " + best + ")"))
						+ "; agora " + display.getRefreshRate() + " Hz");
			} catch(Throwable ex) {
				Log.w("jogo", "fps: nao deu para pedir a taxa da tela: " + ex);
			}
			break;
		}
	}
}
