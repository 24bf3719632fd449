/*
 * A feature built directly from an event id, with its display name and icon fixed in the
 * constructor.
 */
package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

public class BuyTicketsFeature extends Feature {

    public final String mEventbriteEventId;

    public BuyTicketsFeature(String eventbriteEventId) {
        this.mEventbriteEventId = eventbriteEventId;

        name = "Buy Tickets";
        icon = "eventbrite";
    }

}
