/*
 * Builds an event badge settings screen. Once the app config says whether the event is single or
 * multi, it adds child panels for editing the badge and its social links, plus profile settings
 * for single events. The submit menu item checks that a name is entered and then chains four
 * steps: save the badge panel, save the social panel, update the attendee (with a check-in if
 * needed), and refresh data. A progress state is shown until the chain ends. The badge id and
 * revision array from the first save is passed through every step to onSaved.
 */
package com.brivivel.android.app.fragments.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.annotations.IsSingle;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class EventBadgeSettings extends BaseAppFragment implements Injectable {

    protected static final String BADGE_ID = "badgeId";
    protected static final String COMPANY = "company'";
    /**
     * Argument key under which addBadgePanels stores the config's single flag for the badge panel.
     */
    public static final String IS_SINGLE = "isSingle";

    @Inject
    HoustonProvider mHoustonProvider;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    /**
     * Used by saveWithAttendee and onSaved, while the panel layout follows the config value
     * fetched in onViewCreated, so the two come from different sources.
     */
    @IsSingle
    @Inject
    boolean isSingle;

    @Inject
    SocialProvider mSocialProvider;

    @EventId
    @Inject
    String eventId;

    @ForApplication
    @Inject
    SharedPreferences mSharedPreferences;

    @Inject
    ObjectMapper mMapper;

    @Inject
    KeenHelper mKeenHelper;

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    public static EventBadgeSettings newInstance() {
        return new EventBadgeSettings();
    }

    /**
     * The badge id stored under BADGE_ID is read again in addBadgePanels and also reaches the
     * badge panel, because the same argument bundle is handed on.
     */
    public static EventBadgeSettings newInstance(String badgeId) {
        EventBadgeSettings fragment = new EventBadgeSettings();
        Bundle b = new Bundle();
        b.putString(BADGE_ID, badgeId);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * The "data" key is not read here; the parcelable reaches BadgePanelFragment because
     * addBadgePanels gives that panel this fragment's whole argument bundle.
     */
    public static EventBadgeSettings newInstance(ProfileDataBundle data) {
        EventBadgeSettings fragment = new EventBadgeSettings();
        Bundle b = new Bundle();
        b.putParcelable("data", data);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the submit item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_event_badge_settings;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Panels are added only on first creation; after a restore the child fragment manager
        // brings them back itself, and adding them again would stack duplicates. first() keeps
        // later config emissions from adding panels again.
        if (savedInstanceState == null) {

            // check if we're single or multi
            unsubscribeOnDestroy(mHoustonProvider.getApplicationConfig()
                    .map(config -> config.data.isSingle())
                    .first()
                    .subscribe(this::addBadgePanels, ex -> Utils.userError(getActivity(), ex,
                            "Can not load settings", "config for badge settings failed")));
        }
    }

    private void addBadgePanels(Boolean isSingle) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // add badge panel arguments
        BadgePanelFragment badgePanelFragment = new BadgePanelFragment();
        // The fragment's own argument bundle is reused rather than copied, so IS_SINGLE is also
        // written into this fragment's arguments.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putBoolean(IS_SINGLE, isSingle);
        badgePanelFragment.setArguments(args);

        transaction.add(R.id.badge_edit_panel, badgePanelFragment);

        // Single events get a social panel with no badge id; multi events pass BADGE_ID, which is
        // null when the no-argument newInstance was used.
        if (isSingle) {
            // create without badge id
            SocialPanelFragment socialPanelFragment = SocialPanelFragment.newInstance(false, null);
            transaction.add(R.id.social_settings_panel, socialPanelFragment);
        } else {
            // if multi, create with badge id (may be null)
            String badgeId = args.getString(BADGE_ID);
            SocialPanelFragment socialPanelFragment = SocialPanelFragment.newInstance(true, badgeId);
            transaction.add(R.id.social_settings_panel, socialPanelFragment);
        }

        if (isSingle) {
            String badgeId = args.getString(BADGE_ID);
            // The flag is true only when a badge id was given, e.g. newInstance("b1") gives true
            // and newInstance() gives false.
            transaction.add(R.id.general_settings_panel, ProfileSettingsFragment.newInstance(badgeId != null));
        }

        // Panels are looked up later by container id in onOptionsItemSelected, so they must be
        // added under these ids.
        transaction.commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.badge_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean done;

        if (item.getItemId() == R.id.submit) {
            BadgePanelFragment badgePanelFragment = (BadgePanelFragment) getChildFragmentManager().findFragmentById(R.id.badge_edit_panel);
            SocialPanelFragment socialPanelFragment = (SocialPanelFragment) getChildFragmentManager().findFragmentById(R.id.social_settings_panel);

            // While the config is still loading the panels are absent; the tap then does nothing
            // but is still reported as handled.
            if (badgePanelFragment != null && socialPanelFragment != null) {
                if (TextUtils.isEmpty(badgePanelFragment.mNameEditText.getText().toString())) {
                    Utils.showAlert(getActivity(), "Please enter your name");

                } else {
                    // finallyDo in the chain below switches back to content on both success and
                    // error.
                    mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

                    // The badge save emits an array whose index 0 is used as the badge id. Each
                    // later step maps its own result back to that array, so onSaved receives it
                    // unchanged.
                    Subscription subscription = badgePanelFragment.save()
                            .flatMap(s -> saveSocialBadge(socialPanelFragment, s)) //Save Social
                            .flatMap(s -> saveWithAttendee(s)) //Update Attendee and check in
                            .flatMap(s -> updateAll(s)) //Refresh data
                            .observeOn(AndroidSchedulers.mainThread())
                            .finallyDo(this::showContent) //Show proper state
                            .subscribe(this::onSaved, this::onSaveError)
                            ;

                    // Tying the subscription to destroy stops callbacks from touching views after
                    // the fragment is gone.
                    unsubscribeOnDestroy(subscription);
                }
            }

            done = true;

        } else {
            done = super.onOptionsItemSelected(item);
        }

        return done;
    }

    /**
     * The social save's own result is dropped and replaced by the incoming array.
     */
    private static Observable<String[]> saveSocialBadge(SocialPanelFragment socialPanelFragment, String[] badgeIdAndRev) {
        String badgeId = badgeIdAndRev[0];
        return socialPanelFragment.save(badgeId)
                .map(ok -> badgeIdAndRev);
    }

    /**
     * Only single events update the attendee and may check in; multi events pass the array
     * straight through.
     */
    private Observable<String[]> saveWithAttendee(String[] badgeIdAndRev) {
        return isSingle ?
                // single
                mReactiveDataFacade.updateMyAttendee().flatMap(me -> checkinIfNeeded(badgeIdAndRev, me)) :
                // multi
                Observable.just(badgeIdAndRev);
    }

    /**
     * A non-null attendee means no check-in is made. Otherwise an Eventbrite attendee stored in
     * preferences selects the Eventbrite check-in, and its absence selects the plain check-in by
     * event and badge id. Either way a profile-created report follows a successful check-in.
     */
    private Observable checkinIfNeeded(String[] badgeIdandRev, Attendee me) {
        // perform a check in if not checked in

        final Observable observable;

        if (me != null) {
            observable = Observable.just(badgeIdandRev);
        } else {
            EventbriteAttendee eventbriteAttendee = EventbriteAttendee.readFromPrefs(mSharedPreferences, mMapper);

            // for eventbrite
            if (eventbriteAttendee != null) {
                observable = mSocialProvider.eventbriteCheckin(badgeIdandRev[0], eventbriteAttendee.email, eventbriteAttendee.orderId, eventbriteAttendee.barcode, eventId)
                        .map(ok -> badgeIdandRev)
                        .doOnNext(__ -> mKeenHelper.reportProfileCreated());

            } else {
                // default check in
                observable = mSocialProvider.checkin(eventId, badgeIdandRev[0])
                        .map(ok -> badgeIdandRev)
                        .doOnNext(__ -> mKeenHelper.reportProfileCreated());
            }
        }

        return observable;
    }

    /**
     * mergeDelayError runs the three refreshes together and holds back any error until all of them
     * end. onErrorReturn turns that error into one null item, so a failed refresh never fails the
     * save. count then waits for completion and emits once, which map turns back into the array.
     */
    private Observable<String[]> updateAll(String[] badgeIdAndRev) {
        return Observable.mergeDelayError(
                mReactiveDataFacade.updateMyBadges(),
                mReactiveDataFacade.updateMyAttendee(),
                mReactiveDataFacade.updateAttendeeAll())
                .onErrorReturn(ex -> null)
                .count()
                .map(__ -> badgeIdAndRev);
    }

    /**
     * Runs through finallyDo after success or error.
     */
    private void showContent() {
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
    }

    private void onSaved(String[] badgeIdAndRev) {
        // In multi mode with an empty back stack there is no screen to return to, so the events
        // list replaces this one; every other case simply closes this fragment.
        if (!isSingle && getBaseActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
            getBaseActivity().switchContent(EventsListFragment.newInstance(), true, false);
        } else {
            closeFragment();
        }
    }

    private void onSaveError(Throwable ex) {
        Utils.userError(getActivity(), ex, "Could not proceed at that moment.\nPlease retry later", "save badge failed");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // forward the result to the badge panel
        Fragment badgePanelFragment = getChildFragmentManager().findFragmentById(R.id.badge_edit_panel);
        // The badge panel is the child that consumes these results; it is skipped if it was never
        // added.
        if (badgePanelFragment != null) {
            badgePanelFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
