/*
 * Shows a single tweet, chosen by the id passed in the arguments, and lets the user reply to it,
 * favorite it or retweet it. On view creation a chain checks whether the social network manager
 * has a connected Twitter account. It builds a twitter4j client with that account's token, or with
 * the app's own token from resources. It fetches the status in the background, then fills the
 * views on the main thread. The load sets mIsUserConnectedTwitter, mTwitter and mStatus, which the
 * click handlers read afterwards. Each action is refused with a toast unless a Twitter account is
 * connected.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.androidsocialnetworks.lib.AccessToken;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.squareup.picasso.Picasso;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

public class TweetDetailsFragment extends BaseAppFragment {

    /**
     * Argument key under which the tweet id is kept as a string; getStatusID parses it back to a
     * long.
     */
    private static final String PARAM_TWEET_ID = "TweetDetailsFragment.PARAM_TWEET_ID";

    @InjectView(R.id.tweet_text)
    TextView mTweetText;

    @InjectView(R.id.time)
    TextView mTime;

    @InjectView(R.id.retweet)
    ImageView mRetweet;

    @InjectView(R.id.star)
    ImageView mStar;

    @InjectView(R.id.location)
    TextView mLocation;

    @InjectView(R.id.web_site)
    TextView mWebSite;

    @InjectView(R.id.icon)
    ImageView mIcon;

    @InjectView(R.id.username)
    TextView mUsername;

    @InjectView(R.id.source)
    TextView mSource;

    /**
     * Status from the initial load, which stays null until the subscription in onViewCreated
     * delivers it.
     */
    private Status mStatus;

    /**
     * Stays false until the connection check emits, so clicks made before then show the connect
     * toast.
     */
    private boolean mIsUserConnectedTwitter;

    /**
     * Client picked during the load and reused by star() and retweet() for their network calls.
     */
    private Twitter mTwitter;

    /**
     * The id must be a decimal number, because getStatusID parses it with Long.valueOf when the
     * tweet is fetched.
     */
    public static TweetDetailsFragment newInstance(String tweetId) {
        TweetDetailsFragment f = new TweetDetailsFragment();
        f.setArguments(Utils.fromStringPair(PARAM_TWEET_ID, tweetId));
        return f;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_tweet_details;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

            // The subscription is tied to the view, so it is dropped when the view is destroyed.
            unsubscribeOnDestroyView(isUserConnectedTwitter()
                    .map((isTwitterConnected) -> {
                        mIsUserConnectedTwitter = isTwitterConnected;
                        Twitter twitter;
                        // A connected user gets a client signed with their own token, so actions
                        // apply to their account; otherwise the app token from resources is used
                        // only to read the tweet.
                        if (isTwitterConnected) {
                            AccessToken accessToken = SocialManagerUtils.initializeSocialManager(this).getTwitterSocialNetwork().getAccessToken();
                            twitter = getTwitter(accessToken.token, accessToken.secret);
                        } else {
                            twitter = getTwitter(getString(R.string.twitter_access_token), getString(R.string.twitter_access_secret));
                        }
                        return twitter;
                    })
                    .map(twitter -> {
                        mTwitter = twitter;
                        return twitter;
                    })
                    .flatMap((twitter) -> RxUtils.async(() -> {
                                        // showStatus throws the checked TwitterException, which
                                        // the lambda cannot throw, so it is wrapped; the failure
                                        // then reaches the error callback, which shows the
                                        // load-failed toast.
                                        try {
                                            return twitter.showStatus(getStatusID());
                                        } catch (TwitterException e) {
                                            throw new RuntimeException(e);
                                        }
                                    })
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((status) -> {
                        mStatus = status;
                        mTweetText.setText(status.getText());
                        // The creation Date is turned into epoch milliseconds for the relative
                        // time text.
                        mTime.setText(Utils.getRelativeTimeSpanString(status.getCreatedAt().getTime()));
                        User user = status.getUser();
                        Utils.setValueOrHide(user.getLocation(), mLocation);
                        Utils.setValueOrHide(user.getURL(), mWebSite);
                        Picasso.with(getBaseActivity())
                                .load(user.getBiggerProfileImageURL())
                                .fit()
                                .into(mIcon);
                        mUsername.setText(user.getName());
                        mSource.setText("@" + user.getScreenName());
                        // With the app token the action buttons are refused anyway, so their icons
                        // are left as the layout draws them.
                        if (mIsUserConnectedTwitter) {
                            updateActionButtons(status);
                        }
                    }, (ex) -> {
                        Toast.makeText(getBaseActivity(), "Can't load the tweet", Toast.LENGTH_SHORT).show();
                    })
            );

    }

    private void handleTwitterNotConnected() {
        Toast.makeText(getBaseActivity(), "Please connect tweeter", Toast.LENGTH_SHORT).show();
    }

    @OnClick(R.id.reply)
    public void onReplyClick() {
        if (!mIsUserConnectedTwitter) {
            handleTwitterNotConnected();
            return;
        }
        // Prefills the reply with "@name " so the new tweet addresses the author. This reads
        // mStatus, which the load above sets; until it has, there is nothing to reply to.
        if (mStatus == null) return;
        String baseText = "@" + mStatus.getUser().getScreenName() + " ";
        getBaseActivity().switchContent(NewTweetFragment.newInstance(baseText));
    }

    @OnClick(R.id.star)
    public void onStarClick() {
        if (!mIsUserConnectedTwitter) {
            handleTwitterNotConnected();
            return;
        }

        // A pending toggle is dropped if the fragment pauses; otherwise the emitted boolean is the
        // new favorite state and recolours the star.
        unsubscribeOnPause(
                star()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((result) -> updateStar(result), (ex) -> {
                                    Toast.makeText(getBaseActivity(), "Error during adding to favorites...", Toast.LENGTH_SHORT).show();
                                }
                        )
        );

    }

    @OnClick(R.id.retweet)
    public void onRetweetClick() {
        if (!mIsUserConnectedTwitter) {
            handleTwitterNotConnected();
            return;
        }
        // Works like the star handler; the emitted boolean is whether the tweet is now retweeted
        // by the user.
        unsubscribeOnPause(
                retweet()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((result) -> updateRetweet(result), (ex) -> {
                                    Toast.makeText(getBaseActivity(), "Error during retweeting...", Toast.LENGTH_SHORT).show();
                                }
                        )
        );

    }

    private void updateStar(boolean stared) {
        // The colours are signed ARGB ints; -5000269 is the same off colour that updateRetweet
        // uses.
        Utils.setImageViewOverrideColor(mStar, stared ? -680387 : -5000269);
    }

    private void updateRetweet(boolean retweeted) {
        Utils.setImageViewOverrideColor(mRetweet, retweeted ? -9530569 : -5000269);
    }

    /**
     * Syncs both icons with the flags of the fetched status so they match the server state at load
     * time.
     */
    private void updateActionButtons(Status status) {
        updateStar(status.isFavorited());
        updateRetweet(status.isRetweetedByMe());
    }

    /**
     * Reads the argument on every call; a non-numeric id makes Long.valueOf throw
     * NumberFormatException inside the background task.
     */
    private long getStatusID() {
        return Long.valueOf(getArguments().getString(PARAM_TWEET_ID));
    }

    /**
     * Builds a fresh factory per call with the app's consumer key and secret, then signs requests
     * with the given token pair. The REST base URL can be overridden by the twitter.url system
     * property.
     */
    private Twitter getTwitter(String accessTokenValue, String accessSecret) {
        TwitterFactory twitterFactory = new TwitterFactory(
                new ConfigurationBuilder()
                        .setOAuthConsumerKey(getString(R.string.twitter_key))
                        .setOAuthConsumerSecret(getString(R.string.twitter_secret))
                        .setRestBaseURL(System.getProperty("twitter.url", "https://api.twitter.com/1.1/"))
                        .build()
        );
        Twitter twitter = twitterFactory.getInstance();
        twitter4j.auth.AccessToken atw = new twitter4j.auth.AccessToken(accessTokenValue, accessSecret);
        twitter.setOAuthAccessToken(atw);
        return twitter;
    }

    /**
     * Emits the connection state once. It emits at once if the manager is already initialized,
     * otherwise after the manager's initialization-complete listener fires.
     */
    private Observable<Boolean> isUserConnectedTwitter() {

        return Observable.create((subscriber) -> {
            if (SocialManagerUtils.isSocialNetworkManagerInitialized(this)) {
                subscriber.onNext(SocialManagerUtils.initializeSocialManager(this).getTwitterSocialNetwork().isConnected());
            } else {
                SocialNetworkManager socialNetworkManager = SocialManagerUtils.initializeSocialManager(this);
                socialNetworkManager.setOnInitializationCompleteListener(() -> {
                    subscriber.onNext(socialNetworkManager.getTwitterSocialNetwork().isConnected());
                });
            }
        });
    }

    /**
     * Re-fetches the status instead of trusting mStatus, so the toggle acts on the current server
     * state. For example, a tweet already favorited goes through destroyFavorite and emits false,
     * and updateStar(false) then shows the off colour.
     */
    private Observable<Boolean> star() {
        return RxUtils.async(() -> {
            try {
                Status status = mTwitter.showStatus(getStatusID());
                if (status.isFavorited()) {
                    mTwitter.destroyFavorite(getStatusID());
                    return false;
                } else {
                    mTwitter.createFavorite(getStatusID());
                    return true;
                }
            } catch (TwitterException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Undoing a retweet deletes the user's own retweet, whose id comes from
     * getCurrentUserRetweetId, not the original tweet id. Otherwise it retweets the original and
     * emits true.
     */
    private Observable<Boolean> retweet() {
        return RxUtils.async(() -> {
            try {
                Status status = mTwitter.showStatus(getStatusID());
                if (status.isRetweetedByMe()) {
                    mTwitter.destroyStatus(status.getCurrentUserRetweetId());
                    return false;
                } else {
                    mTwitter.retweetStatus(getStatusID());
                    return true;
                }
            } catch (TwitterException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
