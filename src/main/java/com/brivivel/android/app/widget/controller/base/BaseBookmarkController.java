package com.brivivel.android.app.widget.controller.base;

import android.os.Handler;
import android.view.View;

import com.brivivel.android.app.persistance.BriefcaseHelper;

/**
 * Shared state of the bookmark controllers: the briefcase to save to, the event the bookmarks
 * belong to, and the front and back views being flipped between. The handler and listener are
 * public because ScheduleAnimationListenerAdapter, outside this package, uses them.
 */
public abstract class BaseBookmarkController {

    protected final BriefcaseHelper mBriefcaseHelper;
    protected final String mEventID;
    public final Handler mHandler = new Handler();
    protected View mFrontView;
    protected View mBackView;
    public OnBookmarksNeedInvalidateListener mOnBookmarksNeedInvalidateListener;

    public BaseBookmarkController(BriefcaseHelper briefcaseHelper, String eventID) {
        mBriefcaseHelper = briefcaseHelper;
        mEventID = eventID;
    }

    public void setOnBookmarksNeedInvalidateListener(OnBookmarksNeedInvalidateListener onBookmarksNeedInvalidateListener) {
        mOnBookmarksNeedInvalidateListener = onBookmarksNeedInvalidateListener;
    }

    public interface OnBookmarksNeedInvalidateListener {
        void onBookmarksNeedInvalidate();
    }
}
