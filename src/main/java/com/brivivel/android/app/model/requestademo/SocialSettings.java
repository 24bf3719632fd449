package com.brivivel.android.app.model.requestademo;

/**
 * Which social features the application enables. A new instance has all of them off.
 */
public class SocialSettings {
    public boolean twitterLogin;
    public boolean facebookLogin;
    public boolean googleLogin;
    public boolean linkedinLogin;
    public boolean twitterSharing;
    public boolean facebookSharing;
    public boolean linkedinSharing;
    public boolean twitterConnections;
    public boolean linkedinConnections;
    public boolean recentTweets;
    public boolean recentNews;
}
