/*
 * Shows the notification stories with cleared ones filtered out, through a combined stream of
 * notifications and briefcase entries. Each emission of either source rebuilds the list in
 * notClearedStories and swaps it into the adapter on the main thread. A tap or "Clear all" only
 * calls clearNotification, so the list changes when the combined stream emits again. onCreate and
 * pull to refresh both call updateNotifications and drop its result.
 */
package com.brivivel.android.app.fragments.slidingmenu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.adapters.timeline.SocialAdapterContainer;
import com.brivivel.android.app.adapters.timeline.TimeLineAdapter;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.fragments.PhotoDetailsFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.briefcase.NotificationClearBriefcase;
import com.brivivel.android.app.model.notifications.Notification;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhotoContentEntry;
import com.brivivel.android.app.model.timeline.TimeLinePostContentEntry;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * The profile's notifications (stories about my posts and photos), newest first. Cleared ones
 * (NotificationClearBriefcase) are left out; a tap clears the story and opens its post or photo.
 */
public class NotificationCenterFragment extends BaseAppFragment implements Injectable, SocialAdapterContainer {
    /**
     * Id of the "Clear all" menu item, matched in onOptionsItemSelected.
     */
    private static final int ITEM_CLEAR_ALL = 1;

    @Inject ObjectMapper mMapper;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject SocialProvider mSocialProvider;
    @Inject FlowUtils mFlowUtils;
    /**
     * App id that goes into the modal activity intents built by handleAbstractStoryClick.
     */
    @AppId @Inject String mAppId;

    @InjectView(R.id.swipe_layout) SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.list) ListView mListView;
    @InjectView(R.id.empty) View mEmptyView;

    /**
     * Created in onCreate, so it outlives a recreated view and is attached again in onViewCreated.
     */
    private TimeLineAdapter mTimeLineAdapter;

    /**
     * The screen that shows the story's target (its post, or its photo), as an intent of a modal
     * activity for the story's event; null for a story with any other target.
     */
    public static Intent handleAbstractStoryClick(Context context, AbstractStory story, String appId) {
        final AbstractTimeLineContentEntry target = story.entry.target;
        final BaseAppFragment fragment;
        if (target instanceof TimeLinePostContentEntry) {
            fragment = PostDetailsFragment.newInstance(((TimeLinePostContentEntry) target).id, false);
        } else if (target instanceof TimeLinePhotoContentEntry) {
            // The photo screen gets a one-element id array, starting at index 0.
            fragment = PhotoDetailsFragment.newInstance(new String[]{((TimeLinePhotoContentEntry) target).id}, 0);
        } else {
            return null;
        }
        // The intent also carries the app id and the story's event.
        return ModalEventActivity.intent(context, appId, story.getEvent(), fragment);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_notification_center;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and "Clear all" never shows.
        setHasOptionsMenu(true);
        mTimeLineAdapter = new TimeLineAdapter(mSocialProvider, mMapper, false, this, mReactiveDataFacade, mFlowUtils);
        // The initial fetch is tied to the fragment's lifetime, not the view's, so it continues
        // across view recreation.
        unsubscribeOnDestroy(mReactiveDataFacade.updateNotifications().subscribe(RxUtils.nop()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView.setAdapter(mTimeLineAdapter);
        mListView.setEmptyView(mEmptyView);

        // combineLatest emits only after both sources have emitted once, then again on each
        // emission of either.
        unsubscribeOnDestroyView(Observable.combineLatest(mReactiveDataFacade.getNotifications(),
                getBaseActivity().getBriefcaseHelper().getBriefcaseObservable(),
                NotificationCenterFragment::notClearedStories)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mTimeLineAdapter::swap, ex -> Timber.e(ex, "notifications error")));

        mSwipeRefreshLayout.setOnRefreshListener(this::refresh);
        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green,
                R.color.appearance_yellow, R.color.appearance_red);
    }

    /**
     * Builds a set of cleared notification ids from briefcase entries that are
     * NotificationClearBriefcase and not hidden, so hiding a clear entry brings its story back.
     * Non-story notifications are dropped, the order of notifications is kept, and a null list
     * gives an empty one.
     */
    private static List<TimeLineItem> notClearedStories(List<Notification> notifications, List<Briefcase> briefcases) {
        final Set<String> cleared = new HashSet<>();
        for (Briefcase briefcase : briefcases) {
            if (briefcase instanceof NotificationClearBriefcase && !briefcase.isBriefcaseHidden()) {
                cleared.add(((NotificationClearBriefcase) briefcase).attrs.notification);
            }
        }
        final List<TimeLineItem> stories = new ArrayList<>();
        if (notifications != null) {
            for (Notification notification : notifications) {
                if (notification instanceof AbstractStory && !cleared.contains(notification.getId())) {
                    stories.add((AbstractStory) notification);
                }
            }
        }
        return stories;
    }

    private void refresh() {
        // finallyDo stops the spinner on completion or error. observeOn keeps that call on the
        // main thread.
        unsubscribeOnDestroyView(mReactiveDataFacade.updateNotifications()
                .observeOn(AndroidSchedulers.mainThread())
                .finallyDo(() -> mSwipeRefreshLayout.setRefreshing(false))
                .subscribe(RxUtils.nop()));
    }

    @OnItemClick(R.id.list)
    protected void onStoryClick(int position) {
        // The cast holds because notClearedStories adds only AbstractStory items.
        final AbstractStory story = (AbstractStory) mTimeLineAdapter.getItem(position);
        getBaseActivity().getBriefcaseHelper().clearNotification(story);
        final Intent intent = handleAbstractStoryClick(getActivity(), story, mAppId);
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, ITEM_CLEAR_ALL, Menu.NONE, "Clear all");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ITEM_CLEAR_ALL) {
            // Loops over a copy of the adapter's current items, each cast to Notification, and
            // returns true to consume the menu event.
            for (TimeLineItem story : new ArrayList<>(mTimeLineAdapter.getItems())) {
                getBaseActivity().getBriefcaseHelper().clearNotification((Notification) story);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void disableSwipeToRefresh(boolean disable) {
        // Called by the adapter through SocialAdapterContainer. Disabling the layout turns pull to
        // refresh off.
        mSwipeRefreshLayout.setEnabled(!disable);
    }

    @Override
    public String getTitle(Context context) {
        return "Notifications";
    }
}
