/*
 * Replaces the shared music player with a new one for the given file. The old player is released
 * and cleared first. The new one is configured, set to the stored music volume, prepared
 * synchronously, published in MainActivity.mediaPlayer, and started only when the app is not
 * paused. Any failure is logged, and a new player that was not published is released.
 */
package unnamed;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import net.welrifen.teste.MainActivity;

public final class MusicStarter implements Runnable {
    public final String path;
    public final boolean looping;

    public MusicStarter(String path, boolean looping) {
        this.path = path;
        this.looping = looping;
    }

    @Override
    public final void run() {
        MediaPlayer player = null;
        try {
            MediaPlayer mediaPlayer = MainActivity.mediaPlayer;
            if (mediaPlayer != null) {
                mediaPlayer.release();
                // The field is cleared right away, so a failure below never leaves a released
                // player in the static field.
                MainActivity.mediaPlayer = null;
            }
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setDataSource(path);
            player.setLooping(looping);
            float volume = MainActivity.musicVolume;
            player.setVolume(volume, volume);
            // prepare() blocks until the source is ready, and the player is published only
            // afterwards, so VolumeAndSurfaceTask never sees an unprepared one.
            player.prepare();
            MainActivity.mediaPlayer = player;
            if (!MainActivity.paused) {
                player.start();
            }
        } catch (Throwable e) {
            Log.w("welrifen", "som: MediaPlayer nao tocou " + path + ": " + e);
            // A player that failed before it was published is released here, not leaked.
            if (player != null && player != MainActivity.mediaPlayer) player.release();
        }
    }
}
