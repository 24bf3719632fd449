/*
 * Runs the general settings panel: a private-messaging toggle, a badge counter and badges button,
 * a logout button, and links that show bundled HTML pages. Reactive streams from
 * ReactiveDataFacade and HoustonProvider push profile, config and badge data into the views, and
 * each of those subscriptions is registered with unsubscribeOnDestroyView. The fragment must be
 * built through newInstance, because onCreate reads the logout flag from the argument bundle.
 * Logout clears each event's preferences file, calls the server logout, wipes the shared
 * preferences, logs out every initialized social network and restarts MainActivity.
 */
package com.brivivel.android.app.fragments.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.events.EventResponse;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.brivivel.android.app.widget.BrivivelButton;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import okio.BufferedSource;
import okio.Okio;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.internal.util.UtilityFunctions;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;
import rx.util.async.Async;

import timber.log.Timber;

public class ProfileSettingsFragment extends BaseAppFragment implements Injectable {

    /**
     * This key is read from profile.settings and also sent to the server, with the string "true"
     * or "false" as its value.
     */
    public static final String DISABLE_MESSAGING = "disable_messaging";

    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    private static final String SHOW_LOGOUT = "showLogout";

    @InjectView(R.id.private_messages_container)
    ViewGroup mPrivateMessagesContainer;

    @InjectView(R.id.badges_count_textview)
    TextView mBadgesCountTextView;

    @InjectView(R.id.badges_button)
    View badgesButton;

    @InjectView(R.id.logout)
    BrivivelButton mLogout;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    SocialProvider mSocialProvider;

    @Inject
    HoustonProvider mHoustonProvider;

    @ForApplication
    @Inject
    SharedPreferences mSharedPreferences;

    @AppId
    @Inject
    String appId;

    /**
     * Set once in onCreate from the arguments and used only to show or hide the logout button.
     */
    private boolean mShowLogout;

    /**
     * Created in onCreate; logout walks its initialized networks to sign each one out.
     */
    private SocialNetworkManager mSocialNetworkManager;

