package com.brivivel.android.app.model.events;

/**
 * One entry of the event card map; data is set when code is 200.
 */
public class EventCardResponse {
    public int code;
    public EventCard data;
}
