package com.brivivel.android.app.fragments;

import rx.functions.Action1;

/**
 * Action1 bound to one fragment that sends each emitted Boolean to _access$lambda$6 together with
 * that fragment. A non-Boolean item fails the cast.
 */
final class LikesListFragment$$Lambda$7 implements Action1 {
    private final LikesListFragment arg$1;

    private LikesListFragment$$Lambda$7(LikesListFragment likesListFragment) {
        this.arg$1 = likesListFragment;
    }

    private static Action1 get$Lambda(LikesListFragment likesListFragment) {
        return new LikesListFragment$$Lambda$7(likesListFragment);
    }

    public static Action1 lambdaFactory$(LikesListFragment likesListFragment) {
        return new LikesListFragment$$Lambda$7(likesListFragment);
    }

    @Override
    public void call(Object value) {
        LikesListFragment._access$lambda$6(this.arg$1, (Boolean) value);
    }
}
