package com.brivivel.android.app.model.events;

import com.brivivel.android.app.model.config.Image;
import com.brivivel.android.app.model.config.Ticketing;

import java.util.Date;

/**
 * visibility is "public", "protected" (needs eventCode) or "hidden". startCheckins and endCheckins
 * set to "date" make the matching date a limit of the check-in window.
 */
public class EventCard {
    public String name;
    public String about;
    public String venue;
    public String address;
    public double lat;
    public double lng;
    public Image icon;
    public Date startDate;
    public String visibility;
    public String eventCode;
    public String startCheckins;
    public Date startCheckinsDate;
    public String endCheckins;
    public Date endCheckinsDate;
    public Ticketing ticketing;

    public boolean hasEventbrite() {
        return ticketing != null;
    }
}
