package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.utils.DataUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A group of places (or speakers). NO_GROUP stands for places without a group, ALL is the
 * "all groups" entry of the map filter.
 */
public class Group {

    public static final Group NO_GROUP = new Group();
    public static final Group ALL = new Group();

    static {
        NO_GROUP.name = "Other";
        // Places without a group get the default pin on the map.
        NO_GROUP.iconId = DataUtils.getPinDrawableFromGroup(NO_GROUP);
        ALL.name = "All";
    }

    public String id;
    public String name;
    public String color;

    /**
     * The map pin drawable, set by MapFeature.
     */
    @JsonIgnore
    public int iconId;

    @JsonIgnore
    public boolean isChecked;
}
