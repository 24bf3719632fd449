/*
 * A text post on the timeline; its owner, time and counts come from entry, and it always shows as
 * a POST row.
 */
package com.brivivel.android.app.model.timeline;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("post")
public class TimeLinePost extends UserTimelineContent {

    public TimeLinePostContentEntry entry;

    @Override
    public TimeLinePostContentEntry getContent() {
        return entry;
    }

    @Override
    public EntryType getTimeLineType() {
        return EntryType.POST;
    }
}
