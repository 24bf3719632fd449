package com.brivivel.android.app.utils.rx;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Emits the items of each list one by one.
 */
public class FlattenOperator<T> implements Observable.Operator<T, List<T>> {

    @Override
    public Subscriber<? super List<T>> call(final Subscriber<? super T> subscriber) {
        // Not chained to the child's producer: one list gives many items, so the upstream is
        // requested without limit.
        Subscriber<List<T>> parent = new Subscriber<List<T>>() {
            @Override
            public void onCompleted() {
                subscriber.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                subscriber.onError(e);
            }

            @Override
            public void onNext(List<T> list) {
                for (T item : list) {
                    if (subscriber.isUnsubscribed()) {
                        return;
                    }
                    subscriber.onNext(item);
                }
            }
        };
        subscriber.add(parent);
        return parent;
    }
}
