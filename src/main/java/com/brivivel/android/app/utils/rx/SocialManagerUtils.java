/*
 * Wraps the callback-based social-network library in RxJava 1 Observables and keeps one
 * SocialNetworkManager as a headless fragment, found by tag, on the hosting activity. Each request
 * Observable first registers the library's matching cancel call as an unsubscribe action, then
 * starts the request; the callback either emits one value and completes, or fails with a
 * RuntimeException built by createSocialException. startSNcheckRoutine combines the network's
 * current person with the stored profile. It then links the network, asks through showYesNoDialog
 * whether to swap accounts, or leaves things as they are, and logs a text outcome.
 */
package com.brivivel.android.app.utils.rx;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Pair;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkException;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.androidsocialnetworks.lib.listener.OnCheckIsFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnLoginCompleteListener;
import com.androidsocialnetworks.lib.listener.OnPostingCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestAddFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestRemoveFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestSocialPersonCompleteListener;
import com.brivivel.android.app.R;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

public class SocialManagerUtils {

  /**
   * Tag used both to look up and to add the manager fragment, so repeated calls reach the same
   * instance once the add transaction has run.
   */
  public static final String SN_MANAGER_TAG = "SN_MANAGER_TAG";

  /**
   * Needs root to be attached, because getActivity() returns null otherwise and the chained call
   * would throw.
   */
  public static boolean isSocialNetworkManagerInitialized(Fragment root) {
    SocialNetworkManager mSocialNetworkManager = (SocialNetworkManager) root.
        getActivity().
        getSupportFragmentManager()
        .findFragmentByTag(SN_MANAGER_TAG);

    return mSocialNetworkManager != null;
  }

  /**
   * Returns the already added manager if one is found. Otherwise it builds one for Twitter,
   * Google+, Facebook and LinkedIn with credentials from string resources and adds it as a
   * fragment.
   */
  public static SocialNetworkManager initializeSocialManager(Fragment root) {
    final FragmentManager supportFragmentManager = root.getActivity().getSupportFragmentManager();

    SocialNetworkManager mSocialNetworkManager = (SocialNetworkManager) supportFragmentManager
        .findFragmentByTag(SN_MANAGER_TAG);

    if (mSocialNetworkManager == null) {
      mSocialNetworkManager = SocialNetworkManager.Builder.from(root.getActivity())
          .twitter(root.getString(R.string.twitter_key), root.getString(R.string.twitter_secret))
          .googlePlus()
          .facebook()
          .linkedIn(
              root.getString(R.string.linkedin_consumer_key),
              root.getString(R.string.linkedin_consumer_secret),
              root.getString(R.string.linked_in_permissions))
          .build();

      // commit() only schedules the transaction, so a lookup made straight after may still find
      // nothing; callers should keep the returned instance.
      supportFragmentManager.beginTransaction()
          .add(mSocialNetworkManager, SN_MANAGER_TAG)
          .commit();
    }

    return mSocialNetworkManager;
  }

  //reactive wrappers for social-network library calls

  public static Observable<Integer> loginObservable(final SocialNetwork socialNetwork) {
    // When the network is already connected, the id is emitted at once and no login request is
    // made.
    return Observable.create(new Observable.OnSubscribe<Integer>() {
      @Override
      public void call(final Subscriber<? super Integer> subscriber) {
        // Does nothing for a subscriber that has already unsubscribed before the work starts.
        if (subscriber.isUnsubscribed()) {
          return;
        }
        if (socialNetwork.isConnected()) {
          subscriber.onNext(socialNetwork.getID());
          subscriber.onCompleted();
        } else {
          // Added before requestLogin so that an unsubscribe while login is pending calls
          // cancelLoginRequest on the network.
          subscriber.add(Subscriptions.create(socialNetwork::cancelLoginRequest));
          socialNetwork.requestLogin(new OnLoginCompleteListener() {
            @Override
            public void onLoginSuccess(int networkId) {
              subscriber.onNext(networkId);
              subscriber.onCompleted();
            }

            @Override
            public void onError(int networkId, String actionName, String errorMessage,
                Object object) {
              subscriber.onError(createSocialException(networkId, "login", errorMessage));
            }
          });
        }
      }
    });
  }

