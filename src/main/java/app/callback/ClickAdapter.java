/*
 * Lets one handler serve many views: each adapter carries a fixed id, and every click reaches the
 * handler with that id and the clicked view.
 */
package app.callback;

import android.view.View;

/**
 * Click listener of a binding: hands each click to the binding's handler with the id of the view
 * binding that it was made for.
 */
public final class ClickAdapter implements View.OnClickListener {

    public interface ClickHandler {
        void onClick(int sourceId, View view);
    }

    private final ClickHandler handler;
    private final int sourceId;

    public ClickAdapter(ClickHandler handler, int sourceId) {
        this.handler = handler;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        handler.onClick(sourceId, view);
    }
}
