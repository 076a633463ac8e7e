/*
 * Writes the audio settings into the registry's config section and saves the file. It holds the
 * registry's lock for the whole update, so another thread's changes cannot interleave with it.
 */
package unnamed;

import android.util.Log;

public final class SettingsSaveTask implements Runnable {
    public final RegistryFile registry;
    public final boolean volumeEnabled;
    public final int mobSomLevel;
    public final boolean musicEnabled;
    public final int musicVolume;

    public SettingsSaveTask(RegistryFile registryFile, boolean volumeEnabled, int mobSomLevel, boolean musicEnabled, int musicVolume) {
        this.registry = registryFile;
        this.volumeEnabled = volumeEnabled;
        this.mobSomLevel = mobSomLevel;
        this.musicEnabled = musicEnabled;
        this.musicVolume = musicVolume;
    }

    @Override
    public final void run() {
        synchronized (this.registry) {
            int level = RegistryFile.clampVolume(this.mobSomLevel);
            this.registry.setConfigInt("MD_MobSomAntes", level);
            // Turning sound off stores 0 in VolumeLevel while MD_MobSomAntes keeps the clamped
            // level; for example, level 12 with sound disabled gives 9 and 0.
            this.registry.setConfigInt("VolumeLevel", !this.volumeEnabled ? 0 : level);
            this.registry.setConfigInt("MusicOnOff", this.musicEnabled ? 1 : 0);
            this.registry.setConfigInt("MD_MusicVolume", RegistryFile.clampVolume(this.musicVolume));
            try {
                this.registry.save();
            } catch (Exception e) {
                Log.w("example-launcher", "registro.ini: " + e);
            }
        }
    }
}
