/*
 * Wraps each observer so that one setValue produces at most one delivery. setValue raises a
 * pending flag shared by all observers, and the first wrapped observer to clear it with
 * compareAndSet forwards the value. Other observers, and repeat callbacks such as those after a
 * configuration change, find the flag cleared and skip.
 */
package app.model;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.atomic.AtomicBoolean;

// Forwards a value to observers only if it was set since the last delivery.
public class SingleEventLiveData extends MutableLiveData {

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, Observer observer) {
        super.observe(owner, new Observer() {

            @Override
            public void onChanged(Object t) {
                // With two observers, only the one called first after a setValue receives that
                // value.
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @Override
    public void setValue(Object t) {
        // The flag is raised before super.setValue, so the wrappers that setValue triggers already
        // see it set.
        pending.set(true);
        super.setValue(t);
    }
}
