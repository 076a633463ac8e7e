/*
 * Click handler for one language button in the settings dialog; clicking the active language does
 * nothing. Otherwise it stores the choice in prefs and in Localizer.language, queues a MultiTask
 * on the executor, closes the dialog, and recreates the activity so the screen is rebuilt in the
 * new language.
 */
package unnamed;

import android.app.Dialog;
import android.util.Log;
import android.view.View;

import net.welrifen.teste.LauncherActivity;

public final class LanguageClickListener implements View.OnClickListener {
    public final LauncherActivity activity;
    public final int langIndex;
    public final RegistryFile settings;
    public final Dialog[] dialogHolder;

    public LanguageClickListener(LauncherActivity launcherActivity, int langIndex, RegistryFile registryFile, Dialog[] dialogs) {
        this.activity = launcherActivity;
        this.langIndex = langIndex;
        this.settings = registryFile;
        this.dialogHolder = dialogs;
    }

    @Override
    public final void onClick(View btn) {
        if (this.langIndex != Localizer.language) {
            // Out-of-range indices fall back to 0 for the saved and active language; the settings
            // dialog only creates indices 0 to 2.
            int clamped = (this.langIndex < 0 || this.langIndex > 2) ? 0 : this.langIndex;
            this.activity.prefs.edit().putInt("idioma", clamped).apply();
            Localizer.language = clamped;
            this.activity.executor.execute(new MultiTask(this.settings, this.langIndex, 1));
            Log.i("welrifen-launcher", "idioma: " + (this.langIndex == 1 ? "English" : this.langIndex == 2 ? "Español" : "Português"));
            // Dismissing fires SettingsDismissListener, which saves the audio settings before the
            // activity is recreated.
            if (this.dialogHolder[0] != null) {
                this.dialogHolder[0].dismiss();
            }
            this.activity.recreate();
        }
    }
}
