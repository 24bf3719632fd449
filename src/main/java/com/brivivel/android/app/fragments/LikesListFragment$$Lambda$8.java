package com.brivivel.android.app.fragments;

import rx.functions.Action1;

/**
 * Stateless error handler that forwards the Throwable to _access$lambda$7. It captures nothing, so
 * one instance is shared.
 */
final class LikesListFragment$$Lambda$8 implements Action1 {
    private static final LikesListFragment$$Lambda$8 instance = new LikesListFragment$$Lambda$8();

    private LikesListFragment$$Lambda$8() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object throwable) {
        LikesListFragment._access$lambda$7((Throwable) throwable);
    }
}
