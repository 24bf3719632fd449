package com.brivivel.android.app.model.features.base;

import com.brivivel.android.app.model.features.HasPriority;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.WebViewFeature;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.guide.page.ExhibitMapFeature;
import com.brivivel.android.app.model.features.guide.page.NewsFeature;
import com.brivivel.android.app.model.features.guide.page.TwitterFeature;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

/**
 * The "type" property picks the subclass, and visible = true also copies it into the type field.
 * A type with no subclass below is read as null (defaultImpl = Void), which
 * ConfigDetails.setFeatures drops. The fake features are built in code and keep a null type.
 * Only fields are written to JSON, so a stored config reads back the same.
 */
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.NAME, property = "type", visible = true,
        defaultImpl = Void.class)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "schedule", value = ScheduleFeature.class),
        @JsonSubTypes.Type(name = "speakers", value = SpeakersFeature.class),
        @JsonSubTypes.Type(name = "sponsors", value = SponsorsFeature.class),
        @JsonSubTypes.Type(name = "exhibitors", value = ExhibitorsFeature.class),
        @JsonSubTypes.Type(name = "about", value = AboutFeature.class),
        @JsonSubTypes.Type(name = "map", value = MapFeature.class),
        @JsonSubTypes.Type(name = "exhibitMap", value = ExhibitMapFeature.class),
        @JsonSubTypes.Type(name = "news", value = NewsFeature.class),
        @JsonSubTypes.Type(name = "twitter", value = TwitterFeature.class),
        @JsonSubTypes.Type(name = "webview", value = WebViewFeature.class)
})
public abstract class Feature implements HasPriority {

    public String id;
    public String type;
    public String name;
    public String icon;
    public String sorting;
    public Map<String, Double> priority;

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }
}
