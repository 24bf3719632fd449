package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * Built in code rather than from JSON, under a fixed name and icon.
 */
public class BadgesFeature extends Feature {

    public BadgesFeature() {
        name = "Badges";
        icon = "badges";
    }
}
