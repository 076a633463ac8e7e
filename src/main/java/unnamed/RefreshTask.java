/*
 * Refreshes the event card and reposts itself on the activity's handler.
 */
package unnamed;

import net.welrifen.teste.LauncherActivity;

public final class RefreshTask implements Runnable {
    public final LauncherActivity activity;

    public RefreshTask(LauncherActivity launcherActivity) {
        this.activity = launcherActivity;
    }

    @Override
    public final void run() {
        this.activity.updateEventCard();
        // Runs again shortly after the next full minute
        this.activity.mainHandler.postDelayed(this, 60050L - System.currentTimeMillis() % 60000L);
    }
}
