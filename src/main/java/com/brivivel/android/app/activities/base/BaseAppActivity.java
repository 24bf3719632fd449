package com.brivivel.android.app.activities.base;

import android.content.Intent;
import android.os.Bundle;

import com.brivivel.android.app.BaseBrivivelApplication;
import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.repository.HelperRepository;

import dagger.ObjectGraph;

import javax.inject.Inject;

/**
 * An activity of one app (app id) and, when the event id is not null, of one of its events. Its
 * object graph is the app's graph plus a {@link BrivivelActivityModule} for the event id; Injectable
 * fragments are injected from it.
 */
public abstract class BaseAppActivity extends BaseActivity {
    public static final String PARAM_APP_ID = "BaseAppActivity.PARAM_APP_ID";
    public static final String PARAM_EVENT_ID = "BaseAppActivity.PARAM_EVENT_ID";

    @Inject HoustonProvider mHoustonProvider;
    @Inject BriefcaseHelper mBriefcaseHelper;
    @Inject HelperRepository mHelperRepository;
    @Inject KeenHelper mKeenHelper;
    @Inject @BriefcaseEventId String mBriefcaseEventId;

    protected String mAppId;
    protected String mEventId;
    /**
     * True when this activity shows one event of the app.
     */
    protected boolean mIsEvent;

    private ObjectGraph mObjectGraph;

    public static void putArgs(Intent intent, String appId, String eventId) {
        intent.putExtra(PARAM_APP_ID, appId);
        intent.putExtra(PARAM_EVENT_ID, eventId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The graph is built before super.onCreate, which re-attaches saved fragments that inject
        // themselves from it.
        mAppId = getIntent().getStringExtra(PARAM_APP_ID);
        mEventId = getIntent().getStringExtra(PARAM_EVENT_ID);
        mIsEvent = mEventId != null;
        mObjectGraph = BaseBrivivelApplication.getApp(this)
                .getObjectGraph(mAppId)
                .plus(new BrivivelActivityModule(mEventId));
        mObjectGraph.inject(this);
        super.onCreate(savedInstanceState);
    }

    public ObjectGraph getObjectGraph() {
        return mObjectGraph;
    }

    public void inject(Object object) {
        mObjectGraph.inject(object);
    }

    public HoustonProvider getHoustonProvider() {
        return mHoustonProvider;
    }

    public BriefcaseHelper getBriefcaseHelper() {
        return mBriefcaseHelper;
    }

    public HelperRepository getHelperRepository() {
        return mHelperRepository;
    }

    public KeenHelper getKeenHelper() {
        return mKeenHelper;
    }

    public String getBriefcaseEventId() {
        return mBriefcaseEventId;
    }

    public int getAppColor() {
        return getResources().getColor(R.color.brivivel_blue);
    }
}
