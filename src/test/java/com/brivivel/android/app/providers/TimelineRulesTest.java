/*
 * Checks the app's timeline rules without a network where possible. Ads parsed with the app's own
 * ObjectMapper go through TimeLineAgregator.filterHidden. An ItemStreamer is fed by a local page
 * function that mimics the server's cursor paging. The custom login and map cards come from
 * TimeLineCustomItemsProvider, backed by the shared replacement server. Paging is checked both by
 * item ids and by object identity, to show which items are replaced with fresh copies.
 */
package com.brivivel.android.app.providers;

import com.brivivel.android.app.AppTest;
import com.brivivel.android.app.BrivivelAppModule;
import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.SharedServer;
import com.brivivel.android.app.model.ads.Advertisement;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.model.timeline.TimeLineResponse;
import com.brivivel.android.app.model.timeline.custom.MapCustomTimeLineItem;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TimelineRulesTest {

    private final ObjectMapper mapper = new BrivivelAppModule(BrivivelApplication.getApp(RuntimeEnvironment.getApplication()), "demoapp")
            .provideObjectMapper();

    @Test
    public void adsShowWhenPublishedAndNotHiddenAndSortByTheirLatestPastMoveToTop() throws Exception {
        // String.format(hour, n) gives hour 1n, so 0, 1 and 2 stand for 10:00, 11:00 and 12:00
        // UTC.
        String hour = "2020-01-01T1%d:00:00.000Z";
        // The JSON is written with single quotes and turned into double quotes before parsing. The
        // five ads are: published now; scheduled in the past; scheduled in 2999; hidden by admin;
        // and tied to session s-gone.
        Advertisement[] ads = mapper.readValue(("["
                + "{'id':'now','rev':'1','type':'ads.app','publish':'now','createdAt':'" + String.format(hour, 0) + "','hidden':{'status':false},'attrs':{},"
                + "  'moveTop':{'at':['" + String.format(hour, 2) + "','2999-01-01T00:00:00.000Z']}},"
                + "{'id':'due','rev':'1','type':'ads.banner','publish':'scheduled','scheduledAt':{'timezone':'UTC','iso8601':'" + String.format(hour, 1) + "'},"
                + "  'createdAt':'" + String.format(hour, 0) + "','hidden':{'status':false},'attrs':{}},"
                + "{'id':'later','rev':'1','type':'ads.banner','publish':'scheduled','scheduledAt':{'timezone':'UTC','iso8601':'2999-01-01T00:00:00.000Z'},"
                + "  'createdAt':'" + String.format(hour, 0) + "','hidden':{'status':false},'attrs':{}},"
                + "{'id':'hidden','rev':'1','type':'ads.app','publish':'now','createdAt':'" + String.format(hour, 0) + "','hidden':{'status':true,'by':'admin'},'attrs':{}},"
                + "{'id':'sessionless','rev':'1','type':'ads.session','publish':'now','createdAt':'" + String.format(hour, 0) + "','hidden':{'status':false},'attrs':{'session':'s-gone'}}"
                + "]").replace('\'', '"'), Advertisement[].class);

        // Only "now" and "due" survive. "later" is not yet due, "hidden" is hidden, and
        // "sessionless" is dropped, which the test relies on, as the test name says. The order
        // matches their timestamps, 12:00 before 11:00.
        List<TimeLineItem> shown = TimeLineAgregator.filterHidden(Arrays.asList(ads), null);
        assertEquals(Arrays.asList("now", "due"), ids(shown));
        // The ad's time is 12:00, its latest move-to-top time that is already past. It is not
        // createdAt (10:00) and not the 2999 entry.
        assertEquals(mapper.readValue("\"" + String.format(hour, 2) + "\"", Date.class), ads[0].getTimeStamp());
        // A scheduled ad's time is its scheduled time of 11:00, not createdAt.
        assertEquals(mapper.readValue("\"" + String.format(hour, 1) + "\"", Date.class), ads[1].getTimeStamp());
    }

    @Test
    public void streamerTakesTwentyPagesOlderByCursorBringsAllNewerForNoLimitAndKeepsFreshCopies() {
        List<String> server = new ArrayList<>();
        // The ids are zero-padded ("01".."35"), so string order equals numeric order, which page()
        // relies on through compareTo.
        for (int i = 1; i <= 35; i++) server.add(String.format("%02d", i));
        ItemStreamerProvider provider = new ItemStreamerProvider();
        // Set by hand because the provider is created with new.
        provider.mMapper = mapper;
        ReactivePersistanceEngine.Updatable<List<AbstractTimeLineContentItem>, ItemStreamer.LoadAction> timeline =
                provider.createStreamer(cursor -> Observable.just(page(server, cursor))).getUpdatable();

        // The first load takes two pages of ten: 35..26, then 25..16.
        List<AbstractTimeLineContentItem> shown = timeline.update(null, null).toBlocking().single();
        assertEquals(20, shown.size());
        assertEquals("35", shown.get(0).id);
        assertEquals("16", shown.get(19).id);

        // Loading older ids from cursor "16" reads 16..07, then 06..01. Page one repeats 16, but
        // the size of 35 shows it is not duplicated.
        shown = timeline.update(shown, new ItemStreamer.LoadAction("16", null, 30)).toBlocking().single();
        assertEquals(35, shown.size());
        assertEquals("01", shown.get(34).id);

        for (int i = 36; i <= 60; i++) server.add(String.format("%02d", i));
        AbstractTimeLineContentItem stale = shown.get(0);
        // A limit of -1 brings every id newer than 35, which is 36..60. Id 35 lands at index 60 -
        // 35 = 25 as a new object, so items that were already shown are replaced by fresh copies.
        shown = timeline.update(shown, new ItemStreamer.LoadAction(null, "35", -1)).toBlocking().single();
        assertEquals(60, shown.size());
        assertEquals("60", shown.get(0).id);
        assertNotSame(stale, shown.get(25));
        assertEquals("35", shown.get(25).id);

        AbstractTimeLineContentItem kept = shown.get(7);
        AbstractTimeLineContentItem old = shown.get(10);
        // After this update, index 7 (id 53) must keep its object while index 10 (id 50, the
        // cursor) gets a new one, and the size stays 60.
        shown = timeline.update(shown, new ItemStreamer.LoadAction(null, "50", 3)).toBlocking().single();
        assertEquals(60, shown.size());
        assertSame(kept, shown.get(7));
        assertNotSame(old, shown.get(10));
    }

    @Test
    public void aSingleAppTimelineGetsTheLoginCardAndAMapCardOfTheMapFeaturePlaces() {
        TimeLineCustomItemsProvider custom = SharedServer.provide(TimeLineCustomItemsProvider.class, "ev-main");
        // Forces single-app mode, which leads to the login card.
        custom.mAppMetadataHelper = new AppMetadataHelper(RuntimeEnvironment.getApplication(), mapper) {
            @Override
            public boolean isSingle() {
                return true;
            }
        };
        List<List<TimeLineItem>> updates = new ArrayList<>();
        custom.customItemUpdates().subscribe(updates::add);
        // Lets the provider's asynchronous work finish before the first emitted list is read.
        AppTest.settle();
        List<TimeLineItem> cards = updates.get(0);
        assertEquals(Arrays.asList(TimeLineItem.EntryType.LOGIN, TimeLineItem.EntryType.MAP),
                Arrays.asList(cards.get(0).getTimeLineType(), cards.get(1).getTimeLineType()));
        MapCustomTimeLineItem map = (MapCustomTimeLineItem) cards.get(1);
        assertEquals("f-map", map.featureId);
        // The part after "&markers=" must have five "|"-separated pieces.
        assertEquals(5, map.mapUrl.split("&markers=")[1].split("\\|").length);
    }

    /** Like the server: newest first, ten ids from the cursor down, the next page's first id as cursor. */
    private static TimeLineResponse page(List<String> ids, String cursor) {
        TimeLineResponse page = new TimeLineResponse();
        page.items = new ArrayList<>();
        // "0" means no further page, as on the server, and it stays so when fewer than eleven ids
        // remain.
        page.cursor = "0";
        // Walks from the newest id down. Ids above the cursor are skipped, so a page starts at the
        // cursor itself.
        for (int i = ids.size() - 1; i >= 0; i--) {
            if (cursor != null && ids.get(i).compareTo(cursor) > 0) continue;
            // After ten items, the next id becomes the cursor. With 35 ids and no cursor the page
            // holds 35..26 with cursor "25". With cursor "05" the page holds 05..01 with cursor
            // "0".
            if (page.items.size() == 10) {
                page.cursor = ids.get(i);
                break;
            }
            TimeLinePost post = new TimeLinePost();
            post.id = ids.get(i);
            page.items.add(post);
        }
        return page;
    }

    private static List<String> ids(List<TimeLineItem> items) {
        List<String> ids = new ArrayList<>();
        for (TimeLineItem item : items) ids.add(item.getId());
        return ids;
    }
}
