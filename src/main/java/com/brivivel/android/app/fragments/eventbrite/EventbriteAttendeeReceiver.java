package com.brivivel.android.app.fragments.eventbrite;

import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;

/**
 * Target fragment of the ticket screens: receives the verified ticket holder.
 */
public interface EventbriteAttendeeReceiver {
    void onEventbriteResponse(EventbriteAttendee attendee);
}
