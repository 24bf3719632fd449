/*
 * Identifiable item that also names its FollowBriefcase follow type for bookmarking.
 */
package com.brivivel.android.app.data;

import com.brivivel.android.app.model.briefcase.FollowBriefcase;

public interface Bookmarkable extends Identifiable {
    FollowBriefcase.FollowType getBookmarkType();
}
