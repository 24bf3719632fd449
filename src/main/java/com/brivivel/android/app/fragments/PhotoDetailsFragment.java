/*
 * Shows a swipeable full-screen gallery of timeline photos, one page per photo id, with a controls
 * overlay for the page in view: title, like and comment counts, the owner's badge and a hide,
 * unhide or report menu. Each id gets a BehaviorSubject that requestUpdateFor fills by fetching
 * the photo thread. Pages subscribe to their own subject to load the image, while mSelectedItem,
 * fed by page changes, is switchMapped onto the selected subject to rebind the controls. The
 * subjects and the selected index are created in onCreate and must exist before onViewCreated
 * attaches the adapter and subscribes.
 */
package com.brivivel.android.app.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.AsyncSubject;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Fetches and my-attendee updates are released by unsubscribeOnDestroy, and everything bound to
 * views by unsubscribeOnDestroyView, so the subjects outlive a recreated view while page and
 * control subscriptions do not.
 */
public class PhotoDetailsFragment extends BaseAppFragment implements Injectable {

    /**
     * Bundle key for the selected page index, written in onSaveInstanceState and read back in
     * onCreate, where it takes precedence over the "selected" argument.
     */
    public static final String SELECTED_ITEM = "selected_item";

    /**
     * Collects entry ids in the group's order, so selected must index that same list; for example,
     * entries A, B, C with selected 1 opens on B.
     */
    public static PhotoDetailsFragment newInstance(TimeLineDisplayGroup photoGroup, int selected) {
        String[] ids = new String[photoGroup.entry.size()];
        for (int i = 0; i < photoGroup.entry.size(); i++) {
            ids[i] = photoGroup.entry.get(i).id;
        }
        return newInstance(ids, selected);
    }

    /**
     * The arguments carry only the ids and the start index; the photo details themselves are
     * fetched after creation.
     */
    public static PhotoDetailsFragment newInstance(String[] photoEntryIds, int selected) {
        Bundle b = new Bundle();
        b.putInt("selected", selected);
        b.putStringArray("photoPostIds", photoEntryIds);
        PhotoDetailsFragment fragment = new PhotoDetailsFragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_photo_details;
    }

    @InjectView(R.id.pager) ViewPager mViewPager;

    @InjectView(R.id.message) TextView mMessageTextView;
    @InjectView(R.id.likeButton) Button likeButton;
    @InjectView(R.id.replyButton) Button replyButton;
    @InjectView(R.id.more) View mMore;

    @InjectView(R.id.photo_image_view) ImageView mBadgeAvatarImageView;
    @InjectView(R.id.name_text_view) TextView mBadgeNameTextView;
    @InjectView(R.id.company_text_view) TextView mBadgeCompanyTextView;
    @InjectView(R.id.position_text_view) TextView mBadgePositionTextView;
    @InjectView(R.id.badge_layout) View badgeLayout;

    /**
     * Overlay faded in and out by toggleControls, where an alpha of exactly 1 is what counts as
     * shown.
     */
    @InjectView(R.id.image_controls_layout) ViewGroup mControlsViewGroup;

    @Inject KeenHelper mKeenHelper;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject SocialProvider mSocialProvider;
    @Inject FlowUtils mFlowUtils;

    /**
     * Photo ids in display order; an index here is the same index in mDetailsObservables and the
     * same pager position.
     */
    private String[] photoPostIds;

    /**
     * One subject per id, holding the latest fetched details. A BehaviorSubject replays that value
     * to each new page or control subscription, so a page recreated by the pager shows the cached
     * photo without waiting for a refetch.
     */
    List<BehaviorSubject<TimelineDetails>> mDetailsObservables;

    /**
     * Always has a value, seeded in onCreate, so toBlocking().first() on it returns at once
     * instead of blocking the main thread.
     */
    private BehaviorSubject<Integer> mSelectedItem;

    private PagerAdapter mAdapter;

    /**
     * Carries the owner id used for the badge. Because requestUpdateFor calls onCompleted right
     * after onNext, only the owner from the first fetch to succeed is kept. Later onNext calls on
     * the completed subject are ignored, and subscribers still receive that single id even if they
     * subscribe afterward.
     */
    private final AsyncSubject<String> attendeeId = AsyncSubject.create();

