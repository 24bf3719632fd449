package com.brivivel.android.app.fragments.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.widget.BrivivelButton;

public class ProfileSettingsFragment$$ViewInjector {
  /**
   * findRequiredView fails immediately if the layout lacks any of these ids. The description
   * string names the field or method that needed it.
   */
  public static void inject(ButterKnife.Finder finder, final ProfileSettingsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.private_messages_container, "field 'mPrivateMessagesContainer'");
    target.mPrivateMessagesContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.badges_count_textview, "field 'mBadgesCountTextView'");
    target.mBadgesCountTextView = (TextView) view;
    // This view is both stored and wired to a click handler, so the id must stay on a clickable
    // view.
    view = finder.findRequiredView(source, R.id.badges_button, "field 'badgesButton' and method 'showBadges'");
    target.badgesButton = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        target.showBadges();
      }
    });
    view = finder.findRequiredView(source, R.id.logout, "field 'mLogout' and method 'onLogoutClick'");
    target.mLogout = (BrivivelButton) view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        target.onLogoutClick();
      }
    });
    view = finder.findRequiredView(source, R.id.private_policy, "method 'openPrivatePolicy'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        target.openPrivatePolicy();
      }
    });
    view = finder.findRequiredView(source, R.id.terms_of_services, "method 'openTermsOfServices'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        target.openTermsOfServices();
      }
    });
  }

  /**
   * Only the view fields are cleared, so the fragment does not keep references to a destroyed view
   * hierarchy. The click listeners stay on those views.
   */
  public static void reset(ProfileSettingsFragment target) {
    target.mPrivateMessagesContainer = null;
    target.mBadgesCountTextView = null;
    target.badgesButton = null;
    target.mLogout = null;
  }
}
