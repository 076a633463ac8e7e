/*
 * Switch listener whose index selects the action. Indices 0 and 1 run the AudioSettingsApplier
 * held in target and ignore the checked value. Any other index stores the checked value as the
 * perguntar_rede_movel preference of the LauncherActivity held in target.
 */
package unnamed;

import android.widget.CompoundButton;

import net.welrifen.teste.LauncherActivity;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int index;
    public final Object target;

    public CheckedChangeListener(Object target, int index) {
        this.index = index;
        this.target = target;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (this.index) {
            case 0: {
                // The applier rereads both switches itself, so the new checked value is not needed
                // here.
                ((AudioSettingsApplier) this.target).run();
                return;
            }
            case 1: {
                ((AudioSettingsApplier) this.target).run();
                return;
            }
            // A target that is not a LauncherActivity throws ClassCastException.
            default: {
                ((LauncherActivity) this.target).prefs.edit().putBoolean("perguntar_rede_movel", checked).apply();
                return;
            }
        }
    }
}
