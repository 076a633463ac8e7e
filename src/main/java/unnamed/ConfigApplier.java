/*
 * Runnable that stores a ChannelInfo as the launcher's feed and then calls refreshStatus. The mode
 * field selects between the two branches.
 */
package unnamed;

import net.welrifen.teste.LauncherActivity;

public final class ConfigApplier implements Runnable {
    public final int mode;
    public final LauncherActivity activity;
    public final ChannelInfo config;

    public ConfigApplier(LauncherActivity launcherActivity, ChannelInfo channelInfo, int mode) {
        this.mode = mode;
        this.activity = launcherActivity;
        this.config = channelInfo;
    }

    @Override
    public final void run() {
        if (this.mode != 0) {
            LauncherActivity launcherActivity = this.activity;
            // The feed is assigned before refreshStatus, so the refresh reads the new value.
            launcherActivity.feed = this.config;
            launcherActivity.refreshStatus();
        } else {
            LauncherActivity launcherActivity = this.activity;
            launcherActivity.feed = this.config;
            launcherActivity.refreshStatus();
        }
    }
}
