package com.brivivel.android.app.model.ads;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The speaker, sponsor or exhibitor an ad points to. The "type" property picks the class and is
 * also kept in the type field (visible = true), which writes it back: "speaker" gives Speaker,
 * "sponsor" gives Sponsor and "exhibitor" gives Exhibitor (Speaker and Sponsor add their own sub
 * types).
 */
@JsonTypeInfo(include = JsonTypeInfo.As.EXISTING_PROPERTY, use = JsonTypeInfo.Id.NAME, property = "type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "speaker", value = Speaker.class),
        @JsonSubTypes.Type(name = "sponsor", value = Sponsor.class),
        @JsonSubTypes.Type(name = "exhibitor", value = Exhibitor.class)
})
public interface AdsTarget extends Identifiable {

    String getTitle();

    String getSubtitle();

    String getSubsubtitle();

    String getIconUrl();

    String getType();
}
