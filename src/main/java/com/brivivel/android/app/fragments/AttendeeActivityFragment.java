/*
 * Shows one attendee's profile screen: a badge header, Twitter and LinkedIn buttons, a
 * send-message button, and a paged activity timeline. onCreate reads the attendee id and builds
 * two cached observables. The first says whether this attendee is the signed-in user. The second
 * yields the attendee, from live own updates or from a single fetch. onViewCreated subscribes to
 * both to fill the header, set up the social buttons, route message clicks into chat and feed the
 * timeline adapter. setupSocialButton and connectAction call each other, so every connect attempt
 * ends by rebuilding its button. Subscriptions are tied to view or fragment destruction.
 */
package com.brivivel.android.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnItemClick;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.timeline.SocialAdapterContainer;
import com.brivivel.android.app.adapters.timeline.TimeLineAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.AttendeeActivityItem;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.attendee.AttendeeActivityItemsResponse;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.requestademo.SocialSettings;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhotoContentEntry;
import com.brivivel.android.app.model.timeline.TimeLinePostContentEntry;
import com.brivivel.android.app.model.timeline.UserTimelineContent;
import com.brivivel.android.app.providers.ItemStreamer;
import com.brivivel.android.app.providers.ItemStreamerProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.providers.TimeLineAgregator;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.android.observables.ViewObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.internal.util.UtilityFunctions;

import timber.log.Timber;

/**
 * The timeline adapter receives this fragment as its container, and disableSwipeToRefresh lets it
 * switch the pull gesture off and on.
 */
public class AttendeeActivityFragment extends BaseAppFragment implements Injectable, SocialAdapterContainer {

    /**
     * Argument key under which newInstance stores the attendee id and onCreate reads it back.
     */
    protected static final String ATTENDEE_ID = "id";

    /**
     * Set once in onCreate from the arguments; used for activity paging, the attendee fetch and
     * the comparison with the signed-in attendee's id.
     */
    private String attendeeId;
    private SocialNetworkManager mSocialNetworkManager;
    private TimeLineAdapter mTimeLineAdapter;
    /**
     * Cached so the header, social-button and chat subscriptions in onViewCreated share one source
     * instead of each triggering its own fetch.
     */
    private Observable<Attendee> mAttendeeObservable;

    /**
     * Pages this attendee's activity items by cursor; built in onCreate, consumed through
     * getStream in onViewCreated.
     */
    private ItemStreamer<AttendeeActivityItem, AttendeeActivityItemsResponse> mStreamer;

    /**
     * These injected fields must be populated before onCreate runs, since onCreate already uses
     * mKeenHelper, mItemStreamerProvider, mSocialProvider, mReactiveDataFacade, mMapper and
     * mFlowUtils.
     */
    @Inject ObjectMapper mMapper;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject SocialProvider mSocialProvider;
    @Inject KeenHelper mKeenHelper;
    @Inject FlowUtils mFlowUtils;
    @Inject ItemStreamerProvider mItemStreamerProvider;


    /**
     * ButterKnife fields are bound in onCreateView and are null before then.
     */
    @InjectView(R.id.swipe_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.list)
    ListView mListView;
    @InjectView(R.id.photo_image_view)
    ImageView mBadgeIconImageView;
    @InjectView(R.id.name_text_view)
    TextView mBadgeNameTextView;
    @InjectView(R.id.position_text_view)
    TextView mBadgePositionTextView;
    @InjectView(R.id.company_text_view)
    TextView mBadgeCompanyTextView;
    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;
    // social buttons block
    @InjectViews({R.id.send_message_button, R.id.social_buttons_container})
    List<View> mContactViews;
    /**
     * Its clicks open a chat with the attendee; it is also part of mContactViews, so it is hidden
     * together with the social container on one's own profile.
     */
    @InjectView(R.id.send_message_button)
    View sendMessageButton;
    @InjectView(R.id.social_buttons_container)
    LinearLayout mSocialButtonsContainer;
    @InjectView(R.id.linked_in_button)
    BrivivelButton mLinkedinButton;
    @InjectView(R.id.twitter_button)
    BrivivelButton mTwitterButton;


