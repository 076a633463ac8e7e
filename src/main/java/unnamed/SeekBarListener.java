/*
 * Shows a seek bar's value in the label stored as its tag, and applies the audio settings when a
 * drag ends.
 */
package unnamed;

import android.widget.SeekBar;
import android.widget.TextView;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final AudioSettingsApplier callback;

    public SeekBarListener(AudioSettingsApplier audioSettingsApplier) {
        this.callback = audioSettingsApplier;
    }

    /**
     * Zero-based progress is shown one-based, so 0 shows 1; the label also updates for
     * programmatic changes.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        ((TextView) seekBar.getTag()).setText(String.valueOf(progress + 1));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // Applying only on release runs the settings callback once per drag rather than on every
        // step.
        this.callback.run();
    }
}