  /**
   * Always issues a new current-person request; unlike login, it does not check the connection
   * state first.
   */
  public static Observable<SocialPerson> requestPersonObservable(final SocialNetwork socialNetwork) {
    return Observable.create(new Observable.OnSubscribe<SocialPerson>() {
      @Override
      public void call(final Subscriber<? super SocialPerson> subscriber) {
        subscriber.add(Subscriptions.create(socialNetwork::cancelRequestCurrentPersonRequest));
        socialNetwork.requestCurrentPerson(new OnRequestSocialPersonCompleteListener() {
          @Override
          public void onRequestSocialPersonSuccess(int networkId, SocialPerson socialPerson) {
            subscriber.onNext(socialPerson);
            subscriber.onCompleted();
          }

          @Override
          public void onError(int networkId, String actionName, String errorMessage, Object object) {
            subscriber.onError(createSocialException(networkId, "request person", errorMessage));
          }
        });
      }
    });
  }

  /**
   * Builds the message from operation, network id and library text; for example, (4, "login",
   * "denied") gives "login failed for sn 4, reason: denied".
   */
  private static RuntimeException createSocialException(int networkId, String operation, String errorMessage) {
    return new RuntimeException(String.format("%s failed for sn %d, reason: %s"
        , operation, networkId, errorMessage));
  }

  public static Observable<Integer> sendMessageObservable(final SocialNetwork socialNetwork, final String message) {
    return Observable.create(new Observable.OnSubscribe<Integer>() {
      @Override
      public void call(final Subscriber<? super Integer> subscriber) {

        subscriber.add(Subscriptions.create(socialNetwork::cancelPostMessageRequest));
        socialNetwork.requestPostMessage(message, new OnPostingCompleteListener() {
          @Override
          public void onPostSuccessfully(int networkId) {
            // Emits only while still subscribed, so a completed post after unsubscribing produces
            // no events.
            if (!subscriber.isUnsubscribed()) {
              subscriber.onNext(networkId);
              subscriber.onCompleted();
            }
          }

          @Override
          public void onError(int networkId, String actionName, String errorMessage, Object object) {
            subscriber.onError(createSocialException(networkId, "post message", errorMessage));
          }
        });
      }
    });
  }

  /**
   * Passes file before text to requestPostPhoto and emits the network id once the post succeeds.
   */
  public static Observable<Integer> sendPhotoObservable(final SocialNetwork socialNetwork,
      final String text, final File file) {
    return Observable.create(new Observable.OnSubscribe<Integer>() {
      @Override
      public void call(final Subscriber<? super Integer> subscriber) {
        subscriber.add(Subscriptions.create(socialNetwork::cancelPostPhotoRequest));
        socialNetwork.requestPostPhoto(file, text, new OnPostingCompleteListener() {
          @Override
          public void onPostSuccessfully(int networkId) {
            if (!subscriber.isUnsubscribed()) {
              subscriber.onNext(networkId);
              subscriber.onCompleted();
            }
          }

          @Override
          public void onError(int networkId, String actionName, String errorMessage, Object object) {
            subscriber.onError(createSocialException(networkId, "post message", errorMessage));
          }
        });
      }
    });
  }


