package com.brivivel.android.app.fragments;

import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates EditMessageFragment instances and injects their members.
 */
public final class EditMessageFragment$$InjectAdapter extends Binding<EditMessageFragment>
        implements Provider<EditMessageFragment>, MembersInjector<EditMessageFragment> {

    private Binding<SocialProvider> mSocialProvider;
    private Binding<ReactiveDataFacade> mReactiveDataFacade;
    private Binding<BaseAppFragment> supertype;

    public EditMessageFragment$$InjectAdapter() {
        // The provide key is the class name and the members key adds "members/". false means not a
        // singleton, so each get() builds a new fragment.
        super("com.brivivel.android.app.fragments.EditMessageFragment",
                "members/com.brivivel.android.app.fragments.EditMessageFragment",
                false,
                EditMessageFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        mSocialProvider = (Binding<SocialProvider>)linker.requestBinding(
                "com.brivivel.android.app.providers.SocialProvider",
                EditMessageFragment.class, getClass().getClassLoader());

        mReactiveDataFacade = (Binding<ReactiveDataFacade>)linker.requestBinding(
                "com.brivivel.android.app.providers.ReactiveDataFacade",
                EditMessageFragment.class, getClass().getClassLoader());

        // Asks for the base class members binding so its fields get injected too. The false flag
        // lets BaseAppFragment have no @Inject fields.
        supertype = (Binding<BaseAppFragment>)linker.requestBinding(
                "members/com.brivivel.android.app.fragments.base.BaseAppFragment",
                EditMessageFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                               Set<Binding<?>> injectMembersBindings) {

        // Every dependency is a field, so nothing goes into getBindings. The constructor takes no
        // arguments.
        injectMembersBindings.add(mSocialProvider);
        injectMembersBindings.add(mReactiveDataFacade);
        injectMembersBindings.add(supertype);
    }

    @Override
    public EditMessageFragment get() {
        EditMessageFragment result = new EditMessageFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(EditMessageFragment object) {
        object.mSocialProvider = mSocialProvider.get();
        object.mReactiveDataFacade = mReactiveDataFacade.get();

        // This class's fields are set first, then the base class's fields.
        supertype.injectMembers(object);
    }

}
