// Stand-in for the Android Social Networks library (com.androidsocialnetworks.lib.listener.OnLoginCompleteListener).
package com.androidsocialnetworks.lib.listener;

import com.androidsocialnetworks.lib.listener.base.SocialNetworkListener;

public interface OnLoginCompleteListener extends SocialNetworkListener {
    void onLoginSuccess(int socialNetworkID);
}
