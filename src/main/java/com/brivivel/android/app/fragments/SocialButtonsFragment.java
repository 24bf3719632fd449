/*
 * Shows social login buttons, with visibility driven by the SocialSettings that ReactiveDataFacade
 * emits. The layout holds two containers with the same button ids, one for when all four logins
 * are enabled and one for a partial set. A ButtonsViewHolder is bound to each. Clicks in either
 * container send a fixed numeric id to the parent fragment, which must implement
 * SocialButtonsListener.
 */
package com.brivivel.android.app.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.requestademo.SocialSettings;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.Injectable;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

public class SocialButtonsFragment extends BaseAppFragment implements Injectable {

    @Inject ReactiveDataFacade mReactiveDataFacade;

    @InjectView(R.id.all_social_buttons_container) ViewGroup allButtonsContainer;
    @InjectView(R.id.some_social_buttons_container) ViewGroup someButtonsContainer;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_social_settings_buttons;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The parent fragment is cast here, so hosting this fragment under a parent that does not
        // implement SocialButtonsListener throws ClassCastException when the view is created.
        final ButtonsViewHolder allButtonsViewHolder = new ButtonsViewHolder((SocialButtonsListener) getParentFragment());
        // ButterKnife binds the holder's views and click handlers by searching only inside the
        // given container, so each holder gets that container's own copy of the shared button ids.
        ButterKnife.inject(allButtonsViewHolder, allButtonsContainer);

        final ButtonsViewHolder someButtonsViewHolder = new ButtonsViewHolder((SocialButtonsListener) getParentFragment());
        ButterKnife.inject(someButtonsViewHolder, someButtonsContainer);

        // Each emission updates views, so the subscription goes to unsubscribeOnDestroyView and
        // ends with the view rather than with the fragment.
        unsubscribeOnDestroyView(mReactiveDataFacade.getSocialSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((SocialSettings socialSettings) -> {
                    boolean[] orderedLoginSettings = new boolean[]{
                            socialSettings.linkedinLogin,
                            socialSettings.facebookLogin,
                            socialSettings.twitterLogin,
                            socialSettings.googleLogin
                    };
                    // Counts the true flags. For example, linkedin, facebook and google on with
                    // twitter off gives 3, which selects the partial container.
                    int enabledSocialNetworks = 0;
                    for  (boolean logins : orderedLoginSettings) {
                        if (logins) {
                            enabledSocialNetworks += 1;
                        }
                    }
                    // Only a count of exactly 4 uses the full container, whose buttons are never
                    // hidden individually. Any other count, including 0, shows the partial
                    // container with each button visible only if its flag is true. At 0 that
                    // leaves the partial container shown with no buttons.
                    if (enabledSocialNetworks == 4) {
                        allButtonsContainer.setVisibility(View.VISIBLE);
                        someButtonsContainer.setVisibility(View.GONE);
                    } else {
                        allButtonsContainer.setVisibility(View.GONE);
                        someButtonsContainer.setVisibility(View.VISIBLE);

                        someButtonsViewHolder.linkedinButton.setVisibility(socialSettings.linkedinLogin ? View.VISIBLE : View.GONE);
                        someButtonsViewHolder.facebookButton.setVisibility(socialSettings.facebookLogin ? View.VISIBLE : View.GONE);
                        someButtonsViewHolder.twitterButton.setVisibility(socialSettings.twitterLogin ? View.VISIBLE : View.GONE);
                        someButtonsViewHolder.googlePlusButton.setVisibility(socialSettings.googleLogin ? View.VISIBLE : View.GONE);
                    }
                }));
    }

    /**
     * Binds one container's four buttons and turns each click into a fixed id for the listener:
     * linkedinButton 2, facebookButton 4, twitterButton 1, googlePlusButton 3.
     */
    public static class ButtonsViewHolder {
        @InjectView(R.id.linked_in_button) View linkedinButton;
        @InjectView(R.id.facebook_button) View facebookButton;
        @InjectView(R.id.twitter_button) View twitterButton;
        @InjectView(R.id.google_plus_button) View googlePlusButton;

        private final SocialButtonsListener mListener;

        public ButtonsViewHolder(SocialButtonsListener listener) {
            mListener = listener;
        }

        @OnClick(R.id.linked_in_button)
        public void onLinkedInClick() {
            mListener.onSocialButtonClicked(2);
        }

        @OnClick(R.id.facebook_button)
        public void onFacebookClick() {
            mListener.onSocialButtonClicked(4);
        }

        @OnClick(R.id.twitter_button)
        public void onTwitterClick() {
            mListener.onSocialButtonClicked(1);
        }

        @OnClick(R.id.google_plus_button)
        public void onGooglePlusClick() {
            mListener.onSocialButtonClicked(3);
        }
    }

    /**
     * Implemented by the parent fragment. It receives the id chosen by whichever ButtonsViewHolder
     * click handler fired.
     */
    public interface SocialButtonsListener {
        void onSocialButtonClicked(int type);
    }
}
