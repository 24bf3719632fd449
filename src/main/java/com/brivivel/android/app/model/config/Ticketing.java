package com.brivivel.android.app.model.config;

/**
 * Eventbrite ticketing of an app or an event card. eventId is the Eventbrite event id.
 */
public class Ticketing {
    public String eventId;
    public boolean settingsSellTickets;
    public boolean settingsRequireLogin;
}
