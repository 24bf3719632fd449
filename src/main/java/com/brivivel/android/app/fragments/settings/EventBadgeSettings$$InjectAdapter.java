package com.brivivel.android.app.fragments.settings;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link EventBadgeSettings}'s members.
 */
public final class EventBadgeSettings$$InjectAdapter extends Binding<EventBadgeSettings> implements Provider<EventBadgeSettings>, MembersInjector<EventBadgeSettings> {
  private Binding<com.brivivel.android.app.providers.HoustonProvider> mHoustonProvider;
  private Binding<com.brivivel.android.app.providers.ReactiveDataFacade> mReactiveDataFacade;
  private Binding<java.lang.Boolean> isSingle;
  private Binding<com.brivivel.android.app.providers.SocialProvider> mSocialProvider;
  private Binding<java.lang.String> eventId;
  private Binding<android.content.SharedPreferences> mSharedPreferences;
  private Binding<com.fasterxml.jackson.databind.ObjectMapper> mMapper;
  private Binding<com.brivivel.android.app.keen.KeenHelper> mKeenHelper;
  private Binding<com.brivivel.android.app.fragments.base.BaseAppFragment> supertype;

  public EventBadgeSettings$$InjectAdapter() {
    // Provide key, members key, not a singleton: every get() builds a new fragment.
    super("com.brivivel.android.app.fragments.settings.EventBadgeSettings", "members/com.brivivel.android.app.fragments.settings.EventBadgeSettings", false, EventBadgeSettings.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each key must match the module's key exactly, including any qualifier prefix such as
    // "@...IsSingle()/". Otherwise linking cannot resolve the binding.
    mHoustonProvider = (Binding<com.brivivel.android.app.providers.HoustonProvider>) linker.requestBinding("com.brivivel.android.app.providers.HoustonProvider", EventBadgeSettings.class, getClass().getClassLoader());
    mReactiveDataFacade = (Binding<com.brivivel.android.app.providers.ReactiveDataFacade>) linker.requestBinding("com.brivivel.android.app.providers.ReactiveDataFacade", EventBadgeSettings.class, getClass().getClassLoader());
    isSingle = (Binding<java.lang.Boolean>) linker.requestBinding("@com.brivivel.android.app.annotations.IsSingle()/java.lang.Boolean", EventBadgeSettings.class, getClass().getClassLoader());
    mSocialProvider = (Binding<com.brivivel.android.app.providers.SocialProvider>) linker.requestBinding("com.brivivel.android.app.providers.SocialProvider", EventBadgeSettings.class, getClass().getClassLoader());
    eventId = (Binding<java.lang.String>) linker.requestBinding("@com.brivivel.android.app.annotations.EventId()/java.lang.String", EventBadgeSettings.class, getClass().getClassLoader());
    mSharedPreferences = (Binding<android.content.SharedPreferences>) linker.requestBinding("@com.brivivel.android.app.annotations.ForApplication()/android.content.SharedPreferences", EventBadgeSettings.class, getClass().getClassLoader());
    mMapper = (Binding<com.fasterxml.jackson.databind.ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", EventBadgeSettings.class, getClass().getClassLoader());
    mKeenHelper = (Binding<com.brivivel.android.app.keen.KeenHelper>) linker.requestBinding("com.brivivel.android.app.keen.KeenHelper", EventBadgeSettings.class, getClass().getClassLoader());
    // Requested by members key, so only field injection of the base class is linked.
    supertype = (Binding<com.brivivel.android.app.fragments.base.BaseAppFragment>) linker.requestBinding("members/com.brivivel.android.app.fragments.base.BaseAppFragment", EventBadgeSettings.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies at run time.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The no-argument constructor needs nothing, so every binding is a member dependency.
    injectMembersBindings.add(mHoustonProvider);
    injectMembersBindings.add(mReactiveDataFacade);
    injectMembersBindings.add(isSingle);
    injectMembersBindings.add(mSocialProvider);
    injectMembersBindings.add(eventId);
    injectMembersBindings.add(mSharedPreferences);
    injectMembersBindings.add(mMapper);
    injectMembersBindings.add(mKeenHelper);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a new instance with its members injected.
   */
  @Override public EventBadgeSettings get() {
    EventBadgeSettings result = new EventBadgeSettings();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any member fields on {@code object} and its supertypes.
   */
  @Override public void injectMembers(EventBadgeSettings object) {
    object.mHoustonProvider = mHoustonProvider.get();
    object.mReactiveDataFacade = mReactiveDataFacade.get();
    // The Boolean is unboxed into a primitive field. A null from the binding throws
    // NullPointerException here.
    object.isSingle = isSingle.get();
    object.mSocialProvider = mSocialProvider.get();
    object.eventId = eventId.get();
    object.mSharedPreferences = mSharedPreferences.get();
    object.mMapper = mMapper.get();
    object.mKeenHelper = mKeenHelper.get();
    // Base-class fields are injected after this class's own fields.
    supertype.injectMembers(object);
  }
}
