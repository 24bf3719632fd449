package com.brivivel.android.app.fragments;

import java.util.Set;

import rx.functions.Action1;

/**
 * Action1 bound to one fragment that passes each emitted Set to _access$lambda$4. Each factory
 * call creates a fresh instance, so each one keeps its own fragment reference.
 */
final class LikesListFragment$$Lambda$5 implements Action1 {
    private final LikesListFragment arg$1;

    private LikesListFragment$$Lambda$5(LikesListFragment likesListFragment) {
        this.arg$1 = likesListFragment;
    }

    private static Action1 get$Lambda(LikesListFragment likesListFragment) {
        return new LikesListFragment$$Lambda$5(likesListFragment);
    }

    public static Action1 lambdaFactory$(LikesListFragment likesListFragment) {
        return new LikesListFragment$$Lambda$5(likesListFragment);
    }

    @Override
    public void call(Object set) {
        LikesListFragment._access$lambda$4(this.arg$1, (Set) set);
    }
}