    /**
     * Emits a single cached boolean: true only when the signed-in attendee exists and its id
     * equals attendeeId.
     */
    private Observable<Boolean> isMyselfObservable;
    /**
     * Starts false so the Settings menu item stays hidden until isMyselfObservable reports true on
     * the main thread.
     */
    private boolean mIsOurAttendee = false;


    /**
     * Stores the id in the fragment arguments, which the platform keeps across fragment
     * recreation; onCreate reads it back with the same key.
     */
    public static AttendeeActivityFragment newInstance(String attendeeId) {
        AttendeeActivityFragment fragment = new AttendeeActivityFragment();
        Bundle args = Utils.fromStringPair(ATTENDEE_ID, attendeeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
        // Assumes arguments were set through newInstance; a fragment built any other way has no
        // arguments here and fails.
        attendeeId = getArguments().getString(ATTENDEE_ID);
        mKeenHelper.reportViewActivityScreenOf(attendeeId);

        // The lambda captures attendeeId, so this must come after it is read; each call fetches
        // one page of activity starting at the given cursor.
        mStreamer = mItemStreamerProvider.createStreamer(cursor ->
                mSocialProvider.activityFetch(cursor, attendeeId));

        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);

        // first() takes only the current signed-in attendee, and a null user counts as not myself;
        // cache lets every later subscriber reuse this one comparison.
        isMyselfObservable = mReactiveDataFacade.getMyAttendeeUpdates().first()
                .map(me -> me != null && me.id.equals(attendeeId)).cache();

        // For one's own profile this keeps following live updates, so edits appear at once; for
        // anyone else it is a single attendeeFetch.
        mAttendeeObservable = isMyselfObservable
                .flatMap(isMe ->
                        isMe
                                ? mReactiveDataFacade.getMyAttendeeUpdates()
                                : mSocialProvider.attendeeFetch(attendeeId)
                ).cache(1);

        mTimeLineAdapter = new TimeLineAdapter(mSocialProvider, mMapper, false, this, mReactiveDataFacade, mFlowUtils);

        // The identity filter passes only true, so the menu is rebuilt only on one's own profile;
        // supportInvalidateOptionsMenu makes onPrepareOptionsMenu read the new mIsOurAttendee.
        unsubscribeOnDestroy(isMyselfObservable.filter(UtilityFunctions.identity())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(__ -> {
                    mIsOurAttendee = true;
                    getBaseActivity().supportInvalidateOptionsMenu();
                }));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_attendee_activity, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.list);
        View headerView = inflater.inflate(R.layout.fragment_attendee_activity_header, mListView, false);
        // The header is added before the adapter is set in onViewCreated, which older Android
        // ListView versions require.
        listView.addHeaderView(headerView);
        // Runs after the header is attached, so the badge views inside it are bound together with
        // the list and progress layout.
        ButterKnife.inject(this, rootView);

        // Shows the spinner until the attendee subscription switches to content or error.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView.setAdapter(mTimeLineAdapter);

        // The first attendee emission fills the header and reveals content; a failure replaces the
        // screen with an error message.
        unsubscribeOnDestroyView(mAttendeeObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(attendee -> {
                            final Attributes attrs = attendee.badge.attrs;
                            /* update ui */
                            Utils.setValueOrHide(attrs.name, mBadgeNameTextView);
                            Utils.setValueOrHide(attrs.position, mBadgePositionTextView);
                            Utils.setValueOrHide(attrs.company, mBadgeCompanyTextView);

                            // Passes the activity as context together with the badge icon value
                            // and the header image view.
                            Utils.loadAvatarOrDefault(getActivity(), attrs.icon, mBadgeIconImageView);

                            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                        }, ex -> {
                            mProgressLayout.switchState(ProgressLayout.State.ERROR, "Can not load attendee details");
                            Timber.e(ex, "can not load attendee");
                        }
                ));

