package com.brivivel.android.app.fragments;

import com.brivivel.android.app.model.timeline.TimelineDetails;

import rx.functions.Func1;

/**
 * Stateless Func1 that forwards a TimelineDetails.Like to _access$lambda$17. The single instance
 * is reused because nothing is captured.
 */
final class LikesListFragment$$Lambda$19 implements Func1 {
    private static final LikesListFragment$$Lambda$19 instance = new LikesListFragment$$Lambda$19();

    private LikesListFragment$$Lambda$19() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object like) {
        return LikesListFragment._access$lambda$17((TimelineDetails.Like) like);
    }
}
