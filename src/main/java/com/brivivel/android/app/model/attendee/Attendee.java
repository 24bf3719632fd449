package com.brivivel.android.app.model.attendee;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.features.items.SearchableItem;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.Profile;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A user taking part in an event, shown by the badge he chose for it. createdAt is when he joined
 * (checked in); rev orders the attendee list for incremental loads.
 */
public class Attendee implements Bookmarkable, SearchableItem {

    public String id;
    public String rev;
    public Badge badge;
    public Profile profile;
    public boolean checkedIn;
    public boolean isBanned;
    public Date createdAt;

    @JsonIgnore
    public boolean isBanned() {
        return isBanned;
    }

    @Override
    public String getId() {
        return id;
    }

    @JsonIgnore
    @Override
    public FollowBriefcase.FollowType getBookmarkType() {
        return FollowBriefcase.FollowType.attendee;
    }

    @Override
    public List<String> searchBy() {
        // Needs badge and its attrs to be set.
        return Arrays.asList(badge.attrs.name, badge.attrs.company, badge.attrs.position);
    }
}