        // social networks
        unsubscribeOnDestroyView(Observable.combineLatest(mAttendeeObservable, isMyselfObservable, mReactiveDataFacade.getSocialSettings(),
                (attendee, isMe, socSettings) -> {
                    // Combines attendee, self flag and event social settings. A null result means
                    // hide all social controls: own profile, isMe true, gives null. Others with no
                    // settings get a default SocialSettings, whose flags then decide each button.
                    SocialSettings settings = socSettings;
                    if (isMe) {
                        settings = null;
                    } else if (socSettings == null) {
                        settings = new SocialSettings();
                    }
                    return Pair.create(attendee, settings);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(p -> {
                            Attendee attendee = p.first;
                            SocialSettings socialSettings = p.second;
                            // Own profile: hides the social container and both contact views,
                            // including the send-message button.
                            if (socialSettings == null) {
                                mSocialButtonsContainer.setVisibility(View.GONE);
                                ButterKnife.apply(mContactViews, Utils.visibilityAction(View.GONE));
                            } else {
                                // The profile's social map holds each network's user id under
                                // "twitter" or "linkedin"; an absent or empty id makes
                                // setupSocialButton hide that button.
                                final Map<String, String> socialMap = attendee.profile.social;

                                if (socialSettings.twitterConnections) {

                                    // The "Show profile" menu entry is offered only when the
                                    // profile settings contain a twitter_metadata key; the lambda
                                    // opens that profile in a browser.
                                    setupSocialButton(attendee.badge.attrs.name,
                                            socialMap.get("twitter"),
                                            mTwitterButton,
                                            new SocialActionBundle(
                                                    "Twitter",
                                                    "Following",
                                                    "Follow",
                                                    "Unfollow",
                                                    R.drawable.ic_friending_twitter_active,
                                                    R.drawable.ic_friending_twitter,
                                                    mSocialNetworkManager.getTwitterSocialNetwork()),
                                            attendee.profile.settings.containsKey("twitter_metadata"),
                                            () -> {
                                                try {
                                                    // The metadata is stored as a JSON string and parsed
                                                    // into a String-to-String map; any parse or launch
                                                    // failure is reported through Utils.userError.
                                                    Map<String, String> twitterMetadata = mMapper.readValue(
                                                            attendee.profile.settings.get("twitter_metadata"),
                                                            mMapper.getTypeFactory().constructMapType(HashMap.class, String.class, String.class));
                                                    String nickname = twitterMetadata.get("nickname");
                                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(String.format("https://twitter.com/%s", nickname)));
                                                    getActivity().startActivity(browserIntent);
                                                } catch (Exception e) {
                                                    Utils.userError(getActivity(), e, "Can not open profile page", "twitter profile open error");
                                                }
                                            });
                                }

                                // LinkedIn uses the same flow, with "Connect" and "Disconnect"
                                // labels and the linkedin_metadata key.
                                if (socialSettings.linkedinConnections) {
                                    setupSocialButton(attendee.badge.attrs.name,
                                            socialMap.get("linkedin"),
                                            mLinkedinButton,
                                            new SocialActionBundle(
                                                    "Linked in",
                                                    "Connected",
                                                    "Connect",
                                                    "Disconnect",
                                                    R.drawable.ic_profile_linkedin_active,
                                                    R.drawable.ic_profile_linkedin,
                                                    mSocialNetworkManager.getLinkedInSocialNetwork()),
                                            attendee.profile.settings.containsKey("linkedin_metadata"),
                                            () -> {
                                                try {
                                                    Map<String, String> linkedinMetadata = mMapper.readValue(
                                                            attendee.profile.settings.get("linkedin_metadata"),
                                                            mMapper.getTypeFactory().constructMapType(HashMap.class, String.class, String.class));
                                                    // Unlike Twitter, the stored profileURL is opened as
                                                    // is rather than being built from a nickname.
                                                    String profileURL = linkedinMetadata.get("profileURL");
                                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(profileURL));
                                                    getActivity().startActivity(browserIntent);
                                                } catch (Exception e) {
                                                    Utils.userError(getActivity(), e, "Can not open profile page", "linkedin profile open error");
                                                }
                                            });
                                }
                            }
                            // Runs on both branches, after the social controls are set or hidden.
                            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                        }
                        , ex -> Timber.e(ex, "can not load attendee")));


