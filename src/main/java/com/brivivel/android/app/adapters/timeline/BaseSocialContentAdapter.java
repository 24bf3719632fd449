package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.widget.BaseAdapter;

import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.functions.Action0;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * Adapter of user generated content. Its view holders reach the providers, the hosting screen
 * and a store of per-card state (pager positions, poll choices) through it.
 */
public abstract class BaseSocialContentAdapter extends BaseAdapter {

    public final SocialProvider mSocialProvider;
    public final FlowUtils mFlowUtils;
    private final SocialAdapterContainer mSocialAdapterContainer;
    /**
     * Card state that must survive view recycling, keyed by the card's own key.
     */
    private final Map<String, Object> mCustomStore = new HashMap<>();
    private final PublishSubject<Void> mUpdatesRequests = PublishSubject.create();
    /**
     * Id of the current attendee, following its updates; null when nobody is logged in.
     */
    private volatile String mMyId;
    private String mMyAttendeeId;

    public BaseSocialContentAdapter(SocialProvider socialProvider, FlowUtils flowUtils,
                                    SocialAdapterContainer socialAdapterContainer, ReactiveDataFacade reactiveDataFacade) {
        mSocialProvider = socialProvider;
        mFlowUtils = flowUtils;
        mSocialAdapterContainer = socialAdapterContainer;
        reactiveDataFacade.getMyAttendeeUpdates().subscribe(
                me -> mMyId = me != null ? me.id : null,
                e -> Timber.e(e, "my attendee updates failed"));
    }

    public SocialAdapterContainer getSocialAdapterContainer() {
        return mSocialAdapterContainer;
    }

    public Context getContext() {
        return mSocialAdapterContainer.getBaseActivity();
    }

    public Map<String, Object> getCustomStore() {
        return mCustomStore;
    }

    /**
     * Runs the action once the user is logged in with a complete profile.
     */
    public void loginedAction(Action0 action) {
        mFlowUtils.loginedAction(action, mSocialAdapterContainer.getBaseActivity());
    }

    /**
     * Redraws the cards and tells the screen that the shown items need fresh data.
     */
    public void requestUpdate() {
        notifyDataSetChanged();
        mUpdatesRequests.onNext(null);
    }

    public Observable<Void> getUpdatesRequests() {
        return mUpdatesRequests.asObservable();
    }

    /**
     * Id of the logged in attendee, for telling own content from others'.
     */
    public String getMyId() {
        return mMyId;
    }

    /**
     * Attendee id the hosting screen reports ads actions with.
     */
    public String getMyAttendeeId() {
        return mMyAttendeeId;
    }

    public void setMyAttendeeId(String myAttendeeId) {
        mMyAttendeeId = myAttendeeId;
    }
}
