package com.brivivel.android.app.fragments.guide;

import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} for {@link com.brivivel.android.app.fragments.guide.SpeakerDetailsFragment}
 */
public final class SpeakerDetailsFragment$$InjectAdapter extends Binding<SpeakerDetailsFragment> implements Provider<SpeakerDetailsFragment>, MembersInjector<SpeakerDetailsFragment> {
	private Binding<ObjectMapper> mMapper;
	private Binding<BaseAppFragment> supertype;

	/**
	 * Creates a binding for {@link com.brivivel.android.app.fragments.guide.SpeakerDetailsFragment}
	 */
	public SpeakerDetailsFragment$$InjectAdapter() {
		// Registers both the provide key and the members-injection key. false means not a
		// singleton, so each get() builds a new fragment.
		super("com.brivivel.android.app.fragments.guide.SpeakerDetailsFragment", "members/com.brivivel.android.app.fragments.guide.SpeakerDetailsFragment", false, SpeakerDetailsFragment.class);
	}

	/**
	 * Attach to the global {@link Linker linker}.  We have a dependency on these bindings:
	 * {@link com.fasterxml.jackson.databind.ObjectMapper}
	 * {@link BaseAppFragment}
	 *
	 * @param linker the global linker
	 */
	@Override public void attach(Linker linker) {
		mMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", SpeakerDetailsFragment.class, getClass().getClassLoader());
		// Requests the members binding of BaseAppFragment, so fields declared in the base class
		// are injected as well.
		supertype = (Binding<BaseAppFragment>) linker.requestBinding("members/com.brivivel.android.app.fragments.base.BaseAppFragment", SpeakerDetailsFragment.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Adds the bindings needed for members injection.
	 *
	 * @param getBindings current BindingsGroup being configured.
	 * @param injectMembersBindings members that need to be injected
	 */
	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both dependencies are only needed for members injection. Construction takes no
		// arguments.
		injectMembersBindings.add(mMapper);
		injectMembersBindings.add(supertype);
	}

	@Override public SpeakerDetailsFragment get() {
		SpeakerDetailsFragment result = new SpeakerDetailsFragment();
		// A fragment built here gets the same field injection as one created by the framework.
		injectMembers(result);
		return result;
	}

	@Override public void injectMembers(SpeakerDetailsFragment object) {
		// The own field is set first, then the BaseAppFragment fields.
		object.mMapper = mMapper.get();
		supertype.injectMembers(object);
	}

}
