// Stand-in for the Android Social Networks library (com.androidsocialnetworks.lib.SocialNetworkException).
package com.androidsocialnetworks.lib;

public class SocialNetworkException extends RuntimeException {
    public SocialNetworkException(String message) {
        super(message);
    }
}
