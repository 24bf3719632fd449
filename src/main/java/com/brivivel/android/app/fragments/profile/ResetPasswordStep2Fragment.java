/*
 * Second step of a password reset: it checks the typed reset code and the new password twice, then
 * calls the provider with the email from step one. Validation stops at the first failing field,
 * sets its error and focuses it, so only one error shows at a time. The request runs only after
 * every check passes. Success opens the signup screen with a toast. Failure restores the form and
 * shows an alert.
 */
package com.brivivel.android.app.fragments.profile;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Restore password step 2 - using reset code and new password.
 */
public class ResetPasswordStep2Fragment extends BaseAppFragment implements Injectable {

    /**
     * Key under which newInstance stores the email that onResetPasswordClick reads back.
     */
    private static final String PARAM_EMAIL = "ResetPasswordStep2Fragment.PARAM_EMAIL";

    @Inject
    SocialProvider mSocialProvider;

    @InjectView(R.id.reset_code)
    EditText resetCode;
    @InjectView(R.id.new_password)
    EditText newPassword;
    @InjectView(R.id.repeat)
    EditText repeat;
    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    public static ResetPasswordStep2Fragment newInstance(String email) {

        final ResetPasswordStep2Fragment fragment = new ResetPasswordStep2Fragment();

        fragment.setArguments(Utils.fromStringPair(PARAM_EMAIL, email));

        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_reset_step_2_password;
    }

    @OnClick(R.id.reset_password_button)
    public void onResetPasswordClick() {
        // The email is not shown to the user here; it comes only from the arguments set by step
        // one.
        final String paramEmail = getArguments().getString(PARAM_EMAIL);

        final String paramResetCode = resetCode.getText().toString();
        final String paramNewPassword = newPassword.getText().toString();
        final String paramRepeat = repeat.getText().toString();

        // Checks run in order: code, password, repeat, then match.
        if(TextUtils.isEmpty(paramResetCode)) {
            resetCode.setError("Please enter reset code");
            resetCode.requestFocus();
        }
        else if(TextUtils.isEmpty(paramNewPassword)) {
            newPassword.setError("Please enter new password");
            newPassword.requestFocus();
        }
        else if(TextUtils.isEmpty(paramNewPassword) || TextUtils.isEmpty(paramRepeat)) {
            repeat.setError("Please repeat new password");
            repeat.requestFocus();
        }
        else if(!paramNewPassword.equals(paramRepeat)) {
            repeat.setError("Passwords don't match");
            repeat.requestFocus();
        }
        else {
            // Progress is shown only for the request, never for a validation failure, and both
            // outcomes below switch back to content.
            mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
            unsubscribeOnDestroyView(
                mSocialProvider.profileResetPassword(paramEmail, paramResetCode, paramNewPassword)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(resetPasswordResponce -> {
                        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                        // The success toast is shown after switching to the signup screen.
                        getBaseActivity().switchContent(SignupFragment.newInstance(), true, false);
                        Toast.makeText(getActivity(), "Success", Toast.LENGTH_LONG).show();
                    }, ex -> {
                        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                        Utils.showAlert(getActivity(),
                            "Error, please check your email for event code.");
                    }));
        }
    }

    @Override
    public String getTitle(Context context) {
        return "Reset Password";
    }
}
