// Stand-in for the Android Social Networks library (com.androidsocialnetworks.lib.SocialNetwork): the signed-in person comes from system properties "social.person.<name>.id/name/avatarURL/profileURL/nickname/token/secret"; posts and friend changes are recorded and answered with success; the Twitter network posts a message as a status through twitter4j, as the library does.
package com.androidsocialnetworks.lib;

import com.androidsocialnetworks.lib.listener.OnCheckIsFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnLoginCompleteListener;
import com.androidsocialnetworks.lib.listener.OnPostingCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestAddFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestRemoveFriendCompleteListener;
import com.androidsocialnetworks.lib.listener.OnRequestSocialPersonCompleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * One instance per network for the whole process, like the account on a device: the login state
 * and the records outlive the managers. Callbacks run at once on the calling thread.
 */
public class SocialNetwork {

    private static final Map<Integer, SocialNetwork> sNetworks = new HashMap<>();

    private final int mId;
    private final String mName;
    private boolean mConnected;
    private OnLoginCompleteListener mOnLoginCompleteListener;
    private OnRequestSocialPersonCompleteListener mOnRequestCurrentPersonCompleteListener;
    private String mConsumerKey;
    private String mConsumerSecret;

    /** Messages posted, with the texts of posted photos, in order. */
    public final List<String> postedMessages = new ArrayList<>();
    public final List<File> postedPhotos = new ArrayList<>();
    public final Set<String> friends = new HashSet<>();

    private SocialNetwork(int id, String name) {
        mId = id;
        mName = name;
    }

    static synchronized SocialNetwork get(int id, String name) {
        SocialNetwork network = sNetworks.get(id);
        if (network == null) {
            network = new SocialNetwork(id, name);
            sNetworks.put(id, network);
        }
        return network;
    }

    private String property(String field) {
        return System.getProperty("social.person." + mName + "." + field);
    }

    /** The app's keys, which the Twitter network signs its calls with. */
    void setConsumer(String consumerKey, String consumerSecret) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
    }

    public int getID() {
        return mId;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void setOnLoginCompleteListener(OnLoginCompleteListener listener) {
        mOnLoginCompleteListener = listener;
    }

    public void setOnRequestCurrentPersonCompleteListener(OnRequestSocialPersonCompleteListener listener) {
        mOnRequestCurrentPersonCompleteListener = listener;
    }

    public void requestLogin() {
        if (mOnLoginCompleteListener != null) {
            requestLogin(mOnLoginCompleteListener);
        }
    }

    /**
     * Succeeds when a person is set for this network.
     */
    public void requestLogin(OnLoginCompleteListener listener) {
        if (property("id") != null) {
            mConnected = true;
            listener.onLoginSuccess(mId);
        } else {
            listener.onError(mId, "login", "no signed-in person for " + mName, null);
        }
    }

    public void logout() {
        mConnected = false;
    }

    public void requestCurrentPerson() {
        if (mOnRequestCurrentPersonCompleteListener != null) {
            requestCurrentPerson(mOnRequestCurrentPersonCompleteListener);
        }
    }

    public void requestCurrentPerson(OnRequestSocialPersonCompleteListener listener) {
        if (!mConnected) {
            listener.onError(mId, "person", "not logged in to " + mName, null);
            return;
        }
        SocialPerson person = new SocialPerson();
        person.id = property("id");
        person.name = property("name");
        person.avatarURL = property("avatarURL");
        person.profileURL = property("profileURL");
        person.nickname = property("nickname");
        listener.onRequestSocialPersonSuccess(mId, person);
    }

    public AccessToken getAccessToken() {
        return new AccessToken(property("token"), property("secret"));
    }

    /**
     * The Twitter network posts the message as a status, with the person's token, at the REST base
     * the setting twitter.url names.
     */
    public void requestPostMessage(String message, OnPostingCompleteListener listener) {
        postedMessages.add(message);
        if (mName.equals("twitter")) {
            Twitter twitter = new TwitterFactory(new ConfigurationBuilder()
                    .setOAuthConsumerKey(mConsumerKey)
                    .setOAuthConsumerSecret(mConsumerSecret)
                    .setRestBaseURL(System.getProperty("twitter.url", "https://api.twitter.com/1.1/"))
                    .build()).getInstance();
            twitter.setOAuthAccessToken(new twitter4j.auth.AccessToken(property("token"), property("secret")));
            try {
                twitter.updateStatus(message);
            } catch (TwitterException e) {
                listener.onError(mId, "post", e.getMessage(), null);
                return;
            }
        }
        listener.onPostSuccessfully(mId);
    }

    public void requestPostPhoto(File photo, String message, OnPostingCompleteListener listener) {
        postedPhotos.add(photo);
        postedMessages.add(message);
        listener.onPostSuccessfully(mId);
    }

    public void requestAddFriend(String userID, OnRequestAddFriendCompleteListener listener) {
        friends.add(userID);
        listener.onRequestAddFriendComplete(mId, userID);
    }

    public void requestRemoveFriend(String userID, OnRequestRemoveFriendCompleteListener listener) {
        friends.remove(userID);
        listener.onRequestRemoveFriendComplete(mId, userID);
    }

    public void requestCheckIsFriend(String userID, OnCheckIsFriendCompleteListener listener) {
        listener.onCheckIsFriendComplete(mId, userID, friends.contains(userID));
    }

    // Requests finish before they return, so there is never one to cancel.

    public void cancelLoginRequest() {
    }

    public void cancelRequestCurrentPersonRequest() {
    }

    public void cancelGetCurrentSocialPersonRequest() {
    }

    public void cancelPostMessageRequest() {
    }

    public void cancelPostPhotoRequest() {
    }

    public void cancelRequestAddFriendRequest() {
    }

    public void cancelRequestRemoveFriendRequest() {
    }

    public void cancelCheckIsFriendRequest() {
    }

    @Override
    public String toString() {
        return mName;
    }
}
