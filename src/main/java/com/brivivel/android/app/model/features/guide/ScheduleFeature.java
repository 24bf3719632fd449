/*
 * Schedule feature deserialized from tracks, days and settings. After construction, each session
 * gets a track color parsed from the first of its track ids that resolves to a track with a
 * parsable color. Days are the list items. The bookmarkable items are the sessions of every day,
 * flattened through an Rx pipeline.
 */
package com.brivivel.android.app.model.features.guide;

import android.graphics.Color;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;

import timber.log.Timber;

public class ScheduleFeature extends Feature implements BookmarkableFeature<Session>, HasItems<Day> {

    /**
     * Holds the "settings" object: a time-zone string and a flag for multi-track schedules.
     */
    public static class Settings {
        public String timeZone;
        public boolean multiTrack;
    }

    public final List<Track> tracks;
    public final List<Day> days;
    public final Settings settings;

    @JsonCreator
    public ScheduleFeature(@JsonProperty("tracks") List<Track> tracks,
                           @JsonProperty("days") List<Day> days,
                           @JsonProperty("settings") Settings settings) {
        this.tracks = tracks;
        this.days = days;
        this.settings = settings;
        setupTrackColor();
    }

    @Override
    public List<Day> getItems() {
        return days;
    }

    @Override
    public List<Session> getBookmarkableItems() {
        // Hands the days to RxUtils.traverse with flattenDaySessions, which maps each day to its
        // session list and flattens those lists into one stream of sessions.
        return RxUtils.traverse(days, ScheduleFeature::flattenDaySessions);
    }

    private static Observable<Session> flattenDaySessions(Observable<Day> days) {
        return days
                .map(ScheduleFeature::getSessions)
                .lift(new FlattenOperator<>());
    }

    private static List<Session> getSessions(Day day) {
        return day.sessions;
    }

    /**
     * Indexes the tracks by id, with the last one kept on duplicate ids. For each session it then
     * tries the track ids in order and stops at the first color that parses. An unknown id or an
     * unparsable color throws, gets logged, and the next id is tried. For example, ids ["x", "y"],
     * where x is unknown and y has color "#FF0000", set the color from y. A session with no usable
     * track keeps its previous trackColor.
     */
    private void setupTrackColor() {
        // Without tracks, no session gets a color.
        if (tracks == null) return;

        // converting list of tracks to hash map for quick lookup.
        Map<String, Track> trackMap = new HashMap<>();
        for (Track t : tracks) {
            trackMap.put(t.id, t);
        }
        for (Day d : days) {
            for (Session s : d.sessions) {
                if (s.track != null) {
                    for (String trackId : s.track) {
                        try {
                            s.trackColor = Color.parseColor(trackMap.get(trackId).color);
                            break;
                        } catch (Exception e) {
                            // The color is read again through Utils.nullSafe because the track
                            // lookup itself may be what failed.
                            Timber.e("can not parse color '%s'", Utils.nullSafe(() -> trackMap.get(trackId).color));
                        }
                    }
                }
            }
        }
    }
}
