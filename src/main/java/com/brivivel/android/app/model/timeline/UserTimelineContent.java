package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.AttendeeActivityItem;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Badge;

import rx.functions.Func1;

/**
 * Content made by an attendee (posts and photos).
 */
public abstract class UserTimelineContent extends AbstractTimeLineContentItem implements AttendeeActivityItem {

    /**
     * Sets the owner's badge to the one func gives for the owner, e.g. the owner's latest badge.
     */
    public void replaceBadge(Func1<Attendee, Badge> func) {
        Attendee owner = getContent().owner;
        owner.badge = func.call(owner);
    }
}
