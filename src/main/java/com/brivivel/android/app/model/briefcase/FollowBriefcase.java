package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Bookmark of a speaker, sponsor, exhibitor, attendee or place. active = false stores it hidden,
 * which removes the bookmark.
 */
public class FollowBriefcase extends BookmarkableBriefcase<FollowBriefcase.FollowAttrs> {

    public enum FollowType {
        speaker,
        sponsor,
        exhibitor,
        attendee,
        place
    }

    public static class FollowAttrs {
        public String targetId;
        public FollowType type;
    }

    public FollowBriefcase() {
    }

    public FollowBriefcase(String eventId, String targetId, FollowType type, boolean active) {
        super("follow", "follow_" + eventId + "_" + targetId, eventId, active, new FollowAttrs());
        attrs.targetId = targetId;
        attrs.type = type;
    }

    @JsonIgnore
    @Override
    public String getRefId() {
        return attrs.targetId;
    }
}
