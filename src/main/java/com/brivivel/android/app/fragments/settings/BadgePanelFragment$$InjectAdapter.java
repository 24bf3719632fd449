package com.brivivel.android.app.fragments.settings;

import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.squareup.okhttp.OkHttpClient;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} for {@link BadgePanelFragment}.
 */
public final class BadgePanelFragment$$InjectAdapter extends Binding<BadgePanelFragment> implements Provider<BadgePanelFragment>, MembersInjector<BadgePanelFragment> {
  private Binding<SocialProvider> mSocialProvider;
  private Binding<ReactiveDataFacade> mReactiveDataFacade;
  private Binding<HoustonProvider> mHoustonProvider;
  private Binding<OkHttpClient> mOkHttpClient;
  /**
   * Injects the fields declared in BaseAppFragment, requested under its "members/" key.
   */
  private Binding<BaseAppFragment> supertype;

  /**
   * Creates a binding for field injection.
   */
  public BadgePanelFragment$$InjectAdapter() {
    // The false flag means not a singleton, so every get() builds a new fragment.
    super("com.brivivel.android.app.fragments.settings.BadgePanelFragment", "members/com.brivivel.android.app.fragments.settings.BadgePanelFragment", false, BadgePanelFragment.class);
  }

  /**
   * Links this binding with its fields' dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mSocialProvider = (Binding<SocialProvider>) linker.requestBinding("com.brivivel.android.app.providers.SocialProvider", BadgePanelFragment.class, getClass().getClassLoader());
    mReactiveDataFacade = (Binding<ReactiveDataFacade>) linker.requestBinding("com.brivivel.android.app.providers.ReactiveDataFacade", BadgePanelFragment.class, getClass().getClassLoader());
    mHoustonProvider = (Binding<HoustonProvider>) linker.requestBinding("com.brivivel.android.app.providers.HoustonProvider", BadgePanelFragment.class, getClass().getClassLoader());
    mOkHttpClient = (Binding<OkHttpClient>) linker.requestBinding("com.squareup.okhttp.OkHttpClient", BadgePanelFragment.class, getClass().getClassLoader());
    // The trailing flags allow BaseAppFragment to have no injectable members of its own.
    supertype = (Binding<BaseAppFragment>) linker.requestBinding("members/com.brivivel.android.app.fragments.base.BaseAppFragment", BadgePanelFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this binding to {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mSocialProvider);
    injectMembersBindings.add(mReactiveDataFacade);
    injectMembersBindings.add(mHoustonProvider);
    injectMembersBindings.add(mOkHttpClient);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns an instance of {@code BadgePanelFragment}, injecting its fields before it is
   * returned.
   */
  @Override
  public BadgePanelFragment get() {
    // Uses the no-argument constructor, so arguments such as badgeId must still be set through
    // setArguments, as newInstance does.
    BadgePanelFragment result = new BadgePanelFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(BadgePanelFragment object) {
    // Fields are assigned directly, so they cannot be private. Own fields are set before the
    // superclass's.
    object.mSocialProvider = mSocialProvider.get();
    object.mReactiveDataFacade = mReactiveDataFacade.get();
    object.mHoustonProvider = mHoustonProvider.get();
    object.mOkHttpClient = mOkHttpClient.get();
    supertype.injectMembers(object);
  }
}
