// Stand-in for the Android Social Networks library (com.androidsocialnetworks.lib.listener.OnPostingCompleteListener).
package com.androidsocialnetworks.lib.listener;

import com.androidsocialnetworks.lib.listener.base.SocialNetworkListener;

public interface OnPostingCompleteListener extends SocialNetworkListener {
    void onPostSuccessfully(int socialNetworkID);
}
