// Stand-in for the Android Social Networks library (com.androidsocialnetworks.lib.SocialNetworkManager): a headless fragment holding the stand-in networks.
package com.androidsocialnetworks.lib;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class SocialNetworkManager extends Fragment {

    private static final int TWITTER = 1;
    private static final int LINKEDIN = 2;
    private static final int GOOGLE_PLUS = 3;
    private static final int FACEBOOK = 4;

    public interface OnInitializationCompleteListener {
        void onSocialNetworkManagerInitialized();
    }

    private final List<SocialNetwork> mSocialNetworks = new ArrayList<>();
    private OnInitializationCompleteListener mOnInitializationCompleteListener;

    /**
     * Initialization completes when the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mOnInitializationCompleteListener != null) {
            mOnInitializationCompleteListener.onSocialNetworkManagerInitialized();
        }
    }

    public void setOnInitializationCompleteListener(OnInitializationCompleteListener listener) {
        mOnInitializationCompleteListener = listener;
    }

    public List<SocialNetwork> getInitializedSocialNetworks() {
        return mSocialNetworks;
    }

    /**
     * Null when the network was not added by the builder.
     */
    public SocialNetwork getSocialNetwork(int socialNetworkID) {
        // A network the builder did not add gives null in this stub, unlike the library, which
        // throws SocialNetworkException.
        for (SocialNetwork socialNetwork : mSocialNetworks) {
            if (socialNetwork.getID() == socialNetworkID) {
                return socialNetwork;
            }
        }
        return null;
    }

    public SocialNetwork getTwitterSocialNetwork() {
        return getSocialNetwork(TWITTER);
    }

    public SocialNetwork getLinkedInSocialNetwork() {
        return getSocialNetwork(LINKEDIN);
    }

    public SocialNetwork getFacebookSocialNetwork() {
        return getSocialNetwork(FACEBOOK);
    }

    /**
     * The Twitter keys go on to the Twitter network; the other keys and permissions are not used.
     */
    public static class Builder {
        private final SocialNetworkManager mManager = new SocialNetworkManager();

        public static Builder from(FragmentActivity activity) {
            return new Builder();
        }

        public Builder twitter(String consumerKey, String consumerSecret) {
            SocialNetwork.get(TWITTER, "twitter").setConsumer(consumerKey, consumerSecret);
            return add(TWITTER, "twitter");
        }

        public Builder googlePlus() {
            return add(GOOGLE_PLUS, "googleplus");
        }

        public Builder facebook() {
            return add(FACEBOOK, "facebook");
        }

        public Builder linkedIn(String consumerKey, String consumerSecret, String permissions) {
            return add(LINKEDIN, "linkedin");
        }

        private Builder add(int id, String name) {
            mManager.mSocialNetworks.add(SocialNetwork.get(id, name));
            return this;
        }

        public SocialNetworkManager build() {
            return mManager;
        }
    }
}
