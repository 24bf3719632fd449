package com.brivivel.android.app.model.config;

import com.brivivel.android.app.model.events.EventCard;

/**
 * Config of one event of a multi-event application.
 */
public class EventConfigDetails extends ConfigDetails {
    public EventCard card;

    @Override
    public AppStageType getType() {
        return AppStageType.event;
    }

    @Override
    public boolean isSingle() {
        return false;
    }
}
