package com.brivivel.android.app.model.eventbrite;

import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import timber.log.Timber;

/**
 * A verified Eventbrite ticket holder. It is kept in preferences as JSON under one key.
 */
public class EventbriteAttendee {

    private static final String PREF_KEY = "eventbrite_attendee";

    public String name;
    public String email;
    public String orderId;
    public String barcode;

    public void saveToPrefs(SharedPreferences preferences, ObjectMapper mapper) {
        try {
            preferences.edit().putString(PREF_KEY, mapper.writeValueAsString(this)).apply();
        } catch (IOException e) {
            Timber.e(e, "can not save eventbrite attendee");
        }
    }

    /**
     * Null when nothing is stored or the stored JSON can not be read.
     */
    public static EventbriteAttendee readFromPrefs(SharedPreferences preferences, ObjectMapper mapper) {
        String json = preferences.getString(PREF_KEY, null);
        if (json == null) {
            return null;
        }
        try {
            return mapper.readValue(json, EventbriteAttendee.class);
        } catch (IOException e) {
            Timber.e(e, "can not read eventbrite attendee");
            return null;
        }
    }
}
