/*
 * A map place that can be bookmarked, is searched by name, description and address, and carries a
 * priority map. The group property holds only a group id, while the matching Group object lives in
 * placeGroup.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.features.HasPriority;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Place implements Bookmarkable, SearchableItem, HasPriority {
    public String id;
    public String name;
    public String description;
    public String address;
    public double lat;
    public double lng;
    public String group;
    public Map<String, Double> priority;

    /**
     * The group matching the group id, set by MapFeature. Places without a group id keep NO_GROUP.
     */
    @JsonIgnore
    public Group placeGroup = Group.NO_GROUP;

    /**
     * Returns the raw group id, which is null for a place without a group.
     */
    public String getGroupId() {
        return group;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * A FollowBriefcase for this place uses this type; for event e1 and place p9 its id is
     * "follow_e1_p9".
     */
    @Override
    public FollowBriefcase.FollowType getBookmarkType() {
        return FollowBriefcase.FollowType.place;
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    /**
     * Null fields stay in the list as null entries, so a place without an address gives a null
     * third element.
     */
    @Override
    public List<String> searchBy() {
        return Arrays.asList(name, description, address);
    }
}
