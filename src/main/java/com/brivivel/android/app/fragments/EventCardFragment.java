/*
 * Shows one event's details and drives its check-in button. onCreate builds a cached stream that
 * pairs the event's tuple (event plus card) with whether a profile exists. onViewCreated
 * subscribes to that stream and, on each emission, picks the button's text, icon, color and click
 * action from attendance, the check-in window, login state and Eventbrite ticketing settings, then
 * fills the venue, address, description, header and static map. Clicks lead to login, code entry,
 * Eventbrite login or the badge list. A badge chosen there comes back through onBadgeSelected,
 * which checks in and then opens the event.
 */
package com.brivivel.android.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteAttendeeReceiver;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.fragments.profile.SignupFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.ReactiveDataFacade.EventCardTuple;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.HeaderView;
import com.brivivel.android.app.widget.ProgressLayout;
import com.squareup.picasso.Picasso;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class EventCardFragment extends BaseAppFragment implements Injectable, BadgesListFragment.BadgeSelectListener,
        EventbriteAttendeeReceiver {

    /**
     * Argument key that newInstance writes the event id under and onCreate reads it back from.
     */
    protected static final String EVENT_ID = "eventId";

    @ForApplication @Inject
    SharedPreferences mAppSharedPreferences;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;
    @Inject
    KeenHelper mKeenHelper;

    @Inject SocialProvider mSocialProvider;

    @AppId @Inject
    String appId;

    @InjectView(R.id.header_view)          HeaderView mHeaderView;
    @InjectView(R.id.venue)                TextView venue;
    @InjectView(R.id.location)             TextView location;
    @InjectView(R.id.description)          TextView description;
    @InjectView(R.id.buy_tickets)          View mBuyTicketsButton;
    @InjectView(R.id.mapImageView)         ImageView staticMapImageView;
    @InjectView(R.id.check_in_button)      BrivivelButton mCheckInButton;
    @InjectView(R.id.progress_layout)      ProgressLayout mProgressLayout;

    private String mEventId;
    /**
     * Set by onEventbriteResponse. Once it is non-null, every later badge selection checks in
     * through the Eventbrite call instead of the plain one.
     */
    private EventbriteAttendee mEventbriteAttendee;

    /**
     * Built in onCreate and subscribed in onViewCreated. The cache keeps one upstream subscription
     * and replays what it has received, so a recreated view gets the current state without a new
     * query.
     */
    private Observable<Pair<EventCardTuple, Boolean>> mCardLoginedPair;

    /**
     * The id travels in the arguments Bundle, so it is restored when the system recreates the
     * fragment.
     */
    public static EventCardFragment newInstance(String eventId) {
        EventCardFragment fragment = new EventCardFragment();
        fragment.setArguments(Utils.fromStringPair(EVENT_ID, eventId));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; a fragment built any other way has no
        // arguments and fails here.
        mEventId = getArguments().getString(EVENT_ID);

        // A non-null profile means logged in. An error is turned into false so it does not break
        // the combined stream below.
        Observable<Boolean> isLoginedObservable = mReactiveDataFacade.getProfileUpdates()
                .map(pofile -> pofile != null)
                .onErrorReturn(ex -> false);


        // Each list emission is searched for mEventId. If the event is missing, the exception goes
        // to the error handler in onViewCreated, which shows an alert and navigates back.
        Observable<EventCardTuple> eventCardTupleObservable = mReactiveDataFacade.getEventTuplesListUpdates()
                .map((tuples) -> {
                    for (EventCardTuple eventCardTuple : tuples) {
                        if (eventCardTuple.first.id.equals(mEventId)) {
                            return eventCardTuple;
                        }
                    }
                    throw new IllegalStateException("No such event");
                });

        // combineLatest waits until both sources have emitted at least once, then emits again
        // whenever either changes. Results arrive on the main thread because the subscriber
        // touches views.
        mCardLoginedPair = Observable.combineLatest(eventCardTupleObservable, isLoginedObservable, Pair::new)
                .observeOn(AndroidSchedulers.mainThread())
                .cache(1);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_event_card;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The progress state stays until the first pair arrives, and the first emission switches
        // to content.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
        final int imageRadius = getResources().getDimensionPixelSize(R.dimen.extra_small_margin);
        // Tied to the view's lifetime. Each emission reconfigures the whole screen, so later
        // profile or list updates change the button in place.
        unsubscribeOnDestroyView(mCardLoginedPair.subscribe(pair -> {
            mProgressLayout.switchState(ProgressLayout.State.CONTENT);

            EventCardTuple tuple = pair.first;
            boolean isLogined = pair.second;

            Timber.d("update for event card, tule %s, isLogined = %b", tuple, isLogined);

            final Event event = tuple.first;
            final EventCard eventCard = tuple.second;
            // The Eventbrite flow applies only when the card has Eventbrite and its ticketing
            // requires login; otherwise the plain flow is used.
            final boolean eventbright = eventCard.hasEventbrite() && eventCard.ticketing.settingsRequireLogin;


            Timber.d("Setup check in button");
            // Checked first: a logged-in user whose attendee record is checked in always gets
            // "Open event", even outside the check-in window.
            if (isLogined && event.attendee != null && event.attendee.checkedIn) {
                Timber.d("isLogined && event.attendee != null && event.attendee.checkedIn");

                mCheckInButton.setText("Open event");
                mCheckInButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_ok));
                mCheckInButton.setBackgroundDrawableColor(getResources().getColor(R.color.brivivel_blue));
                mCheckInButton.setOnClickListener(v -> openEvent());
            } else {


                Timber.d("eventCard.startCheckins: " + eventCard.startCheckins);
                Timber.d("eventCard.startCheckinsDate : " + eventCard.startCheckinsDate);

                // Check-in is not yet open only when startCheckins is "date", a date is set and it
                // lies in the future. Example: a date one hour ahead gives "Check in starts in"
                // plus the relative time string, and a tap shows a dialog with the formatted date.
                if (eventCard.startCheckins != null
                        &&
                        eventCard.startCheckinsDate != null
                        &&
                        eventCard.startCheckins.equals("date")
                        &&
                        System.currentTimeMillis() < eventCard.startCheckinsDate.getTime()) {
                    Timber.d("checkin is not available yet...");
                    mCheckInButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_checkin_starts_in));
                    mCheckInButton.setBackgroundDrawableColor(0xff9bceed);
                    mCheckInButton.setText("Check in starts in " + Utils.getRelativeTimeSpanString(eventCard.startCheckinsDate.getTime()));
                    mCheckInButton.setOnClickListener(v -> {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle("Alert");
                        dialog.setMessage("This event opens for check in\non "
                                + DateUtils.formatDateTime(getActivity(), eventCard.startCheckinsDate.getTime(),
                                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL));
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.create().show();
                    });

                } else if (eventCard.endCheckins != null
                        &&
                        eventCard.endCheckinsDate != null
                        &&
                        eventCard.endCheckins.equals("date")
                        &&
                        System.currentTimeMillis() > eventCard.endCheckinsDate.getTime()) {
                    Timber.d("checkin is already closed...");
                    mCheckInButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_checkin_closed));
                    mCheckInButton.setBackgroundDrawableColor(0xff9bceed);
                    mCheckInButton.setText("Check in is now closed");
                    mCheckInButton.setOnClickListener(v -> {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle("Alert");
                        dialog.setMessage("This event is now closed and\nno longer accepting check ins.");
                        dialog.setPositiveButton(android.R.string.ok, null);
                        dialog.create().show();
                    });
                } else if (!isLogined) {
                    Timber.d("!isLogined");
                    mCheckInButton.setText("Check In");
                    mCheckInButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_ok));
                    mCheckInButton.setBackgroundDrawableColor(getResources().getColor(R.color.brivivel_blue));
                    mCheckInButton.setOnClickListener(v -> {
                        login();
                    });

                } else {
                    Timber.d("loginned...");
                    // For an attendee, the badge id is read from event.attendee.badge, and the tap
                    // checks in with isFirstTime false.
                    if (event.attended) {
                        Timber.d("event.attended");
                        final String badgeId = event.attendee.badge.id;
                        mCheckInButton.setText("Check In");
                        if (eventbright) {
                            mCheckInButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_event_card_eventbrite));
                            mCheckInButton.setBackgroundDrawableColor(0xffee6632);
                        } else {
                            mCheckInButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_ok));
                            mCheckInButton.setBackgroundDrawableColor(getResources().getColor(R.color.brivivel_blue));
                        }
                        mCheckInButton.setOnClickListener(v -> checkInWithBadge(badgeId, false));
                    } else {
                        Timber.d("not attended");
                        if (eventbright) {
                            Timber.d("eventbright");
                            // The buy-tickets visibility is set only in this branch, from the
                            // card's sell-tickets setting.
                            mBuyTicketsButton.setVisibility(eventCard.ticketing.settingsSellTickets ? View.VISIBLE : View.GONE);

                            mCheckInButton.setText("Check In");
                            mCheckInButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_event_card_eventbrite));
                            mCheckInButton.setBackgroundDrawableColor(0xffee6632);
                            mCheckInButton.setOnClickListener(v -> {
                                // A protected Eventbrite event goes to code entry with
                                // isEventbrite true and the Eventbrite event id, so
                                // onEnterAccessCode can continue with Eventbrite login. Otherwise
                                // Eventbrite login opens directly with this fragment as target.
                                if ("protected".equals(eventCard.visibility)) {
                                    //entercode
                                    EventPasswordFragment eventPasswordFragment = EventPasswordFragment.newInstance(eventCard.eventCode, true, eventCard.ticketing.eventId);
                                    eventPasswordFragment.setTargetFragment(this, 31);
                                    getBaseActivity().switchContent(eventPasswordFragment);

                                } else {

                                    final EventbriteLoginFragment fragment = EventbriteLoginFragment.newInstance(mEventId, eventCard.ticketing.eventId);
                                    fragment.setTargetFragment(this, 42);
                                    getBaseActivity().switchContent(fragment);
                                }
                            });

                        } else {
                            Timber.d("not eventbright");
                            mCheckInButton.setText("Check In");
                            mCheckInButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_ok));
                            mCheckInButton.setBackgroundDrawableColor(getResources().getColor(R.color.brivivel_blue));
                            mCheckInButton.setOnClickListener(v -> {
                                // Unlike the Eventbrite branch, this visibility check goes through
                                // Utils.nullSafe with false as the fallback. A protected event
                                // asks for its code first; any other event opens the badge list
                                // with no prefill.
                                if (Utils.nullSafe(() -> eventCard.visibility.equals("protected"), false)) {
                                    //entercode
                                    EventPasswordFragment eventPasswordFragment = EventPasswordFragment.newInstance(eventCard.eventCode, false, null);
                                    eventPasswordFragment.setTargetFragment(this, 31);
                                    getBaseActivity().switchContent(eventPasswordFragment);

                                } else {
                                    openBadgeSelector(null);
                                }
                            });

                        }
                    }
                }
            }

            // The listener is reset on every emission, but the button is only made visible in the
            // Eventbrite not-attended branch.
            mBuyTicketsButton.setOnClickListener(v -> {
                Utils.openEventbriteBuyTicketsPage(getBaseActivity(), eventCard.ticketing.eventId);
            });

            Utils.setValueOrHide(eventCard.venue, venue);
            Utils.setValueOrHide(eventCard.address, location);
            // An empty or null about text leaves the description blank and adds padding instead.
            if (!TextUtils.isEmpty(eventCard.about)) {
                description.setText(eventCard.about);
            } else {
                int padding = getResources().getDimensionPixelSize(R.dimen.extra_small_margin);
                description.setPadding(padding, padding, padding, padding);
            }
            // Any exception while filling the header falls back to a placeholder. The stored app
            // color is used, with a fixed default when the preference is absent.
            try {
                mHeaderView.setVisibility(View.VISIBLE);
                mHeaderView.setEventCard(eventCard, mAppSharedPreferences.getInt("app_color", -14377763));
            } catch (Exception e) {
                mHeaderView.showPlaceholder();
            }

            // Posted so the map is built after layout, when the measured width and height are
            // known. The URL asks for that size at scale 2 and zoom 13, centered on the event with
            // a marker there, and the image is drawn with corners rounded by imageRadius.
            staticMapImageView.post(() -> {
                int w = staticMapImageView.getMeasuredWidth();
                int h = staticMapImageView.getMeasuredHeight();
                String staticMapUrl = Utils.StatiGoogleMapBuilder.create(w, h, 2)
                        .zoom(13)
                        .center(eventCard.lat, eventCard.lng)
                        .addMarker(eventCard.lat, eventCard.lng)
                        .build();

                Picasso.with(getActivity())
                        .load(staticMapUrl)
                        .transform(new RoundedTransformation(imageRadius, 0))
                        .into(staticMapImageView);
            });

        }, ex -> {
            // Any stream error, including "No such event", logs the error, alerts the user and
            // goes back.
            Timber.e(ex, "failed to show eventCard");
            Utils.showAlert(getActivity(), "Even can not be shown");
            getBaseActivity().onBackPressed();
        }));
    }

    /**
     * With an attendee, the badge list is prefilled from the Eventbrite data; with null it opens
     * empty.
     */
    private void openBadgeSelector(EventbriteAttendee eventbriteAttendee) {
        final BadgesListFragment f = BadgesListFragment.newInsance(this);
        if (eventbriteAttendee != null) {
            f.setInitialData(ProfileDataBundle.fromEventbriteAttendee(eventbriteAttendee));
        }
        getBaseActivity().switchContent(f);
    }

    private void login() {
        final SignupFragment f = new SignupFragment();
        FlowUtils.showCreateProfileFragment(f, getBaseActivity());
    }

    /**
     * The activity is captured first, then back is triggered twice before MainActivity starts with
     * the app id and this event id.
     */
    private void openEvent() {
        BaseAppActivity activity = getBaseActivity();
        activity.onBackPressed();
        activity.onBackPressed();

        Intent i = new Intent(activity, MainActivity.class);
        BaseAppActivity.putArgs(i, appId, mEventId);
        activity.startActivity(i);
    }

    /**
     * isFirstTime is passed through to the analytics report after a successful check-in.
     */
    private void checkInWithBadge(String badgeId, boolean isFirstTime) {
        metaCheckin(mSocialProvider.checkin(mEventId, badgeId), isFirstTime);
    }


    private void checkInWithEventbrite(String badgeId, EventbriteAttendee er) {
        metaCheckin(mSocialProvider.eventbriteCheckin(
                badgeId,
                er.email,
                er.orderId,
                er.barcode,
                mEventId
        ), true);
    }

    /**
     * doOnNext asks for an event-list refresh before the subscriber reports the check-in and opens
     * the event. The error handler returns early when the fragment is no longer attached to an
     * activity.
     */
    private void metaCheckin(Observable<String[]> checkinObs, boolean isFirstTime) {
        checkinObs
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(any -> mReactiveDataFacade.updateEventTuplesList())
                .subscribe(resp -> {
                    mKeenHelper.reportCheckin(mEventId, isFirstTime);
                    openEvent();
                }, ex -> {
                    if (getActivity() == null) return;
                    Utils.userError(getActivity(), ex, "Checkin failed due to error", "error while checkin");
                });
    }



    /**
     * The stored Eventbrite attendee decides which check-in call is used. Both paths report the
     * check-in as a first-time one.
     */
    @Override
    public void onBadgeSelected(String badgeId) {
        if (mEventbriteAttendee != null) {
            checkInWithEventbrite(badgeId, mEventbriteAttendee);
        } else {
            checkInWithBadge(badgeId, true);
        }
    }

    /**
     * The attendee is stored before opening the badge list, so the later onBadgeSelected call uses
     * the Eventbrite check-in.
     */
    @Override
    public void onEventbriteResponse(EventbriteAttendee response) {
        mEventbriteAttendee = response;
        openBadgeSelector(mEventbriteAttendee);
    }

    @Override
    public String getTitle(Context context) {
        return "About Event";
    }

    /**
     * Continues after an access code is entered. For Eventbrite, login opens with the given
     * Eventbrite event id and this fragment as target; otherwise the badge list opens with no
     * prefill.
     */
    public void onEnterAccessCode(boolean paramIsEventbrite, String paramEventID) {
        if (paramIsEventbrite) {
            final EventbriteLoginFragment f = EventbriteLoginFragment.newInstance(mEventId, paramEventID);
            f.setTargetFragment(this, 42);
            getBaseActivity().switchContent(f);
        } else {
            openBadgeSelector(null);
        }
    }
}
