/*
 * Singleton relay for BatteryStateEvent objects: post feeds a serialized PublishSubject, so posts
 * from several threads are passed on one at a time. subscribe hands each event to the consumer on
 * the Android main thread. A subscriber receives only events posted after it subscribed, until its
 * Disposable is disposed.
 */
package app.model;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.function.Consumer;

public class EventRelay {

    private static final EventRelay instance = new EventRelay();

    public static EventRelay getInstance() {
        return instance;
    }

    private final Subject<Object> relay = PublishSubject.create().toSerialized();

    public void post(BatteryStateEvent event) {
        relay.onNext(event);
    }

    public Disposable subscribe(Consumer<? super BatteryStateEvent> onNext) {
        return relay
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( event -> onNext.accept((BatteryStateEvent)event));
    }
}
