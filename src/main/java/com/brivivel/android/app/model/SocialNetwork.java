package com.brivivel.android.app.model;

/**
 * The app's own social network keys. The names are the keys of profile.social and the prefixes of
 * the "<name>_metadata" profile settings. The order matches the social switches of
 * SocialPanelFragment: email login first, then twitter, facebook, google and linkedin.
 */
public enum SocialNetwork {
    brivivel,
    twitter,
    facebook,
    google,
    linkedin
}
