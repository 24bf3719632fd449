package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Date;

/**
 * A timeline entry loaded from the server. The "type" property picks the class: "post" gives
 * TimeLinePost, "photo" gives TimeLinePhoto, "photos" gives TimeLineDisplayGroup and "poll" gives
 * QuickPollTimeLineItem. Ids order the timeline: a newer entry has a greater id (compared as
 * strings).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = TimeLinePost.class, name = "post"),
        @JsonSubTypes.Type(value = TimeLinePhoto.class, name = "photo"),
        @JsonSubTypes.Type(value = TimeLineDisplayGroup.class, name = "photos"),
        @JsonSubTypes.Type(value = QuickPollTimeLineItem.class, name = "poll")
})
public abstract class AbstractTimeLineContentItem implements TimeLineItem {

    public String id;
    public String rev;

    @JsonIgnore
    public abstract AbstractTimeLineContentEntry getContent();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Date getTimeStamp() {
        return getContent().createdAt;
    }
}
