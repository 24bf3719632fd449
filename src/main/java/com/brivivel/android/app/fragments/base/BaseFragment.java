package com.brivivel.android.app.fragments.base;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseActivity;

public abstract class BaseFragment extends Fragment {

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * Shown in the action bar while this fragment is the content.
     */
    public String getTitle(Context context) {
        return context.getString(R.string.app_name);
    }

    /**
     * Whether the activity shows its notifications item while this fragment is the content.
     */
    public boolean isNotificationMenuVisible() {
        return false;
    }

    /**
     * The content fragment puts its title into the action bar and updates the activity's menu each
     * time it comes to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getId() == R.id.main_content) {
            getBaseActivity().setupTitle(this);
            getBaseActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Goes back to the content this fragment was opened over.
     */
    protected void closeFragment() {
        getFragmentManager().popBackStack();
    }
}
