// Stand-in for the Android Social Networks library (com.androidsocialnetworks.lib.SocialPerson).
package com.androidsocialnetworks.lib;

public class SocialPerson {
    public String id;
    public String name;
    public String avatarURL;
    public String profileURL;
    public String nickname;
}
