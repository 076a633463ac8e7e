/*
 * Forwards every touch on the view to MainActivity.handleTouch with the stored activity. It always
 * reports the event as consumed, so the view's own touch handling never sees it.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import net.welrifen.teste.MainActivity;

public final class TouchForwarder implements View.OnTouchListener {
    public final MainActivity activity;

    public TouchForwarder(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        MainActivity.handleTouch(this.activity, view, motionEvent);
        return true;
    }
}