        // Every click on the send-message button is mapped to the loaded attendee. The click
        // source is subscribed on the main thread, where view listeners must be attached. Each
        // click runs through mFlowUtils.loginedAction. That action reads the signed-in attendee
        // once and opens ChatFragment with both badge ids and the attendee's name. Every nested
        // subscription is registered so it ends with the view.
        unsubscribeOnDestroyView(mAttendeeObservable
                .flatMap(attendee ->
                        ViewObservable.clicks(sendMessageButton, false)
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .map(onClickEvent -> attendee))
                .subscribe(attendee -> unsubscribeOnDestroyView(mFlowUtils.loginedAction(() ->
                                unsubscribeOnDestroyView(
                                        mReactiveDataFacade.getMyAttendeeUpdates()
                                                .first()
                                                .map(me -> ChatFragment.newInstance(attendee.badge.id,
                                                        me.badge.id,
                                                        attendee.badge.attrs.name))
                                                .subscribe(chatFragment ->
                                                                getBaseActivity().switchContent(chatFragment)
                                                        , ex -> Timber.e(ex, "Can not open chat")
                                                )),
                        getBaseActivity())),
                        ex -> Timber.e(ex, "chat message click handler error")));


        // Turns each attendee-list update into an id-to-badge map; toMap completes for each list,
        // so one map is emitted per update.
        Observable<Map<String, Badge>> updatedBadgesObservable =
                mReactiveDataFacade.getAttendeeAllUpdates()
                        .flatMap(attendees -> Observable.from(attendees)
                                .toMap(attendee -> attendee.id, attendee -> attendee.badge));


        Observable<List<AttendeeActivityItem>> updatedActivityTimeline =
                updatedBadgesObservable.switchMap(m -> {
                    Func1<Attendee, Badge> f = a -> {
                        final Badge fromMap = m.get(a.id);
                        return fromMap == null ? a.badge : fromMap;
                    };
                    return mStreamer.getStream(30)
                            .doOnNext(list -> {
                                for (AttendeeActivityItem item : list) {
                                    if (item instanceof UserTimelineContent) {
                                        ((UserTimelineContent) item).replaceBadge(f);
                                    }
                                }
                            });
                });


