package com.brivivel.android.app.model.briefcase;

import com.brivivel.android.app.model.Hidden;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A user's stored choice (bookmark, schedule entry, read marker, ...), kept locally and synced with
 * the server. The "type" property picks the subclass: "follow", "schedule", "ads.hide",
 * "chat.read", "chat.clear" and "notification.clear". The id is built from what the entry is
 * about, so a newer entry for the same thing replaces the older one. Entries made on the device
 * get rev "0" until the server hands out a newer one; timestamp (milliseconds) decides which copy
 * wins a merge. The type field holds the same name, so the type is written also when a briefcase is
 * written without its declared type (in a plain list or as an RPC parameter).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = FollowBriefcase.class, name = "follow"),
        @JsonSubTypes.Type(value = ScheduleBriefcase.class, name = "schedule"),
        @JsonSubTypes.Type(value = AdsHideBriefcase.class, name = "ads.hide"),
        @JsonSubTypes.Type(value = ChatReadBriefcase.class, name = "chat.read"),
        @JsonSubTypes.Type(value = ChatClearBriefcase.class, name = "chat.clear"),
        @JsonSubTypes.Type(value = NotificationClearBriefcase.class, name = "notification.clear")
})
public abstract class Briefcase<A> {

    public String type;
    public String id;
    public String rev;
    public String event;
    public long timestamp;
    public Hidden hidden;
    public A attrs;

    protected Briefcase() {
    }

    protected Briefcase(String type, String id, String event, boolean active, A attrs) {
        this.type = type;
        this.id = id;
        this.rev = "0";
        this.event = event;
        this.timestamp = System.currentTimeMillis();
        this.hidden = new Hidden();
        this.hidden.status = !active;
        this.attrs = attrs;
    }

    @JsonIgnore
    public boolean isBriefcaseHidden() {
        return hidden != null && hidden.status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Briefcase)) return false;

        Briefcase that = (Briefcase) o;

        if (timestamp != that.timestamp) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        return rev != null ? rev.equals(that.rev) : that.rev == null;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (rev != null ? rev.hashCode() : 0);
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }
}
