/*
 * A lazily created singleton event bus. post pushes any object to all current subscribers, and
 * toObservable gives each subscriber the events of a single type.
 */
package mf.xs.xsgm;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * 事件总线
 */
public class RxBus {

    private static volatile RxBus sInstance;
    /**
     * toSerialized lets post be called from several threads at once. A PublishSubject delivers
     * only the events posted after subscription.
     */
    private final Subject<Object> mBus = PublishSubject.create().toSerialized();

    public static RxBus getInstance() {
        if (sInstance == null) {
            synchronized (RxBus.class) {
                if (sInstance == null) {
                    sInstance = new RxBus();
                }
            }
        }
        return sInstance;
    }

    public void post(Object event) {
        mBus.onNext(event);
    }

    public <T> Observable<T> toObservable(Class<T> eventType) {
        // ofType passes instances of eventType and its subclasses, cast to T, and drops everything
        // else.
        return mBus.ofType(eventType);
    }
}
