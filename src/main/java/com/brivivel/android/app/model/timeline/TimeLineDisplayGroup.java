package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Badge;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

import rx.functions.Func1;

/**
 * Photos shown together in one timeline card, newest first. The group needs at least one photo:
 * its content and time are those of the first one.
 */
@JsonTypeName("photos")
public class TimeLineDisplayGroup extends UserTimelineContent {

    public List<TimeLinePhoto> entry;

    @Override
    public AbstractTimeLineContentEntry getContent() {
        return entry.get(0).getContent();
    }

    @Override
    public EntryType getTimeLineType() {
        return EntryType.PHOTO;
    }

    @Override
    public void replaceBadge(Func1<Attendee, Badge> func) {
        for (TimeLinePhoto photo : entry) {
            photo.replaceBadge(func);
        }
    }
}
