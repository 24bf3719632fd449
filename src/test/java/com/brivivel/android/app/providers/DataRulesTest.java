/*
 * Checks data rules with the app's own Jackson mapper: paging through a streamer, dropping hidden
 * timeline items, reading a full event config and reading an empty map. Test JSON is written with
 * single quotes, which read turns into double quotes before parsing, so the strings need no
 * escapes. The config test fetches through HoustonProvider from the shared test server and blocks
 * on the result.
 */
package com.brivivel.android.app.providers;

import com.brivivel.android.app.BrivivelAppModule;
import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.SharedServer;
import com.brivivel.android.app.model.config.ConfigDetails;
import com.brivivel.android.app.model.config.EventConfigDetails;
import com.brivivel.android.app.model.features.base.Feature;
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
import com.brivivel.android.app.model.notifications.NotificationListResponse;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Built once per test instance from the app module for app id demoapp, so parsing uses the
     * app's mapper configuration.
     */
    private final ObjectMapper mapper = new BrivivelAppModule(BrivivelApplication.getApp(RuntimeEnvironment.getApplication()), "demoapp")
            .provideObjectMapper();

    private <T> T read(String json, Class<T> clazz) throws Exception {
        // Every single quote becomes a double quote, so JSON passed here cannot hold an apostrophe
        // inside a value.
        return mapper.readValue(json.replace('\'', '"'), clazz);
    }

    @Test
    public void streamerPagesUntilCursorZero() throws Exception {
        List<String> asked = new ArrayList<>();
        ItemStreamerProvider provider = new ItemStreamerProvider();
        provider.mMapper = mapper;
        // The page function records each cursor it is asked for: the first call gets null and
        // answers with cursor p2, and the next answers with cursor 0, which ends the paging.
        ItemStreamer<?, NotificationListResponse> streamer = provider.createStreamer(cursor -> {
            asked.add(cursor);
            String next = cursor == null ? "p2" : "0";
            try {
                return Observable.just(read("{'cursor':'" + next + "','items':[{'type':'story','id':'" + next
                        + "','createdAt':'2026-12-16T10:00:00.000Z'}]}", NotificationListResponse.class));
            } catch (Exception e) {
                // Parse errors are checked exceptions, so they are wrapped to be thrown from the
                // lambda.
                throw new RuntimeException(e);
            }
        });

        // Two pages of one item each give two items, so loadAll must stop after the page whose
        // cursor is 0.
        assertEquals(2, streamer.loadAll().toList().toBlocking().single().size());
        assertEquals(Arrays.asList(null, "p2"), asked);
    }

    @Test
    public void hiddenItemsAreDropped() throws Exception {
        // All posts and photos share owner a1, so the viewer id passed to filterHidden decides
        // whether owner-hidden items count as the viewer's own.
        String owner = "'owner':{'id':'a1'},'createdAt':'2026-12-16T10:00:00.000Z'";
        AbstractTimeLineContentItem[] items = read("["
                + "{'type':'post','id':'1','entry':{'id':'1'," + owner + ",'hidden':{'status':false},'attrs':{'text':'shown'}}},"
                + "{'type':'post','id':'2','entry':{'id':'2'," + owner + ",'hidden':{'status':true,'by':'owner'},'attrs':{'text':'mine'}}},"
                + "{'type':'post','id':'3','entry':{'id':'3'," + owner + ",'hidden':{'status':true,'by':'admin'},'attrs':{'text':'gone'}}},"
                + "{'type':'photos','id':'4','entry':["
                + "  {'type':'photo','id':'5','entry':{'id':'5'," + owner + ",'hidden':{'status':true,'by':'admin'},'attrs':{}}},"
                + "  {'type':'photo','id':'6','entry':{'id':'6'," + owner + ",'hidden':{'status':false},'attrs':{}}}]},"
                + "{'type':'photos','id':'7','entry':["
                + "  {'type':'photo','id':'8','entry':{'id':'8'," + owner + ",'hidden':{'status':true,'by':'admin'},'attrs':{}}}]},"
                + "{'type':'poll','id':'9','entry':{'id':'9','createdAt':'2026-12-16T10:00:00.000Z','hidden':{'status':true,'by':'owner'},'question':'q','options':['a']}}"
                + "]", AbstractTimeLineContentItem[].class);

        // For viewer a1, post 1 is visible and post 2 is hidden only by its owner, who is the
        // viewer. Post 3 is admin-hidden and dropped. Group 4 keeps its visible photo 6, while
        // group 7 holds only an admin-hidden photo and is dropped. Poll 9 is owner-hidden but has
        // no owner, and it is dropped too.
        assertEquals(Arrays.asList("1", "2", "4"), ids(TimeLineAgregator.filterHidden(Arrays.asList(items), "a1")));
        // For viewer a2, owner-hidden post 2 is dropped as well.
        assertEquals(Arrays.asList("1", "4"), ids(TimeLineAgregator.filterHidden(Arrays.asList(items), "a2")));
        // Filtering changes the group itself: admin-hidden photo 5 is removed from group 4's two
        // entries, leaving one.
        assertEquals(1, ((TimeLineDisplayGroup) items[3]).entry.size());
    }

    @Test
    public void eventConfigReadsEveryFeatureType() {
        // pullAndCache emits a response whose data is the parsed config, and toBlocking waits for
        // that single value.
        ConfigDetails config = SharedServer.provide(HoustonProvider.class, "ev-main").pullAndCache()
                .toBlocking().single().data;
        List<Class<?>> types = new ArrayList<>();
        for (Feature feature : config.features) types.add(feature.getClass());
        // containsAll allows other feature types and repeats beside the ones listed.
        assertTrue(types.containsAll(Arrays.asList(ScheduleFeature.class, SpeakersFeature.class, SponsorsFeature.class,
                ExhibitorsFeature.class, AboutFeature.class, MapFeature.class, ExhibitMapFeature.class, NewsFeature.class,
                TwitterFeature.class, WebViewFeature.class)));
        ScheduleFeature schedule = config.getFeaturesByClass(ScheduleFeature.class).get(0);
        // Nested schedule data, down to a session start time, must be parsed, not only the feature
        // types.
        assertTrue(schedule.days.get(0).sessions.get(0).startTime != null);
        // The cast expects an event id to yield the event config subtype with a non-empty card
        // name.
        assertTrue(((EventConfigDetails) config).card.name.length() > 0);
    }

    @Test
    public void aMapWithoutPlacesListsNoItems() throws Exception {
        MapFeature map = read("{'type':'map','id':'f-empty-map','name':'Empty Map','groups':[]}", MapFeature.class);
        // isEmpty is called directly, so getItems must return an empty list, not null, when there
        // are no groups.
        assertTrue(map.getItems().isEmpty());
    }

    /**
     * Keeps the order that filterHidden returns, so the assertions check order as well as content.
     */
    private static List<String> ids(List<TimeLineItem> items) {
        List<String> ids = new ArrayList<>();
        for (TimeLineItem item : items) ids.add(item.getId());
        return ids;
    }
}
