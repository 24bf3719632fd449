package com.brivivel.android.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.base.BaseFragment;

/**
 * Shows one fragment of an app (and event) on its own, without the left menu. The fragment travels
 * in the intent as its class name and arguments.
 */
public class ModalEventActivity extends BaseAppActivity {
    public static final String PARAM_FRAGMENT_CLASS = "ModalEventActivity.PARAM_FRAGMENT_CLASS";
    public static final String PARAM_FRAGMENT_ARGS = "ModalEventActivity.PARAM_FRAGMENT_ARGS";

    public static Intent intent(Context context, String appId, String eventId, Fragment fragment) {
        Intent intent = new Intent(context, ModalEventActivity.class);
        putArgs(intent, appId, eventId);
        intent.putExtra(PARAM_FRAGMENT_CLASS, fragment.getClass().getName());
        intent.putExtra(PARAM_FRAGMENT_ARGS, fragment.getArguments());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_event);

        if (savedInstanceState == null) {
            BaseFragment fragment = (BaseFragment) Fragment.instantiate(this,
                    getIntent().getStringExtra(PARAM_FRAGMENT_CLASS),
                    getIntent().getBundleExtra(PARAM_FRAGMENT_ARGS));
            switchContent(fragment, false, false);
        }
    }
}
