/*
 * One schedule session with its start and end times, location, track names, speakers as strings,
 * attached files and a priority map. It is identified by its id and searched by its title,
 * description and location.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.model.features.HasPriority;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Session implements Identifiable, SearchableItem, HasPriority {
    public String id;
    public String title;
    public String description;
    public String location;
    public Date startTime;
    public Date endTime;
    /**
     * Track entries are plain strings; the colour is not read from JSON but kept in trackColor.
     */
    public List<String> track;
    public List<String> speakers;
    public List<FileItem> files;
    public Map<String, Double> priority;

    /**
     * Set by ScheduleFeature from the session's track; -1 means no track colour.
     */
    @JsonIgnore
    public int trackColor = -1;

    /**
     * A ScheduleBriefcase stores this id as attrs.session, so session s4 of event e1 is stored
     * under the id "schedule_e1_s4".
     */
    @Override
    public String getId() {
        return id;
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    /**
     * Arrays.asList keeps nulls, so a session without a description gives a list with a null
     * second element.
     */
    @Override
    public List<String> searchBy() {
        return Arrays.asList(title, description, location);
    }
}
