package com.brivivel.android.app.fragments;

import java.util.List;

import rx.functions.Action1;

/**
 * Action1 that holds the fragment it was created for. Each emitted List is handed to
 * _access$lambda$8 together with that fragment.
 */
final class LikesListFragment$$Lambda$9 implements Action1 {
    private final LikesListFragment arg$1;

    private LikesListFragment$$Lambda$9(LikesListFragment likesListFragment) {
        this.arg$1 = likesListFragment;
    }

    private static Action1 get$Lambda(LikesListFragment likesListFragment) {
        return new LikesListFragment$$Lambda$9(likesListFragment);
    }

    public static Action1 lambdaFactory$(LikesListFragment likesListFragment) {
        return new LikesListFragment$$Lambda$9(likesListFragment);
    }

    @Override
    public void call(Object list) {
        LikesListFragment._access$lambda$8(this.arg$1, (List) list);
    }
}
