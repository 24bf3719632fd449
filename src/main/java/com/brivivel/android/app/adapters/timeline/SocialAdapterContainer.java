package com.brivivel.android.app.adapters.timeline;

import com.brivivel.android.app.activities.base.BaseAppActivity;

/**
 * Screen that hosts a social content adapter: its view holders switch screens through the
 * activity, and page swipes inside a card pause pull-to-refresh.
 */
public interface SocialAdapterContainer {

    BaseAppActivity getBaseActivity();

    void disableSwipeToRefresh(boolean disable);
}
