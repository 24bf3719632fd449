package com.brivivel.android.app.providers;

import android.content.SharedPreferences;

import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subjects.ReplaySubject;

/**
 * Keeps named items as JSON in shared preferences, under their key, and refreshes them through
 * the function registered for the key. The preferences are the single source of every update, so
 * engines of different object graphs that share the preferences see each other's updates.
 */
@Singleton
public class ReactivePersistanceEngine {

    /**
     * Loads the new value of an item from its stored value (null when none) and the action given
     * to update (null when none).
     */
    public interface Updatable<T, A> {
        Observable<T> update(T old, A action);
    }

    private static class Item {
        final Updatable<Object, Object> updatable;
        final JavaType type;
        final SharedPreferences preferences;

        Item(Updatable<Object, Object> updatable, JavaType type, SharedPreferences preferences) {
            this.updatable = updatable;
            this.type = type;
            this.preferences = preferences;
        }
    }

    private final ObjectMapper mMapper;
    private final SharedPreferences mPreferences;
    private final SharedPreferences mGlobalPreferences;
    private final Map<String, Item> mItems = new HashMap<>();

    @Inject
    public ReactivePersistanceEngine(ObjectMapper mapper,
                                     SharedPreferences preferences,
                                     @ForApplication SharedPreferences globalPreferences) {
        mMapper = mapper;
        mPreferences = preferences;
        mGlobalPreferences = globalPreferences;
    }

    public <T> void addItem(String key, Func0<Observable<T>> fetch, JavaType type) {
        addItem(key, (T old, Object action) -> fetch.call(), type);
    }

    public <T> void addItem(String key, Func1<T, Observable<T>> fetch, JavaType type) {
        addItem(key, (T old, Object action) -> fetch.call(old), type);
    }

    public <T, A> void addItem(String key, Updatable<T, A> updatable, JavaType type) {
        addItem(key, updatable, type, false);
    }

    /**
     * A global item is kept in the application-wide preferences instead of the current event's
     * ones, so it is shared by all events.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T, A> void addItem(String key, Updatable<T, A> updatable, JavaType type, boolean global) {
        mItems.put(key, new Item((Updatable) updatable, type, global ? mGlobalPreferences : mPreferences));
    }

    /**
     * Emits the stored value (null is a value too), then every later change. When nothing is
     * stored yet, an update is started and its value is the first emission; its error ends the
     * stream.
     */
    @SuppressWarnings("unchecked")
    public <T> Observable<T> getUpdatesFor(final String key) {
        final Item item = getItem(key);
        final Observable<T> changes = RxUtils.getSharedPrefUpdateObservable(item.preferences, key)
                .map(changedKey -> (T) read(key, item));

        return Observable.defer(() -> item.preferences.contains(key)
                ? Observable.just((T) read(key, item)).concatWith(changes)
                : changes.mergeWith(Observable.defer(() -> update(key)).ignoreElements()));
    }

    public Observable update(String key) {
        return update(key, null);
    }

    /**
     * Starts at once, whether subscribed or not. The new value is stored, then emitted; later
     * subscribers get it replayed.
     */
    public Observable update(String key, Object action) {
        final Item item = getItem(key);
        // A ReplaySubject requests everything at once; replay() would wait for a subscriber's request.
        ReplaySubject<Object> result = ReplaySubject.create();
        item.updatable.update(read(key, item), action)
                .doOnNext(value -> write(key, item, value))
                .subscribe(result);
        return result;
    }

    private synchronized Item getItem(String key) {
        return mItems.get(key);
    }

    private Object read(String key, Item item) {
        String json = item.preferences.getString(key, null);
        try {
            return json == null ? null : mMapper.readValue(json, item.type);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Written with the item's element type, so polymorphic elements keep their "type" property;
     * a collection is written as any Collection (fetches may give e.g. Collections.emptyList()).
     */
    private void write(String key, Item item, Object value) {
        JavaType type = item.type.isCollectionLikeType()
                ? mMapper.getTypeFactory().constructCollectionType(Collection.class, item.type.getContentType())
                : item.type;
        try {
            item.preferences.edit().putString(key, mMapper.writerFor(type).writeValueAsString(value)).apply();
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
