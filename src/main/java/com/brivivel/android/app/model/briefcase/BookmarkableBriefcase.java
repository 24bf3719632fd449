package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A bookmark of one item (speaker, session, ...) in one event.
 */
public abstract class BookmarkableBriefcase<A> extends Briefcase<A> {

    protected BookmarkableBriefcase() {
    }

    protected BookmarkableBriefcase(String type, String id, String event, boolean active, A attrs) {
        super(type, id, event, active, attrs);
    }

    @JsonIgnore
    public String getEventId() {
        return event;
    }

    /**
     * Id of the bookmarked item.
     */
    @JsonIgnore
    public abstract String getRefId();
}
