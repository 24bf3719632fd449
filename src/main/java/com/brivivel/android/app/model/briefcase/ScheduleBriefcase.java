package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A session in "my schedule", with a reminder this many minutes before it starts. active = false
 * stores it hidden, which removes the session from the schedule.
 */
public class ScheduleBriefcase extends BookmarkableBriefcase<ScheduleBriefcase.ScheduleAttrs> {

    public static class ScheduleAttrs {
        public String session;
        public int reminder;
    }

    public ScheduleBriefcase() {
    }

    public ScheduleBriefcase(String eventId, String sessionId, int reminder, boolean active) {
        super("schedule", "schedule_" + eventId + "_" + sessionId, eventId, active, new ScheduleAttrs());
        attrs.session = sessionId;
        attrs.reminder = reminder;
    }

    @JsonIgnore
    public String getItemId() {
        return attrs.session;
    }

    @JsonIgnore
    @Override
    public String getRefId() {
        return attrs.session;
    }
}
