/*
 * Shows an aggregated timeline in a ListView, with a config-driven header, pull-to-refresh, paging
 * of older items at the bottom, polling for newer items, and ad-view reporting. Timelines arrive
 * from mAgregator.agregate() and are gated by busyTimeline, so no swap happens while the user's
 * finger is on the list. If the user is at the top (followUpdates), the list is replaced and
 * scrolled up. Otherwise the scroll position is kept, shifted by the number of inserted items, and
 * those items are counted on the new-items button. onScroll writes followUpdates, newItemsCount
 * and scrollUpdates, which the onResume pipelines read. The adapter must exist from onCreate
 * before onViewCreated attaches it.
 */
package com.brivivel.android.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.timeline.SocialAdapterContainer;
import com.brivivel.android.app.adapters.timeline.TimeLineAdapter;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.profile.SignupFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.ads.Advertisement;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.EventConfigDetails;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.providers.TimeLineAgregator;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.brivivel.android.app.widget.HeaderView;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.observables.BlockingObservable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class TimeLineFragment extends BaseAppFragment implements Injectable, SocialAdapterContainer,
        ImagePickFragment.ImagePickerReceiver {

    @Inject HoustonProvider mHoustonProvider;
    @Inject TimeLineAgregator mAgregator;
    @Inject SocialProvider mSocialProvider;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject FlowUtils mFlowUtils;
    @ForApplication @Inject SharedPreferences mAppSharedPreferences;
    @Inject KeenHelper mKeenHelper;
    @Inject ObjectMapper mMapper;

    @InjectView(R.id.list) ListView mTimelineListView;
    @InjectView(R.id.swipe_layout) SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.progress_layout) ProgressLayout mProgressLayout;
    @InjectView(R.id.new_items_button) Button mNewItemsButton;

    /**
     * Items inserted above the user's position since they left the top, summed across updates;
     * onScroll resets it to 0 when the first visible position is 0, and the new-items button shows
     * it.
     */
    int newItemsCount;

    /**
     * Built in onCreate rather than per view, so it survives view recreation and keeps its items.
     */
    TimeLineAdapter mTimeLineAdapter;

    /** for deciding whether new items should be instantly added to the timeline **/
    boolean followUpdates = true;

    /**
     * True while a finger is down or moving on the list, or while the adapter asks to disable
     * swipe-to-refresh. It starts as false so the combineLatest in onResume can emit before any
     * touch.
     */
    private BehaviorSubject<Boolean> busyTimeline = BehaviorSubject.create(false);

    /**
     * Emits null on every onScroll; onResume maps each emission to the set of ads currently on
     * screen.
     */
    PublishSubject<Void> scrollUpdates = PublishSubject.create();

    /**
     * The same tag is used to add the child picker in onCreate and to find it in
     * getImagePickFragment.
     */
    private static final String IMAGE_PICKER_TAG = "IMAGE_PICKER_FRAGMENT";

    @SuppressWarnings("unused")
    public static TimeLineFragment newInstance() {
        return new TimeLineFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_timeline;
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.send_message)
    public void sendMessage() {
        // The composer is opened through mFlowUtils.loginedAction, and whatever it returns is
        // registered with unsubscribeOnDestroy.
        unsubscribeOnDestroy(
            mFlowUtils.loginedAction(() ->
                getBaseActivity().switchContent(SendMessageFragment.newInstance(null)), getBaseActivity())
        );
    }

    @OnClick(R.id.send_photo)
    public void sendPhoto() {
        unsubscribeOnDestroy(
            mFlowUtils.loginedAction(() -> getImagePickFragment().requestImage(getActivity())
                , getBaseActivity())
        );
    }

    /**
     * Yes opens SignupFragment and no only dismisses; the title is a fixed English string.
     */
    private void showLoginDialog(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Create profile?")
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, (dialog, which) ->
                        getBaseActivity().switchContent(new SignupFragment()))
                .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * Returns null when no child fragment carries the tag, which onActivityResult checks for.
     */
    private ImagePickFragment getImagePickFragment() {
        return (ImagePickFragment) getChildFragmentManager().findFragmentByTag(IMAGE_PICKER_TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every onCreate, including after the fragment is recreated.
        mKeenHelper.reportViewTimeline();

        SocialManagerUtils.initializeSocialManager(this);

        // The child picker is added only on a fresh start; after a restore the child fragment
        // manager brings back the old one, and adding again would leave two fragments under one
        // tag.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(new ImagePickFragment(), IMAGE_PICKER_TAG)
                    .commit();
        }

        // Passing this as the SocialAdapterContainer lets the adapter call disableSwipeToRefresh.
        mTimeLineAdapter = new TimeLineAdapter(mSocialProvider, mMapper, true, this,
                mReactiveDataFacade, mFlowUtils);

        // ambWith keeps whichever source emits first, cached attendee updates or a fresh update
        // request, and drops the other. Errors become a null id, so the adapter receives null
        // instead of the stream failing. Results move to the main thread because they touch the
        // adapter.
        Observable<String> myAttendeeIdObservable =
                mReactiveDataFacade.getMyAttendeeUpdates()
                        .ambWith(mReactiveDataFacade.updateMyAttendee())
                        .map(a -> a.id)
                        .onErrorReturn(throwable -> null)
                        .observeOn(AndroidSchedulers.mainThread());

        unsubscribeOnDestroy(myAttendeeIdObservable.subscribe(mTimeLineAdapter::setMyAttendeeId));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // DOWN and MOVE mark the list busy; any other action, such as UP or CANCEL, marks it idle.
        // The event is still passed to the view's own onTouchEvent, so scrolling keeps working
        // even though the listener consumes the event.
        mTimelineListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getActionMasked();
                busyTimeline.onNext(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
                view.onTouchEvent(motionEvent);
                return true;
            }
        });

        // The spinner stays up until the first timeline emission in onResume switches to CONTENT.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        // The header is added before setAdapter, which older Android versions require. It also
        // shifts list positions by getHeaderViewsCount, which updateViewport and the item click
        // handler subtract.
        final HeaderView headerView = new HeaderView(getActivity());
        mTimelineListView.addHeaderView(headerView);
        mTimelineListView.setAdapter(mTimeLineAdapter);

        unsubscribeOnDestroyView(
                mHoustonProvider.getApplicationConfig().subscribe(
                        appStageConfig -> {
                            try {
                                // isSingle picks which config subtype data is cast to. A failed
                                // cast or a missing field throws into the catch below and leads to
                                // the placeholder. The second argument to getInt is only the
                                // default used when "app_color" is unset.
                                if (appStageConfig.data.isSingle()) {
                                    headerView.setApperence(
                                            ((AppConfigDetails) appStageConfig.data).appearance);
                                } else {
                                    headerView.setEventCard(
                                            ((EventConfigDetails) appStageConfig.data).card,
                                            mAppSharedPreferences.getInt("app_color", -14377763));
                                }
                            } catch (Exception e) {
                                // The placeholder is shown only while the header is still attached
                                // to the list.
                                if (mTimelineListView.getHeaderViewsCount() > 0) {
                                    headerView.showPlaceholder();
                                }
                            }
                        }));

        // Pull-to-refresh fetches newer items and refreshes the config. The spinner stops on
        // loadNewer's first notification or on the next timeline emission.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            loadNewer();
            mHoustonProvider.refresh();
        });

        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green,
                R.color.appearance_yellow, R.color.appearance_red);

        // The scroll listener is installed only when scrollStates is subscribed below, and each
        // new subscription replaces the previous listener. Because onScroll also drives
        // followUpdates, newItemsCount and scrollUpdates, those stay dead until that subscription
        // exists.
        final Observable<Integer> scrollStates = Observable.create(
            subscriber ->
                mTimelineListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                    // Prevents overlapping loadOlder requests; finallyDo clears it whether the
                    // request succeeds or fails.
                    private boolean isLoading;

                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        subscriber.onNext(scrollState);
                        isScrollCompleted(scrollState);
                    }

                    @Override
                    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                        // Position 0 is the header, so followUpdates is true only when the list is
                        // scrolled fully to the top.
                        followUpdates = firstVisibleItem == 0;
                        if (followUpdates) {
                            newItemsCount = 0;
                        }
                        scrollUpdates.onNext(null);
                    }

                    // When the list comes to rest at its bottom, pages in items older than the
                    // last content item.
                    private void isScrollCompleted(int scrollState) {
                        if (scrollState == SCROLL_STATE_IDLE) {

                            // ListView counts include the header. For example, a header plus 10
                            // items gives a count of 11, so the bottom is reached when the last
                            // visible position is 10.
                            boolean bottomReached =
                                    mTimelineListView.getLastVisiblePosition() >=
                                            mTimelineListView.getCount() - 1;

                            if (bottomReached && !isLoading) {
                                String lastId = null;

                                // Walks the adapter backwards past non-content rows, such as ads,
                                // to the oldest content id. If there are no content items, lastId
                                // stays null and is passed to loadOlder as is.
                                for (int i = mTimeLineAdapter.getCount() - 1; i >= 0; --i) {
                                    final TimeLineItem item = mTimeLineAdapter.getItem(i);
                                    if (item instanceof AbstractTimeLineContentItem) {
                                        lastId = ((AbstractTimeLineContentItem) item).id;
                                        break;
                                    }
                                }

                                isLoading = true;
                                mSwipeRefreshLayout.setRefreshing(true);
                                // This subscriber ignores the response. In this fragment the list
                                // is swapped only by the onResume timeline subscriber.
                                unsubscribeOnDestroyView(mAgregator.loadOlder(lastId)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .finallyDo(() -> {
                                                    isLoading = false;
                                                    mSwipeRefreshLayout.setRefreshing(false);
                                                })
                                                .subscribe(
                                                        response -> {
                                                        },
                                                        error -> Timber.e(error,
                                                                "timeline load more failed")
                                                )
                                );
                            }
                        }
                    }
                }));

        // throttleWithTimeout emits a state only after 1 s with no further state change. Combined
        // with the idle filter, the viewport refresh runs once the list has settled, not on every
        // fling.
        unsubscribeOnDestroyView(scrollStates
                .throttleWithTimeout(1, TimeUnit.SECONDS)
                .filter(state -> state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(idle -> updateViewport())
        );

        // The adapter can also request a viewport refresh through its own update stream.
        unsubscribeOnDestroyView(mTimeLineAdapter.getUpdatesRequests().subscribe(any -> updateViewport()));
    }

    @Override
    public void onResume() {
        super.onResume();

        /*
         * Triggers when fresh aggregated timeline available
         * Gates to prevent update processing while the listview is still in busy state
         */
        Observable<List<TimeLineItem>> timelineObs = Observable.combineLatest(
                mAgregator.agregate(),
                busyTimeline.distinctUntilChanged()
                        .doOnNext(busy -> Timber.d("listview is %s", busy ? "busy" : "idle")),
                Pair::new)
                .doOnNext(pair -> Timber.d(pair.second ? "holding update" : "pushing update"))
                .filter(pair -> !pair.second) // gate check
                .map(pair -> pair.first) // map to the timeline we got
                .distinctUntilChanged()
                .doOnNext(timeLineItems -> Timber.d("TIMELINE UPDATED!!!"));

        // While the list is busy, combineLatest keeps holding the newest timeline. When busy turns
        // false, it re-emits that timeline paired with false, so it passes the gate.
        // distinctUntilChanged then drops a list equal to the one already applied.
        unsubscribeOnPause(timelineObs
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> {
                    mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                    if (followUpdates) {
                        mTimeLineAdapter.swap(items);
                        scrollToTop();
                    } else {
                        // Finds where the current first item now sits in the new list; that index
                        // is how many items were inserted above it. For example, old first "a" and
                        // new [x, y, a, ...] give 2. If "a" is not found, the index stays 0.
                        int newItemIndex = 0;
                        if (mTimeLineAdapter.getCount() > 0) {
                            String firstItemId = mTimeLineAdapter.getItem(0).getId();
                            for (int i = 0; i < items.size(); i++) {
                                TimeLineItem timeLineItem = items.get(i);
                                if (timeLineItem.getId().equals(firstItemId)) {
                                    newItemIndex = i;
                                    break;
                                }
                            }
                        }
                        // The first visible position and its child's pixel offset are read before
                        // the swap, then restored shifted by the inserted count so the same
                        // content stays in place. For example, index 5, top -30 and 2 new items
                        // give setSelectionFromTop(7, -30).
                        int index = mTimelineListView.getFirstVisiblePosition();
                        View v = mTimelineListView.getChildAt(0);
                        int top = (v == null) ? 0 : (v.getTop());
                        mTimeLineAdapter.swap(items);
                        int toSelect = index + newItemIndex;
                        if (toSelect < 0) {
                            toSelect = 0;
                        }
                        mTimelineListView.setSelectionFromTop(toSelect, top);
                        // New items are counted only when the list is not exactly at its top
                        // position, and the count adds to earlier ones: 1 then 2 shows "New 3
                        // items".
                        if (toSelect != 0 || top != 0) {
                            if (newItemIndex > 0) {
                                newItemsCount += newItemIndex;
                                mNewItemsButton.setText(String.format("New %d item%s", newItemsCount, newItemsCount > 1 ? "s" : ""));
                                mNewItemsButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    // Also clears a spinner left running by pull-to-refresh or by paging.
                    mSwipeRefreshLayout.setRefreshing(false);

                    // Set again on every emission so the handler reads the list it was built with.
                    mTimelineListView.setOnItemClickListener((parent, view, position, id) -> {
                        // list positions include the header view
                        int itemPosition = position - mTimelineListView.getHeaderViewsCount();
                        if (itemPosition >= 0 && itemPosition < items.size()) {
                            final TimeLineItem item = items.get(itemPosition);
                            if (item instanceof TimeLinePost) {
                                final TimeLinePost timeLinePost = (TimeLinePost) item;
                                final PostDetailsFragment fragment = PostDetailsFragment.newInstance(timeLinePost.id, false);
                                getBaseActivity().switchContent(fragment);
                            }
                        }
                    });
                })
        );

        // First poll after 2 s, then every 60 s, registered with unsubscribeOnPause.
        unsubscribeOnPause(Observable.timer(2, 60, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> loadNewer())
        );

        // On each scroll, collects the Advertisement rows at the visible positions. Once a header
        // is added, getAdapter returns the header-wrapping adapter, so these positions line up
        // with it. distinctUntilChanged drops repeated identical ad lists.
        unsubscribeOnPause(scrollUpdates
                .flatMap((ignored) -> {
                    int firstVisibleItem = mTimelineListView.getFirstVisiblePosition();
                    int numberOfVisibleItems = mTimelineListView.getChildCount();
                    return Observable.range(firstVisibleItem, numberOfVisibleItems)
                            .map(position -> mTimelineListView.getAdapter().getItem(position))
                            .ofType(Advertisement.class)
                            .toList();
                })
                .distinctUntilChanged()
                .publish(adsListObservable -> {

                    // An empty list before the first one makes its ads new too.
                    Observable<Advertisement> newAds = adsListObservable
                            .startWith(new ArrayList<Advertisement>())
                            .buffer(2, 1)
                            .flatMapIterable((prevAndCurrent) -> {
                                // buffer(2, 1) pairs each list with the one before it, and new ads
                                // are current minus previous. For example, prev [A] and current
                                // [A, B] yield B.
                                List<Advertisement> prev = prevAndCurrent.get(0);
                                List<Advertisement> current = prevAndCurrent.get(1);
                                List<Advertisement> result = new ArrayList<>(current);
                                result.removeAll(prev);
                                return result;
                            });

                    // Each new ad is reported after 3 s unless a later visible list lacks it,
                    // which cancels the report through takeUntil. publish shares one upstream so
                    // both uses see the same lists.
                    return newAds.flatMap(ad -> Observable.just(ad)
                            .delay(3, TimeUnit.SECONDS)
                            .takeUntil(adsListObservable
                                    .filter(list -> !list.contains(ad))));
                })
                .subscribe(watchedAd -> {
                    mKeenHelper.reportAdsView(watchedAd, mTimeLineAdapter.getMyAttendeeId());
                }, err -> Timber.e("What the heck, error while ads reporting")));
    }

    @OnClick(R.id.new_items_button)
    protected void scrollToTop() {
        mTimelineListView.smoothScrollToPosition(0);
        mNewItemsButton.setVisibility(View.INVISIBLE);
    }

    private void loadNewer() {
        // The newest known id is the first content item in adapter order, or null when there is
        // none. The blocking call walks only the in-memory item list.
        String id = Observable
                .from(mTimeLineAdapter.getItems())
                .ofType(AbstractTimeLineContentItem.class)
                .map(entry -> entry.id)
                .toBlocking()
                .firstOrDefault(null);

        // materialize turns an error or a completion into a value, so first() stops the spinner on
        // whichever notification arrives first.
        mAgregator.loadNewer(id)
                .materialize()
                .first()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(any -> mSwipeRefreshLayout.setRefreshing(false));
    }

    /**
     * Converts list positions to adapter indices, then extends the range past the last visible
     * item by one visible span. For example, with 1 header, first 3 and last 8 give from 2,
     * lastVisible 7, offset 5 and to 12, clamped to the adapter's count minus 1.
     */
    private void updateViewport() {
        int from = mTimelineListView.getFirstVisiblePosition() -
                mTimelineListView.getHeaderViewsCount();
        from = Math.max(0, from);

        int lastVisible = mTimelineListView.getLastVisiblePosition() -
                mTimelineListView.getHeaderViewsCount();
        int offset = lastVisible - from;
        int to = lastVisible + offset;
        to = Math.min(to, mTimeLineAdapter.getCount() - 1);

        // Skips the update when the adapter is empty, because to becomes -1.
        if (from >= 0 && to >= from) {
            BlockingObservable<String> entryIds = Observable
                    .from(mTimeLineAdapter.getItems())
                    .skip(from)
                    .take(to - from + 1)
                    .ofType(AbstractTimeLineContentItem.class)
                    .map(entry -> entry.id)
                    .toBlocking();

            final String fromId;
            final String toId;

            // When from is 0, fromId is left null so the range stays open toward the newest items.
            // Each firstOrDefault or lastOrDefault call walks the items again.
            if (from == 0) {
                fromId = null;
            } else {
                fromId = entryIds.firstOrDefault(null);
            }

            // The last content id in the range, or null if the range holds only non-content rows.
            toId = entryIds.lastOrDefault(null);

            mAgregator.updateItems(fromId, toId);
        }
    }

    /* Adapter container callback */

    @Override
    public void disableSwipeToRefresh(boolean disable) {
        // Besides toggling swipe-to-refresh, this feeds busyTimeline, so timeline swaps are held
        // while the adapter keeps it disabled.
        Timber.d("disable swipe to refresh, %b", disable);
        mSwipeRefreshLayout.setEnabled(!disable);
        busyTimeline.onNext(disable);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.timeline);
    }

    @Override
    public boolean isNotificationMenuVisible() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult, data = %s", data);
        super.onActivityResult(requestCode, resultCode, data);
        // A successful crop opens the composer with the cropped image's Uri and stops. Any other
        // result is passed to the child picker, which handles its own requests.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Crop.REQUEST_CROP) {
                getBaseActivity().switchContent(SendMessageFragment.newInstance(Crop.getOutput(data)));
                return;
            }
        }

        // forward activity result to child image fragment
        ImagePickFragment imagePickFragment = getImagePickFragment();
        if (imagePickFragment != null) {
            imagePickFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onImageReceived(Uri uri) {
        // A fixed file name in the cache directory is deleted first, so the crop writes a fresh
        // file. The output is square and at most 1024 by 1024.
        File croppedImage = new File(getBaseActivity().getCacheDir(), "cropped");
        if (croppedImage.exists()) {
            croppedImage.delete();
        }

        new Crop(uri).output(Uri.fromFile(croppedImage)).asSquare().withMaxSize(1024, 1024).start(getBaseActivity());
    }

    @Override
    public void onImagePickError(Throwable e) {
        // Every pick error is logged and shown to the user as the same "Canceled" toast.
        Timber.e(e, "take photo");
        Toast.makeText(getActivity(), "Canceled", Toast.LENGTH_SHORT).show();
    }
}
