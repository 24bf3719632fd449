package com.brivivel.android.app.fragments;

import com.brivivel.android.app.model.timeline.TimelineDetails;

import rx.functions.Func1;

/**
 * Stateless Func1 that forwards a TimelineDetails.Like to _access$lambda$18. One shared instance
 * serves every caller.
 */
final class LikesListFragment$$Lambda$20 implements Func1 {
    private static final LikesListFragment$$Lambda$20 instance = new LikesListFragment$$Lambda$20();

    private LikesListFragment$$Lambda$20() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object like) {
        return LikesListFragment._access$lambda$18((TimelineDetails.Like) like);
    }
}
