package com.brivivel.android.app.fragments;

import java.util.List;

import rx.functions.Func1;

/**
 * Stateless Func1 that passes a raw List to _access$lambda$19. The shared instance holds no state.
 */
final class LikesListFragment$$Lambda$21 implements Func1 {
    private static final LikesListFragment$$Lambda$21 instance = new LikesListFragment$$Lambda$21();

    private LikesListFragment$$Lambda$21() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object list) {
        return LikesListFragment._access$lambda$19((List) list);
    }
}
