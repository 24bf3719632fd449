package com.brivivel.android.app.fragments;

import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.OkHttpClient;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SendMessageFragment$$InjectAdapter extends Binding<SendMessageFragment> implements Provider<SendMessageFragment>, MembersInjector<SendMessageFragment> {
  private Binding<SocialProvider> mSocialProvider;
  private Binding<ObjectMapper> mObjectMapper;
  private Binding<ReactiveDataFacade> mReactiveDataFacade;
  private Binding<KeenHelper> mKeenHelper;
  private Binding<FlowUtils> mFlowUtils;
  private Binding<OkHttpClient> mOkHttpClient;
  private Binding<BaseAppFragment> supertype;

  public SendMessageFragment$$InjectAdapter() {
    // The false flag makes this a non-singleton binding, so each get() builds a new fragment.
    super("com.brivivel.android.app.fragments.SendMessageFragment", "members/com.brivivel.android.app.fragments.SendMessageFragment", false, SendMessageFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mSocialProvider = (Binding<SocialProvider>) linker.requestBinding("com.brivivel.android.app.providers.SocialProvider", SendMessageFragment.class, getClass().getClassLoader());
    mObjectMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SendMessageFragment.class, getClass().getClassLoader());
    mReactiveDataFacade = (Binding<ReactiveDataFacade>) linker.requestBinding("com.brivivel.android.app.providers.ReactiveDataFacade", SendMessageFragment.class, getClass().getClassLoader());
    mKeenHelper = (Binding<KeenHelper>) linker.requestBinding("com.brivivel.android.app.keen.KeenHelper", SendMessageFragment.class, getClass().getClassLoader());
    mFlowUtils = (Binding<FlowUtils>) linker.requestBinding("com.brivivel.android.app.utils.FlowUtils", SendMessageFragment.class, getClass().getClassLoader());
    mOkHttpClient = (Binding<OkHttpClient>) linker.requestBinding("com.squareup.okhttp.OkHttpClient", SendMessageFragment.class, getClass().getClassLoader());
    // The members key asks for BaseAppFragment's own field injection. The false flag allows the
    // supertype to have no injectable members.
    supertype = (Binding<BaseAppFragment>) linker.requestBinding("members/com.brivivel.android.app.fragments.base.BaseAppFragment", SendMessageFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies of methods and fields.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Field injection only, so every dependency is a members-injection dependency and none is a
    // constructor dependency.
    injectMembersBindings.add(mSocialProvider);
    injectMembersBindings.add(mObjectMapper);
    injectMembersBindings.add(mReactiveDataFacade);
    injectMembersBindings.add(mKeenHelper);
    injectMembersBindings.add(mFlowUtils);
    injectMembersBindings.add(mOkHttpClient);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-constructed instance of {@code SendMessageFragment}.
   */
  @Override
  public SendMessageFragment get() {
    SendMessageFragment result = new SendMessageFragment();
    // Build with the no-argument constructor, then inject the fields.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * recursively.
   */
  @Override
  public void injectMembers(SendMessageFragment object) {
    object.mSocialProvider = mSocialProvider.get();
    object.mObjectMapper = mObjectMapper.get();
    object.mReactiveDataFacade = mReactiveDataFacade.get();
    object.mKeenHelper = mKeenHelper.get();
    object.mFlowUtils = mFlowUtils.get();
    object.mOkHttpClient = mOkHttpClient.get();
    // Subclass fields are set first, then the base class's fields.
    supertype.injectMembers(object);
  }

}
