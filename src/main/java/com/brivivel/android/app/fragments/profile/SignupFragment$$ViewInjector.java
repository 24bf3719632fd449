package com.brivivel.android.app.fragments.profile;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.widget.ProgressLayout;

/**
 * Binds SignupFragment's views from the inflated layout. Every lookup is required, so a layout
 * lacking any of these ids fails here rather than later.
 */
public class SignupFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SignupFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progress_layout, "field 'mProgressLayout'");
    target.mProgressLayout = (ProgressLayout) view;
    view = finder.findRequiredView(source, R.id.email_edit_text, "field 'mEmailEditText'");
    target.mEmailEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.password_edit_text, "field 'mPasswordEditText'");
    target.mPasswordEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.password_repeat_edit_text, "field 'mPasswordRepeatEditText'");
    target.mPasswordRepeatEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.sign_up_info_text_view, "field 'signUpInfoTextView'");
    target.signUpInfoTextView = (TextView) view;
    // The sign-up button is not kept in a field. Only its click listener is set, which forwards to
    // onSignupButtonClick.
    view = finder.findRequiredView(source, R.id.sign_up_button, "method 'onSignupButtonClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onSignupButtonClick();
        }
      });
  }

  /**
   * Nulls the bound view fields, so nothing may touch them until inject runs again. The button's
   * listener is left in place.
   */
  public static void reset(SignupFragment target) {
    target.mProgressLayout = null;
    target.mEmailEditText = null;
    target.mPasswordEditText = null;
    target.mPasswordRepeatEditText = null;
    target.signUpInfoTextView = null;
  }
}
