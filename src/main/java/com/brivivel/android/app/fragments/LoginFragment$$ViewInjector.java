package com.brivivel.android.app.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.widget.ProgressLayout;

/**
 * Binds LoginFragment's views and its sign-up click listener from the inflated layout.
 */
public class LoginFragment$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final LoginFragment target, Object source) {
    View view;
    // findRequiredView throws if the id is missing. The quoted description names the field in that
    // error.
    view = finder.findRequiredView(source, R.id.progress_layout, "field 'mProgressLayout'");
    target.mProgressLayout = (ProgressLayout) view;

    view = finder.findRequiredView(source, R.id.email_edit_text, "field 'emailEditText'");
    target.emailEditText = (EditText) view;

    view = finder.findRequiredView(source, R.id.password_edit_text, "field 'passwordEditText'");
    target.passwordEditText = (EditText) view;

    view = finder.findRequiredView(source, R.id.forgot_password_text_view, "field 'forgotPasswordTextView'");
    target.forgotPasswordTextView = (TextView) view;

    // The sign-up button gets only a listener, with no field, so reset leaves it attached.
    view = finder.findRequiredView(source, R.id.sign_up_button, "method 'signin'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        target.signin();
      }
    });
  }

  /**
   * Drops view references so the fragment holds no views after its view is gone.
   */
  public static void reset(LoginFragment target) {
    target.mProgressLayout = null;
    target.emailEditText = null;
    target.passwordEditText = null;
    target.forgotPasswordTextView = null;
  }
}
