/*
 * Presents the sign-up screen: an email and password form, embedded social login buttons, tappable
 * terms and privacy links, and a menu item that leads to the login screen. Arguments are read in
 * onCreate to set the inherited connect flag. The child SocialButtonsFragment reports taps through
 * onSocialButtonClicked, which passes them to loginWith. The sign-up button checks the three
 * fields in a fixed order and calls signupWithEmail only once every check passes. When
 * showProgress or hideProgress is invoked, the ProgressLayout switches between its progress and
 * content states.
 */
package com.brivivel.android.app.fragments.profile;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.SocialButtonsFragment;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseLoginFragment;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

public class SignupFragment extends BaseLoginFragment implements SocialButtonsFragment.SocialButtonsListener {

    /**
     * Bundle key for the connect flag; newInstance writes it and onCreate reads it back.
     */
    protected static final String CONNECT = "connect";

    @InjectView(R.id.email_edit_text)
    EditText mEmailEditText;

    @InjectView(R.id.password_edit_text)
    EditText mPasswordEditText;

    @InjectView(R.id.password_repeat_edit_text)
    EditText mPasswordRepeatEditText;

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    @InjectView(R.id.sign_up_info_text_view)
    TextView signUpInfoTextView;

    public static SignupFragment newInstance() {
        return newInstance(false);
    }

    /**
     * The flag goes into the arguments Bundle so it is still there after the fragment is
     * recreated; the no-argument overload passes false.
     */
    public static SignupFragment newInstance(boolean connect) {
        final Bundle b = new Bundle();
        b.putBoolean(CONNECT, connect);
        SignupFragment fragment = new SignupFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        final Bundle args = getArguments();
        // If the key is absent, the inherited connect field keeps whatever value it already had.
        if (args != null && args.containsKey(CONNECT)) {
            connect = args.getBoolean(CONNECT);
        }

        // The child is added only on first creation. After a configuration change the child
        // fragment manager restores the existing SocialButtonsFragment, so adding it again would
        // put a second copy in the container.
        if (savedInstanceState == null) {
            // Inset Social buttons fragment
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.social_buttons_container, new SocialButtonsFragment())
                    .commit();
        }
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
    protected int getLayoutResource() {
        return R.layout.fragment_sign_up;
    }

    /**
     * Called by the embedded SocialButtonsFragment; the network id is passed to loginWith
     * unchanged.
     */
    @Override
    public void onSocialButtonClicked(int socialNetworkId) {
        loginWith(socialNetworkId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attaches a listener to the TOS phrase of the info text that opens the terms page bundled
        // in the app assets in a WebViewFragment; the privacy link below works the same way with
        // its own asset file.
        Utils.clickify(signUpInfoTextView, "TOS", new Utils.ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                getBaseActivity().switchContent(WebViewFragment.newInstance("TOS",
                        "file:///android_asset/terms.html", true));
            }
        });

        Utils.clickify(signUpInfoTextView, "Privacy Policy", new Utils.ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                getBaseActivity().switchContent(WebViewFragment.newInstance("Privacy Policy",
                        "file:///android_asset/privacy_policy.html", true));
            }
        });

        // Both password fields are set to the default typeface, and then each is given its own
        // PasswordTransformationMethod so the input is masked.
        mPasswordEditText.setTypeface(Typeface.DEFAULT);
        mPasswordRepeatEditText.setTypeface(Typeface.DEFAULT);

        mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        mPasswordRepeatEditText.setTransformationMethod(new PasswordTransformationMethod());
    }

    @OnClick(R.id.sign_up_button)
    protected void onSignupButtonClick() {
        String email = mEmailEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        String passwordRepleat = mPasswordRepeatEditText.getText().toString();
        // The checks run in order and stop at the first failure, which puts the error and focus on
        // that field alone. For example, email "a@b" with password "abc12" fails the length check
        // (5 is below 6), so the repeat field is never compared.
        if (TextUtils.isEmpty(email)) {
            mEmailEditText.setError("Please enter your email here");
            mEmailEditText.requestFocus();
        } else if (!email.contains("@")) {
            mEmailEditText.setError("Email address is not valid");
            mEmailEditText.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            mPasswordEditText.setError("Password can not be empty");
            mPasswordEditText.requestFocus();
        } else if (password.length() < 6) {
            mPasswordEditText.setError("Password is too short");
            mPasswordEditText.requestFocus();
        } else if (!password.equals(passwordRepleat)) {
            mPasswordRepeatEditText.setError("Passwords don't match");
            mPasswordRepeatEditText.requestFocus();
        } else {
            // Reached only with a non-empty email that contains @ and a password of at least six
            // characters that equals the repeat field.
            signupWithEmail(email, password);
        }
    }

    @Override
    public String getTitle(Context context) {
        return "Sign Up";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.signup, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true consumes the login item; any other item falls back to the superclass
        // handling.
        if (item.getItemId() == R.id.login_menu_item) {
            getBaseActivity().switchContent(LoginFragment.newInstance());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
