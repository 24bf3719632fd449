/*
 * Runs the app's providers against one replacement server that all tests share, under Robolectric.
 * Each test gets its providers from SharedServer for an event id (null for none), turns each
 * Observable into a value by blocking on its first item, and checks the server's answers. Failures
 * are read back as the server's error message through the exception's cause chain. Users, devices
 * and counters on the server persist between tests, so a test compares counters with a baseline it
 * reads first.
 */
package com.brivivel.android.app.providers;

import com.brivivel.android.app.BrivivelAppModule;
import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.SharedServer;
import com.brivivel.android.app.model.AppInfo;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.LoginResponse;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.model.timeline.TimeLineResponse;
import com.brivivel.android.app.rpc.JsonRpcException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import rx.Observable;
import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's providers against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ReplacementServerTest {

    /**
     * This is the same server instance in every test, so counts on it include earlier tests'
     * calls.
     */
    private final ReplacementServer server = SharedServer.get();

    private static <T> T first(Observable<T> call) {
        // Blocks until the first item arrives. If the Observable fails, the failure comes out as a
        // RuntimeException, and error() depends on that.
        return call.toBlocking().first();
    }

    /** The server's message for a failed call (or the app's own message when there is none). */
    private static String error(Observable<?> call) {
        try {
            first(call);
        } catch (RuntimeException e) {
            // The JsonRpcException can sit below a wrapping exception, so every cause is checked,
            // from the outermost down.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof JsonRpcException) return ((JsonRpcException) t).mRpcError.message;
            }
            return e.getMessage();
        }
        // Reached only when first() returned normally, so a call that unexpectedly succeeds fails
        // the test.
        throw new AssertionError("the call did not fail");
    }

    private static SocialProvider loggedIn(String eventId, String email, String password) {
        // The same provider instance that logged in is returned, so the caller's later calls go
        // out under that login.
        SocialProvider social = SharedServer.provide(SocialProvider.class, eventId);
        first(social.login(email, password));
        return social;
    }

    @Test
    public void bundledConfigIsAppInfoAndAppConfig() throws Exception {
        // The app's own module builds the mapper, so the bundled asset is read with the app's
        // Jackson settings.
        ObjectMapper mapper = new BrivivelAppModule(BrivivelApplication.getApp(RuntimeEnvironment.getApplication()), "demoapp")
                .provideObjectMapper();
        assertEquals("Demo Event Guide", mapper.readValue(RuntimeEnvironment.getApplication().getAssets().open("config.json"), AppInfo.class).name);
        // Each readValue consumes its stream, so the asset is opened again for the second type.
        AppStageConfig config = mapper.readValue(RuntimeEnvironment.getApplication().getAssets().open("config.json"), AppStageConfig.class);
        assertEquals(0, config.version);
        assertEquals("demoapp", config.data.id);
    }

    @Test
    public void configIsFetchedThenNotModified() {
        HoustonProvider houston = SharedServer.provide(HoustonProvider.class, null);
        // A baseline rather than zero, because the counter is shared with other tests.
        int notModified = server.hub.notModified;
        assertEquals(3, first(houston.pullAndCache()).version);
        // The first pull on a fresh provider must not be answered as not modified.
        assertEquals(notModified, server.hub.notModified);
        // The second pull is answered as not modified (the counter rises by one), yet it still
        // yields version 3, so the result comes from the cached config.
        assertEquals(3, first(houston.pullAndCache()).version);
        assertEquals(notModified + 1, server.hub.notModified);
    }

    @Test
    public void deviceIsRegisteredBeforeTheFirstCall() {
        assertEquals(6, first(SharedServer.provide(SocialProvider.class, null).eventList()).items.size());
        // The device id is read from the "app_demoapp" preferences after the first call, which
        // shows that the id was stored by then.
        String deviceId = RuntimeEnvironment.getApplication().getSharedPreferences("app_demoapp", 0)
                .getString(SocialProvider.DEVICE_ID, null);
        assertTrue(server.backend.devices.containsKey(deviceId));
    }

    @Test
    public void signupThenLoginAndWrongPassword() {
        SocialProvider social = SharedServer.provide(SocialProvider.class, null);
        assertEquals(LoginResponse.Action.register, first(social.register("new@example.com", "secret1")).action);
        assertEquals(LoginResponse.Action.login, first(social.login("new@example.com", "secret1")).action);
        // The server's own error strings are compared, not the app's messages.
        assertEquals("wrong_email_pass", error(social.login("new@example.com", "wrong")));
        assertEquals("Email is already used", error(social.register("new@example.com", "secret1")));
    }

    @Test
    public void postIsInTheTimelineWhosePagesEndWithZero() {
        SocialProvider social = loggedIn("ev-main", "alice@example.com", "alice-secret");
        String[] idRev = first(social.timelineCreatePost("Hello from the test"));
        TimeLineResponse page = first(social.timelineFetch(null));
        // The new post must be at the top of the first page.
        assertEquals(idRev[0], page.items.get(0).id);
        assertEquals("Hello from the test", ((TimeLinePost) page.items.get(0)).entry.attrs.text);

        List<String> ids = new ArrayList<>();
        // Follows cursors until "0", the last-page marker. Because of the pages < 5 check, at most
        // five pages are read, so a server that never sends "0" fails the test instead of looping.
        for (int pages = 1; ; pages++) {
            for (AbstractTimeLineContentItem item : page.items) ids.add(item.id);
            if ("0".equals(page.cursor)) break;
            assertTrue(pages < 5);
            page = first(social.timelineFetch(page.cursor));
        }
        // The TreeSet sorts the ids as strings and drops repeats. Equality with the collected list
        // therefore means the pages came strictly newest first, with no id repeated across pages.
        List<String> newestFirst = new ArrayList<>(new TreeSet<>(ids).descendingSet());
        assertEquals(newestFirst, ids);
        assertTrue(ids.size() > 10);
    }

    @Test
    public void attendeesComeIncrementallyByRev() {
        SocialProvider social = loggedIn("ev-main", "carol@example.com", "carol-secret");
        List<Attendee> all = first(social.attendeeAll(null)).items;
        // Revs are compared as strings, and the greatest one is the newest.
        String lastRev = Collections.max(all, (a, b) -> a.rev.compareTo(b.rev)).rev;
        // Asking from the newest rev gives only strictly newer attendees, so the result is empty.
        assertTrue(first(social.attendeeAll(lastRev)).items.isEmpty());

        first(social.checkin("ev-main", "b-carol"));
        // Checking in with "b-carol" makes attendee "a-carol" the only one newer than lastRev.
        List<Attendee> newer = first(social.attendeeAll(lastRev)).items;
        assertEquals(1, newer.size());
        assertEquals("a-carol", newer.get(0).id);
    }

    @Test
    public void ticketsAreVerifiedAndUsedOnce() {
        SocialProvider social = loggedIn("ev-ticket", "carol@example.com", "carol-secret");
        assertEquals("Carol Chen", first(social.eventbriteVerifyOrder("carol@example.com", "ORD-1003", "ev-ticket")).name);
        // On the ticketed event, barcode BC-1002 is reported as used, and a plain checkin without
        // a ticket is refused.
        assertEquals("used", error(social.eventbriteVerifyBarcode("BC-1002", "ev-ticket")));
        assertEquals("Ticket required", error(social.checkin("ev-ticket", "b-carol")));

        first(social.eventbriteCheckin("b-carol", "carol@example.com", "ORD-1003", "BC-1003", "ev-ticket"));
        // A ticket can be used for checkin only once. The repeat is refused, and unknown order
        // details give "Ticket not found".
        assertEquals("Ticket already used", error(social.eventbriteCheckin("b-carol", "carol@example.com", "ORD-1003", "BC-1003", "ev-ticket")));
        assertEquals("Ticket not found", error(social.eventbriteCheckin("b-carol", "x@example.com", "ORD-0", "BC-0", "ev-ticket")));
    }
}
