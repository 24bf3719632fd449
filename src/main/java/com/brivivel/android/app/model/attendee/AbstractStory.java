package com.brivivel.android.app.model.attendee;

import com.brivivel.android.app.model.AttendeeActivityItem;
import com.brivivel.android.app.model.notifications.Notification;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.TimeLinePhotoContentEntry;
import com.brivivel.android.app.model.timeline.TimeLinePostContentEntry;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Date;

/**
 * Something an attendee did to a post or photo: entry.actor did entry.verb ("like" or "reply"),
 * which made entry.object, on the content entry.target. Shown in the notification center and in
 * the attendee's activity list.
 */
@JsonTypeName("story")
public class AbstractStory extends Notification implements AttendeeActivityItem {

    public StoryEntry entry;

    public static class StoryEntry {
        public Attendee actor;
        public String verb;
        public StoryObject object;

        /**
         * The "type" property picks the class: "post" gives TimeLinePostContentEntry and "photo"
         * gives TimeLinePhotoContentEntry.
         */
        @JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
                include = JsonTypeInfo.As.PROPERTY,
                property = "type")
        @JsonSubTypes({
                @JsonSubTypes.Type(value = TimeLinePostContentEntry.class, name = "post"),
                @JsonSubTypes.Type(value = TimeLinePhotoContentEntry.class, name = "photo")
        })
        public AbstractTimeLineContentEntry target;
    }

    public static class StoryObject {
        public String id;
    }

    @Override
    public EntryType getTimeLineType() {
        return EntryType.STORY;
    }

    @Override
    public Date getTimeStamp() {
        return createdAt;
    }
}
