/*
 * Timeline row that asks the user to log in or complete a profile. Its layout has no per-item
 * content, so binding does nothing and only the click matters. A click asks the adapter's flow
 * utilities which fragment fits the user's state. That fragment is then switched in on the Android
 * main thread.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.timeline.TimeLineItem;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class TimelineLoginViewHolder extends TimelineViewHolder {

    protected TimelineLoginViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    /**
     * Left empty because adapter_item_timeline_login has no fields that depend on the entry.
     */
    @Override
    protected void bindView(TimeLineItem entry, Context context) {
        // do nothing
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.adapter_item_timeline_login, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_create_profile;
    }

    @Override
    public void onClick(View v) {
        // observeOn moves delivery to the main thread so the fragment switch runs there, whatever
        // thread the flow emits on.
        getBaseSocialContentAdapter().mFlowUtils
                .loginOrCompleteProfileFragment()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseAppFragment>() {
                    @Override
                    public void call(BaseAppFragment baseAppFragment) {
                        getBaseSocialContentAdapter().getSocialAdapterContainer()
                                .getBaseActivity().switchContent(baseAppFragment);
                    }
                });
    }
}
