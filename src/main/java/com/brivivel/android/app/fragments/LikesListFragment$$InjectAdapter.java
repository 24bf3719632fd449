package com.brivivel.android.app.fragments;

import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.FlowUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter
 */
public final class LikesListFragment$$InjectAdapter extends Binding<LikesListFragment> implements Provider<LikesListFragment>, MembersInjector<LikesListFragment> {
  private Binding<ReactiveDataFacade> mReactiveDataFacade;
  private Binding<String> mBriefcaseEventId;
  private Binding<HelperRepository> mHelperRepository;
  private Binding<SocialProvider> mSocialProvider;
  private Binding<FlowUtils> mFlowUtils;
  private Binding<BaseAppFragment> supertype;

  public LikesListFragment$$InjectAdapter() {
    // Not a singleton, so each get() builds a new fragment. The "members/" key serves field
    // injection of an existing instance.
    super("com.brivivel.android.app.fragments.LikesListFragment", "members/com.brivivel.android.app.fragments.LikesListFragment", false, LikesListFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mReactiveDataFacade = (Binding<ReactiveDataFacade>) linker.requestBinding("com.brivivel.android.app.providers.ReactiveDataFacade", LikesListFragment.class, getClass().getClassLoader());
    // The key carries the BriefcaseEventId qualifier, so only that String binding matches and not
    // any String.
    mBriefcaseEventId = (Binding<String>) linker.requestBinding("@com.brivivel.android.app.annotations.BriefcaseEventId()/java.lang.String", LikesListFragment.class, getClass().getClassLoader());
    mHelperRepository = (Binding<HelperRepository>) linker.requestBinding("com.brivivel.android.app.repository.HelperRepository", LikesListFragment.class, getClass().getClassLoader());
    mSocialProvider = (Binding<SocialProvider>) linker.requestBinding("com.brivivel.android.app.providers.SocialProvider", LikesListFragment.class, getClass().getClassLoader());
    mFlowUtils = (Binding<FlowUtils>) linker.requestBinding("com.brivivel.android.app.utils.FlowUtils", LikesListFragment.class, getClass().getClassLoader());
    // Links BaseAppFragment's members binding, so the superclass's injected fields are filled as
    // well.
    supertype = (Binding<BaseAppFragment>) linker.requestBinding("members/com.brivivel.android.app.fragments.base.BaseAppFragment", LikesListFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mReactiveDataFacade);
    injectMembersBindings.add(mBriefcaseEventId);
    injectMembersBindings.add(mHelperRepository);
    injectMembersBindings.add(mSocialProvider);
    injectMembersBindings.add(mFlowUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LikesListFragment get() {
    LikesListFragment result = new LikesListFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LikesListFragment object) {
    object.mReactiveDataFacade = mReactiveDataFacade.get();
    object.mBriefcaseEventId = mBriefcaseEventId.get();
    object.mHelperRepository = mHelperRepository.get();
    object.mSocialProvider = mSocialProvider.get();
    object.mFlowUtils = mFlowUtils.get();
    supertype.injectMembers(object);
  }
}
