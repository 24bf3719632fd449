/*
 * A people-list feature whose JSON "members" array is stored as speakers, alongside groups. The
 * same speakers list is returned both as the items and as the bookmarkable items.
 */
package com.brivivel.android.app.model.features.guide.list;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Speaker;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class SpeakersFeature extends Feature implements HasItems<Speaker>, BookmarkableFeature<Speaker> {
    public List<Speaker> speakers;
    public List<Group> groups;

    /**
     * Stores the list for the "members" key exactly as given, which may be null.
     */
    @JsonProperty("members")
    public void setMembers(List<Speaker> members) {
        speakers = members;
    }

    @Override
    public List<Speaker> getItems() {
        return speakers;
    }

    /**
     * Returns the same list instance as getItems, so changes made through either one affect both.
     */
    @Override
    public List<Speaker> getBookmarkableItems() {
        return speakers;
    }
}
