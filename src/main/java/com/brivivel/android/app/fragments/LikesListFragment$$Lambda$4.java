package com.brivivel.android.app.fragments;

import com.brivivel.android.app.model.attendee.Attendee;

import java.util.Set;

import rx.functions.Func2;

/**
 * Stateless Func2 that takes the Set first and the Attendee second, and forwards both to
 * _access$lambda$3 in that order.
 */
final class LikesListFragment$$Lambda$4 implements Func2 {
    private static final LikesListFragment$$Lambda$4 instance = new LikesListFragment$$Lambda$4();

    private LikesListFragment$$Lambda$4() {
    }

    public static Func2 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object set, Object attendee) {
        return LikesListFragment._access$lambda$3((Set) set, (Attendee) attendee);
    }
}
