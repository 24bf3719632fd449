/*
 * A factory, filled by injection, that builds ItemStreamer instances with the shared ObjectMapper
 * and SharedPreferences. The shorter overloads pass a null persistence key and class, which turns
 * off reading saved items, and the shortest one also defaults the transform to pass-through.
 */
package com.brivivel.android.app.providers;

import android.content.SharedPreferences;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.data.Streamable;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import rx.Observable;

public class ItemStreamerProvider {
    @Inject ObjectMapper mMapper;

    @Inject SharedPreferences mSharedPreferences;

    @SuppressWarnings("unchecked")
    public <I extends Identifiable, T extends Streamable<I>> ItemStreamer<I, T> createStreamer(
                ItemStreamer.CursorObservableFunc<I, T> cursorObservableFunc,
                ItemStreamer.TransformFunc<I> transformFunc,
                String persistanceKey, Class<I> clazz) {
        return new ItemStreamer<>(cursorObservableFunc,
                transformFunc,
                mSharedPreferences, mMapper, persistanceKey, clazz);
    }

    public <I extends Identifiable, T extends Streamable<I>> ItemStreamer<I, T> createStreamer(
            ItemStreamer.CursorObservableFunc<I, T> cursorObservableFunc,
            ItemStreamer.TransformFunc<I> transformFunc
    ) {
        // With a null key the streamer never reads saved items, so the null class is never used.
        return new ItemStreamer<>(cursorObservableFunc,
                transformFunc,
                mSharedPreferences,
                mMapper, null, null);
    }

    public <I extends Identifiable, T extends Streamable<I>> ItemStreamer<I, T> createStreamer(
            ItemStreamer.CursorObservableFunc<I, T> cursorObservableFunc
    ) {
        return createStreamer(cursorObservableFunc, identity());
    }

    private static <I extends Identifiable> ItemStreamer.TransformFunc<I> identity() {
        // The raw method reference lets one pass-through function serve any item type, at the cost
        // of an unchecked conversion.
        return ItemStreamerProvider::passThrough;
    }

    private static Observable passThrough(final Observable obs) {
        return obs;
    }
}
