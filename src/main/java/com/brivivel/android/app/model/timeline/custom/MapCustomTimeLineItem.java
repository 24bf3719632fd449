package com.brivivel.android.app.model.timeline.custom;

import com.brivivel.android.app.model.timeline.TimeLineItem;

import java.util.Date;

/**
 * A static map image (mapUrl) of the places of the map feature featureId, titled with the event
 * name. date is when it was first shown.
 */
public class MapCustomTimeLineItem implements TimeLineItem {

    public final Date date;
    public final String mapUrl;
    public final String featureId;
    public final String title;

    public MapCustomTimeLineItem(Date date, String mapUrl, String featureId, String title) {
        this.date = date;
        this.mapUrl = mapUrl;
        this.featureId = featureId;
        this.title = title;
    }

    @Override
    public EntryType getTimeLineType() {
        return EntryType.MAP;
    }

    @Override
    public String getId() {
        return featureId;
    }

    @Override
    public Date getTimeStamp() {
        return date;
    }
}
