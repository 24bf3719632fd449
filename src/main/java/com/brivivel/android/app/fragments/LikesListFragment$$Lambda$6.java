package com.brivivel.android.app.fragments;

import rx.functions.Action1;

/**
 * Stateless error handler that forwards the Throwable to _access$lambda$5. It needs no fragment,
 * so one instance is shared.
 */
final class LikesListFragment$$Lambda$6 implements Action1 {
    private static final LikesListFragment$$Lambda$6 instance = new LikesListFragment$$Lambda$6();

    private LikesListFragment$$Lambda$6() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object throwable) {
        LikesListFragment._access$lambda$5((Throwable) throwable);
    }
}
