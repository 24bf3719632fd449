/*
 * Signs a user in from a fragment, either by email and password through mSocialProvider or through
 * a social network whose callbacks arrive at this class, and then refreshes profile data and opens
 * the next screen. Both email flows produce an Observable<Boolean> that says whether the account
 * was just registered, and loginOrRegiter feeds it into loginedAction. The social flow goes
 * loginWith, then onLoginSuccess, then onRequestSocialPersonSuccess, then loginedAction. The
 * connect flag is shared by every flow and switches it from logging in to linking credentials to
 * the current profile. mSocialNetworkManager is created in onCreate, so loginWith works only after
 * onCreate has run.
 */
package com.brivivel.android.app.fragments.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.androidsocialnetworks.lib.listener.OnLoginCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestSocialPersonCompleteListener;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.settings.AppSettingsFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.exceptions.ExplainedException;
import com.brivivel.android.app.model.profile.LoginResponse;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.rpc.JsonRpcException;
import com.brivivel.android.app.rpc.RpcError;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

/**
 * Subclasses supply showProgress and hideProgress and may set connect. Every sign-in path calls
 * showProgress first and relies on a later success or error branch to call hideProgress.
 */
public abstract class BaseLoginFragment extends BaseAppFragment implements OnLoginCompleteListener, Injectable, OnRequestSocialPersonCompleteListener {

    @Inject
    AppMetadataHelper mAppMetadataHelper;
    @Inject
    KeenHelper mKeenHelper;
    @Inject
    ReactiveDataFacade mReactiveDataFacade;
    @Inject
    SocialProvider mSocialProvider;
    @Inject
    ObjectMapper mMapper;
    /**
     * When true, both email methods call profileConnect and map its result to false, and
     * loginedAction then only refreshes the profile and closes the fragment instead of navigating.
     */
    protected boolean connect = false;

