/*
 * Builds and shows the launcher's settings dialog: language buttons, sound and music switches with
 * volume bars, the mobile-data download prompt, an info line and two action buttons. All audio
 * widgets feed one AudioSettingsApplier. It runs on every switch toggle and once more when the
 * dialog is dismissed, so settings are saved from the widgets' final state. The dialog is
 * registered in activity.openDialogs, and its dismiss listener removes it again.
 */
package unnamed;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import net.welrifen.teste.LauncherActivity;

public final class SettingsDialogRunnable implements Runnable {
    public final LauncherActivity activity;
    public final RegistryFile settings;
    public final boolean englishAvailable;
    public final boolean spanishAvailable;

    public SettingsDialogRunnable(LauncherActivity launcherActivity, RegistryFile registryFile, boolean englishReady, boolean spanishReady) {
        this.activity = launcherActivity;
        this.settings = registryFile;
        this.englishAvailable = englishReady;
        this.spanishAvailable = spanishReady;
    }

    @Override
    public final void run() {
        // Cleared even when the activity is finishing and no dialog is built.
        activity.settingsOpening = false;
        if (!activity.isFinishing()) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            // This one-slot holder lets listeners built before the dialog reach it; it stays null
            // until createDialog fills it below.
            Dialog[] dialogHolder = new Dialog[1];
            TextView langTitle = activity.createTextView(13.2f, false, 0xFFA89B93);
            // With language 0 the title is a fixed bilingual string; other languages get the
            // translated word.
            langTitle.setText(Localizer.language == 0 ? "Idioma / Language" : Localizer.translate("Idioma"));
            layout.addView(langTitle);
            LinearLayout langRow = new LinearLayout(activity);
            langRow.setGravity(Gravity.CENTER_VERTICAL);
            // Indices 0, 1 and 2 give Portuguese, English and Spanish, matching
            // Localizer.language; the current language's button is created with true as its second
            // argument.
            for (int i = 0; i <= 2; i++) {
                String label = i == 2 ? "Espa\u00f1ol" : i == 1 ? "English" : "Portugu\u00eas";
                LanguageClickListener languageListener = new LanguageClickListener(activity, i, settings, dialogHolder);
                activity.addWithMargin(langRow, activity.createButton(label, i == Localizer.language, languageListener));
            }
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.topMargin = activity.dp(4.0f);
            layout.addView(langRow, rowLp);
            // Shown when the active language is English or Spanish but the flag passed in for that
            // language is false.
            if ((Localizer.language == 1 && !englishAvailable) || (Localizer.language == 2 && !spanishAvailable)) {
                TextView pending = activity.createTextView(12.6f, false, 0xFFF5B041);
                pending.setText(Localizer.translate("O jogo fica em portugu\u00eas at\u00e9 a atualiza\u00e7\u00e3o deste idioma chegar."));
                LinearLayout.LayoutParams pendingLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                pendingLp.topMargin = activity.dp(6.0f);
                layout.addView(pending, pendingLp);
            }
            View divider = new View(activity);
            LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            dividerLp.topMargin = activity.dp(12.0f);
            dividerLp.bottomMargin = activity.dp(8.0f);
            layout.addView(divider, dividerLp);
            // The switch starts on when VolumeLevel is above 0, with 5 used as the default.
            Switch soundSwitch = activity.createSwitch(Localizer.translate("Som (efeitos)"), settings.getConfigInt("VolumeLevel", 5) > 0);
            int savedVolume = settings.getConfigInt("VolumeLevel", 5);
            // A saved level of 0 makes the bar fall back to MD_MobSomAntes. For example,
            // VolumeLevel 0 and MD_MobSomAntes 7 give a switch that is off and a bar at
            // clampVolume(7).
            SeekBar soundBar = activity.createSeekBar(RegistryFile.clampVolume(savedVolume > 0 ? savedVolume : settings.getConfigInt("MD_MobSomAntes", 5)));
            Switch musicSwitch = activity.createSwitch(Localizer.translate("Música"), settings.getConfigInt("MusicOnOff", 1) != 0);
            SeekBar musicBar = activity.createSeekBar(RegistryFile.clampVolume(settings.getConfigInt("MD_MusicVolume", 9)));
            layout.addView(activity.createSettingRow(Localizer.translate("Volume"), soundSwitch, soundBar));
            LinearLayout musicRow = activity.createSettingRow(Localizer.translate("Volume"), musicSwitch, musicBar);
            LinearLayout.LayoutParams musicRowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            musicRowLp.topMargin = activity.dp(8.0f);
            layout.addView(musicRow, musicRowLp);
            AudioSettingsApplier applier = new AudioSettingsApplier(activity, soundSwitch, musicSwitch, soundBar, musicBar, settings);
            // Each bar's initial enabled state mirrors its switch; after that the applier keeps
            // them in step.
            soundBar.setEnabled(soundSwitch.isChecked());
            musicBar.setEnabled(musicSwitch.isChecked());
            SeekBarListener seekListener = new SeekBarListener(applier);
            soundBar.setOnSeekBarChangeListener(seekListener);
            musicBar.setOnSeekBarChangeListener(seekListener);
            // Both switches share one applier, and indices 0 and 1 act alike because the applier
            // rereads both switches.
            soundSwitch.setOnCheckedChangeListener(new CheckedChangeListener(applier, 0));
            musicSwitch.setOnCheckedChangeListener(new CheckedChangeListener(applier, 1));
            Switch warnSwitch = activity.createSwitch(Localizer.translate("Perguntar antes de baixar pela rede m\u00f3vel (acima de 20 MB)"), activity.prefs.getBoolean("perguntar_rede_movel", true));
            // Index 2 makes the listener write the checked state straight into prefs under
            // perguntar_rede_movel.
            warnSwitch.setOnCheckedChangeListener(new CheckedChangeListener(activity, 2));
            LinearLayout.LayoutParams warnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            warnLp.topMargin = activity.dp(10.0f);
            layout.addView(warnSwitch, warnLp);
            TextView info = activity.createTextView(12.6f, false, 0xFFA89B93);
            // The suffix is added only when updater.lightInstall is set.
            info.setText(activity.versionSummary() + (activity.updater.lightInstall ? Localizer.translate("  \u00b7  APK leve") : ""));
            LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            infoLp.topMargin = activity.dp(14.0f);
            layout.addView(info, infoLp);
            LinearLayout actions = activity.createDialogLayout();
            activity.addWithMargin(actions, activity.createButton(Localizer.translate("Conferir todos os arquivos"), false, new DialogActions(activity, dialogHolder, 1)));
            activity.addWithMargin(actions, activity.createButton(Localizer.translate("Pronto"), true, new DialogDismisser(dialogHolder, 3)));
            // Fills the holder, after which the language, check and done listeners can reach this
            // dialog.
            dialogHolder[0] = activity.createDialog(Localizer.translate("Configura\u00e7\u00f5es"), layout, actions, 520.0f);
            activity.openDialogs.add(dialogHolder[0]);
            // Set before show, so every way of closing the dialog, including the language buttons,
            // unregisters it and saves the audio settings.
            dialogHolder[0].setOnDismissListener(new SettingsDismissListener(activity, dialogHolder, applier));
            dialogHolder[0].show();
        }
    }
}
