/*
 * Builds a sorted list of identifiable items from a cursor-paged source. loadFrom follows each
 * page's cursor until it reaches "0", and unwrapStreamables flattens the pages into single items.
 * getStream seeds the list from items saved as JSON in SharedPreferences, or from a full load. It
 * then folds each LoadAction pushed by updateFromTo onto the previous list through applyAction,
 * which merges the new items, keeps one item per id and sorts by id in descending order. Actions
 * are kept in a ReplaySubject, so each new getStream subscriber replays every action pushed so
 * far.
 */
package com.brivivel.android.app.providers;

import android.content.SharedPreferences;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.data.Streamable;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.internal.util.UtilityFunctions;
import rx.schedulers.Schedulers;
import rx.subjects.ReplaySubject;

public final class ItemStreamer<I extends Identifiable, T extends Streamable<I>> {
    private final ObjectMapper mMapper;
    private final CursorObservableFunc<I, T> mCursorFunc;
    private final TransformFunc<I> mTransformFunc;
    private final SharedPreferences mPreferences;
    /**
     * A ReplaySubject keeps every action ever pushed, so each new getStream subscription rebuilds
     * its list from the whole action history.
     */
    private final ReplaySubject<LoadAction> actionsQueue = ReplaySubject.create();
    private final String persistanceKey;
    private final Class<I> itemClazz;

    protected ItemStreamer(CursorObservableFunc<I, T> cursorFunc, TransformFunc<I> transformFunc,
                           SharedPreferences preferences, ObjectMapper mapper,
                           String persistanceKey, Class<I> itemClazz
    ) {
        mCursorFunc = cursorFunc;
        mTransformFunc = transformFunc;
        mPreferences = preferences;
        this.itemClazz = itemClazz;
        mMapper = mapper;
        // The "stream_" prefix sets the key for the saved items; a null key turns persistence off,
        // and the initial items then come from a full load.
        this.persistanceKey = persistanceKey != null ? "stream_"+persistanceKey : null;
    }

    public Observable<List<I>> getStream() {
        // Integer.MAX_VALUE leaves the initial list effectively uncapped.
        return getStream(Integer.MAX_VALUE);
    }

    public Observable<List<I>> getStream(int initialCount) {
        // cache() lets the concat and the first action's switchMap share one run of the initial
        // load instead of fetching twice.
        final Observable<List<I>> initialMessages = transform(initialMessages())
                .take(initialCount)
                .toList()
                .cache();

        // scan turns each action into a new lazy list observable chained on the previous one, with
        // the initial list as the seed.
        final Observable<Observable<List<I>>> listsPerAction = actionsQueue
                .scan(
                        initialMessages,
                        this::streamWithAction
                );

        // scan emits its seed first, so this emits the initial list, then one merged list per
        // action, in action order.
        return Observable.concat(listsPerAction);
    }

    private Observable<List<I>> streamWithAction(Observable<List<I>> previousList, LoadAction act) {
        // switchMap drops an action still in progress if the previous list emits again; cache()
        // lets both the next action and concat reuse a single run.
        return previousList.switchMap(list -> applyAction(list, act)).cache();
    }

    public void updateFromTo(String from, String to, int limit) {
        actionsQueue.onNext(new LoadAction(from, to, limit));
    }

    private Observable<I> initialMessages() {
        // With persistence on, the saved list is read on the io scheduler and flattened into
        // items; any failure while reading or parsing falls back to a full network load.
        return persistanceKey == null ?
                loadAll() :
                RxUtils.async(this::readSavedMessages, Schedulers.io())
                .flatMapIterable(UtilityFunctions.identity())
                .onErrorResumeNext(ex -> loadAll());
    }

    @SuppressWarnings("unchecked")
    private List<I> readSavedMessages() {
        try {
            return mMapper.readValue(mPreferences.getString(persistanceKey, null), mMapper.getTypeFactory().constructCollectionType(List.class, itemClazz));
        } catch (Exception e) {
            // Wrapping the error makes the async read fail as an error, which onErrorResumeNext in
            // initialMessages catches.
            throw new RuntimeException(e);
        }
    }

    public Observable<I> loadAll() {
        return unwrapStreamables(loadFrom(null));
    }

