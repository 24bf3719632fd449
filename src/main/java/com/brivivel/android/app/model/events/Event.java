package com.brivivel.android.app.model.events;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.attendee.Attendee;

/**
 * An event of the application. attendee is the user's own attendee in it, when attended. An
 * event hidden with hidden.status is left out of the events list.
 */
public class Event {
    public String id;
    public boolean attended;
    public Attendee attendee;
    public Hidden hidden;
}
