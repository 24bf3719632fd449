package com.brivivel.android.app.model.notifications;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Date;

/**
 * An entry of the notification center, in the event whose id is event. The "type" property picks
 * the class: "story" gives AbstractStory.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = AbstractStory.class, name = "story")
})
public abstract class Notification implements Identifiable {

    public String id;
    public String event;
    public Date createdAt;

    @Override
    public String getId() {
        return id;
    }

    public String getEvent() {
        return event;
    }
}
