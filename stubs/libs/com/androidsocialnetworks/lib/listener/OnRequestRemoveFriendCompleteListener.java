// Stand-in for the Android Social Networks library (com.androidsocialnetworks.lib.listener.OnRequestRemoveFriendCompleteListener).
package com.androidsocialnetworks.lib.listener;

import com.androidsocialnetworks.lib.listener.base.SocialNetworkListener;

public interface OnRequestRemoveFriendCompleteListener extends SocialNetworkListener {
    void onRequestRemoveFriendComplete(int socialNetworkID, String userID);
}
