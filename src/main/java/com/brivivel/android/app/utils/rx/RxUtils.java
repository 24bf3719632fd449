/*
 * Shared RxJava 1 helpers: small predicates, error-mapping operators, wrappers that move blocking
 * work (image loads, temp file writes, arbitrary functions) onto schedulers, an OkHttp call
 * adapter, revision-based paging and search filtering. The helpers are static and keep no state.
 * Error rewriting is built on mapError, which explainErrors and explainRpcErrors both use to
 * replace onError values while passing items and completion through. Blocking work goes to the io
 * or a given scheduler, except in traverse, which blocks the calling thread.
 */
package com.brivivel.android.app.utils.rx;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.fragments.slidingmenu.SearchFragment;
import com.brivivel.android.app.model.exceptions.ExplainedException;
import com.brivivel.android.app.model.features.items.SearchableItem;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.rpc.JsonRpcException;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.ByteString;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.observables.AndroidObservable;
import rx.exceptions.CompositeException;
import rx.functions.Action0;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.BooleanSubscription;
import rx.subscriptions.Subscriptions;
import rx.util.async.Async;

public class RxUtils {

    /**
     * Predicates for filter(). not unboxes its argument, so a null Boolean throws.
     */
    public static Func1<Object, Boolean> notNull = (obj) -> obj != null;
    public static final Func1<Boolean, Boolean> not = b -> !b;

    /**
     * Serializes the person's id, name and nickname into JSON, with nickname falling back to name
     * when empty, and stores it through socialProvider.profileSettings under the network's enum
     * name plus "_metadata". profileURL is added only when snId equals 2. A serialization failure
     * comes back as an error Observable rather than a thrown exception.
     */
    public static Observable<String> saveSocialMetadata(SocialPerson person, int snId, SocialProvider socialProvider, ObjectMapper mapper) {
        Map<String, String> keyValue = new HashMap<>();
        String keyToSave = Utils.getBrivivelSocialNetworkById(snId).name() + "_metadata";
        keyValue.put("accountID", person.id);
        keyValue.put("name", person.name);
        String nickname = person.nickname;
        if (TextUtils.isEmpty(nickname)) {
            nickname = person.name;
        }
        keyValue.put("nickname", nickname);
        if (snId == 2) {
            keyValue.put("profileURL", person.profileURL);
        }

        Observable<String> saveSocialmetadata;
        if (keyToSave != null) {
            try {
                // using jackson to escape data
                String dataToSave = mapper.writeValueAsString(keyValue);
                saveSocialmetadata = socialProvider.profileSettings(keyToSave, dataToSave);
            } catch (JsonProcessingException e) {
                saveSocialmetadata = Observable.error(e);
            }
        } else {
            saveSocialmetadata = Observable.just("Not ok");
        }

        return saveSocialmetadata;

    }

    /**
     * @deprecated blocks until the mapped observable completes, try to not use it
     */
    @Deprecated
    public static <T, R> List<R> traverse(final List<T> input, final Func1<Observable<T>, Observable<R>> mapper) {
        // A null input is treated as empty, so mapper always receives a valid Observable. toList
        // emits exactly one list, and toBlocking rethrows any error from mapper's Observable here.
        final List<T> _input = input == null ? Collections.<T>emptyList() : input;

        return mapper.call(Observable.from(_input))
                .toList()
                .toBlocking()
                .single();
    }

    /**
     * Emits the key each time that key changes in sharedPreferences, and nothing for its current
     * value at subscription. key must be non-null, since equals is called on it.
     */
    public static Observable<String> getSharedPrefUpdateObservable(SharedPreferences sharedPreferences, String key) {
        return AndroidObservable.fromSharedPreferencesChanges(sharedPreferences)
                .filter((changedKey) -> key.equals(changedKey));
    }

    /**
     * Async.start begins the load on the io scheduler as soon as loadImage is called, not when it
     * is subscribed, and hands the single bitmap or error to each subscriber.
     */
    public static Observable<Bitmap> loadImage(final Context context, final String url) {
        return Async.start(
                new Func0<Bitmap>() {
                    @Override
                    public Bitmap call() {
                        return loadBitmap(context, url);
                    }
                }
                , Schedulers.io());
    }

