package com.brivivel.android.app.model;

import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * One entry of an attendee's activity list. The "type" property picks the class: "post" gives
 * TimeLinePost, "photos" gives TimeLineDisplayGroup and "story" gives AbstractStory.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = TimeLinePost.class, name = "post"),
        @JsonSubTypes.Type(value = TimeLineDisplayGroup.class, name = "photos"),
        @JsonSubTypes.Type(value = AbstractStory.class, name = "story")
})
public interface AttendeeActivityItem extends TimeLineItem {
}
