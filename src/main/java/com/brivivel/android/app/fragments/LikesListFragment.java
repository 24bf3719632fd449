/*
 * Lists the attendees who liked one timeline post or photo thread and lets the current user like
 * or unlike it. onCreate builds a shared stream of liked owner ids. It starts with the ids passed
 * in the arguments and refetches whenever the updates subject fires, which happens on
 * pull-to-refresh or after a successful like or unlike. That id set is combined with the current
 * user and all attendees to drive the list, the title count and the isLiked flag that picks like
 * or unlike. onViewCreated relies on onCreate having built mLikedAttendeeObservable.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.AttendeeAdapter;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.internal.util.UtilityFunctions;
import rx.subjects.PublishSubject;

import timber.log.Timber;

import static rx.Observable.combineLatest;
import static rx.Observable.from;
import static rx.Observable.just;

public class LikesListFragment extends BaseAppFragment implements Injectable{
    private static final String ATTENDEES = "attendees";
    private static final String THREAD_ID = "thread_id";
    private static final String IS_PHOTO = "is_photo";
    /**
     * Starts as the size of the argument list, duplicates included, then becomes the size of each
     * emitted id set; getTitle reads it.
     */
    private int mCount;
    @Inject
    SocialProvider mSocialProvider;
    @Inject
    ReactiveDataFacade mReactiveDataFacade;
    @BriefcaseEventId
    @Inject
    String mBriefcaseEventId;
    @InjectView(R.id.swipe_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.list)
    ListView mListView;
    @Inject
    HelperRepository mHelperRepository;
    @Inject
    FlowUtils mFlowUtils;

    /**
     * Each onNext(null) triggers one refetch of the thread's likes; the value itself carries
     * nothing.
     */
    private PublishSubject<Void> updates = PublishSubject.create();
    private String mThreadId;
    /**
     * Written on the main thread by the isLiked subscriber and read when the like menu item is
     * chosen, so it decides between like and unlike.
     */
    private boolean isLiked = false;
    private AttendeeAdapter mAttendeeAdapter;
    private Observable<List<Attendee>> mLikedAttendeeObservable;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_attendee_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Chooses between the photo-thread and post-thread fetch inside the refetch lambda below.
        boolean isPhoto = getArguments().getBoolean(IS_PHOTO);
        mAttendeeAdapter = new AttendeeAdapter(
                getActivity(),
                mHelperRepository,
                mBriefcaseEventId);

        // Emitted values are discarded; only the subscription matters, and it is held until
        // onDestroy.
        unsubscribeOnDestroy(mReactiveDataFacade.updateAttendeeAll().subscribe(RxUtils.nop()));

        mAttendeeAdapter.setOnItemClickListener(attendee -> {
            getBaseActivity().switchContent(
                    AttendeeActivityFragment.newInstance(attendee.id));
        });

        final List<String> likedAttendeeIdsList = getArguments().getStringArrayList(ATTENDEES);
        // The set drops duplicate ids; the argument list must be non-null or the HashSet
        // constructor throws.
        final Set<String> initialAttendeeIdsSet = new HashSet<>(likedAttendeeIdsList);

        mThreadId = getArguments().getString(THREAD_ID);
        mCount = likedAttendeeIdsList.size();
        // Sets the title from the initial argument count before any fetch completes.
        getBaseActivity().setupTitle(this);

        // Emits the initial set first, then one set per updates emission. switchMap drops an
        // in-flight fetch when a newer refresh arrives. replay(1).refCount() shares one upstream
        // among the count, isLiked and list subscribers and hands a late subscriber, such as a
        // recreated view, the latest set.
        Observable<Set<String>> likedIdsObservable = just(initialAttendeeIdsSet)
                .concatWith(updates.switchMap(
                        (ignored) -> {
                            final Observable<TimelineDetails> thread;
                            if(isPhoto){
                                thread = mSocialProvider.fetchTimelinePhotoThread(mThreadId);
                            } else {
                                thread = mSocialProvider.fetchTimelinePostThread(mThreadId);
                            }
                            // Keeps only likes whose hidden status is false and collects their
                            // owner ids into a set; likes by A, hidden B and A again give {A}.
                            return thread.flatMap((TimelineDetails threads) -> {
                                return from(threads.likes)
                                        .filter((like) -> {
                                            return !like.hidden.status;
                                        })
                                        .map((like) -> {
                                            return like.ownerId;
                                        })
                                        .toList()
                                        .map((l) -> {
                                            return new HashSet<>(l);
                                        });
                            }).onErrorResumeNext((err) -> {
                                // a failed fetch keeps the last set, and later refreshes still run
                                Timber.e(err, "error fetching likes");
                                return Observable.empty();
                            });
                        }))
                .replay(1)
                .refCount();
        Observable<Attendee> meObs = mReactiveDataFacade.getMyAttendeeUpdates();
        // combineLatest emits only after all three sources have emitted once, then rebuilds the
        // list on every change of any source. The inner sorted-list observable is flattened by the
        // identity flatMap.
        mLikedAttendeeObservable = combineLatest(
                meObs,
                mReactiveDataFacade.getAttendeeAllUpdates(),
                likedIdsObservable,
                (me, attendees, likedIdsSet) -> {
                    // Banned attendees are dropped first, then only attendees whose id is in the
                    // current liked set remain.
                    return from(attendees)
                            .filter((a) -> !a.isBanned())
                            .filter((a) -> likedIdsSet.contains(a.id))
                            .toSortedList((a1, a2) -> {
                                // The current user always sorts first and everyone else sorts by
                                // badge name with case-sensitive String order; with me Zoe and
                                // others Bob and Al the result is Zoe, Al, Bob.
                                if (me != null && a1.id.equals(me.id)) {
                                    return -1;
                                }
                                if (me != null && a2.id.equals(me.id)) {
                                    return 1;
                                }

                                // Assumes every attendee has a non-null badge name.
                                return a1.badge.attrs.name.compareTo(a2.badge.attrs.name);
                            });
                })

                .flatMap(UtilityFunctions.identity());

        final Observable<Boolean> isLikedObservable = combineLatest(likedIdsObservable, meObs,
                (likedIds, meAttendee) -> {
                    // With no current user the thread is never shown as liked.
                    if (meAttendee == null) {
                        return false;
                    }
                    return likedIds.contains(meAttendee.id);
                });

        unsubscribeOnDestroy(likedIdsObservable.subscribe((ids) -> {
            // Updated on whatever thread delivers the set; the title only reflects it when
            // setupTitle runs again in the isLiked subscriber.
            mCount = ids.size();
        }, (err) -> {
            Timber.e(err, "error settings likes count");
        }));

        unsubscribeOnDestroy(isLikedObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((isLiked) -> {
                    this.isLiked = isLiked;
                    // Rebuilds the options menu so it matches the new liked state.
                    getBaseActivity().supportInvalidateOptionsMenu();
                    getBaseActivity().setupTitle(this);
                }, (err) -> {
                    Timber.e(err, "error checking isLiked");
                }));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView.setAdapter(mAttendeeAdapter);

        Observable<List<Attendee>> observable = mLikedAttendeeObservable
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext((topList) -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                });
        // Tied to the view's lifetime; a recreated view resubscribes and receives the replayed
        // latest id set.
        unsubscribeOnDestroyView(observable.subscribe((a) -> mAttendeeAdapter.swap(a)));

        // Pull-to-refresh feeds the same subject used after like or unlike.
        mSwipeRefreshLayout.setOnRefreshListener(() -> updates.onNext(null));
        mSwipeRefreshLayout.setColorScheme(
                R.color.appearance_light_blue,
                R.color.appearance_green,
                R.color.appearance_yellow,
                R.color.appearance_red);
    }

    @Override
    public String getTitle(Context context) {
        // Plural form and number both come from mCount, e.g. a count of 1 selects the singular
        // quantity string.
        return context.getResources().getQuantityString(
                R.plurals.likes, mCount, mCount);
    }

    @OnItemClick(R.id.list)
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Assumes the adapter's items are Attendee objects; any other item type makes this cast
        // throw.
        Attendee attendee =
                (Attendee)adapterView.getAdapter().getItem(position);
        getBaseActivity().switchContent(
                AttendeeActivityFragment.newInstance(attendee.id));
    }

    /**
     * attendeeIds seeds both the first list and the initial count; onCreate reads all three
     * arguments, so the fragment must be built through this method.
     */
    public static LikesListFragment newInstance(
            String threadId,
            boolean isPhoto,
            ArrayList<String> attendeeIds) {

        final LikesListFragment fragment = new LikesListFragment();
        final Bundle args = new Bundle();
        args.putStringArrayList(ATTENDEES, attendeeIds);
        args.putString(THREAD_ID, threadId);
        args.putBoolean(IS_PHOTO, isPhoto);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.likes_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.like) {
            // The action and the base activity are handed to mFlowUtils, and the subscription it
            // returns is released when the view is destroyed.
            unsubscribeOnDestroyView(mFlowUtils.loginedAction(() -> {
                final Observable<String> observable;

                // isLiked holds the state last computed from the server, so the choice reverses
                // whatever the list currently shows.
                if (isLiked) {
                    observable = mSocialProvider.unlike(mThreadId);
                } else {
                    observable = mSocialProvider.like(mThreadId);
                }

                // The spinner is shown before the call, and finallyDo clears it on success or
                // error.
                mSwipeRefreshLayout.setRefreshing(true);
                unsubscribeOnDestroyView(observable
                                .observeOn(AndroidSchedulers.mainThread())
                                .finallyDo(() -> mSwipeRefreshLayout.setRefreshing(false))
                                .subscribe((ok) -> {
                                    // A successful call triggers a refetch, so the list, count and
                                    // isLiked all come from the server rather than being toggled
                                    // locally.
                                    updates.onNext(null);
                                }, (ex) -> {
                                    Utils.userError(
                                            getActivity(),
                                            ex,
                                            String.format("Can not %s", isLiked ? "dislike" : "like"),
                                            "like unlike failed");
                                })
                );
            }, getBaseActivity()));
            // Returning true marks the like item as handled; other items fall through to the
            // superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
