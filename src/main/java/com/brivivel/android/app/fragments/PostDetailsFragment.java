/*
 * Shows one timeline post or photo thread with its replies, and lets the user like or unlike the
 * post, add a reply, or edit one of their own replies. A single refresh subject, updates, drives
 * the screen: each value pushed into it refetches the thread. The shared details stream feeds
 * three view subscriptions: one renders the header and replies list, one follows the post owner's
 * attendee record for the badge, and one binds the like button. Sending or editing a reply, a
 * successful like toggle, and a matching local broadcast received while resumed all push into
 * updates to reload. replyBeingEdited holds the reply in edit mode, or null when the send button
 * posts a new reply.
 */
package com.brivivel.android.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.timeline.RepliesAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

import javax.inject.Inject;

import rx.Observable;
import rx.android.events.OnClickEvent;
import rx.android.events.OnTextChangeEvent;
import rx.android.observables.AndroidObservable;
import rx.android.observables.ViewObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.Subject;

import timber.log.Timber;

/**
 * The instance is retained across configuration changes, so the subjects, mDetailsObservable and
 * myAttendeeId built in onCreate outlive the views, which are rebuilt and resubscribed in
 * onCreateView and onViewCreated.
 */
public class PostDetailsFragment extends BaseAppFragment implements Injectable {

    @Inject SocialProvider mSocialProvider;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject KeenHelper mKeenHelper;
    @Inject FlowUtils mFlowUtils;

    @InjectView(R.id.list) ListView mListView;
    @InjectView(R.id.sendButton) TextView sendButton;
    /**
     * Optional views belong to the post header that onCreateView inflates only when hasImage is
     * false; in photo mode they stay null, and the details subscriber writes to them only when
     * hasImage is false.
     */
    @InjectView(R.id.post_time_text_view) @Optional TextView mPostTimeTextView;
    @InjectView(R.id.message_text_view) @Optional TextView messageTextView;
    @InjectView(R.id.comment_edit_text) EditText commentEditText;
    @InjectView(R.id.likeBadgesLayout) @Optional LinearLayout likesLinearLayout;
    @InjectView(R.id.likeButton) @Optional TextView likeButton;
    @InjectView(R.id.badge_layout) @Optional View badgeLayout;
    @InjectView(R.id.photo_image_view) @Optional ImageView badgeIconImageView;
    @InjectView(R.id.name_text_view) @Optional TextView badgeNameTextView;
    @InjectView(R.id.company_text_view) @Optional TextView badgeCompanyTextView;
    @InjectView(R.id.position_text_view) @Optional TextView badgePositionTextView;

    /**
     * Refresh trigger. It is seeded with null so the first subscription to mDetailsObservable
     * fetches at once. It is serialized because onNext comes both from the main thread and from
     * the broadcast handler on the computation scheduler.
     */
    private final Subject<Void, Void> updates = BehaviorSubject.create((Void) null).toSerialized();
    /**
     * Current edit target: null means the send button posts a new reply, and a Reply means it
     * edits that reply. It is seeded with null, so the toBlocking().first() read in comment()
     * returns at once.
     */
    private BehaviorSubject<TimelineDetails.Reply> replyBeingEdited
            = BehaviorSubject.create((TimelineDetails.Reply) null);
    private String postId;
    /**
     * Set from the onlyComments argument of newInstance. True fetches the photo thread and omits
     * the post header; false fetches the post thread and shows the header with text, likes, time
     * and owner badge.
     */
    private boolean hasImage;

    /**
     * Built once in onCreate and shared by the subscriptions in onViewCreated.
     */
    private Observable<TimelineDetails> mDetailsObservable;

    /**
     * Stays null until the first attendee value arrives; while it is null no reply matches in
     * showReplyMenu, so the edit menu never opens.
     */
    private String myAttendeeId = null;

    /**
     * The onlyComments flag is stored under the "hasImage" key that onCreate reads back, so both
     * names refer to the same switch.
     */
    public static PostDetailsFragment newInstance(String postId, boolean onlyComments) {
        Bundle bundle = new Bundle();
        bundle.putString("postId", postId);
        bundle.putBoolean("hasImage", onlyComments);
        PostDetailsFragment fragment = new PostDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_post_details;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postId = getArguments().getString("postId");
        hasImage = getArguments().getBoolean("hasImage");

        // Keeps this instance, and with it the subjects and the details stream, across
        // configuration changes; onCreate then does not run again for the recreated views.
        setRetainInstance(true);

        // switchMap drops an unfinished fetch when a newer refresh arrives, so only the latest
        // thread reaches the views. replay(1).refCount() shares one fetch among the subscribers
        // and hands late ones the last details. Once all unsubscribe and one subscribes again, a
        // new connection subscribes to updates, whose BehaviorSubject replays its last value and
        // so triggers a fresh fetch.
        mDetailsObservable = updates.switchMap(new Func1<Void, Observable<? extends TimelineDetails>>() {
            @Override
            public Observable<? extends TimelineDetails> call(Void aVoid) {
                return fetchThread(aVoid);
            }
        }).replay(1).refCount().observeOn(AndroidSchedulers.mainThread());

        // Takes only the first emitted attendee; if that value is null the filter drops it, and
        // the stream completes with myAttendeeId still null.
        unsubscribeOnDestroy(
                mReactiveDataFacade.getMyAttendeeUpdates()
                        .first()
                        .filter(RxUtils.notNull)
                        .map(new Func1<Attendee, String>() {
                            @Override
                            public String call(Attendee attendee) {
                                return attendee.id;
                            }
                        })
                        .subscribe(new Action1<String>() {
                            @Override
                            public void call(String id) {
                                myAttendeeId = id;
                            }
                        })
        );
    }

