/*
 * Shows a demo request form with name, email and phone fields, checks it, and sends it through
 * HoustonProvider.requestADemo. While the request runs, the form is hidden and the progress state
 * is shown. The Boolean result then either reveals the success container or shows an error alert
 * and brings the form back. A go-back button hands control to the activity's back handling.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

public class RequestADemoFragment extends BaseAppFragment implements Injectable {

    @Inject HoustonProvider mHoustonProvider;

    @InjectView(R.id.progress_layout) protected ProgressLayout mProgressLayout;

    @InjectView(R.id.name_edit_text) protected TextView mNameEditText;
    @InjectView(R.id.email_edit_text) protected TextView mEmailEditText;
    @InjectView(R.id.phone_edit_text) protected TextView mPhoneEditText;
    @InjectView(R.id.submit_button) protected View mSubmitButton;
    @InjectView(R.id.form_container) protected View mFormContainer;
    @InjectView(R.id.success_container) protected View mSuccessContainer;

    public static RequestADemoFragment newInstance() {
        return new RequestADemoFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_request_a_demo;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @OnClick(R.id.submit_button)
    public void onSubmitClick() {
        String paramName = mNameEditText.getText().toString();
        String paramEmail = mEmailEditText.getText().toString();
        String paramPhone = mPhoneEditText.getText().toString();

        // The checks stop at the first failure, in this order: name not blank, email not blank,
        // email contains "@". For example, name "Ann" with email " bob " fails the third check and
        // shows "Please enter valid email". Only the checks trim; the values are sent untrimmed.
        if (TextUtils.isEmpty(paramName.trim())) {
            mNameEditText.setError("Please enter your name");
            mNameEditText.requestFocus();
        } else if (TextUtils.isEmpty(paramEmail.trim())) {
            mEmailEditText.setError("Please enter email");
            mEmailEditText.requestFocus();
        } else if (!paramEmail.contains("@")) {
            mEmailEditText.setError("Please enter valid email");
            mEmailEditText.requestFocus();
        } else {
            // The form is hidden before the request starts, so it cannot be submitted a second
            // time while one is in flight.
            mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
            mFormContainer.setVisibility(View.GONE);

            // The result is observed on the main thread because the handler changes views. The
            // subscription goes to the base class's unsubscribeOnDestroy so it is released along
            // with the fragment. The third argument is always an empty string.
            unsubscribeOnDestroy(
                    mHoustonProvider.requestADemo(paramName, paramEmail, "", paramPhone)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::onRequestDemoResult)
            );
        }
    }

    /**
     * Both outcomes leave the spinner. On true, the form stays hidden and the success container
     * shows. On false, an "Error" alert appears and the form comes back with the success container
     * hidden, ready for another submit.
     */
    private void onRequestDemoResult(Boolean ok) {
        if (ok) {
            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
            mFormContainer.setVisibility(View.GONE);
            mSuccessContainer.setVisibility(View.VISIBLE);
        } else {
            Utils.showAlert(getActivity(), "Error");
            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
            mFormContainer.setVisibility(View.VISIBLE);
            mSuccessContainer.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.go_back_button)
    public void onGoBackClick() {
        getBaseActivity().onBackPressed();
    }

    @Override
    public String getTitle(Context context) {
        return "Request a demo";
    }
}