    /**
     * Use this factory instead of the constructor, because onCreate calls getArguments() without a
     * null check.
     */
    public static ProfileSettingsFragment newInstance(boolean showLogout) {
        ProfileSettingsFragment fragment = new ProfileSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_LOGOUT, showLogout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.panel_general_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getBoolean yields false when the key is absent, so a bundle without it hides logout.
        mShowLogout = getArguments().getBoolean(SHOW_LOGOUT);
        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLogout.setVisibility(mShowLogout ? View.VISIBLE : View.GONE);

        LinearLayout.LayoutParams switchLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        switchLp.gravity = Gravity.CENTER_VERTICAL;

        // Switch is only available from API 14, older devices get a CheckBox
        CompoundButton messagesSwitch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new Switch(getActivity()) : new CheckBox(getActivity());
        // The toggle is built in code rather than declared in the layout, so the widget type can
        // depend on the API level.
        mPrivateMessagesContainer.addView(messagesSwitch, switchLp);

        // Null profiles are dropped before mapping, so isMessagingEnabled never sees null; results
        // move to the main thread because setChecked touches the view.
        Observable<Boolean> privateMessengerEnabledObs =
                mReactiveDataFacade.getProfileUpdates()
                .filter(ProfileSettingsFragment::isProfilePresent)
                .map(ProfileSettingsFragment::isMessagingEnabled)
                .observeOn(AndroidSchedulers.mainThread());
        // CompoundButton fires its change listener only when the state actually changes, so a
        // profile update that matches the current toggle state causes no server call.
        unsubscribeOnDestroyView(privateMessengerEnabledObs.subscribe((Boolean b) -> messagesSwitch.setChecked(b)));

        // Attached after the profile subscription, so an emission delivered during subscribe sets
        // the initial state without reaching setMessagingDisabled.
        messagesSwitch.setOnCheckedChangeListener(this::setMessagingDisabled);

        // A single-stage config hides the badges button, and any other config shows it.
        Observable<Boolean> isSingleStageActive =
                mHoustonProvider.getApplicationConfig()
                        .map(ProfileSettingsFragment::isSingleStage);

        unsubscribeOnDestroyView(
                isSingleStageActive.subscribe(this::updateBadgesVisibility));

        unsubscribeOnDestroyView(
                mReactiveDataFacade.getMyBadgesUpdates()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showBadgesCount));
    }

    private static Boolean isProfilePresent(Profile profile) {
        return profile != null;
    }

    private static Boolean isMessagingEnabled(Profile profile) {
        // A missing key gives null, and parseBoolean(null) is false, so messaging counts as
        // enabled by default; only a case-insensitive "true" disables it.
        return ! Boolean.parseBoolean(profile.settings.get(DISABLE_MESSAGING));
    }

    private void setMessagingDisabled(CompoundButton buttonView, boolean flag) {
        // The flag is the toggle's checked state, which means messaging is enabled, so the inverse
        // is sent: switching off sends "true". After the server accepts it, updateProfile
        // refetches the profile so the stream above emits fresh settings.
        Observable<String> callObs = mSocialProvider.profileSettings(DISABLE_MESSAGING, Boolean.toString(!flag));
        unsubscribeOnDestroyView(
                callObs.flatMap(ok -> mReactiveDataFacade.updateProfile())
                .subscribe(
                        p -> {},
                        ex -> Timber.e(ex, "disable messages error")));
    }

    private static Boolean isSingleStage(AppStageConfig c) {
        return c.data.isSingle();
    }

    private void updateBadgesVisibility(Boolean isSingle) {
        badgesButton.setVisibility(isSingle ? View.GONE : View.VISIBLE);
    }

    private void showBadgesCount(List badges) {
        // A null list shows "0" instead of failing.
        mBadgesCountTextView.setText(Integer.toString(badges != null ? badges.size() : 0));
    }

    @OnClick(R.id.badges_button)
    protected void showBadges() {
        getBaseActivity().switchContent(BadgesListFragment.newInsance());
    }

    @OnClick(R.id.logout)
    protected void onLogoutClick() {
        // Tapping the positive button runs logout; the negative button has no listener and only
        // closes the dialog.
        Dialog d = new AlertDialog.Builder(getActivity())
                .setMessage("Are you sure you want to log out?")
                .setPositiveButton("Log Out", (dialog, which) -> logout())
                .setNegativeButton("Cancel", null)
                .create();
        // Wrapping dismiss in a subscription closes the dialog when the view is destroyed, so it
        // does not outlive its window.
        unsubscribeOnDestroyView(Subscriptions.create(d::dismiss));
        d.show();
    }

    private void logout() {
        // Only the first event list is used, or an empty one if the stream completes without
        // emitting; each event id then has its preferences file cleared. lastOrDefault(null)
        // collapses the ids into exactly one item, so the server logout still runs when there are
        // no events.
        unsubscribeOnDestroy(
                mReactiveDataFacade.getEventListUpdates()
                        .map((EventResponse resp) -> resp.items)
                        .firstOrDefault(Collections.emptyList())
                        .flatMapIterable(UtilityFunctions.identity())
                        .map(event -> event.id)
                        .doOnNext(this::clearEventData)
                        .lastOrDefault(null)
                        .flatMap(any -> mSocialProvider.logout())
                        .doOnNext(ok -> {
                            // Wipes the application-wide preferences, including anything stored
                            // under this fragment's other keys.
                            mSharedPreferences.edit().clear().apply();
                            // With a null id, the name formats as "storate_<appId>_null", so this
                            // clears the file used for event-independent data.
                            clearEventData(null);
                            for (SocialNetwork socialNetwork : mSocialNetworkManager.getInitializedSocialNetworks()) {
                                socialNetwork.logout();
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                any -> {
                                    // Opens a fresh MainActivity for the same appId, and finishes
                                    // the current activity so Back cannot return to the logged-out
                                    // screen.
                                    Intent newLoginIntent = new Intent(getActivity(), MainActivity.class);
                                    BaseAppActivity.putArgs(newLoginIntent, appId, null);
                                    startActivity(newLoginIntent);
                                    getActivity().finish();
                                },
                                ex -> Utils.userError(getActivity(), ex, "Can not logout now", "can not logout")));
    }

    private void clearEventData(String eventId) {
        // For appId "a1" and eventId "42", this gives "storate_a1_42"; the name must match the one
        // used when the data was saved.
        String prefName
                = String.format("storate_%s_%s", appId, eventId);
        SharedPreferences prefs = getActivity()
                .getSharedPreferences(prefName, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    @OnClick(R.id.private_policy)
    protected void openPrivatePolicy() {
        openAssetResource("privacy_policy.html", getString(R.string.private_policy));
    }

    @OnClick(R.id.terms_of_services)
    protected void openTermsOfServices() {
        openAssetResource("terms.html", getString(R.string.terms_of_services));
    }

    private void openAssetResource(String uri, final String screenName) {
        // The asset is read on the io scheduler. An IOException is rethrown as a RuntimeException
        // so it reaches the error callback and gets logged, rather than escaping the lambda.
        Async.start(() -> {
            String text;
            try (BufferedSource source = Okio.buffer(Okio.source(getActivity().getAssets().open(uri)))) {
                text = source.readUtf8();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return text;
        }, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(text -> getBaseActivity().switchContent(WebViewFragment.newInstance(screenName, text, false)),
                        ex -> Timber.e(ex, "Error opening %s", uri));
    }
}
