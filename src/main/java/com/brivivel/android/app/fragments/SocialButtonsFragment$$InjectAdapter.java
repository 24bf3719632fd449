package com.brivivel.android.app.fragments;

import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.ReactiveDataFacade;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SocialButtonsFragment$$InjectAdapter extends Binding<SocialButtonsFragment>
        implements Provider<SocialButtonsFragment>, MembersInjector<SocialButtonsFragment> {
    private Binding<ReactiveDataFacade> mReactiveDataFacade;
    private Binding<BaseAppFragment> supertype;

    public SocialButtonsFragment$$InjectAdapter() {
        // The first key provides instances and the second injects members. The false flag means it
        // is not a singleton, so each get() builds a new fragment.
        super("com.brivivel.android.app.fragments.SocialButtonsFragment", "members/com.brivivel.android.app.fragments.SocialButtonsFragment", false, com.brivivel.android.app.fragments.SocialButtonsFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Resolves the ReactiveDataFacade binding and the members binding of BaseAppFragment,
        // which injects the superclass's fields.
        mReactiveDataFacade = (Binding<ReactiveDataFacade>)linker.requestBinding("com.brivivel.android.app.providers.ReactiveDataFacade", SocialButtonsFragment.class, getClass().getClassLoader());
        supertype = (Binding<BaseAppFragment>)linker.requestBinding("members/com.brivivel.android.app.fragments.base.BaseAppFragment", SocialButtonsFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings are members-injection dependencies only, since construction uses the
        // no-argument constructor.
        injectMembersBindings.add(mReactiveDataFacade);
        injectMembersBindings.add(supertype);
    }

    @Override
    public com.brivivel.android.app.fragments.SocialButtonsFragment get() {
        com.brivivel.android.app.fragments.SocialButtonsFragment result = new com.brivivel.android.app.fragments.SocialButtonsFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(com.brivivel.android.app.fragments.SocialButtonsFragment object) {
        // The own field is set first, then the superclass fields are filled through the
        // BaseAppFragment binding.
        object.mReactiveDataFacade = mReactiveDataFacade.get();
        supertype.injectMembers(object);
    }

}
