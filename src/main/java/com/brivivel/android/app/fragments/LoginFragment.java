/*
 * Presents an email-and-password login form and embeds a social buttons child fragment beside it.
 * Taps on those buttons come back through onSocialButtonClicked and go to the inherited loginWith,
 * while the form's button runs signin, which checks the fields before calling the inherited
 * loginWithEmail. The showProgress and hideProgress overrides let the base class switch the shared
 * ProgressLayout between its spinner and the form.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseLoginFragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep1Fragment;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

public class LoginFragment extends BaseLoginFragment implements SocialButtonsFragment.SocialButtonsListener {
    private static final String PARAM_EMAIL = "param_email";

    @InjectView(R.id.progress_layout) ProgressLayout mProgressLayout;
    @InjectView(R.id.email_edit_text) EditText emailEditText;
    @InjectView(R.id.password_edit_text) EditText passwordEditText;
    @InjectView(R.id.forgot_password_text_view) TextView forgotPasswordTextView;

    public static LoginFragment newInstance() {
        return newInstance(null);
    }

    /**
     * Stores the optional email in the arguments under PARAM_EMAIL; the no-argument overload
     * passes null here.
     */
    public static LoginFragment newInstance(String prefillEmail) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = Utils.fromStringPair(PARAM_EMAIL, prefillEmail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_login;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The child is added only on first creation, because after recreation the child fragment
        // manager restores it and adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.social_buttons_container, new SocialButtonsFragment())
                    .commit();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the email field with whatever newInstance stored, so a caller can prefill it.
        emailEditText.setText(getArguments().getString(PARAM_EMAIL));
        Utils.clickify(forgotPasswordTextView, "Forgot Password?", this::onForgotPasswordClicked);

        // Switches the field to the default typeface and only then sets a new
        // PasswordTransformationMethod, so the input stays masked after the font change.
        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
    }

    private void onForgotPasswordClicked() {
        getBaseActivity().switchContent(ResetPasswordStep1Fragment.newInstance());
    }

    /**
     * Email is checked before password, so if both are empty only the email field gets an error
     * and focus. The checks do not trim, so a value of spaces passes.
     */
    @OnClick(R.id.sign_up_button)
    protected void signin() {
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        if (TextUtils.isEmpty(email)) {
            emailEditText.setError("Please enter your email here");
            emailEditText.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            passwordEditText.setError("Please enter your password here");
            passwordEditText.requestFocus();
            return;
        }
        super.loginWithEmail(email, password);
    }

    @Override
    public String getTitle(Context context) {
        return "Log In";
    }

    @Override
    protected void showProgress() {
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
    }

    @Override
    protected void hideProgress() {
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
    }

    @Override
    public void onSocialButtonClicked(int socialNetworkId) {
        loginWith(socialNetworkId);
    }
}
