package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * Built in code rather than from JSON, under a fixed name and icon.
 */
public class EventFeature extends Feature {

    public EventFeature() {
        name = "Events";
        icon = "events";
    }
}
