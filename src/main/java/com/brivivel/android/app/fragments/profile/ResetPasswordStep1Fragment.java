/*
 * First step of a password reset: it sends the typed email to the social provider's
 * forgot-password call. A progress state covers the wait. On success it moves to step two and
 * carries the same email. On failure it returns to the form and shows an alert.
 */
package com.brivivel.android.app.fragments.profile;

import android.content.Context;
import android.widget.EditText;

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
 * Restore password step 1 - request reset code via email.
 */
public class ResetPasswordStep1Fragment extends BaseAppFragment implements Injectable {

    @Inject
    SocialProvider mSocialProvider;

    @InjectView(R.id.email_edit_text)
    EditText mEmailEditText;
    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    public static ResetPasswordStep1Fragment newInstance() {
        return new ResetPasswordStep1Fragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_reset_step_1_password;
    }

    @OnClick(R.id.request_reset_code_button)
    public void onRequestResetCodeClick() {
        // Progress is shown before the request, and both outcomes below switch back to content.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
        // The text is sent as typed, with no local check, so an empty field still goes to the
        // provider.
        final String paramEmail = mEmailEditText.getText().toString();
        unsubscribeOnDestroyView(mSocialProvider.profileForgotPassword(paramEmail)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resetPasswordResponce -> {
                    mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                    // Step two needs this email, passed as its argument, to complete the reset.
                    getBaseActivity().switchContent(ResetPasswordStep2Fragment.newInstance(paramEmail));
                }, ex -> {
                    mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                    Utils.showAlert(getActivity(), "Error, please check your email.");
                }));
    }

    @Override
    public String getTitle(Context context) {
        return "Forgot Password";
    }
}
