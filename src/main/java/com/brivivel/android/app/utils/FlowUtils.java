/*
 * Gates user actions behind login and profile state, and picks the screen to show when a user
 * can't proceed. loginedAction reads the first attendee value. A present attendee is checked for a
 * ban, while a missing one makes loginOrCompleteProfileFragment choose a login, signup or badge
 * settings fragment, which is then offered through a dialog on the main thread. The injected
 * fields must be filled by dependency injection before any instance method runs, since the empty
 * constructor sets none of them. isBanned answers the ban question on its own as a one-value
 * Observable.
 */
package com.brivivel.android.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Pair;

import com.brivivel.android.app.activities.base.BaseActivity;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.annotations.IsSingle;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.fragments.profile.SignupFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class FlowUtils {

    /**
     * Chooses between the config-driven flow in loginOrCompleteProfileFragment and always going to
     * SignupFragment.
     */
    @IsSingle
    @Inject boolean isSingle;
    /**
     * Passed as the first argument to EventbriteLoginFragment.newInstance, next to the ticketing
     * event id taken from the app config.
     */
    @EventId
    @Inject String eventId;
    /**
     * Read by EventbriteAttendee.readFromPrefs; when no stored attendee is found, the user is sent
     * to EventbriteLoginFragment first.
     */
    @ForApplication
    @Inject SharedPreferences mSharedPreferences;
    @Inject ObjectMapper mMapper;
    @Inject HoustonProvider mHoustonProvider;
    @Inject ReactiveDataFacade mReactiveDataFacade;

    public FlowUtils() {

    }

    /**
     * Runs action only when the first attendee value is non-null and not banned; otherwise it
     * shows the banned dialog or the profile prompt. Only the first emission counts, so later
     * attendee changes don't retrigger it, and the returned Subscription should be unsubscribed
     * when baseActivity goes away. Errors from either source are reported through Utils.userError.
     */
    public Subscription loginedAction(final Action0 action, final BaseActivity baseActivity) {

        return mReactiveDataFacade
                .getMyAttendeeUpdates()
                .first()
                .flatMap((attendee) -> {
                    // The pair carries (banned, fragment to offer). A null fragment means no login
                    // step is needed, so a present attendee never reaches the profile prompt.
                    if (attendee != null) {
                        return Observable.just(Pair.create(attendee.isBanned(), (BaseAppFragment) null));
                    } else {
                        // With no attendee, banned is forced to false, so the subscriber goes to
                        // showCreateProfileFragment with the chosen fragment.
                        return loginOrCompleteProfileFragment()
                                .map((f) -> Pair.create(false, f));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (isBannedAndFragment) -> {
                            Boolean isBanned = isBannedAndFragment.first;
                            BaseAppFragment fragment = isBannedAndFragment.second;

                            // Cases in order: (false, null) runs action; (true, any fragment)
                            // shows the ban dialog; (false, fragment) asks the user to create a
                            // profile.
                            if (!isBanned && fragment == null) {
                                action.call();
                            } else if (isBanned) {
                                showBannedDialog(baseActivity);
                            } else {
                                showCreateProfileFragment(fragment, baseActivity);
                            }
                        },
                        (ex) -> Utils.userError(baseActivity, ex, "Error", "login flow error")
                );
    }

    /**
     * OK replaces the activity content with fragment. Cancel only dismisses, so the action that
     * led here is dropped and not retried.
     */
    public static void showCreateProfileFragment(final BaseAppFragment fragment, final BaseActivity baseActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity)
                .setTitle("Create a Profile or Login")
                .setMessage("Please create a profile or login to post photos, messages, and interact with other attendees.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        baseActivity.switchContent(fragment);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Takes any Context rather than a BaseActivity because it only shows a message and switches no
     * content.
     */
    public static void showBannedDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Profile Restricted")
                .setMessage("Your profile has been restricted, you are no longer allowed " +
                        "to contribute content. Please contact the event administrator for more information.")
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Outside single mode the result is always SignupFragment. In single mode it reads the first
     * app config. If ticketing is configured and no attendee is stored in preferences,
     * EventbriteLoginFragment comes first. Otherwise an existing profile leads to
     * EventBadgeSettings and a null profile to SignupFragment.
     */
    public Observable<? extends BaseAppFragment> loginOrCompleteProfileFragment() {
        if (isSingle) {
            return mHoustonProvider.getApplicationConfig()
                    .first()
                    .flatMap((appStageConfig) -> {
                        if (appStageConfig.data.hasEventbrite()) {
                            // The cast requires the config data to be AppConfigDetails whenever
                            // hasEventbrite() returns true.
                            String eEventId = ((AppConfigDetails) appStageConfig.data).ticketing.eventId;
                            EventbriteAttendee eventbriteAttendee = EventbriteAttendee.readFromPrefs(mSharedPreferences, mMapper);
                            if (eventbriteAttendee == null) {
                                return Observable.just(
                                        EventbriteLoginFragment.newInstance(eventId, eEventId)
                                );
                            }
                        }

                        return mReactiveDataFacade.getProfileUpdates()
                                .first()
                                .map((profile) -> profile != null ? EventBadgeSettings.newInstance() : new SignupFragment());
                    });
        } else {
            return Observable.just(new SignupFragment());
        }
    }

    /**
     * Emits one value: true if the profile is banned, else the attendee's ban flag. Any error from
     * either source, including one thrown on a null profile or attendee, becomes false, and
     * first() ends the stream after that value.
     */
    public Observable<Boolean> isBanned() {
        return mReactiveDataFacade.getProfileUpdates()
                .flatMap((profile) -> {
                    if (profile.isBanned) {
                        return Observable.just(true);
                    } else {
                        return mReactiveDataFacade.getMyAttendeeUpdates()
                                .map(attendee -> attendee.isBanned);
                    }
                })
                .onErrorReturn(ex -> false)
                .first();
    }
}
