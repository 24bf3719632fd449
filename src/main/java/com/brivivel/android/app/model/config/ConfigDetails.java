/*
 * Holds configuration details that Jackson deserializes into AppConfigDetails or
 * EventConfigDetails, chosen by the "type" property value "application" or "event". Each instance
 * carries an id and a list of features. setFeatures fills that list from the JSON array, and the
 * lookup helpers search it by id or by runtime class. isEventOrSingleEvent and hasEventbrite
 * combine answers from the subclasses.
 */
package com.brivivel.android.app.model.config;

import com.brivivel.android.app.model.features.base.Feature;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

@JsonSubTypes({
        @JsonSubTypes.Type(value = AppConfigDetails.class, name = "application"),
        @JsonSubTypes.Type(value = EventConfigDetails.class, name = "event"),
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
public abstract class ConfigDetails {

    // Jackson calls this for the "features" key. It replaces the list with a new ArrayList and
    // drops null entries, so [a, null, b] becomes [a, b], and a null array gives an empty list
    // rather than null.
    @JsonProperty("features")
    public void setFeatures(Feature[] features) {
        this.features = new ArrayList<>();
        if (features != null) {
            for (Feature f : features) {
                if (f != null) {
                    this.features.add(f);
                }
            }
        }
    }

    public enum AppStageType {
        event,
        application
    }

    public String id;
    public List<Feature> features;

    public abstract AppStageType getType();

    public abstract boolean isSingle();

    // Scans in order and returns the first feature whose id equals featureId, or null if none
    // match. equals is called on featureId, so it must be non-null, and features must already have
    // been set.
    public Feature getFeatureById(String featureId) {
        Feature feature = null;
        for (Feature item : features) {
            if (featureId.equals(item.id)) {
                feature = item;
                break;
            }
        }
        return feature;
    }

    // Builds a new list of the features that are instances of klass, subclasses included. The
    // unchecked cast is backed by the isInstance check. The result is empty when features is null
    // or nothing matches.
    @SuppressWarnings("unchecked")
    public <T extends Feature> List<T> getFeaturesByClass(Class<T> klass) {
        List<T> filtered = new ArrayList<>();
        if (features != null) {
            for (Feature item : features) {
                if (klass.isInstance(item)) {
                    filtered.add((T) item);
                }
            }
        }
        return filtered;
    }

    // True for an event config, and also for an application config whose isSingle reports true.
    public boolean isEventOrSingleEvent() {
        return getType() == AppStageType.event || isSingle();
    }

    // Application configs answer by whether ticketing is set. Every other subclass is cast to
    // EventConfigDetails and asks its card.
    public boolean hasEventbrite() {
        if (this instanceof AppConfigDetails) {
            return ((AppConfigDetails) this).ticketing != null;
        } else { // instance of EventConfigDetails:
            return ((EventConfigDetails) this).card.hasEventbrite();
        }
    }
}
