package com.brivivel.android.app.fragments;

import android.content.Context;

import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;

/**
 * The powered-by page of the left menu: a few words about the platform and a way to request a
 * demo.
 */
public class PoweredByBrivivelFragment extends BaseAppFragment {

    public static PoweredByBrivivelFragment newInstance() {
        return new PoweredByBrivivelFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_powered_by_brivivel;
    }

    @OnClick(R.id.request_a_demo_button)
    public void onRequestADemoClick() {
        getBaseActivity().switchContent(RequestADemoFragment.newInstance());
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.powered_by_brivivel_title);
    }
}
