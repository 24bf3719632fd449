/*
 * Models an advertisement that appears as a timeline item and is filled from JSON by Jackson. Its
 * timeline type comes from the ad type string, and its identity comes from id plus rev. Its
 * timestamp is the latest of its publish date and any move-to-top dates that have already passed,
 * so the ad can rise in the timeline again later.
 */
package com.brivivel.android.app.model.ads;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.config.Image;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Advertisement implements TimeLineItem {

    public static final String PUBLISH_NOW = "now";
    public static final String PUBLISH_SCHEDULED = "scheduled";

    public static final String TYPE_SESSION = "ads.session";
    public static final String TYPE_DOCUMENT = "ads.document";
    public static final String TYPE_APP = "ads.app";
    public static final String TYPE_ECOMMERCE = "ads.ecommerce";
    public static final String TYPE_GALLERY = "ads.gallery";
    public static final String TYPE_BANNER = "ads.banner";

    public String id;
    public String rev;
    public String type;
    /**
     * Any value other than "now", not only "scheduled", makes getTimeStamp use scheduledAt, so
     * scheduledAt must be set in that case.
     */
    public String publish = PUBLISH_NOW;
    public Hidden hidden;
    public AdAttrs attrs;
    public MoveToTop moveTop;
    public ScheduledAt scheduledAt;
    public Date createdAt;
    // an ad sent without entities gets an empty one, which the target is applied to
    public Entities entities = new Entities();
    /**
     * The top-level JSON key target lands here as a plain id, separate from the target inside
     * entities.
     */
    @JsonProperty("target")
    public String targetId;


    @Override
    public EntryType getTimeLineType() {
        // Gallery and session ads get their own entry types, and every other type, banner
        // included, is shown as a simple ad; type must be non-null for the string switch.
        switch (type) {
            case TYPE_GALLERY:
                return EntryType.SPONSOR_ADS_GALLERY;

            case TYPE_SESSION:
                return EntryType.SPONSOR_ADS_SESSION;

            default:
                return EntryType.SPONSOR_ADS_SIMPLE;
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Date getTimeStamp() {
        Date publishDate = createdAt;
        if (!PUBLISH_NOW.equals(publish)) {
            publishDate = scheduledAt.time;
        }
        // what is time now?
        long nowInMS = System.currentTimeMillis();

        // find most fresh
        List<Date> dates = new ArrayList<>();
        // if not elapsed yet
        for (Date moveDate : Utils.nullSafe(() -> moveTop.at, Collections.<Date>emptyList())) {
            // Move dates still in the future are skipped until they pass. For example, with
            // creation at 10:00, move dates at 11:00 and 15:00, and now at 12:00, the list holds
            // 11:00 and 10:00, so 11:00 is returned.
            long timeInMS = moveDate.getTime();
            if (timeInMS < nowInMS) {
                dates.add(moveDate);
            }
        }
        // always include the publish date
        dates.add(publishDate);

        return Collections.max(dates);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Advertisement)) return false;

        Advertisement that = (Advertisement) o;

        // Two revisions of the same ad are not equal, and both id and rev must be non-null.
        if (!id.equals(that.id)) return false;
        return rev.equals(that.rev);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal ads always share a hash code.
        int result = id.hashCode();
        result = 31 * result + rev.hashCode();
        return result;
    }

    public static class AdAttrs {
        public String caption;
        public String button;
        public String url;
        public String googlePlay;
        public Image image;
        public List<Image> images;
        public String fileurl;

        @JsonProperty("session") public String sessionId;
        /**
         * Not read from JSON; only the session id comes from the payload.
         */
        @JsonIgnore  public Session session;
    }

    public static class MoveToTop {
        public List<Date> at;
    }

    public static class ScheduledAt {
        public String timezone;
        public Date time;

        @JsonCreator
        public ScheduledAt(@JsonProperty("timezone") String timezone, @JsonProperty("iso8601") Date moment) {
            this.time = moment;
            this.timezone = timezone;
        }
    }

    public static class Entities {
        public AdsTarget target;
        /**
         * Receives the raw JSON under target, kept as a tree node instead of being bound to a
         * typed class.
         */
        @JsonProperty("target") public JsonNode defaultTargetNode;
    }
}
