/*
 * Applies one media or app action, chosen by code, to the static state in MainActivity. Code 0
 * releases the music player, 1 closes the app's activities, 2 pauses the music if it is playing,
 * and any other value resumes it. A null player or activity makes the action do nothing.
 * MediaPlayer errors are swallowed, so a player in the wrong state does not crash the caller.
 */
package unnamed;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;

import net.welrifen.teste.MainActivity;

public final class MediaControlTask implements Runnable {
    public final int action;

    public MediaControlTask(int action) {
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 0 /* PARAR_MUSICA */: {
                final MediaPlayer mp = MainActivity.mediaPlayer;
                if (mp != null) {
                    try { mp.release(); } catch (Throwable ignore) { }
                    // Cleared after release so later actions see null and skip the released
                    // player.
                    MainActivity.mediaPlayer = null;
                }
                break;
            }
            case 1 /* FECHAR_APP */: {
                final Activity a = MainActivity.atual;
                if (a != null) {
                    Log.i("welrifen", "jogo: Sair do jogo -> fecha o app");
                    // finishAffinity finishes this activity and those below it in the task that
                    // share its affinity.
                    a.finishAffinity();
                }
                break;
            }
            case 2 /* PAUSAR_MUSICA */: {
                final MediaPlayer mp = MainActivity.mediaPlayer;
                if (mp != null) {
                    try {
                        if (mp.isPlaying()) MainActivity.mediaPlayer.pause();
                    } catch (Throwable ignore) { }
                }
                break;
            }
            // Covers every code other than 0 to 2, including negative ones.
            default: { // RETOMAR_MUSICA
                final MediaPlayer mp = MainActivity.mediaPlayer;
                if (mp != null) {
                    try { mp.start(); } catch (Throwable ignore) { }
                }
                break;
            }
        }
    }
}
