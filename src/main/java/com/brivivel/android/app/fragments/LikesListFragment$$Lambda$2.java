package com.brivivel.android.app.fragments;

import rx.functions.Func1;

/**
 * Func1 bound to one fragment and to a boolean fixed at creation. Each factory call builds a new
 * instance because the captured values can differ.
 */
final class LikesListFragment$$Lambda$2 implements Func1 {
    private final LikesListFragment arg$1;
    private final boolean arg$2;

    private LikesListFragment$$Lambda$2(LikesListFragment likesListFragment, boolean value) {
        this.arg$1 = likesListFragment;
        this.arg$2 = value;
    }

    private static Func1 get$Lambda(LikesListFragment likesListFragment, boolean value) {
        return new LikesListFragment$$Lambda$2(likesListFragment, value);
    }

    public static Func1 lambdaFactory$(LikesListFragment likesListFragment, boolean value) {
        return new LikesListFragment$$Lambda$2(likesListFragment, value);
    }

    @Override
    public Object call(Object any) {
        // The emitted item is cast to Void, so only the arrival of a signal matters, not its
        // value.
        return LikesListFragment._access$lambda$1(this.arg$1, this.arg$2, (Void) any);
    }
}