    /**
     * Picasso's get() loads synchronously and throws checked exceptions, so they are wrapped in
     * RuntimeException to reach subscribers through onError.
     */
    private static Bitmap loadBitmap(Context context, String url) {
        try {
            return Picasso.with(context).load(url).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Meant for map() so that downstream code can iterate without a null check; a non-null list is
     * returned as it is.
     */
    public static <T> Func1<List<T>, List<T>> emptyIfNull() {
        return new Func1<List<T>, List<T>>() {
            @Override
            public List<T> call(List<T> list) {
                return nullToEmpty(list);
            }
        };
    }

    private static List nullToEmpty(List list) {
        return list == null ? Collections.emptyList() : list;
    }

    public static <T> Observable.Operator<T, List<T>> flatten() {
        return new FlattenOperator<T>();
    }

    /**
     * Pages through data by revision. getNew(lastRev) yields a page, its items are emitted, and
     * the next request starts from the highest revision in that page. Paging stops only when
     * getNew returns an empty page. For a page with revisions "r2", "r5" and "r3", the three items
     * are emitted and getNew("r5") is requested next.
     */
    public static <T> Observable<T> loadAllfromLastRev(final String lastRev,
                                                       final Func1<String, Observable<List<T>>> getNew,
                                                       final Func1<T, String> getRevision) {
        final Comparator<T> compareCallback = new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {
                return compareRevisions(getRevision, lhs, rhs);
            }
        };

        return getNew.call(lastRev)
                .flatMap(new Func1<List<T>, Observable<T>>() {
                    @Override
                    public Observable<T> call(List<T> page) {
                        return loadRemaining(getRevision, compareCallback, getNew, page);
                    }
                });
    }

    /**
     * Revisions compare as strings, so the order is lexicographic: "r10" sorts before "r9".
     * getRevision must return a non-null String for every item.
     */
    private static int compareRevisions(Func1 getRevision, Object lhs, Object rhs) {
        String lRev = (String) getRevision.call(lhs);
        String rRev = (String) getRevision.call(rhs);
        return lRev.compareTo(rRev);
    }

    private static Observable loadRemaining(Func1 getRevision,
                                            Comparator compareCallback,
                                            Func1 getNew,
                                            List page) {
        Observable<Object> loadRemaining;
        // An empty page is the only point where the recursion ends.
        if (page.size() == 0) {
            loadRemaining = Observable.empty();
        } else {
            // getNew is called as soon as this page arrives, but concat subscribes to the next
            // page only after every item of current has been emitted, which keeps pages in order.
            String lastRemoteRev = (String) getRevision.call(Collections.max(page, compareCallback));
            Observable<Object> current = Observable.from(page);
            Observable<Object> next = loadAllfromLastRev(lastRemoteRev, getNew, getRevision);
            loadRemaining = Observable.concat(current, next);
        }
        return loadRemaining;
    }

    /**
     * Each subscription enqueues call, and an OkHttp Call runs only once, so the result supports a
     * single subscription. unsubscribeOn moves the cancel triggered by unsubscribing onto the io
     * scheduler.
     */
    public static Observable<Response> fromOkCall(final Call call) {
        final Observable<Response> callObservable = Observable.create(new Observable.OnSubscribe<Response>() {
            @Override
            public void call(final Subscriber<? super Response> subscriber) {
                subscribeCall(call, subscriber);
            }
        });

        return callObservable.unsubscribeOn(Schedulers.io());
    }

    private static void subscribeCall(final Call call, final Subscriber<? super Response> subscriber) {
        // Registered before enqueue so that unsubscribing at any point, even mid-request, cancels
        // the call.
        subscriber.add(BooleanSubscription.create(() -> call.cancel()));

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException exception) {
                // Callbacks run on OkHttp's threads, and each emission is skipped once the
                // subscriber has unsubscribed.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onError(exception);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Exceptions thrown by onNext are caught and sent to onError instead of escaping
                // into OkHttp's callback. The Response is never closed here, so the subscriber
                // owns it and its body.
                try {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(response);
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onCompleted();
                        }
                    }
                } catch (Exception ex) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(ex);
                    }
                }
            }
        });
    }

    /**
     * Returns the same subscriber after attaching the action, so items pass through unchanged and
     * the action runs when that subscriber is unsubscribed.
     */
    public static <T> Observable.Operator<T,T> doOnUnsubscribe(final Action0 unsubscribeAction) {
        return new Observable.Operator<T, T>() {
            @Override
            public Subscriber<? super T> call(Subscriber<? super T> subscriber) {
                return addUnsubscribeAction(unsubscribeAction, subscriber);
            }
        };
    }

    private static Subscriber addUnsubscribeAction(Action0 unsubscribeAction, Subscriber subscriber) {
        subscriber.add(Subscriptions.create(unsubscribeAction));
        return subscriber;
    }

    /**
     * Every error is replaced. A JsonRpcException becomes an ExplainedException carrying the RPC
     * error message, and any other error is wrapped in a RuntimeException, even one that already
     * is a RuntimeException.
     */
    public static <T> Observable<T> explainErrors(Observable<T> src) {
        return src.lift(mapError(RxUtils::explainError));
    }

    private static Throwable explainError(Throwable ex) {
        Throwable mapped;

        if (ex instanceof JsonRpcException) {
            String message = ((JsonRpcException) ex).mRpcError.message;
            mapped = new ExplainedException(message, ex);
        } else {
            mapped = new RuntimeException(ex);
        }

        return mapped;
    }

    /**
     * Ignores all events, errors included, for subscriptions whose results aren't needed.
     */
    public static Observer<Object> nop() {
        return new Observer<Object>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {}

            @Override
            public void onNext(Object o) {}
        };
    }

    /**
     * Calls the function on the given scheduler at subscription time and emits its result.
     */
    public static <T> Observable<T> async(final Func0<T> function, Scheduler scheduler) {
        // Each subscription calls function again. Because the call happens inside defer, an
        // exception it throws reaches subscribers through onError.
        return Observable.defer(() -> deferJust(function))
                .subscribeOn(scheduler);
    }

    private static Observable deferJust(Func0 function) {
        return Observable.just(function.call());
    }

    /**
     * Defaults to the computation scheduler, which is meant for CPU-bound work rather than
     * blocking I/O.
     */
    public static <T> Observable<T> async(Func0<T> function) {
        return async(function, Schedulers.computation());
    }
    
    /**
     * Wraps the downstream subscriber. Passing subscriber to the Subscriber constructor shares its
     * subscription list, so unsubscribing downstream reaches upstream. Items and completion pass
     * through untouched.
     */
    public static <T> Observable.Operator<T, T> mapError(final Func1<Throwable, Throwable> func) {
        return new Observable.Operator<T, T>() {
            @Override
            public Subscriber<? super T> call(final Subscriber<? super T> subscriber) {
                return new Subscriber<T>(subscriber) {
                    @Override
                    public void onCompleted() {
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // If func itself throws, the subscriber receives a CompositeException
                        // holding the mapping failure first and the original error second, so
                        // neither error is lost.
                        try {
                            subscriber.onError(func.call(e));
                        } catch (Throwable anotherE) {
                            subscriber.onError(new CompositeException("can not map exception", Arrays.asList(anotherE, e)));
                        }
                    }

                    @Override
                    public void onNext(T t) {
                        subscriber.onNext(t);
                    }
                };
            }
        };
    }

    public static <T extends SearchableItem> Observable<Observable<T>> search(
            Observable<String> queryObservable,
            Observable<Observable<T>> source) {
        // Emits a new filtered Observable each time the query or the source changes, and nothing
        // until both have emitted at least once. distinctUntilChanged avoids rebuilding the filter
        // when the same query repeats.
        return Observable.combineLatest(queryObservable.distinctUntilChanged(), source, (query, items) -> {
            return filterByQuery(query, items);
        });
    }

    private static Observable filterByQuery(String query, Observable itemsObs) {
        // A null query means no filter; otherwise the query is lowercased before
        // SearchFragment.match sees each item. The filtered Observable is not subscribed here, so
        // filtering happens when the caller subscribes to it.
        if (query != null) {
            return itemsObs.filter((item) -> SearchFragment.match(query.toLowerCase(), (SearchableItem) item));
        } else {
            return itemsObs;
        }
    }

    /**
     * The write runs on the io scheduler at subscription time through async. The file is returned
     * only after try-with-resources has closed the stream.
     */
    public static Observable<File> saveTempFile(final byte[] rawImage, final Context context) {
        return RxUtils.async(() -> {
            return saveToTempFile(context, rawImage);
        }, Schedulers.io());
    }

    private static File saveToTempFile(Context context, byte[] rawImage) {
        File tmpFile = Utils.cretateTmpFile(context);
        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tmpFile))) {
            ByteString.of(rawImage).write(outputStream);

            return tmpFile;
        } catch (Exception e) {
            // Failures become RuntimeException so that async delivers them through onError.
            throw new RuntimeException(e);
        }
    }
    /**
     * A null Iterable yields an empty Observable instead of failing.
     */
    public static <T> Observable<T> safeFrom(Iterable<T> list) {
        return list == null ? Observable.<T>empty() : Observable.from(list);
    }

    /**
     * Takes alternating substring and explanation entries and checks them against the RPC error
     * message in order; the first substring found wins. Errors other than JsonRpcException pass
     * through unchanged. For ("timeout", "Try again later", "Unknown error"), a message "request
     * timeout" becomes ExplainedException("Try again later"), and "bad input" becomes
     * ExplainedException("Unknown error").
     */
    public static <T> Observable.Operator<T, T> explainRpcErrors(final String... reasonSolutionPairs) {
        return mapError((ex) -> {
            if (!(ex instanceof JsonRpcException)) {
                return ex;
            }

            final String message = ((JsonRpcException) ex).mRpcError.message;

            // The bound length - 1 keeps an odd trailing entry from being read as a substring.
            // With no arguments the loop doesn't run and ex is returned as it is.
            for (int i = 0; i < reasonSolutionPairs.length - 1; i += 2) {
                String searchStr = reasonSolutionPairs[i];
                String resultStr = reasonSolutionPairs[i + 1];
                if (message.contains(searchStr)) {
                    return new ExplainedException(resultStr, ex);
                }
            }

            // an odd trailing entry is the fallback explanation
            return reasonSolutionPairs.length % 2 == 1
                    ? new ExplainedException(reasonSolutionPairs[reasonSolutionPairs.length - 1], ex)
                    : ex;
        });
    }

}
