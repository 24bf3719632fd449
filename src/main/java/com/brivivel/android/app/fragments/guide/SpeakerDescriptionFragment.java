/*
 * Shows a speaker's description tab built entirely from its arguments. newInstance stores the
 * description, email and phone. onViewCreated renders them, and the click handlers read the same
 * arguments again, so the fragment needs no config lookup and no fields of its own.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BrivivelButton;

/**
 * Description tab of the speaker details: the HTML description and the email and phone buttons.
 */
public class SpeakerDescriptionFragment extends BaseAppFragment {
    /**
     * Keys for the three strings; each may be stored as null.
     */
    private static final String PARAM_DESCRIPTION = "SpeakerDescriptionFragment.PARAM_DESCRIPTION";
    private static final String PARAM_EMAIL = "SpeakerDescriptionFragment.PARAM_EMAIL";
    private static final String PARAM_PHONE = "SpeakerDescriptionFragment.PARAM_PHONE";

    @InjectView(R.id.description_web_view) protected WebView mWebView;
    @InjectView(R.id.email_button) protected BrivivelButton mEmailButton;
    @InjectView(R.id.phone_button) protected BrivivelButton mPhoneButton;

    public static SpeakerDescriptionFragment newInstance(String description, String email, String phone) {
        final Bundle args = new Bundle();
        args.putString(PARAM_DESCRIPTION, description);
        args.putString(PARAM_EMAIL, email);
        args.putString(PARAM_PHONE, phone);
        final SpeakerDescriptionFragment fragment = new SpeakerDescriptionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_speaker_description;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null base URL with text/html and UTF-8 renders the description as standalone HTML.
        mWebView.loadDataWithBaseURL(null, getArguments().getString(PARAM_DESCRIPTION), "text/html", "utf-8", null);
        Utils.setButtonTextOrHide(mEmailButton, getArguments().getString(PARAM_EMAIL));
        Utils.setButtonTextOrHide(mPhoneButton, getArguments().getString(PARAM_PHONE));
    }

    @OnClick(R.id.email_button)
    public void onEmailClick() {
        // Read from the arguments, which the fragment framework keeps across recreation, so the
        // handler works after a restore.
        Utils.sendMail(this, getArguments().getString(PARAM_EMAIL));
    }

    @OnClick(R.id.phone_button)
    public void onPhoneClick() {
        // The same arguments value that was put on the button drives the dial action.
        Utils.dial(this, getArguments().getString(PARAM_PHONE));
    }
}