    /**
     * Assigned in onCreate; the lifecycle and loginWith methods dereference it without a null
     * check.
     */
    private SocialNetworkManager mSocialNetworkManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(BaseLoginFragment.this);
        // Registers this fragment as both the login and current-person listener of every
        // initialized network, so social callbacks reach onLoginSuccess, onError and
        // onRequestSocialPersonSuccess.
        for (SocialNetwork socialNetwork : mSocialNetworkManager.getInitializedSocialNetworks()) {
            socialNetwork.setOnLoginCompleteListener(this);
            socialNetwork.setOnRequestCurrentPersonCompleteListener(this);
        }
    }

    protected void loginWithEmail(String email, String password) {
        showProgress();
        Observable<Boolean> isRegisterdObs = connect ?
                mSocialProvider.profileConnect(email, password)
                        .map(resp -> false)
            :
                mSocialProvider.login(email, password)
                        .map(resp -> resp.action == LoginResponse.Action.register)
                        .lift(RxUtils.mapError((Throwable e) ->     {
                            // Turns an RPC failure into an ExplainedException with user-facing
                            // text. Both known server messages become the same "Incorrect email or
                            // password", so the user is not told which field was wrong. Any other
                            // RPC message is passed through verbatim, and non-RPC errors are
                            // returned unchanged. Because of this mapping, login errors are no
                            // longer of type JsonRpcException when they reach loginOrRegiter.
                            if (e instanceof JsonRpcException) {
                                JsonRpcException jsonRpcException = (JsonRpcException)e;
                                RpcError rpcError = jsonRpcException.mRpcError;

                                if (rpcError.message.equals("wrong_email_pass") || rpcError.message.equals("Email not found")) {
                                    e = new ExplainedException("Incorrect email or password", e);
                                } else {
                                    e = new ExplainedException(rpcError.message, e);
                                }
                            }

                            return e;
                        }));
        loginOrRegiter(isRegisterdObs, email);
    }

    protected void signupWithEmail(String email, String password) {
        showProgress();
        // In the connect case this matches loginWithEmail. Otherwise it registers and uses
        // explainRpcErrors, which takes pairs of server message and displayed text.
        Observable<Boolean> isRegisterdObs = connect ?
                mSocialProvider.profileConnect(email, password)
                        .map(resp -> false)
            :
                mSocialProvider.register(email, password)
                            .map(resp -> resp.action == LoginResponse.Action.register)
                            .lift(RxUtils.explainRpcErrors(
                                    "wrong_email_pass", "Incorrect email or password",
                                    "Email not found", "Incorrect email or password"
                            ));
        loginOrRegiter(isRegisterdObs, email);
    }

    /**
     * Delivers the result on the main thread and ties the subscription to fragment destruction.
     * Email flows have no social profile, so success passes an empty SocialPerson to
     * loginedAction.
     */
    private void loginOrRegiter(Observable<Boolean> isRegisterdObs, String email) {
        unsubscribeOnDestroy(isRegisterdObs.observeOn(AndroidSchedulers.mainThread())
                .subscribe((registered)-> loginedAction(registered, new SocialPerson()),
                ex -> {
                    hideProgress();
                    if (ex instanceof JsonRpcException) {
                        JsonRpcException jsonRpcException = (JsonRpcException)ex;
                        String message = jsonRpcException.mRpcError.message;
                        // A duplicate-email failure shows a dialog instead of the generic error.
                        // "Log In" switches to LoginFragment prefilled with the same email.
                        if ("Email is already used".equals(message)) {
                            Dialog d = new AlertDialog.Builder(getActivity()).
                                    setMessage("This email address is already registered," +
                                            " sign up with a different email or login.")
                                    .setPositiveButton("Log In", (dlgInterface, which) -> {
                                        getBaseActivity().switchContent(LoginFragment.newInstance(email));
                                    })
                                    .setNegativeButton("Cancel", null)
                                    .create();
                            // Dismisses the dialog when the view is destroyed, so it cannot stay
                            // attached after the fragment's view is gone.
                            unsubscribeOnDestroyView(Subscriptions.create(() -> {
                                d.dismiss();
                            }));
                            d.show();
                            // Skips the generic error report below once the dialog has been shown.
                            return;
                        }
                    }
                    Utils.userError(getBaseActivity(), ex, "Unknown Error", "Problem while signin/signup");
                }));
    }

    /**
     * Chooses the screen that follows a successful sign-in. A new registration opens
     * EventBadgeSettings seeded from sp. An existing user in single mode gets a fresh attendee: a
     * non-null attendee opens EventBadgeSettings for its badge id, and a null one falls back to
     * sp. Any other existing user gets AppSettingsFragment. For example, an email signup whose
     * action is register opens EventBadgeSettings built from an empty SocialPerson.
     */
    protected void loginedAction(Boolean isRegistered, SocialPerson sp) {
        Timber.d("loginedAction");
        if (connect) {
            mReactiveDataFacade.updateProfile();
            closeFragment();
        } else {
            // mergeDelayError subscribes to all five updates and holds back any error until the
            // rest finish. last() then waits for the final emission of the merged stream. A
            // failure here is logged and replaced by null, so navigation still proceeds. Errors
            // raised later, such as from updateMyAttendee inside flatMap, skip onErrorReturn and
            // reach the error handler.
            unsubscribeOnDestroyView(
                    Observable.mergeDelayError(
                            //the first profile update reports a newly registered profile to keen
                            mReactiveDataFacade.updateProfile()
                                    .doOnNext(p -> {
                                // Reports a created profile only when the server answered register
                                // and the app is not in single mode.
                                if (isRegistered && !mAppMetadataHelper.isSingle()) {
                                    mKeenHelper.reportProfileCreated();
                                }
                            }),
                            mReactiveDataFacade.updateProfile(),
                            mReactiveDataFacade.updateMyAttendee(),
                            mReactiveDataFacade.updateMyBadges(),
                            mReactiveDataFacade.updateEventTuplesList()
                    )
                            .last()
                            .doOnError(ex -> Timber.e(ex, "data update failed"))
                            .onErrorReturn(ex -> null /* we can continue */)
                            .flatMap(ignored ->
                                isRegistered
                                        ? Observable.just(EventBadgeSettings.newInstance(
                                            ProfileDataBundle.fromSocialPerson(sp)))

                                        : mAppMetadataHelper.isSingle()
                                            ? mReactiveDataFacade.updateMyAttendee()
                                            .map(me -> me != null ?
                                                    EventBadgeSettings.newInstance(me.badge.id) :
                                                    EventBadgeSettings.newInstance(
                                                    ProfileDataBundle.fromSocialPerson(sp)))
                                            : Observable.just(AppSettingsFragment.newInstance()))
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(result -> hideProgress())
                            .subscribe(fragment -> getBaseActivity().switchContent((BaseAppFragment) fragment, true, false), ex -> {
                                // Handles failures after the tolerant update step, that is in the
                                // flatMap lookup or the fragment switch.
                                hideProgress();
                                Utils.userError(getActivity(), ex, "Network error", "login data update failed");
                            })
            );
        }
    }

    protected abstract void hideProgress();

    protected abstract void showProgress();

    @Override
    public void onLoginSuccess(int socialNetworkID) {
        Timber.d("onLoginSuccess: " + socialNetworkID);
        mSocialNetworkManager.getSocialNetwork(socialNetworkID).cancelGetCurrentSocialPersonRequest();
        mSocialNetworkManager.getSocialNetwork(socialNetworkID).requestCurrentPerson();
    }

    @Override
    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
        hideProgress();
        handleError(socialNetworkID, errorMessage, data);
    }

    @Override
    public void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson) {
        Timber.d("onRequestSocialPersonSuccess: " + socialPerson.name);
        unsubscribeOnDestroy(
                Observable.defer(() -> mSocialProvider.login(Utils.getBrivivelSocialNetworkById(socialNetworkID), socialPerson.id)
                        .flatMap(
                                response -> RxUtils.saveSocialMetadata(socialPerson, socialNetworkID, mSocialProvider, mMapper)
                                        .map(any -> response)
                        )
                )
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(ex -> Timber.e(ex, "ERROR"))
                .retry(3)
                .first()
                .subscribe(
                        resp -> loginedAction(resp.action == LoginResponse.Action.register, socialPerson),
                        ex -> {
                            hideProgress();
                            Utils.userError(getActivity(), ex, "Can not request user social data", "request social person error");
                        }
                )
        );
    }

    /**
     * Shows nothing when the fragment is detached from its activity, or when data equals the
     * string "canceled". The "" + errorMessage concatenation turns a null message into the text
     * "null" rather than failing.
     */
    protected void handleError(int socialNetworkID, String errorMessage, Object data) {
        Timber.d("handleError: " + socialNetworkID + " with message: " + errorMessage);
        final Activity activity = getActivity();
        if (activity != null) {
            if (data == null || !data.equals("canceled"))
                Utils.showAlert(activity, "" + errorMessage);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (SocialNetwork socialNetwork : mSocialNetworkManager.getInitializedSocialNetworks()) {
            socialNetwork.setOnLoginCompleteListener(this);
            socialNetwork.setOnRequestCurrentPersonCompleteListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mSocialNetworkManager.setOnInitializationCompleteListener(null);
        for (SocialNetwork socialNetwork : mSocialNetworkManager.getInitializedSocialNetworks()) {
            socialNetwork.setOnLoginCompleteListener(null);
            socialNetwork.setOnRequestCurrentPersonCompleteListener(null);
        }
    }

    /**
     * When the network is not connected, any pending login is cancelled and a new one requested,
     * and the result arrives later through onLoginSuccess or onError. A network that is already
     * connected skips the login step and goes straight to onLoginSuccess.
     */
    protected void loginWith(int networkId) {
        showProgress();
        if (!mSocialNetworkManager.getSocialNetwork(networkId).isConnected()) {
            mSocialNetworkManager.getSocialNetwork(networkId).cancelLoginRequest();
            mSocialNetworkManager.getSocialNetwork(networkId).requestLogin();
        } else {
            onLoginSuccess(networkId);
        }
    }


}
