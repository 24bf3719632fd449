/*
 * The events of one response, read from the items property.
 */
package com.brivivel.android.app.model.events;

import java.util.List;

public class EventResponse {
    public List<Event> items;
}
