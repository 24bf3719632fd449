package com.brivivel.android.app.activities.base;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.ui.Source;

/**
 * Shows one content fragment at a time in R.id.main_content.
 */
public abstract class BaseActivity extends ActionBarActivity {

    /**
     * Opens the fragment over the current content; back returns to it.
     */
    public void switchContent(BaseFragment fragment) {
        switchContent(fragment, Source.FRAGMENT, false, true);
    }

    public void switchContent(BaseFragment fragment, boolean clearBackStack, boolean addToBackStack) {
        switchContent(fragment, Source.FRAGMENT, clearBackStack, addToBackStack);
    }

    /**
     * @param clearBackStack pops every back stack entry first, so the fragment becomes the root
     * @param addToBackStack back undoes this switch; otherwise the fragment replaces the current
     *                       content for good
     */
    public void switchContent(BaseFragment fragment, Source source, boolean clearBackStack, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (clearBackStack) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .replace(R.id.main_content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void setupTitle(BaseFragment fragment) {
        getSupportActionBar().setTitle(fragment.getTitle(this));
    }
}
