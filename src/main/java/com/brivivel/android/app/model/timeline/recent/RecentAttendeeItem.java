/*
 * Groups recently joined attendees into one timeline row and dates each attendee by its createdAt.
 */
package com.brivivel.android.app.model.timeline.recent;

import com.brivivel.android.app.model.attendee.Attendee;

import java.util.Date;
import java.util.List;

/**
 * Attendees who joined within the hour before the latest one.
 */
public class RecentAttendeeItem extends RecentItem<Attendee> {

    public RecentAttendeeItem(List<Attendee> items) {
        super(items);
    }

    @Override
    protected Date getItemTimeStamp(Attendee item) {
        return item.createdAt;
    }

    @Override
    public EntryType getTimeLineType() {
        return EntryType.RECENT_ATTENDEES;
    }

    @Override
    public String getId() {
        // A fixed id, the same for every instance of this row.
        return "recent.attendees";
    }
}
