package com.brivivel.android.app.fragments;

import com.brivivel.android.app.model.attendee.Attendee;

import java.util.List;
import java.util.Set;

import rx.functions.Func3;

/**
 * Stateless Func3 that hands an Attendee, a List and a Set to _access$lambda$2. The argument order
 * must match that method.
 */
final class LikesListFragment$$Lambda$3 implements Func3 {
    private static final LikesListFragment$$Lambda$3 instance = new LikesListFragment$$Lambda$3();

    private LikesListFragment$$Lambda$3() {
    }

    public static Func3 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object attendee, Object list, Object set) {
        return LikesListFragment._access$lambda$2((Attendee) attendee, (List) list, (Set) set);
    }
}
