package com.brivivel.android.app.fragments;

import com.brivivel.android.app.model.timeline.TimelineDetails;

import rx.functions.Func1;

/**
 * Stateless Func1 that casts its input to TimelineDetails and forwards it to _access$lambda$16.
 * One shared instance serves all callers.
 */
final class LikesListFragment$$Lambda$18 implements Func1 {
    private static final LikesListFragment$$Lambda$18 instance = new LikesListFragment$$Lambda$18();

    private LikesListFragment$$Lambda$18() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object timelineDetails) {
        return LikesListFragment._access$lambda$16((TimelineDetails) timelineDetails);
    }
}
