/*
 * Turns the end of a touch, inside or outside the watched view, into one callback. The callback
 * can veto it through canTouch, using the state given at construction.
 */
package app.popup;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of the battery popup: a finished touch on the view hands the view and its
 * state to the callback, when the callback accepts touches for that state.
 */
public class TouchDismissListener<T> implements View.OnTouchListener {

    public interface TouchCallback<T> {
        boolean canTouch(T state);

        void onTouched(View view, T state);
    }

    private final View view;
    private final T state;
    private final TouchCallback<T> callback;
    private final boolean consume;

    /**
     * @param consume whether the touch stops here instead of going on to the views below
     */
    public TouchDismissListener(View view, T state, TouchCallback<T> callback, boolean consume) {
        this.view = view;
        this.state = state;
        this.callback = callback;
        this.consume = consume;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        // Only ACTION_UP and ACTION_OUTSIDE count; down and move events never reach the callback.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE) && callback.canTouch(state)) {
            callback.onTouched(view, state);
            return true;
        }
        // A handled touch always returns true. Every other event returns consume, so false hands
        // the event on to the view's own touch handling.
        return consume;
    }
}
