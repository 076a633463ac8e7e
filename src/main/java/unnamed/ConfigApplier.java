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
            // The feed is assigned before refreshStatus, so the refresh reads the new value.
            this.activity.feed = this.config;
            this.activity.refreshStatus();
        } else {
            this.activity.feed = this.config;
            this.activity.refreshStatus();
        }
    }
}
