package com.brivivel.android.app.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;

/**
 * Account settings of the application (outside any event): the profile's social connections and
 * the general settings panel with the log out button.
 */
public class AppSettingsFragment extends BaseAppFragment {

    public static AppSettingsFragment newInstance() {
        return new AppSettingsFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_app_settings;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored fragment manager brings the panels back by itself.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.social_settings_panel, SocialPanelFragment.newInstance(false, null))
                    .add(R.id.general_settings_panel, ProfileSettingsFragment.newInstance(true))
                    .commit();
        }
    }

    @Override
    public String getTitle(Context context) {
        return "Account Settings";
    }
}
