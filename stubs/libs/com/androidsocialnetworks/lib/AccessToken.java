// Stand-in for the Android Social Networks library (com.androidsocialnetworks.lib.AccessToken).
package com.androidsocialnetworks.lib;

public class AccessToken {
    public final String token;
    public final String secret;

    public AccessToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
