package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * Built in code rather than from JSON, under a fixed name and icon.
 */
public class AttendeeFeature extends Feature {

    public AttendeeFeature() {
        name = "Attendees";
        icon = "attendees";
    }
}
