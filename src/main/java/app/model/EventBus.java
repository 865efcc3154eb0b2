/*
 * Process-wide publish/subscribe channel: post pushes any object into one serialized
 * PublishSubject, and each subscription keeps only events whose runtime class equals the requested
 * class exactly, so subclasses do not match. Matching events are cast and delivered on the Android
 * main thread. Subscribers see only events posted after they subscribe, and delivery continues
 * until the returned Disposable is disposed.
 */
package app.model;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.function.Consumer;

public class EventBus {

    private static final EventBus instance = new EventBus();

    public static EventBus getInstance() {
        return instance;
    }

    private final Subject<Object> relay = PublishSubject.create().toSerialized();

    public void post(Object event) {
        relay.onNext(event);
    }

    public <T> Disposable subscribe(Class<T> matchClass, Consumer<? super T> onNext) {
        return relay
            .filter(event -> event.getClass().equals(matchClass))
            .map(event -> matchClass.cast(event))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(event -> onNext.accept(event));
    }
}