  /**
   * Emits the network id when the add-friend request completes; friendId is handed to the library
   * unchanged.
   */
  public static Observable<Integer> addFirendObservable(final SocialNetwork socialNetwork,
      final String friendId) {
    return Observable.create(new Observable.OnSubscribe<Integer>() {
      @Override
      public void call(final Subscriber<? super Integer> subscriber) {
        subscriber.add(Subscriptions.create(socialNetwork::cancelRequestAddFriendRequest));
        socialNetwork.requestAddFriend(friendId, new OnRequestAddFriendCompleteListener() {

          @Override
          public void onRequestAddFriendComplete(int networkId, String actionName) {
            if (!subscriber.isUnsubscribed()) {
              subscriber.onNext(networkId);
              subscriber.onCompleted();
            }
          }

          @Override
          public void onError(int networkId, String actionName, String errorMessage, Object object) {
            subscriber.onError(createSocialException(networkId, "post photo", errorMessage));
          }
        });
      }
    });
  }

  /**
   * Same pattern as adding, but removes friendId; unsubscribing calls
   * cancelRequestRemoveFriendRequest.
   */
  public static Observable<Integer> removeFirendObservable(final SocialNetwork socialNetwork,
      final String friendId) {
    return Observable.create(new Observable.OnSubscribe<Integer>() {
      @Override
      public void call(final Subscriber<? super Integer> subscriber) {
        subscriber.add(Subscriptions.create(socialNetwork::cancelRequestRemoveFriendRequest));
        socialNetwork.requestRemoveFriend(friendId, new OnRequestRemoveFriendCompleteListener() {
          @Override
          public void onRequestRemoveFriendComplete(int networkId, String actionName) {
            if (!subscriber.isUnsubscribed()) {
              subscriber.onNext(networkId);
              subscriber.onCompleted();
            }
          }

          @Override
          public void onError(int networkId, String actionName, String errorMessage, Object object) {
            subscriber.onError(createSocialException(networkId, "remove friend", errorMessage));
          }
        });
      }
    });
  }

