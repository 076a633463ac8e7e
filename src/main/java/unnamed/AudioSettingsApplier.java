/*
 * Reads the two audio switches and volume bars, queues a SettingsSaveTask with their values on
 * activity.executor, then enables each bar only while its switch is on. Each run queues a fresh
 * save.
 */
package unnamed;

import android.widget.SeekBar;
import android.widget.Switch;

import net.welrifen.teste.LauncherActivity;

public final class AudioSettingsApplier implements Runnable {
    public final LauncherActivity activity;
    public final Switch soundSwitch;
    public final Switch musicSwitch;
    public final SeekBar soundBar;
    public final SeekBar musicBar;
    public final RegistryFile settings;

    public AudioSettingsApplier(LauncherActivity launcherActivity, Switch soundSwitch, Switch musicSwitch, SeekBar soundBar, SeekBar musicBar, RegistryFile registryFile) {
        this.activity = launcherActivity;
        this.soundSwitch = soundSwitch;
        this.musicSwitch = musicSwitch;
        this.soundBar = soundBar;
        this.musicBar = musicBar;
        this.settings = registryFile;
    }

    @Override
    public final void run() {
        boolean sound = this.soundSwitch.isChecked();
        boolean music = this.musicSwitch.isChecked();
        // The saved volume is progress plus one, so bar position 0 stores 1; silence is carried
        // only by the switch flag.
        int soundVol = this.soundBar.getProgress() + 1;
        int musicVol = this.musicBar.getProgress() + 1;
        this.activity.executor.execute(new SettingsSaveTask(this.settings, sound, soundVol, music, musicVol));
        this.soundBar.setEnabled(sound);
        this.musicBar.setEnabled(music);
    }
}
