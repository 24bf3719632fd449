// Stand-in for the Android Social Networks library (com.androidsocialnetworks.lib.listener.OnRequestAddFriendCompleteListener).
package com.androidsocialnetworks.lib.listener;

import com.androidsocialnetworks.lib.listener.base.SocialNetworkListener;

public interface OnRequestAddFriendCompleteListener extends SocialNetworkListener {
    void onRequestAddFriendComplete(int socialNetworkID, String userID);
}
