package com.brivivel.android.app.fragments;

import android.view.View;

import butterknife.ButterKnife;

/**
 * Binds the four button fields and click listeners of a ButtonsViewHolder to the views found in
 * the given source container.
 */
public class SocialButtonsFragment$ButtonsViewHolder$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final SocialButtonsFragment.ButtonsViewHolder target, Object source) {
    View view;
    // Raw resource ids are used here. If the layout ids change, these values must change to match
    // or lookup throws.
    view = finder.findRequiredView(source, 2131230937, "field 'linkedinButton' and method 'onLinkedInClick'");
    target.linkedinButton = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        target.onLinkedInClick();
      }
    });

    view = finder.findRequiredView(source, 2131231099, "field 'facebookButton' and method 'onFacebookClick'");
    target.facebookButton = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        target.onFacebookClick();
      }
    });

    view = finder.findRequiredView(source, 2131230938, "field 'twitterButton' and method 'onTwitterClick'");
    target.twitterButton = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        target.onTwitterClick();
      }
    });

    view = finder.findRequiredView(source, 2131231100, "field 'googlePlusButton' and method 'onGooglePlusClick'");
    target.googlePlusButton = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        target.onGooglePlusClick();
      }
    });
  }

  /**
   * Clears the view fields. The click listeners stay attached to the views.
   */
  public static void reset(SocialButtonsFragment.ButtonsViewHolder target) {
    target.linkedinButton = null;
    target.facebookButton = null;
    target.twitterButton = null;
    target.googlePlusButton = null;
  }
}
