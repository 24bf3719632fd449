package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.data.Identifiable;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

/**
 * One row of the timeline. The type picks the view that shows it, the timestamp its place in the
 * list (newest first).
 */
public interface TimeLineItem extends Identifiable {

    enum EntryType {
        POST,
        PHOTO,
        QUICK_POLL_QUESTION,
        QUICK_POLL_THANKS,
        STORY,
        RECENT_ATTENDEES,
        RECENT_TWEETS,
        RECENT_NEWS,
        LOGIN,
        MAP,
        SPONSOR_ADS_SIMPLE,
        SPONSOR_ADS_GALLERY,
        SPONSOR_ADS_SESSION
    }

    @JsonIgnore
    EntryType getTimeLineType();

    @Override
    String getId();

    @JsonIgnore
    Date getTimeStamp();
}
