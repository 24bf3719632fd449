/*
 * Gives app fragments three lifecycle-scoped subscription sets, layout inflation with view
 * injection, dependency injection on attach and keyboard hiding on pause. Each set is created at
 * the start of its scope and unsubscribed at its end: one runs from onCreate to onDestroy, one
 * from onViewCreated to onDestroyView, and one from onResume to onPause. Subclasses must call
 * super in those callbacks before adding to a set.
 */
package com.brivivel.android.app.fragments.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.utils.Injectable;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public abstract class BaseAppFragment extends BaseFragment {
    public static final String PARAM_IS_LAUNCHED_FROM_GUIDE = "BaseAppFragment.PARAM_IS_LAUNCHED_FROM_GUIDE";
    private CompositeSubscription removeOnDestroy;
    private CompositeSubscription removeOnDestroyView;
    private CompositeSubscription removeOnPause;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only fragments marked Injectable are injected, through the hosting activity, which must
        // be a BaseAppActivity.
        if (this instanceof Injectable) {
            getBaseActivity().inject(this);
        }
    }

    protected void unsubscribeOnDestroy(Subscription s) {
            // Valid only after onCreate has run, since the set is created there.
            removeOnDestroy.add(s);
    }

    public void unsubscribeOnDestroyView(Subscription s) {
        // Valid only between onViewCreated and onDestroyView.
        removeOnDestroyView.add(s);
    }

    protected void unsubscribeOnPause(Subscription s) {
        // Valid only between onResume and onPause.
        removeOnPause.add(s);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        removeOnDestroy = new CompositeSubscription();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        int resource = getLayoutResource();
        // A value of -1 from getLayoutResource means no layout, so the superclass builds the view
        // and no view injection happens.
        if (resource != -1) {
            view = inflater.inflate(resource, container, false);
            ButterKnife.inject(this, view);
        } else {
            view = super.onCreateView(inflater, container, savedInstanceState);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        removeOnDestroyView = new CompositeSubscription();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (removeOnPause != null && !removeOnPause.isUnsubscribed()) removeOnPause.unsubscribe();
        // A fresh set is needed on every resume because an unsubscribed CompositeSubscription
        // immediately unsubscribes anything added to it later.
        removeOnPause = new CompositeSubscription();
    }

    @Override
    public void onPause() {
        super.onPause();
        final View view = getBaseActivity().getCurrentFocus();
        // The keyboard is hidden only when some view in the activity has focus and is attached to
        // a window.
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        removeOnPause.unsubscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (removeOnDestroy != null) removeOnDestroy.unsubscribe();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (removeOnDestroyView != null) removeOnDestroyView.unsubscribe();
    }

    protected int getLayoutResource() {
        return -1;
    }

    @Override
    public BaseAppActivity getBaseActivity() {
        return (BaseAppActivity) super.getBaseActivity();
    }

    protected View generateTitle(final String title) {
        TextView view = (TextView) getBaseActivity().getLayoutInflater().inflate(R.layout.title_text_view, null);
        view.setText(title);
        return view;
    }

    protected boolean isLaunchedFromGuide() {
        // A missing key means false, and the fragment must have arguments.
        return getArguments().getBoolean(PARAM_IS_LAUNCHED_FROM_GUIDE, false);
    }
}
