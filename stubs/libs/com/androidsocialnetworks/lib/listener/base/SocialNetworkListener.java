// Stand-in for the Android Social Networks library (com.androidsocialnetworks.lib.listener.base.SocialNetworkListener): error callback shared by all listeners.
package com.androidsocialnetworks.lib.listener.base;

public interface SocialNetworkListener {
    void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