    /**
     * Stays null until a non-null attendee arrives; while it is null, the owner check in the more
     * menu fails, so only "Mark as Inappropriate" is offered.
     */
    private String mMyAttendeeId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered for onDestroy rather than onDestroyView, so the id keeps being tracked across
        // view recreation.
        unsubscribeOnDestroy(mReactiveDataFacade.getMyAttendeeUpdates().subscribe(new Action1<Attendee>() {
            @Override
            public void call(Attendee attendee) {
                if (attendee != null) {
                    mMyAttendeeId = attendee.id;
                }
            }
        }));

        photoPostIds = getArguments().getStringArray("photoPostIds");

        int selected;
        // After recreation, the index saved in onSaveInstanceState wins over the argument, so
        // rotation keeps the page the user swiped to.
        if (savedInstanceState != null) {
            selected = savedInstanceState.getInt(SELECTED_ITEM);
        } else {
            selected = getArguments().getInt("selected");
        }
        mSelectedItem = BehaviorSubject.create(selected);

        // Captured as final so the adapter's getCount can return it; the page count never changes
        // after onCreate.
        final int count = photoPostIds.length;

        mDetailsObservables = new ArrayList<>(count);
        // Every photo is fetched right away, not only the pages in view, and report is true only
        // for the starting index. For example, with three ids and selected 2, the calls are
        // (0,false), (1,false), (2,true).
        for (int i = 0; i < count; i++) {
            // The subject must be added before requestUpdateFor, whose callback writes into
            // mDetailsObservables.get(position).
            mDetailsObservables.add(BehaviorSubject.<TimelineDetails>create());
            requestUpdateFor(i, selected == i);
        }

