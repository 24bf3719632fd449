package com.brivivel.android.app.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.HasPriority;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.providers.ReactiveDataFacade.EventCardTuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Func1;

public class DataUtils {

    /**
     * The group name of an ungrouped (manual) list.
     */
    private static final String MANUAL = "MANUAL";

    private static final String MANUAL_SORTING = "manual";
    private static final String NO_DATE_GROUP = "Other";

    /**
     * Items split into titled groups: groups holds the titles in display order, data the items of
     * each title.
     */
    public static class SortedData<T> {
        public final List<String> groups = new ArrayList<>();
        public final Map<String, List<T>> data = new HashMap<>();

        void add(String group, T item) {
            List<T> items = data.get(group);
            if (items == null) {
                items = new ArrayList<>();
                data.put(group, items);
                groups.add(group);
            }
            items.add(item);
        }
    }

    /**
     * Orders by the priority stored under the sorting key, lowest first; "manual" when no sorting
     * is given. Items without a priority for the key come last. For example, with key "manual",
     * {manual: 2} sorts before {manual: 5}, which sorts before {}.
     */
    public static class PriorityComparator implements Comparator<HasPriority> {
        private final String key;

        public PriorityComparator() {
            this(null);
        }

        public PriorityComparator(String sorting) {
            key = TextUtils.isEmpty(sorting) ? MANUAL_SORTING : sorting;
        }

        @Override
        public int compare(HasPriority lhs, HasPriority rhs) {
            return Double.compare(priorityOf(lhs), priorityOf(rhs));
        }

        private double priorityOf(HasPriority item) {
            Map<String, Double> priority = item.getPriority();
            Double value = priority == null ? null : priority.get(key);
            return value == null ? Double.MAX_VALUE : value;
        }
    }

    private static boolean isManual(String sorting) {
        return TextUtils.isEmpty(sorting) || sorting.equals(MANUAL_SORTING);
    }

    /**
     * A manual sorting gives the single group MANUAL. Otherwise each of the feature's groups that
     * has speakers becomes a section, in the feature's order, and speakers in no known group go to
     * a last section "Other". A speaker in two groups is listed in both.
     */
    public static SortedData<Speaker> sortSpeakers(List<Speaker> speakers, SpeakersFeature feature) {
        List<Speaker> sorted = new ArrayList<>(speakers);
        Collections.sort(sorted, new PriorityComparator(feature.sorting));

        SortedData<Speaker> result = new SortedData<>();
        if (isManual(feature.sorting) || feature.groups == null) {
            for (Speaker speaker : sorted) {
                result.add(MANUAL, speaker);
            }
            return result;
        }

        List<Speaker> ungrouped = new ArrayList<>(sorted);
        for (Group group : feature.groups) {
            for (Speaker speaker : sorted) {
                if (speaker.group != null && speaker.getGroup().contains(group.id)) {
                    result.add(group.name, speaker);
                    ungrouped.remove(speaker);
                }
            }
        }
        for (Speaker speaker : ungrouped) {
            result.add(Group.NO_GROUP.name, speaker);
        }
        return result;
    }

    /**
     * Like sortExhibitors, by the sponsor's first level, which also becomes its processedLevel.
     */
    public static SortedData<Sponsor> sortSponsors(List<Sponsor> sponsors, SponsorsFeature feature) {
        for (Sponsor sponsor : sponsors) {
            sponsor.processedLevel = firstOf(sponsor.level);
        }
        return groupByName(sponsors, feature.sorting, sponsor -> sponsor.processedLevel);
    }

    /**
     * A manual sorting gives the single group MANUAL. Otherwise exhibitors are grouped by their
     * first category, groups in the order of their first exhibitor, and those without a category
     * go last under "Other".
     */
    public static SortedData<Exhibitor> sortExhibitors(List<Exhibitor> exhibitors, ExhibitorsFeature feature) {
        return groupByName(exhibitors, feature.sorting, exhibitor -> firstOf(exhibitor.category));
    }

    private static String firstOf(String[] names) {
        return names != null && names.length > 0 ? names[0] : null;
    }

    private static <T extends HasPriority> SortedData<T> groupByName(List<T> items, String sorting, Func1<T, String> groupName) {
        List<T> sorted = new ArrayList<>(items);
        Collections.sort(sorted, new PriorityComparator(sorting));

        SortedData<T> result = new SortedData<>();
        List<T> other = new ArrayList<>();
        for (T item : sorted) {
            String name = groupName.call(item);
            if (isManual(sorting)) {
                result.add(MANUAL, item);
            } else if (name == null) {
                other.add(item);
            } else {
                result.add(name, item);
            }
        }
        for (T item : other) {
            result.add(Group.NO_GROUP.name, item);
        }
        return result;
    }

    /**
     * Events by start date, one group per month titled like "December 2026". Events without a
     * start date go last, under "Other".
     */
    public static SortedData<EventCardTuple> sortEvents(Context context, List<EventCardTuple> events) {
        List<EventCardTuple> sorted = new ArrayList<>(events);
        Collections.sort(sorted, DataUtils::compareStartDates);

        SortedData<EventCardTuple> result = new SortedData<>();
        for (EventCardTuple tuple : sorted) {
            String group = tuple.second.startDate == null ? NO_DATE_GROUP
                    : DateUtils.formatDateTime(context, tuple.second.startDate.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
            result.add(group, tuple);
        }
        return result;
    }

    private static int compareStartDates(EventCardTuple lhs, EventCardTuple rhs) {
        Date lhsDate = lhs.second.startDate;
        Date rhsDate = rhs.second.startDate;
        if (lhsDate == null || rhsDate == null) {
            return lhsDate == rhsDate ? 0 : lhsDate == null ? 1 : -1;
        }
        return lhsDate.compareTo(rhsDate);
    }

    /**
     * The map pin for the group's color name (red, green, blue or yellow); red for any other.
     */
    public static int getPinDrawableFromGroup(Group group) {
        String color = group.color == null ? "" : group.color.toLowerCase();
        switch (color) {
            case "green":
                return R.drawable.ic_map_pin_green;
            case "blue":
                return R.drawable.ic_map_pin_blue;
            case "yellow":
                return R.drawable.ic_map_pin_yellow;
            default:
                return R.drawable.ic_map_pin_red;
        }
    }
}