        // Emits only after both the timeline and the signed-in attendee have emitted. filterHidden
        // receives the signed-in id, or null when nobody is signed in, and the result replaces the
        // adapter's items on the main thread.
        unsubscribeOnDestroyView(Observable.combineLatest(updatedActivityTimeline, mReactiveDataFacade.getMyAttendeeUpdates(),
                Pair::create)
                .map(pair -> TimeLineAgregator.filterHidden(pair.first, pair.second != null ? pair.second.id : null))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mTimeLineAdapter::swap, ex -> Timber.e(ex, "attendee activity error")));

        // The refresh gesture only clears the spinner; it does not reload anything.
        mSwipeRefreshLayout.setOnRefreshListener(() -> mSwipeRefreshLayout.setRefreshing(false));
        mSwipeRefreshLayout.setColorScheme(
                R.color.appearance_light_blue,
                R.color.appearance_green,
                R.color.appearance_yellow,
                R.color.appearance_red
        );
    }

    /**
     * Per-network labels, icons and SocialNetwork used by setupSocialButton and connectAction;
     * disconnectedStatus also serves as the connect-action label in the menu and the confirmation
     * dialog.
     */
    static class SocialActionBundle {
        final String name;
        final String connectedStatus;
        final String disconnectedStatus;
        final String disconnectAction;
        final int connectedIconRes;
        final int disconnectedIconRes;
        final SocialNetwork socialNetwork;

        private SocialActionBundle(String name, String connectedStatus, String disconnectedStatus, String disconnectAction, int connectedIconRes, int disconnectedIconRes, SocialNetwork socialNetwork) {
            this.name = name;
            this.connectedStatus = connectedStatus;
            this.disconnectedStatus = disconnectedStatus;
            this.disconnectAction = disconnectAction;
            this.connectedIconRes = connectedIconRes;
            this.disconnectedIconRes = disconnectedIconRes;
            this.socialNetwork = socialNetwork;
        }
    }

    /**
     * Hides the button when the attendee has no id on this network. Otherwise it settles the
     * friendship: if the network is connected it logs in and checks, if not it assumes false. The
     * button is shown only after that answer arrives. It is also called again by connectAction to
     * refresh the status and re-enable the button.
     */
    private void setupSocialButton(String attendeeName, String snId, BrivivelButton button,
                                   SocialActionBundle bundle, boolean showProfile, Action0 showProfileCont) {
        if (TextUtils.isEmpty(snId)) {
            button.setVisibility(View.GONE);
            return;
        }

        // social network check
        final Observable<Boolean> isFriendAllready;
        if (bundle.socialNetwork.isConnected()) {
            isFriendAllready = SocialManagerUtils.loginObservable(bundle.socialNetwork)
                    .flatMap(___ -> SocialManagerUtils.checkFriendObservable(bundle.socialNetwork, snId));
        } else {
            isFriendAllready = Observable.just(false);
        }

        // cache replays the answer to any later subscriber without repeating the network check.
        final Observable<Boolean> isFriendObservable = isFriendAllready
                .doOnNext(is -> Timber.d("already connected = %b", is))
                .cache();

        unsubscribeOnDestroyView(isFriendObservable
                .doOnError(ex -> Timber.e(ex, "isFriend request failed for sn %s", bundle.socialNetwork.getClass()))
                .onErrorResumeNext(Observable.empty())
                .subscribe(isFriend -> {
                    // The container becomes visible as soon as either network's button is ready.
                    mSocialButtonsContainer.setVisibility(View.VISIBLE);

                    button.setVisibility(View.VISIBLE);
                    button.setEnabled(true);
                    // social network button
                    if (isFriend) {
                        button.setText(bundle.connectedStatus);
                        button.setImageDrawable(getResources().getDrawable(bundle.connectedIconRes));
                    } else {
                        button.setText(bundle.disconnectedStatus);
                        button.setImageDrawable(getResources().getDrawable(bundle.disconnectedIconRes));
                    }

                    // The dialog entries, for example: with showProfile and isFriend on Twitter
                    // gives ["Show profile", "Unfollow"]; with no metadata and no friendship gives
                    // just ["Follow"].
                    final List<String> list = new ArrayList<>(2);
                    if (showProfile) list.add("Show profile");
                    list.add(isFriend ? bundle.disconnectAction : bundle.disconnectedStatus);

                    button.setOnClickListener(v ->
                        mFlowUtils.loginedAction(() -> {
                                    new AlertDialog.Builder(v.getContext())
                                            .setTitle("Alert")
                                            .setAdapter(new ArrayAdapter<>(
                                                            v.getContext(),
                                                            android.R.layout.select_dialog_item,
                                                            list),
                                                    (dialog, which) -> {
                                                        // Index 0 means "Show profile" only when that entry
                                                        // was added; otherwise index 0 is the connect or
                                                        // disconnect action.
                                                        if (which == 0 && showProfile) {
                                                            showProfileCont.call();
                                                        } else {
                                                            connectAction(attendeeName, button, bundle, showProfileCont, snId, isFriend, showProfile);
                                                        }
                                                    }
                                            )
                                            .create()
                                            .show();
                                }
                                , getBaseActivity())
                );
                }));
    }

    /**
     * Disables the button so repeated taps cannot start a second action. The add or remove runs
     * only after a yes in the confirmation dialog and a network login; a no is filtered out.
     * finallyDo rebuilds the button through setupSocialButton whenever the chain terminates, with
     * success or error.
     */
    private void connectAction(String attendeeName, BrivivelButton button, SocialActionBundle bundle, Action0 showProfileCont, String snId, Boolean isFriend, boolean showProfile) {
        button.setEnabled(false);

        final Observable<Integer> actionObs;
        if (isFriend) {
            actionObs = SocialManagerUtils.removeFirendObservable(bundle.socialNetwork, snId);
        } else {
            actionObs = SocialManagerUtils.addFirendObservable(bundle.socialNetwork, snId);
        }

        unsubscribeOnDestroyView(
                SocialManagerUtils
                        .showYesNoDialog(button.getContext(),
                                bundle.name,
                                String.format("Do you want to %s %s",
                                        isFriend ? bundle.disconnectAction : bundle.disconnectedStatus,
                                        attendeeName))
                        .filter(answer -> answer)
                        .flatMap(___ -> SocialManagerUtils.loginObservable(bundle.socialNetwork))
                        .flatMap(___ -> actionObs)
                        .observeOn(AndroidSchedulers.mainThread())
                        .finallyDo(() -> setupSocialButton(attendeeName, snId, button, bundle, showProfile, showProfileCont))
                        .subscribe(__ -> {
                                    // The activity may be gone by the time the action finishes, so
                                    // the follow-up network check starts only while one is
                                    // attached and is bound to fragment destruction.
                                    final Activity activity = getActivity();
                                    if (activity != null) {
                                        unsubscribeOnDestroy(SocialManagerUtils.startSNcheckRoutine(activity,
                                                bundle.socialNetwork, mReactiveDataFacade, mSocialProvider, mMapper));
                                    }
                                }
                                , ex -> {
                                    // Failures show a "Connection failed" alert only when an
                                    // activity is still attached; the button is restored by
                                    // finallyDo either way.
                                    final Activity activity = getActivity();
                                    if (activity != null) {
                                        Utils.showAlert(activity, "Connection failed");
                                        Timber.e(ex, "can not add firent %s to SN %s", snId, bundle.socialNetwork);
                                    }
                                })
        );
    }


    @Override
    public void disableSwipeToRefresh(boolean isDisable) {
        // Inverts the flag: passing true turns the swipe layout off.
        mSwipeRefreshLayout.setEnabled(!isDisable);
    }

    @OnItemClick(R.id.list)
    protected void onActivityItemClick(int position) {
        // Converts the list position into an adapter index by skipping header rows: with one
        // header, a tap at 3 becomes item 2, and a tap on the header gives -1 and is ignored.
        position -= mListView.getHeaderViewsCount();
        if (position >= 0) {
            BaseAppActivity baseAppActivity = getBaseActivity();
            TimeLineItem item = mTimeLineAdapter.getItem(position);
            // Only stories whose target is a post or a photo navigate; every other item type does
            // nothing.
            if (item instanceof AbstractStory) {
                AbstractStory activityItem = (AbstractStory) item;
                AbstractTimeLineContentEntry target = activityItem.entry.target;
                if (target instanceof TimeLinePostContentEntry) {
                    TimeLinePostContentEntry post = (TimeLinePostContentEntry) target;
                    baseAppActivity.switchContent(PostDetailsFragment.newInstance(post.id, false));
                } else if (target instanceof TimeLinePhotoContentEntry) {
                    TimeLinePhotoContentEntry photo = (TimeLinePhotoContentEntry) target;
                    // Opens the photo viewer with a one-element id array, starting at index 0.
                    baseAppActivity.switchContent(PhotoDetailsFragment.newInstance(new String[]{photo.id}, 0));
                }
            }
        }
    }

    @Override
    public String getTitle(Context context) {
        return "Profile";
    }

    /**
     * Menu id shared by onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected.
     */
    private static final int ITEM_SETTINGS = 1;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item is always added; onPrepareOptionsMenu decides whether it is visible.
        MenuItem item = menu.add(Menu.NONE, ITEM_SETTINGS, Menu.NONE, "Settings");
        item.setIcon(R.drawable.ic_action_attendee_settings);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(ITEM_SETTINGS);
        // Hidden on other attendees' profiles; it appears once mIsOurAttendee is set and the menu
        // is invalidated.
        item.setVisible(mIsOurAttendee);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case ITEM_SETTINGS:
                // Uses the current signed-in attendee: a null one is filtered out so nothing
                // happens; otherwise badge settings open for one's own badge id, and errors show
                // their message in an alert.
                unsubscribeOnDestroyView(mReactiveDataFacade.getMyAttendeeUpdates().first()
                        .filter(attendee -> attendee != null)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                attendee -> getBaseActivity()
                                        .switchContent(EventBadgeSettings.newInstance(attendee.badge.id)),
                                ex -> Utils.showAlert(getActivity(), ex.getMessage())));
                break;
            default:
                // Items this fragment does not own are passed to the superclass, whose result is
                // returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
