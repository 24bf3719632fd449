/*
 * Shows one switch per social network for the current profile, and lets the user connect or
 * disconnect each network or, in badge mode, toggle whether the badge uses it. After the view is
 * created, profile, badge and social-settings streams are combined, and every emission that has a
 * profile re-renders all switches through applySocialState. A connect request goes through the
 * social network library, and its login and person callbacks land back in this fragment. A
 * disconnect request goes to the provider. Either path then reloads the profile. Badge toggles
 * only collect in mapSwitchState until save is called with a badge id.
 */
package com.brivivel.android.app.fragments.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.androidsocialnetworks.lib.listener.OnLoginCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestSocialPersonCompleteListener;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.profile.SignupFragment;
import com.brivivel.android.app.model.SocialNetwork;
import com.brivivel.android.app.model.exceptions.ExplainedException;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.requestademo.SocialSettings;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.rpc.JsonRpcException;
import com.brivivel.android.app.utils.Triple;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.brivivel.android.app.widget.SocialSwitch;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Created through newInstance, since onCreate reads its arguments. Also acts as the listener for
 * the social network library's initialization, login and person callbacks.
 */
public class SocialPanelFragment extends BaseAppFragment
        implements
        SocialNetworkManager.OnInitializationCompleteListener,
        OnLoginCompleteListener,
        OnRequestSocialPersonCompleteListener {

    protected static final String BADGE_ID = "badgeId";
    /**
     * Prefix for the badge setting keys; the flag stored under it is the inverse of the switch, so
     * enabled true is saved as disable_X false.
     */
    private static final String DISABLE = "disable_";
    public static final String IS_FOR_BADGE = "isForBadge";

    @Inject SocialProvider mSocialProvider;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject ObjectMapper mMapper;

    @InjectView(R.id.social_panel_container) ViewGroup mButtonsLayout;
    @InjectView(R.id.progress_bar) ProgressBar mProgressBar;

    // Social switches;
    @InjectViews({
            // This order must match the buttons array in applySocialState and the order of
            // SocialNetwork.values(), because all three are read by the same index.
            R.id.email_switch,
            R.id.twitter_switch,
            R.id.facebook_switch,
            R.id.google_switch,
            R.id.linkedin_switch,
    })
    List<SocialSwitch> mSocialSwitches;

    private String badgeId;
    private boolean isForBadge;

    /**
     * Toggles made in badge mode, keyed by network name and not yet saved; each re-render shows
     * these over the stored badge flags, and save writes one setting per entry.
     */
    private Map<String, Boolean> mapSwitchState = new HashMap<>();

    private SocialNetworkManager mSocialNetworkManager;

    /**
     * Injection runs here, so the injected providers and mapper are set before onViewCreated
     * subscribes to them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((BaseAppActivity) getActivity()).getObjectGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments bundle that newInstance builds; badgeId may be null, which means
        // no badge stream is combined.
        badgeId = getArguments().getString(BADGE_ID);
        isForBadge = getArguments().getBoolean(IS_FOR_BADGE);
        // Both branches obtain the manager. When it is not yet initialized, the listeners are
        // attached once the initialization callback fires; otherwise the callback is called
        // directly, so the listeners are attached at once.
        if (!SocialManagerUtils.isSocialNetworkManagerInitialized(this)) {
            mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);
            mSocialNetworkManager.setOnInitializationCompleteListener(this);
        } else {
            mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);
            onSocialNetworkManagerInitialized();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_social_panel, container, false);
        // Binds the views and the switch list, which onViewCreated and applySocialState rely on.
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // combineLatest emits only after every source has emitted once, so a missing badge becomes
        // a single null emission rather than a stream that never emits. The raw types are why the
        // lambdas cast to Triple.
        @SuppressWarnings("RedundantCast")
        Observable badgesObservable = (badgeId != null) ?
                mReactiveDataFacade.getBadgesUpdates(badgeId)
                : Observable.just(null);

        setProgress(true);
        // Any later update to the profile, badge or settings re-emits, and applySocialState
        // rebuilds every switch again. Emissions with a null profile are dropped, so the spinner
        // stays until a profile arrives.
        unsubscribeOnDestroy(
                Observable.combineLatest(
                        mReactiveDataFacade.getProfileUpdates(),
                        badgesObservable,
                        mReactiveDataFacade.getSocialSettings(),
                        Triple::new)
                        .observeOn(AndroidSchedulers.mainThread())
                        .filter(triple -> hasProfile((Triple) triple))
                        .subscribe(triple -> applySocialState((Triple) triple))
        );
    }

    private static Boolean hasProfile(Triple triple) {
        return triple.first != null;
    }

    /**
     * Derives each switch's visibility from the settings flags, its connected state from
     * profile.social, and its account name and active state from the profile settings, the badge
     * and any unsaved toggles.
     */
    private void applySocialState(Triple triple) {
        setProgress(false);
        final Profile profile = (Profile) triple.first;
        final Badge badge = (Badge) triple.second;
        final SocialSettings socialSettings = (SocialSettings) triple.third;
        // Order matches the switches and SocialNetwork values; the email switch is hidden for badges
        boolean[] buttons = new boolean[]{
                isForBadge ? false : true,
                socialSettings.twitterLogin,
                socialSettings.facebookLogin,
                socialSettings.googleLogin,
                socialSettings.linkedinLogin,
        };
        Map<String, String> social = profile.social;
        Map<String, String> profileSettings = profile.settings;
        // Walks by index, so entry i of buttons, switch i and SocialNetwork.values()[i] all
        // describe the same network.
        for (int i = 0; i < mSocialSwitches.size(); i++) {
            if (buttons[i]) {
                mSocialSwitches.get(i).setVisibility(View.VISIBLE);
                final SocialNetwork sn = SocialNetwork.values()[i];
                SocialSwitch socialSwitch = mSocialSwitches.get(i);
                String key = sn.name();
                // A missing or empty id means the network is not connected to the profile.
                String snId = social.get(key);
                // Clears the listener from an earlier pass before the switch state is set again.
                socialSwitch.setSwitchListener(null);
                if (!TextUtils.isEmpty(snId)) {
                    boolean active = true;
                    // The brivivel entry shows its stored id as the account name. Any other
                    // network X has its nickname parsed from the JSON stored under "X_metadata". A
                    // parse failure is only logged, and the switch is still shown as connected.
                    if (key.equals(SocialNetwork.brivivel.name())) {
                        socialSwitch.setAccountName(snId);
                    } else {
                        try {
                            Map<String, String> snSettings = mMapper.readValue(profileSettings.get(key + "_metadata"),
                                    mMapper.getTypeFactory().constructMapType(HashMap.class, String.class, String.class));
                            String nickname = snSettings.get("nickname");
                            socialSwitch.setAccountName(nickname);
                        } catch (Exception e) {
                            Timber.e(e, "Error while parsing social values");
                        }
                        if (isForBadge) {
                            Boolean saved = mapSwitchState.get(key);
                            // Badge settings store the inverted flag under "disable_" plus the
                            // network name, so disable_X = true shows the switch off. A toggle not
                            // saved yet is shown over it; untouched, a missing flag shows true.
                            active = saved != null ? saved : (Boolean) Utils.nullSafe(() -> !badge.settings.get(DISABLE + key), true);
                            socialSwitch.setActive(active);
                            socialSwitch.setSwitchListener((button, isChecked) -> {
                                mapSwitchState.put(key, isChecked);
                            });
                        }
                    }
                    // The switch part appears only in badge mode. Outside it, a connected network
                    // is shown active.
                    socialSwitch.showSwitch(isForBadge);
                    socialSwitch.setActive(active);
                } else {
                    // Not connected: the switch is hidden and shown inactive, whatever the badge
                    // settings hold.
                    socialSwitch.showSwitch(false);
                    socialSwitch.setActive(false);
                }

                // The handler captures this pass's id, so an empty id leads to the connect path
                // and a non-empty id to the disconnect path.
                socialSwitch.setConnectOnClickListener(v -> {
                    socialButtonAction(sn, snId);
                });
            } else {
                mSocialSwitches.get(i).setVisibility(View.GONE);
            }
        }
    }

    private void setProgress(boolean loading) {
        // INVISIBLE keeps the buttons' space in the layout while the spinner shows.
        mButtonsLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void socialButtonAction(SocialNetwork sn, String id) {
        setProgress(true);

        // Stays "ok" on the connect paths; only the disconnect branch replaces and subscribes it.
        Observable<String> actionObservable = Observable.just("ok");
        com.androidsocialnetworks.lib.SocialNetwork socialNetwork = Utils.getSocialNetworkByBrivivelSn(mSocialNetworkManager, sn);
        if (TextUtils.isEmpty(id)) {
            if (sn != SocialNetwork.brivivel) {
                // An already-connected library session skips the login and asks for the person
                // directly. Either way, the result arrives through the listeners attached in
                // onSocialNetworkManagerInitialized, which also hide the spinner.
                if (!socialNetwork.isConnected()) {
                    socialNetwork.requestLogin();
                } else {
                    socialNetwork.requestCurrentPerson();
                }
            } else {
                getBaseActivity().switchContent(SignupFragment.newInstance(true));
            }
        } else {

            // Disconnects on the server first, turns a permission error into a readable one, and
            // logs the library session out only after the server call succeeds.
            actionObservable = mSocialProvider.profileDisconnect(sn, id)
                    .lift(RxUtils.mapError(SocialPanelFragment::toDisconnectError))
                    .doOnNext(ok -> {
                        if (socialNetwork != null) {
                            socialNetwork.logout();
                        }
                    });

            // After a successful disconnect the profile is reloaded. finallyDo hides the spinner
            // on success and on error, and the subscription ends with the view.
            unsubscribeOnDestroyView(
                    actionObservable
                            .flatMap(ok -> mReactiveDataFacade.updateProfile())
                            .observeOn(AndroidSchedulers.mainThread())
                            .finallyDo(() -> setProgress(false))
                            .subscribe(ok -> {
                                Toast.makeText(getActivity(), "Profile updated", Toast.LENGTH_SHORT).show();
                            }, ex -> {
                                Utils.userError(getActivity(), ex, "Can not login", "SN connect/disconnect error");
                            })
            );
        }
    }

    // A permission error on disconnect means the last social network would be removed
    private static Throwable toDisconnectError(Throwable ex) {
        // Other errors pass through unchanged. For example, an RPC error whose message contains
        // "Permission" becomes an ExplainedException that keeps the original as its cause.
        Throwable res = ex;
        if (ex instanceof JsonRpcException && ((JsonRpcException) ex).mRpcError.message.contains("Permission")) {
            res = new ExplainedException("Can not disconnect last Social Network.", ex);
        }
        return res;
    }

    /**
     * Sends one badgeSettings call per toggled network, with the value inverted, so a switch
     * turned on for X writes disable_X = false. mergeDelayError lets every call run before any
     * error is reported. count waits for completion, so the result is true when all calls succeed
     * (and also when nothing was toggled) and false once any call fails.
     */
    public Observable<Boolean> save(String badgeId) {
        return Observable.mergeDelayError(Observable.from(mapSwitchState.keySet())
                .map(key -> {
                    Boolean enabled = mapSwitchState.get(key);
                    return mSocialProvider.badgeSettings(badgeId, DISABLE + key, !enabled);
                }))
                .count()
                .map(__ -> true)
                .onErrorReturn(ex -> {
                    Timber.e(ex, "badge settings save failed");
                    return false;
                });
    }

    public static SocialPanelFragment newInstance(boolean isForBadge, String badgeId) {

        SocialPanelFragment fragment = new SocialPanelFragment();

        Bundle args = new Bundle();
        args.putString(BADGE_ID, badgeId);
        args.putBoolean(IS_FOR_BADGE, isForBadge);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onSocialNetworkManagerInitialized() {
        // Registers this fragment for login and person results on every network the manager has
        // initialized.
        for (com.androidsocialnetworks.lib.SocialNetwork socialNetwork : mSocialNetworkManager.getInitializedSocialNetworks()) {
            socialNetwork.setOnLoginCompleteListener(this);
            socialNetwork.setOnRequestCurrentPersonCompleteListener(this);
        }
    }

    @Override
    public void onLoginSuccess(int socialNetworkID) {
        // Cancels any pending person request before asking again, so one login leads to a single
        // profileConnectAndFill.
        mSocialNetworkManager.getSocialNetwork(socialNetworkID).cancelGetCurrentSocialPersonRequest();
        mSocialNetworkManager.getSocialNetwork(socialNetworkID).requestCurrentPerson();
    }

    @Override
    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
        // Ends the library session so the next tap starts a fresh login, and hides the spinner
        // that socialButtonAction showed.
        mSocialNetworkManager.getSocialNetwork(socialNetworkID).logout();
        setProgress(false);
        Utils.showAlert(getActivity(), "Can not login", "SN connect/disconnect error");
    }

    @Override
    public void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson) {
        // The person has already been received, so the library session is closed before the
        // account is linked on the server; a failed link logs out again.
        mSocialNetworkManager.getSocialNetwork(socialNetworkID).logout();

        Observable<String> actionObservable = Observable.just(socialPerson)
                .flatMap(person -> Utils.profileConnectAndFill(
                        person,
                                mSocialNetworkManager.getSocialNetwork(socialNetworkID),
                        mSocialProvider,
                        mMapper
                ))
                .lift(RxUtils.mapError(SocialPanelFragment::toLinkedAccountError))
                .doOnError(ex -> mSocialNetworkManager.getSocialNetwork(socialNetworkID).logout());

        // As on disconnect, a success reloads the profile, and the spinner is hidden in both
        // outcomes.
        unsubscribeOnDestroyView(
                actionObservable
                        .flatMap(ok -> mReactiveDataFacade.updateProfile())
                        .observeOn(AndroidSchedulers.mainThread())
                        .finallyDo(() -> setProgress(false))
                        .subscribe(ok -> {
                            Toast.makeText(getActivity(), "Profile updated", Toast.LENGTH_SHORT).show();
                        }, ex -> {
                            Utils.userError(getActivity(), ex, "Can not login", "SN connect/disconnect error");
                        })
        );

    }

    private static Throwable toLinkedAccountError(Throwable ex) {
        Throwable res = ex;
        if (ex instanceof JsonRpcException) {
            // Only this exact server message is replaced; any other RPC error is passed on
            // unchanged.
            if (((JsonRpcException) ex).mRpcError.message.equals("Social network is linked to another account")) {
                res = new ExplainedException("This Social Network is linked to another account");
            }
        }
        return res;
    }
}
