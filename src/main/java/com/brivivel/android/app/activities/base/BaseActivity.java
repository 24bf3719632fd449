package com.brivivel.android.app.activities.base;

import android.content.Intent;
import android.support.v4.app.Fragment;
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

    /**
     * Results of activities started by the activity itself (the crop screen) or by a nested
     * fragment go to the shown content fragment too, which hands them on to its children; super
     * gives a fragment's result only to the top-level fragment whose index the request code holds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.main_content);
        int index = (requestCode >> 16) - 1;
        if (content != null && (index < 0 || getSupportFragmentManager().getFragments().indexOf(content) != index)) {
            content.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setupTitle(BaseFragment fragment) {
        getSupportActionBar().setTitle(fragment.getTitle(this));
    }
}