        // Built once in onCreate, so the same adapter is reattached to each new ViewPager created
        // in onViewCreated.
        mAdapter = new PagerAdapter() {

            @Override
            public Object instantiateItem(final ViewGroup collection, final int position) {
                // Each page is a RelativeLayout with the zoomable photo filling it and a centred
                // spinner on top, shown until the first image load succeeds.
                RelativeLayout relativeLayout = new RelativeLayout(collection.getContext());
                final PhotoView imageView = new PhotoView(collection.getContext());
                final ProgressBar progressBar = new ProgressBar(collection.getContext());

                RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                relativeLayout.addView(imageView, imgParams);

                RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                barParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                relativeLayout.addView(progressBar, barParams);

                // A tap on any page's photo toggles the single shared controls overlay.
                imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        toggleControls();
                    }
                });

                collection.addView(relativeLayout, 0);

                // Subscribes to this position's subject, so the page is filled at once from cached
                // details if the fetch already finished, and is reloaded whenever a refetch emits
                // new details.
                Subscription s = mDetailsObservables.get(position)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<TimelineDetails>() {
                    @Override
                    public void call(TimelineDetails details) {
                        // The drawable already in the view serves as the placeholder, so a refetch
                        // swaps images without blanking the page; the spinner is hidden only on
                        // success and stays up on failure.
                        Picasso.with(getActivity())
                                .load(details.attrs.get("url"))
                                .placeholder(imageView.getDrawable())
                                .into(imageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        progressBar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onError() {
                                        // do nothing
                                    }
                                });
                    }
                });

                // The tag carries the subscription so destroyItem can stop updates to a page that
                // is no longer attached; a page left by a destroyed view stops with that view.
                relativeLayout.setTag(s);
                unsubscribeOnDestroyView(s);

                return relativeLayout;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The object is the page view itself, as returned by instantiateItem, and its tag
                // holds the subscription stored there.
                View view = (View) object;
                Subscription s = (Subscription) view.getTag();
                // Unsubscribing before removal stops a detached page from being reloaded by later
                // emissions.
                s.unsubscribe();
                container.removeView(view);
            }

            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are their own key objects, so comparing the view with the returned layout
                // is enough.
                return view.equals(object);
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the current index from the BehaviorSubject: the last position passed by
        // onPageSelected, or the initial one.
        outState.putInt(SELECTED_ITEM, mSelectedItem.toBlocking().first());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hidden while the gallery is in front and shown again in onPause, so the two calls must
        // stay paired.
        getBaseActivity().getSupportActionBar().hide();

        // fetch updates of currently displayed item
        requestUpdateFor(mSelectedItem.toBlocking().first(), false);
    }

    @Override
    public void onPause() {
        super.onPause();
        getBaseActivity().getSupportActionBar().show();
    }

    /**
     * Show/hide controls
     */
    final void toggleControls() {
        // Only a fully opaque overlay counts as shown. For example, alpha 1 gives a target of 0,
        // and the overlay becomes GONE after the 200 ms fade; a tap mid-fade sees, say, alpha 0.4,
        // treats the overlay as hidden and fades it back to 1.
        final boolean visible = mControlsViewGroup.getAlpha() == 1.f;
        final float targetAlpha = visible ? 0.f : 1.f;
        // Made VISIBLE before animating so a fade-in from a GONE overlay can be seen; the end
        // listener then fixes the final alpha and visibility.
        mControlsViewGroup.setVisibility(View.VISIBLE);
        mControlsViewGroup.animate()
                .alpha(targetAlpha)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mControlsViewGroup.setAlpha(targetAlpha);
                        mControlsViewGroup.setVisibility(visible ? View.GONE : View.VISIBLE);
                    }
                });
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keeps two pages on each side alive, so their subscriptions stay live and swiping back
        // shows already loaded images.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mAdapter);
        // Each page change pushes the position into mSelectedItem, which drives the controls
        // subscription below.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mSelectedItem.onNext(position);
            }
        });

        // set current item
        mViewPager.setCurrentItem(mSelectedItem.toBlocking().first());

        // subscribe to attendee profile updates
        unsubscribeOnDestroyView(
                attendeeId.flatMap(new Func1<String, Observable<Attendee>>() {
                    @Override
                    public Observable<Attendee> call(String id) {
                        // flatMap turns the single owner id into that attendee's update stream;
                        // because attendeeId emits once, there is one inner stream per view.
                        return mReactiveDataFacade.getAttendeeUpdates(id);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Attendee>() {
                    @Override
                    public void call(final Attendee attendee) {
                        Attributes attr = attendee.badge.attrs;
                        // Text colours and the white avatar background are set again on every
                        // update, and each badge field is passed with its view to
                        // Utils.setValueOrHide.
                        mBadgeNameTextView.setTextColor(Color.WHITE);
                        mBadgeCompanyTextView.setTextColor(Color.WHITE);
                        mBadgePositionTextView.setTextColor(Color.WHITE);
                        Utils.setValueOrHide(attr.name, mBadgeNameTextView);
                        Utils.setValueOrHide(attr.company, mBadgeCompanyTextView);
                        Utils.setValueOrHide(attr.position, mBadgePositionTextView);
                        mBadgeAvatarImageView.setBackgroundResource(R.drawable.bg_photo_image_view_white);
                        Utils.loadAvatarOrDefault(getActivity(), attr.icon, mBadgeAvatarImageView);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable ex) {
                        Timber.e("can not show profile attrs");
                    }
                }));

        // A second subscription to the same id installs the badge tap handler, which opens that
        // attendee's activity; until an id arrives, this code sets no handler on the badge.
        unsubscribeOnDestroyView(
                attendeeId.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {

            @Override
            public void call(final String id) {
                badgeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // by tapping on badge
                        getBaseActivity().switchContent(AttendeeActivityFragment.newInstance(id));
                    }
                });
            }
        }));

        // subscribe to details of current item
        unsubscribeOnDestroyView(mSelectedItem
                .switchMap(new Func1<Integer, Observable<? extends TimelineDetails>>() {
                    @Override
                    public Observable<? extends TimelineDetails> call(Integer index) {
                        // switchMap drops the previous page's subject when the selection changes,
                        // so only the selected page's details update the overlay. The new page's
                        // cached details arrive at once through the BehaviorSubject replay.
                        return mDetailsObservables.get(index);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TimelineDetails>() {
                    @Override
                    public void call(final TimelineDetails currentDetails) {
                        // ids keep the display order and are not sorted, so search linearly
                        final int position = Arrays.asList(photoPostIds).indexOf(currentDetails.id);

                        mMessageTextView.setText(currentDetails.attrs.get("title"));

                        Resources r = getResources();

                        // The icons follow the isLiked and isReplied flags of the details
                        // currently shown.
                        int likeDrawableRes = currentDetails.isLiked ?
                                R.drawable.ic_timeline_icon_like_active :
                                R.drawable.ic_timeline_icon_like_normal;
                        int replyDrawableRes = currentDetails.isReplied ?
                                R.drawable.ic_timeline_icon_comment_active :
                                R.drawable.ic_timeline_icon_comment_normal;
                        likeButton.setCompoundDrawablesWithIntrinsicBounds(likeDrawableRes, 0, 0, 0);
                        replyButton.setCompoundDrawablesWithIntrinsicBounds(replyDrawableRes, 0, 0, 0);

                        // Only likes whose hidden status is false are counted, and only their
                        // owners are passed to the likes list; for example, three likes with one
                        // hidden shows 2 and passes two owner ids.
                        final ArrayList<String> likedIds = new ArrayList<>(currentDetails.likes.size());
                        for (TimelineDetails.Like like : currentDetails.likes) {
                            if (!like.hidden.status) {
                                likedIds.add(like.ownerId);
                            }
                        }
                        // The count is given twice: once to choose the plural form and once as the
                        // format argument.
                        likeButton.setText(r.getQuantityString(R.plurals.likes, likedIds.size(), likedIds.size()));

                        // Counting over an in-memory list completes synchronously, so
                        // toBlocking().single() returns straight away with the number of replies
                        // that are not hidden.
                        final int commentsCount = Observable.from(currentDetails.replies)
                                .filter(new Func1<TimelineDetails.Reply, Boolean>() {
                                    @Override
                                    public Boolean call(TimelineDetails.Reply reply) {
                                        return !reply.hidden.status;
                                    }
                                })
                                .count()
                                .toBlocking()
                                .single();
                        replyButton.setText(r.getQuantityString(R.plurals.comments, commentsCount, commentsCount));

                        // likes
                        likeButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // These handlers are replaced on each emission, so they capture
                                // the newest details and like list.
                                getBaseActivity().switchContent(LikesListFragment.newInstance(currentDetails.id, true, likedIds));
                            }
                        });
                        // comments
                        replyButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                getBaseActivity().switchContent(PostDetailsFragment.newInstance(currentDetails.id, true));
                            }
                        });

                        // more menu
                        mMore.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // the whole action should run only in "logined" flow
                                mFlowUtils.loginedAction(new Action0() {
                                    @Override
                                    public void call() {
                                        // The popup is anchored to the more button and built fresh
                                        // on each tap, with exactly one item chosen below.
                                        PopupMenu popupMenu = new PopupMenu(view.getContext(), mMore);

                                        // The owner gets hide or unhide and everyone else gets
                                        // only the report item; the comparison is false while
                                        // mMyAttendeeId is null.
                                        if (currentDetails.owner.id.equals(mMyAttendeeId)) {
                                            // Unhide is offered only for a post hidden by its
                                            // owner; a post that is not hidden, or was hidden by
                                            // anyone else, gets "Hide".
                                            if (currentDetails.hidden.status &&
                                                    currentDetails.hidden.by.equals("owner")) {
                                                // allow unhide post
                                                MenuItem unhideMenu = popupMenu.getMenu().add("Unhide");
                                                unhideMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                    @Override
                                                    public boolean onMenuItemClick(MenuItem menuItem) {
                                                        // The returned string is not used; on success the
                                                        // item is refetched so the page and overlay reflect
                                                        // the new hidden state.
                                                        mSocialProvider.contentUnhide(currentDetails.id)
                                                                .observeOn(AndroidSchedulers.mainThread())
                                                                .subscribe(new Action1<String>() {
                                                                    @Override
                                                                    public void call(String ok) {
                                                                        // position was captured when these details were
                                                                        // bound, so the refetch pushes fresh details into
                                                                        // that page's subject.
                                                                        requestUpdateFor(position, false);
                                                                    }
                                                                }, new Action1<Throwable>() {
                                                                    @Override
                                                                    public void call(Throwable ex) {
                                                                        Timber.e(ex, "unable to unhide content");
                                                                        Utils.showAlert(getActivity(), "Can not unhide");
                                                                    }
                                                                });
                                                        // Returning true marks the menu click as handled.
                                                        return true;
                                                    }
                                                });
                                            } else {
                                                // allow hide post
                                                MenuItem hideMenu = popupMenu.getMenu().add("Hide");
                                                hideMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                    @Override
                                                    public boolean onMenuItemClick(MenuItem menuItem) {
                                                        mSocialProvider.contentHide(currentDetails.id)
                                                                .observeOn(AndroidSchedulers.mainThread())
                                                                .subscribe(new Action1<String>() {
                                                                    @Override
                                                                    public void call(String ok) {
                                                                        // A successful hide shows a confirmation before
                                                                        // refetching.
                                                                        Utils.showAlert(getActivity(),
                                                                                "Content Hidden",
                                                                                "This content is hidden and no longer visible to other users.");
                                                                        requestUpdateFor(position, false);
                                                                    }
                                                                }, new Action1<Throwable>() {
                                                                    @Override
                                                                    public void call(Throwable ex) {
                                                                        Timber.e(ex, "unable to hide content");
                                                                        Utils.showAlert(getActivity(), "Can not hide");
                                                                    }
                                                                });
                                                        return true;
                                                    }
                                                });
                                            }
                                        } else {
                                            // allow mark post as inappropriate
                                            MenuItem inappropriateMenu = popupMenu.getMenu().add("Mark as Inappropriate");
                                            inappropriateMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                @Override
                                                public boolean onMenuItemClick(MenuItem menuItem) {
                                                    // Reporting likewise refetches on success and shows
                                                    // an alert on failure.
                                                    mSocialProvider.contentMarkInappropriate(currentDetails.id)
                                                            .observeOn(AndroidSchedulers.mainThread())
                                                            .subscribe(new Action1<String>() {
                                                                @Override
                                                                public void call(String ok) {
                                                                    requestUpdateFor(position, false);
                                                                }
                                                            }, new Action1<Throwable>() {
                                                                @Override
                                                                public void call(Throwable ex) {
                                                                    Timber.e(ex, "unable to mark as inaproppriate");
                                                                    Utils.showAlert(getActivity(), "Can not mark as inappropriate");
                                                                }
                                                            });
                                                    return true;
                                                }
                                            });
                                        }

                                        popupMenu.show();
                                    }
                                }, getBaseActivity());
                            }
                        });
                    }
                }));
    }

    /**
     * Fetches the photo thread for one index and publishes the result into that index's subject,
     * so position must lie within photoPostIds. Each error is logged, and retry() then
     * resubscribes with no limit or delay; the subscription lives until the fragment is destroyed.
     */
    private void requestUpdateFor(final int position, final boolean report) {
        final String id = photoPostIds[position];
        unsubscribeOnDestroy(mSocialProvider.fetchTimelinePhotoThread(id)
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable ex) {
                        Timber.e(ex, "Failed to fetch photo details");
                    }
                }).retry()
                .subscribe(new Action1<TimelineDetails>() {
                    @Override
                    public void call(TimelineDetails details) {
                        attendeeId.onNext(details.owner.id);
                        attendeeId.onCompleted();
                        // Viewing is reported only when the caller asks for it, which onCreate
                        // does for the starting photo, and the report is sent on each successful
                        // emission of this fetch.
                        if (report) {
                            mKeenHelper.reportViewContentScreenOf(details.owner.id, id);
                        }
                        // Emitting into the subject updates the page bound to this position and,
                        // if that page is selected, the overlay through the switchMap.
                        mDetailsObservables.get(position).onNext(details);
                    }
                }));
    }
}
