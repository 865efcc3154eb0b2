/*
 * Adapts ContentObserver to a listener callback. Both onChange overloads end in the listener, and
 * the one-argument form passes a null Uri.
 */
package app.lookup;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class ChangeObserver extends ContentObserver {
    private ChangeListener listener;

    public ChangeObserver(Handler handler, ChangeListener listener) {
        super(handler);
        this.listener = listener;
    }

    public interface ChangeListener {
        void onChanged(boolean selfChange, Uri uri);
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // A null listener makes notifications no-ops.
        if (listener!=null)
            listener.onChanged(selfChange, uri);
    }
}
