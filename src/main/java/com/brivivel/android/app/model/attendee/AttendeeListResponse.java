/*
 * The attendees of one list response, read from its items property.
 */
package com.brivivel.android.app.model.attendee;

import java.util.List;

/**
 * Has no methods; readers take the items field directly, and it stays null when the property is
 * absent.
 */
public class AttendeeListResponse {
    public List<Attendee> items;
}