    /**
     * The argument is ignored; the result depends only on postId and hasImage, which onCreate sets
     * before the stream is subscribed.
     */
    private Observable fetchThread(Void aVoid) {
        return hasImage ? mSocialProvider.fetchTimelinePhotoThread(postId) :
                mSocialProvider.fetchTimelinePostThread(postId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_post_details, container, false);

        // The header is added before ButterKnife.inject so the header's optional views get bound.
        // It is also added before any adapter is set, which ListView requires on older platform
        // versions.
        if (!hasImage) {
            ListView listView = (ListView) rootView.findViewById(R.id.list);
            final View header = inflater.inflate(R.layout.post_details_header, listView, false);
            listView.addHeaderView(header);
        }

        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Passing true makes the observable emit the current text right away, so the send button
        // starts disabled when the field is empty and is enabled only while the field holds text.
        unsubscribeOnDestroyView(
                ViewObservable.text(commentEditText, true)
                        .map(new Func1<OnTextChangeEvent, Boolean>() {
                            @Override
                            public Boolean call(OnTextChangeEvent onTextChangeEvent) {
                                return TextUtils.isEmpty(onTextChangeEvent.text);
                            }
                        })
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean empty) {
                                sendButton.setEnabled(!empty);
                            }
                        })
        );

        // Relabels the send button to show whether a tap will post a new reply or edit the chosen
        // one.
        unsubscribeOnDestroyView(
                replyBeingEdited
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<TimelineDetails.Reply>() {
                            @Override
                            public void call(TimelineDetails.Reply editedReply) {
                                sendButton.setText(editedReply == null ? "Send" : "Edit");
                            }
                        })
        );

        unsubscribeOnDestroyView(
                mDetailsObservable.subscribe(new Action1<TimelineDetails>() {
                    @Override
                    public void call(final TimelineDetails details) {
                        // Reported on each emission, so every refresh after a like or reply
                        // reports again.
                        mKeenHelper.reportViewContentScreenOf(details.owner.id, details.id);
                        if (!hasImage) {
                            // Listeners and texts are set anew on every refresh so they use the
                            // newest details.
                            badgeLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getBaseActivity().switchContent(
                                            AttendeeActivityFragment.newInstance(details.owner.id));
                                }
                            });
                            messageTextView.setText(details.attrs.get("text"));
                            likeButton.setCompoundDrawablesWithIntrinsicBounds(details.isLiked ? R.drawable.ic_timeline_icon_like_active
                                    : R.drawable.ic_timeline_icon_like_normal, 0, 0, 0);

                            // Cleared first because this block runs on every refresh; without it
                            // each reload would append another set of avatars.
                            likesLinearLayout.removeAllViews();


                            final ArrayList<String> likedAtendeeIds = new ArrayList<>();
                            // Hidden likes get no avatar and are not counted; for example, three
                            // likes with one hidden give two avatars and the label "2 likes".
                            for (TimelineDetails.Like like : details.likes)
                            {
                                if (!like.hidden.status)
                                {
                                    final ImageView iv = new ImageView(getActivity());

                                    iv.setBackgroundResource(R.drawable.border);
                                    // Converts 2 dp to pixels so the border drawable shows around
                                    // the avatar.
                                    final int padding =  Utils.dipToPixels(getBaseActivity(), 2);
                                    iv.setPadding(padding, padding, padding, padding);

                                    int size = getResources().getDimensionPixelSize(R.dimen.like_avatar_icon_size);
                                    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                                    lp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.extra_small_margin), 0);
                                    likesLinearLayout.addView(iv, lp);

                                    String icon = like.owner.badge.attrs.icon;
                                    // An empty or null icon URL falls back to the no_avatar
                                    // drawable instead of a Picasso load.
                                    if (TextUtils.isEmpty(icon)) {
                                        iv.setImageResource(R.drawable.no_avatar);
                                    } else {
                                        Picasso.with(getActivity())
                                                .load(icon)
                                                .into(iv);
                                    }

                                    likedAtendeeIds.add(like.ownerId);
                                }
                            }
                            if (likedAtendeeIds.size() == 0) {
                                likeButton.setText("no likes");
                            } else if (likedAtendeeIds.size() == 1) {
                                likeButton.setText("1 like");
                            } else {
                                likeButton.setText(String.format("%d likes", likedAtendeeIds.size()));
                            }

                            // The listener captures this refresh's id list, so the likes screen
                            // opens with the visible likers of the latest details.
                            likesLinearLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getBaseActivity().switchContent(
                                            LikesListFragment.newInstance(postId, hasImage, likedAtendeeIds));
                                }
                            });

                            mPostTimeTextView.setText(Utils.getRelativeTimeSpanString(details.createdAt.getTime()));
                        }

                        // A new adapter is built on each refresh from the fresh replies. Icon taps
                        // open the reply owner's activity, and text taps go to showReplyMenu with
                        // the adapter position.
                        final RepliesAdapter repliesAdapter = new RepliesAdapter(getActivity(),
                                details.replies, new RepliesAdapter.ReplyActionListener() {

                            @Override
                            public void onIconClicked(int position, TimelineDetails.Reply reply) {
                                getBaseActivity().switchContent(
                                        AttendeeActivityFragment.newInstance(reply.ownerId));
                            }

                            @Override
                            public void onTextClicked(int position, TimelineDetails.Reply reply) {
                                showReplyMenu(position, reply);
                            }
                        });

                        mListView.setAdapter(repliesAdapter);

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable ex) {
                        // Any fetch failure shows a user error and closes the screen.
                        Utils.userError(getActivity(), ex,
                                "Comments loading error",
                                "like/dislike error");
                        closeFragment();
                    }
                })
        );

        // here subscribe for badge field
        unsubscribeOnDestroyView(
                mDetailsObservable
                        .switchMap(new Func1<TimelineDetails, Observable<Attendee>>() {
                            @Override
                            public Observable<Attendee> call(
                                    TimelineDetails timelineDetails) {
                                // Follows the attendee record of the current post owner and drops
                                // the previous owner's stream when new details arrive; each
                                // attendee update redraws the badge.
                                return mReactiveDataFacade.getAttendeeUpdates(timelineDetails.owner.id);
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Attendee>() {
                                       @Override
                                       public void call(Attendee owner) {
                                           Attributes badgeAttrs = owner.badge.attrs;
                                           // When the icon is empty no load happens, so the view
                                           // keeps whatever image it had.
                                           if (!TextUtils.isEmpty(badgeAttrs.icon)) {
                                               Picasso.with(getActivity())
                                                       .load(badgeAttrs.icon)
                                                       .fit()
                                                       .centerInside()
                                                       .into(badgeIconImageView);
                                           }

                                           Utils.setValueOrHide(badgeAttrs.name, badgeNameTextView);
                                           Utils.setValueOrHide(badgeAttrs.company, badgeCompanyTextView);
                                           Utils.setValueOrHide(badgeAttrs.position, badgePositionTextView);
                                       }
                                   },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable e) {
                                        Timber.e(e, "can not set profile");
                                    }
                                })
        );

        unsubscribeOnDestroyView(
                mDetailsObservable
                        .switchMap(
                                new Func1<TimelineDetails, Observable<Boolean>>() {
                                    @Override
                                    public Observable<Boolean> call(final TimelineDetails details) {
                                        // The click stream is rebound for each new details, and
                                        // false means no click is emitted on subscription. Each
                                        // tap maps to the isLiked value captured from those
                                        // details, so it reflects the state as of the last
                                        // refresh.
                                        return ViewObservable.clicks(likeButton, false)
                                                .map(new Func1<OnClickEvent, Boolean>() {
                                                    @Override
                                                    public Boolean call(OnClickEvent onClickEvent) {
                                                        return details.isLiked;
                                                    }
                                                });
                                    }
                                }
                        )
                        .flatMap(new Func1<Boolean, Observable<String>>() {
                            @Override
                            public Observable<String> call(Boolean liked) {

                                // True sends unlike and false sends like. A failed request is
                                // logged and replaced by an empty stream, so the error never
                                // reaches the outer chain and later taps still work.
                                return (liked ? mSocialProvider.unlike(postId) :
                                        mSocialProvider.like(postId))
                                        .doOnError(PostDetailsFragment::logLikeError)
                                        .onErrorResumeNext(Observable.<String>empty());
                            }
                        })
                        .subscribe(new Action1<String>() {
                                       @Override
                                       public void call(String ok) {
                                           // A successful toggle refetches the thread; the new
                                           // details rebind the click mapping above with the
                                           // updated isLiked.
                                           updates.onNext(null);
                                       }
                                   },
                                PostDetailsFragment::logLikeError
                        )
        );
    }

    /**
     * Only logs the error. A failed request is logged inside the click chain, which goes on.
     */
    private static void logLikeError(final Throwable ex) {
        Timber.e(ex, "Not liked/unliked");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribed on resume and handed to unsubscribeOnPause, so broadcasts are handled only
        // between resume and pause.
        unsubscribeOnPause(
                AndroidObservable.fromLocalBroadcast(getActivity(), new IntentFilter("COM.BRIVIVEL.LIKE_REPLY_UPDATE"))
                        .observeOn(Schedulers.computation())
                        .subscribe(new Action1<Intent>() {
                            @Override
                            public void call(Intent intent) {
                                // The itemId extra is split on "/" and only its first part is
                                // compared with postId; for example, "p1/r7" refreshes the screen
                                // showing post "p1". Because updates is serialized, calling onNext
                                // from the computation thread is allowed.
                                String[] entryIds = intent.getStringExtra("itemId").split("/");
                                if (postId.equals(entryIds[0])) {
                                    updates.onNext(null);
                                }
                            }
                        })
        );
    }

    @OnClick(R.id.sendButton)
    protected void comment() {
        final String text = commentEditText.getText().toString();
        // Read synchronously; the subject always holds a value, which is null in new-reply mode.
        final TimelineDetails.Reply editedReply = replyBeingEdited.toBlocking().first();
        // An empty field does nothing in either mode.
        if (!TextUtils.isEmpty(text)) {
            if (editedReply == null) {
                // The reply request is built inside the callback handed to loginedAction with the
                // base activity, so it is sent only when that helper runs the callback. Both the
                // inner and outer subscriptions are registered with unsubscribeOnDestroy.
                unsubscribeOnDestroy(mFlowUtils.loginedAction(() -> {
                    unsubscribeOnDestroy(
                            mSocialProvider.replyTo(postId, text)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<String[]>() {
                                                   @Override
                                                   public void call(String[] idAndRev) {
                                                       // On success the field is cleared, the thread is
                                                       // refetched so the new reply appears, and the
                                                       // keyboard is hidden. On failure the error is only
                                                       // logged and the typed text stays.
                                                       commentEditText.setText("");
                                                       updates.onNext(null);
                                                       Utils.hideKeyboard(getActivity(), commentEditText);
                                                   }
                                               },
                                            new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable e) {
                                                    Timber.e(e, "Not commented");
                                                }
                                            })
                    );
                }, getBaseActivity()));
            } else {
                // Edits pass the reply's id and rev; this branch calls editReply directly, without
                // loginedAction.
                unsubscribeOnDestroy(
                        mSocialProvider.editReply(editedReply.id, editedReply.rev, text)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<String[]>() {
                                               @Override
                                               public void call(String[] idAndRev) {
                                                   commentEditText.setText("");
                                                   updates.onNext(null);
                                                   // Leaving edit mode relabels the button "Send"
                                                   // through the subscription in onViewCreated. On
                                                   // failure, edit mode and the text remain, so the
                                                   // user can tap again.
                                                   replyBeingEdited.onNext(null);
                                                   Utils.hideKeyboard(getActivity(), commentEditText);
                                               }
                                           },
                                        new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable e) {
                                                Timber.e(e, "Not edited");
                                            }
                                        })
                );
            }
        }
    }


    @Override
    public String getTitle(Context context) {
        return "Comments";
    }

    private void showReplyMenu(final int position, final TimelineDetails.Reply reply) {
        // Only the current user's own replies get a menu; taps on other replies do nothing.
        if (reply.ownerId.equals(myAttendeeId)) {
            final ArrayAdapter<String> oneItemAdapter = new ArrayAdapter<>
                    (getActivity(), android.R.layout.select_dialog_item,
                            Arrays.asList("Edit Reply"));
            new AlertDialog.Builder(getActivity())
                    .setAdapter(oneItemAdapter, (dialog, which) -> {
                        // The adapter has one item, so index 0 is "Edit Reply".
                        if (which == 0) {
                            replyBeingEdited.onNext(reply);
                            commentEditText.setText(reply.text);
                            // Deferred by 100 ms so focus, keyboard and scrolling run after the
                            // dialog's click handler has returned rather than inside it.
                            commentEditText.postDelayed(() -> {
                                commentEditText.requestFocus();
                                commentEditText.requestFocusFromTouch();
                                InputMethodManager inputMethodManager =
                                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.showSoftInput(commentEditText, 0);
                                // Adapter positions do not count header rows, so the header count
                                // is added. With the post header, reply 2 is list row 3; in photo
                                // mode it stays row 2.
                                mListView.setSelection(position + mListView.getHeaderViewsCount());
                            }, 100);
                        }
                    })
                    .show();
        }
    }
}