    private Observable<T> loadFrom(final String cursor) {
        return getObservableFromCursor(cursor).flatMap(new Func1<T, Observable<? extends T>>() {
            @Override
            public Observable<? extends T> call(final T streamable) {

                final String nextCursor = streamable.getCursor();

                // "0" marks the last page. Any other cursor emits the current page and then feeds
                // the next page's load into the same subscriber.
                if ("0".equals(nextCursor)) {
                    return Observable.just(streamable);
                } else {
                    return Observable.create(new Observable.OnSubscribe<T>() {
                        @Override
                        public void call(final Subscriber<? super T> subscriber) {
                            // Both unsubscription checks stop the page chain as soon as the
                            // subscriber cancels, and adding the inner subscription to the
                            // subscriber cancels the next page's load too.
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onNext(streamable);

                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.add(
                                            loadFrom(nextCursor).subscribe(subscriber)
                                    );
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    public Observable<I> loadFromTo(String fromId, String toId) {
        // Ids are compared as strings, so the stream stops at the first id below toId: with toId
        // "500", "600" is kept and "450" ends it.
        return unwrapStreamables(loadFrom(fromId))
                .takeWhile(item -> toId == null || item.getId().compareTo(toId) >= 0);
    }

    private Observable<I> unwrapStreamables(Observable<T> stream) {
        return stream
                .concatMap(streamable -> Observable.from(streamable.getItems()));
    }

    protected Observable<T> getObservableFromCursor(String cursor) {
        return mCursorFunc.call(cursor);
    }

    protected Observable<I> transform(Observable<I> source) {
        return mTransformFunc.call(source);
    }

    public static class LoadAction {
        final String fromId;
        final String toId;
        final int limit;

        public LoadAction(String fromId, String toId, int limit) {
            this.fromId = fromId;
            this.toId = toId;
            this.limit = limit;
        }
    }

    public interface CursorObservableFunc
            <I extends Identifiable, T extends Streamable<I>> extends Func1<String, Observable<T>> {}

    public interface TransformFunc<I extends Identifiable> extends Func1<Observable<I>, Observable<I>> {}

    /////////////////////////////////////////////////////////////////////////
    // for reactive persistance
    //////////////////////////////////////////////////////////////////////////

    public ReactivePersistanceEngine.Updatable<List<I>, LoadAction> getUpdatable() {
        // Gives ReactivePersistanceEngine the same merge logic that getStream uses for each
        // action.
        return new ReactivePersistanceEngine.Updatable<List<I>, LoadAction>() {
            @Override
            public Observable<List<I>> update(final List<I> old, final LoadAction action) {
                return applyAction(old, action);
            }
        };
    }

    /**
     * Null action takes the first 20. With only toId and a positive limit, it takes the last limit
     * items down to toId. With no toId and a positive limit, it takes limit items from fromId. A
     * limit of -1 takes them all; otherwise it takes 20. New items come first, so distinct keeps
     * the fresh copy of a repeated id. Ids are compared as strings, so "9" sorts above "10".
     */
    private Observable<List<I>> applyAction(final List<I> old, final LoadAction action) {
        Observable<I> additionsObservable;

        if (action == null) {
            additionsObservable = loadFromTo(null, null).take(20);
        } else {
            additionsObservable = loadFromTo(action.fromId, action.toId);

            // For example, fromId null, toId "500" and limit 5 load everything down to "500" and
            // keep the last 5 items, those nearest "500".
            if (action.fromId == null && action.toId != null && action.limit > 0) {
                additionsObservable = additionsObservable.takeLast(action.limit);
            } else if (action.toId == null && action.limit > 0) {
                additionsObservable = additionsObservable.take(action.limit);
            } else if (action.limit != -1) {
                additionsObservable = additionsObservable.take(20);
            }
        }

        // The additions are collected first, so the merge runs once on the full batch rather than
        // per item.
        return additionsObservable.toList().flatMap(additions -> {
            // A null old list counts as empty, so the result is just the sorted additions.
            final Observable<I> other = old == null ? Observable.empty() : Observable.from(old);

            return Observable.concat(Observable.from(additions), other)
                    .distinct(item -> item.getId())
                    .toSortedList((item1, item2) -> item2.getId().compareTo(item1.getId()));
        });
    }
}
