/*
 * Runnable with two jobs chosen by mode. A nonzero mode deletes the direct children of a
 * directory. Mode 0 edits a settings file through RegistryFile, normalising the volume keys and
 * turning music on, then saves it.
 */
package unnamed;

import android.util.Log;

import java.io.File;

public final class SettingsWriter implements Runnable {
    public final int mode;
    public final File file;

    public SettingsWriter(File file, int mode) {
        this.mode = mode;
        this.file = file;
    }

    @Override
    public final void run() {
        if (this.mode != 0) {
            // listFiles returns null when the path is not a readable directory, and then nothing
            // is deleted. Non-empty subdirectories remain, since File.delete does not recurse.
            File[] files = this.file.listFiles();
            if (files != null) {
                for (File child : files) {
                    child.delete();
                }
            }
            return;
        }
        try {
            RegistryFile registryFile = new RegistryFile(this.file);
            int volumeLevel = registryFile.getConfigInt("VolumeLevel", 5);
            // A positive VolumeLevel wins; a value of 0 or less falls back to MD_MobSomAntes,
            // which defaults to 5. Both keys then receive the same clamped value.
            int soundVolume = RegistryFile.clampVolume(volumeLevel > 0 ? RegistryFile.clampVolume(volumeLevel) : RegistryFile.clampVolume(registryFile.getConfigInt("MD_MobSomAntes", 5)));
            registryFile.setConfigInt("MD_MobSomAntes", soundVolume);
            registryFile.setConfigInt("VolumeLevel", soundVolume);
            // Music volume defaults to 9 and is clamped before being written back, and MusicOnOff
            // is forced to 1.
            int musicVolume = RegistryFile.clampVolume(registryFile.getConfigInt("MD_MusicVolume", 9));
            registryFile.setConfigInt("MusicOnOff", 1);
            registryFile.setConfigInt("MD_MusicVolume", RegistryFile.clampVolume(musicVolume));
            registryFile.save();
        } catch (Exception e) {
            // Any failure is only logged. A failure before save() means the file is not written.
            Log.w("welrifen-launcher", "registro.ini: " + e);
        }
    }
}
