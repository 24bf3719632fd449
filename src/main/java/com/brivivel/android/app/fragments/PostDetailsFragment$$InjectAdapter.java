package com.brivivel.android.app.fragments;

import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that creates instances of
 * {@link PostDetailsFragment} with
 * their dependencies injected.
 */
public final class PostDetailsFragment$$InjectAdapter extends Binding<PostDetailsFragment>
    implements Provider<PostDetailsFragment>, MembersInjector<PostDetailsFragment> {
    private Binding<SocialProvider> mSocialProvider;
    private Binding<ReactiveDataFacade> mReactiveDataFacade;
    private Binding<KeenHelper> mKeenHelper;
    private Binding<FlowUtils> mFlowUtils;
    private Binding<BaseAppFragment> supertype;

    public PostDetailsFragment$$InjectAdapter() {
        // The first key provides instances and the "members/" key injects fields. False marks the
        // binding as not a singleton.
        super("com.brivivel.android.app.fragments.PostDetailsFragment", "members/com.brivivel.android.app.fragments.PostDetailsFragment", false, PostDetailsFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each dependency is requested by its class-name key, with PostDetailsFragment recorded as
        // the class that needs it.
        mSocialProvider = (Binding<SocialProvider>)linker.requestBinding("com.brivivel.android.app.providers.SocialProvider", PostDetailsFragment.class, getClass().getClassLoader());
        mReactiveDataFacade = (Binding<ReactiveDataFacade>)linker.requestBinding("com.brivivel.android.app.providers.ReactiveDataFacade", PostDetailsFragment.class, getClass().getClassLoader());
        mKeenHelper = (Binding<KeenHelper>)linker.requestBinding("com.brivivel.android.app.keen.KeenHelper", PostDetailsFragment.class, getClass().getClassLoader());
        mFlowUtils = (Binding<FlowUtils>)linker.requestBinding("com.brivivel.android.app.utils.FlowUtils", PostDetailsFragment.class, getClass().getClassLoader());
        // The "members/" key asks for the base class's field injector, not for a new
        // BaseAppFragment.
        supertype = (Binding<BaseAppFragment>)linker.requestBinding("members/com.brivivel.android.app.fragments.base.BaseAppFragment", PostDetailsFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mSocialProvider);
        injectMembersBindings.add(mReactiveDataFacade);
        injectMembersBindings.add(mKeenHelper);
        injectMembersBindings.add(mFlowUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public PostDetailsFragment get() {
        PostDetailsFragment result = new PostDetailsFragment();
        // The fragment is built with its no-arg constructor and then has its fields filled.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PostDetailsFragment object) {
        // The fragment's own fields are set first, then BaseAppFragment's fields through
        // supertype.
        object.mSocialProvider = mSocialProvider.get();
        object.mReactiveDataFacade = mReactiveDataFacade.get();
        object.mKeenHelper = mKeenHelper.get();
        object.mFlowUtils = mFlowUtils.get();
        supertype.injectMembers(object);
    }

}