  /**
   * Emits whether id is a friend on this network, then completes.
   */
  public static Observable<Boolean> checkFriendObservable(final SocialNetwork socialNetwork,
      final String id) {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(final Subscriber<? super Boolean> subscriber) {

        subscriber.add(Subscriptions.create(socialNetwork::cancelCheckIsFriendRequest));

        OnCheckIsFriendCompleteListener completeListener = new OnCheckIsFriendCompleteListener() {
          @Override
          public void onCheckIsFriendComplete(int networkId, String actionName, boolean isFriend) {
            if (!subscriber.isUnsubscribed()) {
              subscriber.onNext(isFriend);
              // Checked again because onNext can lead downstream, for example via take(1), to
              // unsubscribe before onCompleted would be sent.
              if (!subscriber.isUnsubscribed()) {
                subscriber.onCompleted();
              }
            }
          }

          @Override
          public void onError(int networkId, String actionName, String errorMessage, Object object) {
            subscriber.onError(createSocialException(networkId, "check is Friend", errorMessage));
          }
        };

        // A refusal whose message exactly matches the running-request text cancels the earlier
        // check and retries once, reusing the same listener. Any other SocialNetworkException is
        // rethrown; an exception from the retry is not caught here.
        try {
          socialNetwork.requestCheckIsFriend(id, completeListener);
        } catch (SocialNetworkException e) {
          if ("Request is already running".equals(e.getMessage())) {
            socialNetwork.cancelCheckIsFriendRequest();
            socialNetwork.requestCheckIsFriend(id, completeListener);
          } else {
            throw e;
          }
        }
      }
    });
  }


  /**
   * Returns the subscription; unsubscribing it runs the registered cancel action of the pending
   * person request.
   */
  public static Subscription startSNcheckRoutine(Context context,
      SocialNetwork socialNetwork,
      ReactiveDataFacade reactiveDataFacade,
      SocialProvider socialProvider,
      ObjectMapper objectMapper) {
    // requestPersonObservable emits once and completes, so zip yields at most one pair: the person
    // matched with the first profile update.
    return Observable
        .zip(
            SocialManagerUtils.requestPersonObservable(socialNetwork),
            reactiveDataFacade.getProfileUpdates(),
            Pair::new
        )
        .flatMap(personProfilePair -> {
          SocialPerson socialPerson = personProfilePair.first;
          Profile profile = personProfilePair.second;

          // Maps the library network id to the app's own enum, whose name() is the key into
          // profile.social.
          com.brivivel.android.app.model.SocialNetwork attnSocialNetwork = Utils.getBrivivelSocialNetworkById(socialNetwork.getID());
          final String snKey = attnSocialNetwork.name();

          // Looks up the id stored for this network; a key absent from the map gives null, which
          // TextUtils.isEmpty treats like an empty string.
          String profileSnId = profile.social.get(snKey);

          // No id is stored, so the profile is linked and filled from the person, then reloaded.
          // onErrorReturn turns a failure into a log message, so the outer subscription does not
          // end in error.
          if (TextUtils.isEmpty(profileSnId)) {

            //this error must be ignored, no critical error
            return Utils.profileConnectAndFill(socialPerson, socialNetwork, socialProvider, objectMapper)
                .flatMap(ok -> reactiveDataFacade.updateProfile())
                .map(updatedProfile -> "new SN connected")
                .onErrorReturn(throwable -> "new SN connect failed");

          } else if (!profileSnId.equals(socialPerson.id) && !isLast(snKey, profile.social)) {
            // Runs only when the stored id differs from the person's id and at least one other
            // network is still linked. With social {FACEBOOK:"a"} and person id "b" on FACEBOOK,
            // isLast is true and the last branch is taken.
            return SocialManagerUtils.showYesNoDialog(context, "Swap social network", "Do you want to change this account")
                .flatMap(isReconnect -> {
                  if (isReconnect) {
                    // The old id is disconnected before the new account is connected; if the
                    // disconnect fails, the later steps are skipped and "SN reconnection failed"
                    // is emitted.
                    return socialProvider.profileDisconnect(attnSocialNetwork, profileSnId)
                        .flatMap(ok -> Utils.profileConnectAndFill(socialPerson, socialNetwork, socialProvider, objectMapper))
                        .flatMap(ok -> reactiveDataFacade.updateProfile())
                        .map(updatedProfile -> "SN reconnected")
                        .onErrorReturn(throwable -> "SN reconnection failed");
                  } else {
                    // Choosing No or cancelling the dialog leaves the profile untouched.
                    return Observable.just("User dont want to reconnect SN");
                  }
                });
          } else {
            return Observable.just("SN is the same, OK");
          }
        })
        .subscribe(
            message -> Timber.d(message),
            throwable -> Timber.e(throwable, "Error while SN check routine"));
  }

  /**
   * True when every key other than snKey maps to null or an empty string, including for an empty
   * map. With snKey FACEBOOK, {FACEBOOK:"a", TWITTER:""} gives true, and TWITTER:"x" gives false.
   */
  private static boolean isLast(String snKey, Map<String, String> social) {
    for (String key : social.keySet()) {
      if (!key.equals(snKey)) {
        if (!TextUtils.isEmpty(social.get(key))) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Emits true for Yes and false for No or cancel (back key or outside touch), then completes.
   * subscribeOn makes the dialog get built and shown on the UI thread whatever thread subscribes.
   */
  public static Observable<Boolean> showYesNoDialog(Context context, String title, String message) {
    return Observable.create(new Observable.OnSubscribe<Boolean>() {
      @Override
      public void call(final Subscriber<? super Boolean> subscriber) {
        // Shared by all three listeners; it checks the subscription before each event, so clicks
        // after an unsubscribe emit nothing.
        Action1<Boolean> complete = status -> {
          if (!subscriber.isUnsubscribed()) {
            subscriber.onNext(status);
            if (!subscriber.isUnsubscribed()) {
              subscriber.onCompleted();
            }
          }
        };

        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Yes", (dialog, which) -> complete.call(true))
            .setNegativeButton(android.R.string.no, (dialog, which) -> complete.call(false))
            .setOnCancelListener(dialog -> complete.call(false))
            .create()
            .show();
      }
    }).subscribeOn(AndroidSchedulers.mainThread());
  }

}
