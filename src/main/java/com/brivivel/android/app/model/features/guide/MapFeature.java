/*
 * Map feature deserialized from places, groups and a sorting key. The constructor runs four steps
 * in order: it gives each group a pin drawable, links each place to its group object by group id,
 * sorts the groups by name with NO_GROUP last, and sorts the places by priority for the sorting
 * key. The sorted places array is exposed as both the item list and the bookmarkable list.
 */
package com.brivivel.android.app.model.features.guide;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.utils.DataUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Func2;

import timber.log.Timber;

public class MapFeature extends Feature implements BookmarkableFeature<Place>, HasItems<Place> {

    /**
     * NO_GROUP is matched by identity and placed after every other group, and named groups compare
     * by name. For example, [NO_GROUP, "b", "a"] sorts to ["a", "b", NO_GROUP].
     */
    private static Integer compareGroups(final Group lhs, final Group rhs) {
        return lhs == Group.NO_GROUP ? 1 : rhs == Group.NO_GROUP ? -1 : lhs.name.compareTo(rhs.name);
    }

    /**
     * The same ordering is exposed as an rx Func2, and sortGroups adapts it to a Comparator
     * through the call method reference.
     */
    public static final Func2<Group, Group, Integer> GROUPS_SORT_FUNC = MapFeature::compareGroups;

    public final Place[] places;
    public final List<Group> groups;

    @JsonCreator
    public MapFeature(@JsonProperty("places") Place[] places,
                      @JsonProperty("groups") List<Group> groups,
                      @JsonProperty("sorting") String sorting) {
        this.places = places;
        this.groups = groups;
        this.sorting = sorting;

        // Each of these steps does nothing when the list it needs is null.
        setupGroupIcons();
        setupGroups();
        sortGroups();
        sortPlaces();
    }

    private void sortPlaces() {
        if (places != null) {
            // Sorts the array in place using the priority values stored under the sorting key, so
            // getItems later returns places in that order.
            Arrays.sort(places, new DataUtils.PriorityComparator(sorting));
        }
    }

    private void sortGroups() {
        if (groups != null) {
            // Sorts the deserialized list in place, so that list must be mutable.
            Collections.sort(groups, GROUPS_SORT_FUNC::call);
        }
    }

    private void setupGroupIcons() {
        if (groups != null) {
            for (Group group : groups) {
                group.iconId = DataUtils.getPinDrawableFromGroup(group);
            }
        }
    }

    /**
     * Indexes the groups by id, then sets placeGroup on each place that has a group id. An id with
     * no matching group sets placeGroup to null, and with duplicate ids the last group wins. Any
     * exception is logged, and places not yet reached stay unlinked.
     */
    private void setupGroups() {
        try {
            if (groups != null && places != null) {

                // step 1: converting groups list to map with group key:
                Map<String, Group> groupsById = new HashMap<>();
                for (Group g : groups) {
                    groupsById.put(g.id, g);
                }

                // step 2: setting correct groups to places:
                for (Place place : places) {
                    if (place.getGroupId() != null) {
                        place.placeGroup = groupsById.get(place.getGroupId());
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e, "can not setup groups for places");
        }
    }

    @Override
    public List<Place> getBookmarkableItems() {
        // Returns an empty list for null places, as getItems does. The list is a view backed by the
        // places array.
        return places == null ? Collections.emptyList() : Arrays.asList(places);
    }

    @Override
    public List<Place> getItems() {
        // The list is fixed-size and backed by the places array, so writes to it show through to
        // that array.
        return places == null ? Collections.emptyList() : Arrays.asList(places);
    }
}
