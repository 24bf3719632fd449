/*
 * Robolectric tests that drive the app's event screens against the server in `server`: the events
 * list, the event card, check-in by password, badge or ticket, event codes, barcode scans and the
 * left menu's checked-in events. Each test starts the app through the inherited helpers, acts
 * through views and dialogs, and settles the main looper. It then checks both the screen and the
 * backend records (attendees, tickets, hub config) that the actions change. The splash test edits
 * the hub config and ticket list and puts them back in a finally block so later tests see the
 * seed. The private helpers at the end find rows by event name, read the saved ticket from
 * preferences and turn a failing Observable into its message.
 */
package com.brivivel.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.EventCardFragment;
import com.brivivel.android.app.fragments.EventCodeFragment;
import com.brivivel.android.app.fragments.EventPasswordFragment;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.eventbrite.BarcodeScannerFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.fragments.profile.SignupFragment;
import com.brivivel.android.app.providers.ReactiveDataFacade.EventCardTuple;
import com.brivivel.android.app.providers.SocialProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.StartApp;
import rx.Observable;
import stubserver.Backend;
import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EventJobsTest extends AppTest {

    /** Test classes of another Robolectric sandbox run their own server and point the app at it. */
    @Before
    public void pointAppAtThisServer() {
        // Runs before every test of this class, so each starts with the app talking to this
        // class's server.
        ReplacementServer.pointAppAt(server);
    }

    /**
     * Anonymous run: the list starts with a date header row, then event rows, and names are read
     * only from EventCardTuple rows.
     */
    @Test
    public void eventsListShowsSectionsBannerSearchAndOpensACard() {
        Activity main = startApp();
        assertTrue(content(main) instanceof EventsListFragment);
        assertTrue(main.findViewById(R.id.banner).isShown());
        ListView list = (ListView) main.findViewById(R.id.list);
        // The header is today's date showing month and year but no day (FORMAT_NO_MONTH_DAY), so
        // the expected text is computed the same way rather than fixed.
        assertEquals(DateUtils.formatDateTime(main, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR), texts(main).get(0));
        assertFalse(list.getItemAtPosition(0) instanceof EventCardTuple);
        List<String> listed = listed(main);
        assertEquals("Demo Conference 2026", listed.get(0));
        assertTrue(listed.contains("Winter Expo"));
        // Neither event is listed for a user who has not logged in; the next test shows Partner
        // Summit appearing once attended.
        assertFalse(listed.contains("Partner Summit") || listed.contains("Demo Conference 2025"));

        // Winter Expo has no about text: searching passes over it
        search(main, "maker");
        // Only one event matches "maker", so the list shrinks to that single name.
        assertEquals(Arrays.asList("Hands-on Workshop Day"), listed(main));
        search(main, "expo");
        assertEquals(Arrays.asList("Winter Expo"), listed(main));
        // An empty query brings back the full list in its first order, since equals compares the
        // two lists item by item.
        search(main, "");
        assertEquals(listed, listed(main));

        // Opening a card by its visible name switches the content to EventCardFragment, showing
        // venue, address and the check-in button.
        click(main, "Demo Conference 2026");
        assertTrue(content(main) instanceof EventCardFragment);
        assertTrue(texts(main).containsAll(Arrays.asList("Harbour Hall", "1 Quay Street, Springfield", "Check In")));
    }

    /**
     * Hidden events stay out of the list until the logged-in user has an attendance, and only a
     * pull-to-refresh makes the list see a check-in made elsewhere.
     */
    @Test
    public void hiddenEventsAreListedOnlyOnceAttendedAndAPullRefreshes() throws Exception {
        Activity main = startApp();
        loginAs(main, "erin@example.com", "erin-secret");
        openLeftMenu(main);
        click(main, "Events");
        assertFalse(listed(main).contains("Partner Summit"));

        // Erin checks in to the hidden event elsewhere; the list learns it on a pull
        SharedServer.provide(SocialProvider.class, "ev-hidden").checkin("ev-hidden", "b-erin").toBlocking().first();
        // Counts the hub's not-modified answers before the pull; the last assertion expects
        // exactly one more, so a pull refetches the config once and the server reports it
        // unchanged.
        int configFetches = server.hub.notModified;
        pullToRefresh(main.findViewById(R.id.swipe_layout));
        // The refresh must have finished before the list is read, or the indicator would still be
        // on.
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipe_layout)).isRefreshing());
        assertTrue(listed(main).contains("Partner Summit"));
        // Checking in to one hidden event must not bring in the other unlisted event.
        assertFalse(listed(main).contains("Demo Conference 2025"));
        assertEquals(configFetches + 1, server.hub.notModified);
    }

    /**
     * Board Retreat's check-in asks for the event password; a wrong one shows an error dialog and
     * leaves the user on the password screen.
     */
    @Test
    public void eventCardChecksInWithPasswordAndBadgeThenOpensTheEvent() {
        Activity main = startApp();
        loginAs(main, "erin@example.com", "erin-secret");
        openCard(main, "Board Retreat");
        assertTrue(texts(main).containsAll(Arrays.asList("Lake Lodge", "2 Lake Road, Springfield", "Check-in asks for the event password.")));
        click(main, "Check In");
        assertTrue(content(main) instanceof EventPasswordFragment);
        ((EditText) main.findViewById(R.id.access_code)).setText("board-2025");
        main.findViewById(R.id.submit).performClick();
        settle();
        assertTrue(dialogTexts().contains("The password you entered is invalid, please try again."));
        assertTrue(content(main) instanceof EventPasswordFragment);
        ((EditText) main.findViewById(R.id.access_code)).setText("board-2026");
        main.findViewById(R.id.submit).performClick();
        settle();
        assertTrue(content(main) instanceof BadgesListFragment);

        // Picking the first badge checks in and starts the event, after which the backend attendee
        // record for p-erin is marked checked in.
        clickRow((ListView) main.findViewById(R.id.list), 0);
        assertOpensEvent(main, "ev-protected");
        assertTrue(attendee("p-erin", "ev-protected").checkedIn);
    }

    /**
     * Check-in is offered only inside the event's date window. Before it there is a countdown and
     * an "opens" dialog, after it a closed notice. Inside it, an anonymous user is asked to sign
     * up or log in.
     */
    @Test
    public void checkInFollowsItsDateWindowAndAsksToLogIn() {
        Activity main = startApp();
        openCard(main, "Winter Expo");
        assertTrue(texts(main).stream().anyMatch(t -> t.startsWith("Check in starts in ")));
        main.findViewById(R.id.check_in_button).performClick();
        assertTrue(dialogTexts().stream().anyMatch(t -> t.startsWith("This event opens for check in\non ")));

        ((BaseAppActivity) main).switchContent(EventCardFragment.newInstance("ev-archived"));
        settle();
        assertTrue(texts(main).contains("Check in is now closed"));
        main.findViewById(R.id.check_in_button).performClick();
        assertTrue(dialogTexts().contains("This event is now closed and\nno longer accepting check ins."));

        openCard(main, "Demo Conference 2026");
        click(main, "Check In");
        assertTrue(dialogTexts().contains("Create a Profile or Login"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(content(main) instanceof SignupFragment);
    }

    /**
     * A code that matches no event shows "Nothing found"; the matching code opens the card of
     * Partner Summit, which the anonymous list leaves out.
     */
    @Test
    public void eventCodeFindsItsEventElseNothing() {
        Activity main = startApp();
        openLeftMenu(main);
        click(main, "Enter Event Code");
        assertTrue(content(main) instanceof EventCodeFragment);
        EditText code = (EditText) main.findViewById(R.id.enter_code);
        code.setText("PARTNER43");
        main.findViewById(R.id.find_event).performClick();
        settle();
        assertTrue(dialogTexts().contains("Nothing found"));
        code.setText("PARTNER42");
        main.findViewById(R.id.find_event).performClick();
        settle();
        assertTrue(content(main) instanceof EventCardFragment);
        assertTrue(texts(main).containsAll(Arrays.asList("Partner Summit", "Tower Suite")));
    }

    /**
     * Ticket login needs an order number that matches the email. ORD-1002 with Alice's email is
     * refused; ORD-1001 is accepted and its ticket is stored in preferences.
     */
    @Test
    public void ticketLoginByOrderSavesTheTicketAndOpensTheBadgePick() {
        Activity main = startApp();
        loginAs(main, "alice@example.com", "alice-secret");
        openCard(main, "Hands-on Workshop Day");
        click(main, "Buy tickets");
        // Buy tickets starts an outside view of the event's ticket page instead of switching
        // fragments.
        assertEquals("https://www.eventbrite.com/e/eb-7001", Shadows.shadowOf(main).getNextStartedActivity().getDataString());
        click(main, "Check In");
        assertTrue(content(main) instanceof EventbriteLoginFragment);
        ((EditText) main.findViewById(R.id.email_edit_text)).setText("alice@example.com");
        ((EditText) main.findViewById(R.id.order_id_edit_text)).setText("ORD-1002");
        main.findViewById(R.id.login_button).performClick();
        settle();
        assertTrue(dialogTexts().contains("not found"));
        ((EditText) main.findViewById(R.id.order_id_edit_text)).setText("ORD-1001");
        main.findViewById(R.id.login_button).performClick();
        settle();
        assertTrue(content(main) instanceof BadgesListFragment);
        // The badge list shows the ticket holder's names.
        assertTrue(texts(main).containsAll(Arrays.asList("Alice Archer", "Alice A.")));
        assertTrue(savedTicket().contains("\"barcode\":\"BC-1001\""));
    }

    /**
     * Single-event app whose config demands a ticket login. The splash must wait for the config,
     * then open ModalEventActivity on the ticket login, which hands over to MainActivity after a
     * valid order.
     */
    @Test
    public void splashOpensTheTicketLoginWhenTheConfigRequiresIt() {
        // a single-event app (event "s_demoapp") whose config asks for a ticket login; its ticket
        ObjectNode config = (ObjectNode) server.hub.app.get("data");
        Backend.Ticket ticket = new Backend.Ticket();
        ticket.event = "s_demoapp";
        ticket.order = "ORD-2001";
        ticket.email = "alice@example.com";
        ticket.barcode = "BC-2001";
        server.backend.tickets.add(ticket);
        // The previous "single" and "ticketing" nodes are saved for the finally block.
        JsonNode single = config.get("single"), ticketing = config.get("ticketing");
        config.put("single", true);
        config.putObject("ticketing").put("eventId", "eb-7001").put("settingsRequireLogin", true);
        try {
            SplashActivity splash;
            // While this thread holds the hub's lock the config reply is held back; the assertion
            // inside checks that the splash starts nothing after 3 seconds of looper time.
            synchronized (server.hub) {
                // the config answers only after the splash's two seconds: the splash waits for it
                splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
                ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
                assertNull(Shadows.shadowOf(splash).peekNextStartedActivity());
            }
            // Leaving the lock lets the config reply through, and settling lets the splash act on
            // it.
            settle();
            Activity modal = next(splash);
            assertTrue(modal instanceof ModalEventActivity);
            assertTrue(content(modal) instanceof EventbriteLoginFragment);
            ((EditText) modal.findViewById(R.id.email_edit_text)).setText("alice@example.com");
            ((EditText) modal.findViewById(R.id.order_id_edit_text)).setText("ORD-2001");
            modal.findViewById(R.id.login_button).performClick();
            settle();
            // A successful login starts MainActivity and finishes the modal, and the ticket saved
            // to preferences carries the order number.
            Intent main = Shadows.shadowOf(modal).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertTrue(modal.isFinishing());
            assertTrue(savedTicket().contains("\"orderId\":\"ORD-2001\""));
        } finally {
            config.set("single", single);
            config.set("ticketing", ticketing);
            server.backend.tickets.remove(ticket);
        }
    }

    /**
     * The package manager is made to report a camera before the app starts. An unknown barcode
     * shows "Ticket not found" and keeps the scanner, so the same fragment receives the second,
     * known code.
     */
    @Test
    public void scannedBarcodeIsVerifiedAndHandedBack() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Activity main = startApp();
        loginAs(main, "alice@example.com", "alice-secret");
        openCard(main, "Hands-on Workshop Day");
        click(main, "Check In");
        click(main, "Scan ticket");
        BarcodeScannerFragment scanner = (BarcodeScannerFragment) content(main);
        // The scanner screen hides the action bar; the bar shows again once the badge list
        // replaces the scanner.
        assertFalse(((ActionBarActivity) main).getSupportActionBar().isShowing());

        // Results are passed straight to handleResult, with only the text and format set.
        scanner.handleResult(new Result("BC-1009", null, null, BarcodeFormat.QR_CODE));
        settle();
        assertTrue(dialogTexts().contains("Ticket not found"));
        assertTrue(content(main) instanceof BarcodeScannerFragment);
        scanner.handleResult(new Result("BC-1001", null, null, BarcodeFormat.QR_CODE));
        settle();
        assertTrue(content(main) instanceof BadgesListFragment);
        assertTrue(((ActionBarActivity) main).getSupportActionBar().isShowing());
        assertTrue(savedTicket().contains("\"orderId\":\"ORD-1001\""));
    }

    /**
     * Ticket check-in with Erin's order ORD-1004: picking the first badge opens ev-ticket, records
     * b-erin as the attendee's badge and marks the ticket used by p-erin.
     */
    @Test
    public void ticketCheckInChecksInWithTheBadgeAndOpensTheEvent() {
        Activity main = startApp();
        loginAs(main, "erin@example.com", "erin-secret");
        openCard(main, "Hands-on Workshop Day");
        click(main, "Check In");
        ((EditText) main.findViewById(R.id.email_edit_text)).setText("erin@example.com");
        ((EditText) main.findViewById(R.id.order_id_edit_text)).setText("ORD-1004");
        main.findViewById(R.id.login_button).performClick();
        settle();
        clickRow((ListView) main.findViewById(R.id.list), 0);
        assertOpensEvent(main, "ev-ticket");
        assertEquals("b-erin", attendee("p-erin", "ev-ticket").badge);
        // Checks every ticket with that order; if no ticket had it, the loop would assert nothing.
        for (Backend.Ticket t : server.backend.tickets) if (t.order.equals("ORD-1004")) assertEquals("p-erin", t.usedBy);
    }

    /**
     * Calls the provider directly to read the exact error texts.
     */
    @Test
    public void ticketCheckInExplainsUsedAndUnknownTickets() {
        SocialProvider social = SharedServer.provide(SocialProvider.class, "ev-ticket");
        // No user has logged in yet, so the check-in fails with the generic retry text.
        assertEquals("Could not proceed at that moment.\nPlease retry later",
                error(social.eventbriteCheckin("b-alice", "alice@example.com", "ORD-1001", "BC-1001", "ev-ticket")));
        social.login("alice@example.com", "alice-secret").toBlocking().first();
        assertEquals("Ticket already used.\nPlease contact event organiser",
                error(social.eventbriteCheckin("b-alice", "bob@example.com", "ORD-1002", "BC-1002", "ev-ticket")));
        assertEquals("Ticket not found", error(social.eventbriteCheckin("b-alice", "alice@example.com", "ORD-1009", "BC-1009", "ev-ticket")));
        assertEquals("used", error(social.eventbriteVerifyBarcode("BC-1002", "ev-ticket")));
    }

    /**
     * The left menu lists events the user has checked in to. A row opens MainActivity for that
     * event id, and its check-out link, after confirmation, removes both the row and the backend
     * attendance.
     */
    @Test
    public void checkedInEventsInTheLeftMenuOpenAndCheckOut() {
        Activity main = startApp();
        loginAs(main, "erin@example.com", "erin-secret");
        openLeftMenu(main);
        ListView menu = (ListView) main.findViewById(R.id.menu_list_view);
        clickRow(menu, menuRow(menu, "Winter Expo"));
        assertEquals("ev-future", Shadows.shadowOf(main).getNextStartedActivity().getStringExtra(BaseAppActivity.PARAM_EVENT_ID));

        // A fresh row view is built from the adapter for Winter Expo's position, and its check-out
        // view is clicked.
        menu.getAdapter().getView(menuRow(menu, "Winter Expo"), null, menu).findViewById(R.id.checkout_text_view).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogTexts().contains("Are you sure you want to check-out of Winter Expo?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // After check-out the event has no row, so menuRow returns -1.
        assertEquals(-1, menuRow(menu, "Winter Expo"));
        assertFalse(attendee("p-erin", "ev-future").checkedIn);
    }

    /**
     * Names of the rows that hold EventCardTuple items, in list order; header rows and other items
     * are skipped, and the result is empty if the list has no events.
     */
    private static List<String> listed(Activity main) {
        ListView list = (ListView) main.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof EventCardTuple) names.add(((EventCardTuple) list.getItemAtPosition(i)).second.name);
        }
        return names;
    }

    /** The events list from the left menu, then the card of the event named. */
    private static void openCard(Activity main, String name) {
        openLeftMenu(main);
        click(main, "Events");
        clickRow((ListView) main.findViewById(R.id.list), menuRow((ListView) main.findViewById(R.id.list), name));
    }

    /**
     * Index of the first EventCardTuple row whose event name equals eventName, or -1; it serves
     * the events list as well as the left menu.
     */
    private static int menuRow(ListView list, String eventName) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof EventCardTuple && ((EventCardTuple) item).second.name.equals(eventName)) return i;
        }
        return -1;
    }

    /**
     * Expands the search action view and sets the query with submit false, so the list filters on
     * the text change alone; settling lets the filtered list appear.
     */
    private static void search(Activity main, String query) {
        MenuItem item = Shadows.shadowOf(main).getOptionsMenu().findItem(R.id.action_search);
        MenuItemCompat.expandActionView(item);
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, false);
        settle();
    }

    /**
     * Visible texts of the latest dialog shown; it throws a NullPointerException if no dialog has
     * appeared yet.
     */
    private static List<String> dialogTexts() {
        return StartApp.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Settles first so the activity start is recorded; getNextStartedActivity consumes the intent,
     * so a second call sees a later start.
     */
    private static void assertOpensEvent(Activity main, String eventId) {
        settle();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull("the event did not open", intent);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(eventId, intent.getStringExtra(BaseAppActivity.PARAM_EVENT_ID));
    }

    /**
     * First backend attendee matching both the profile and event ids; an AssertionError names the
     * pair when none exists.
     */
    private Backend.Attendee attendee(String profile, String event) {
        for (Backend.Attendee a : server.backend.attendees.values()) {
            if (a.profile.equals(profile) && a.event.equals(event)) return a;
        }
        throw new AssertionError("no attendee " + profile + " in " + event);
    }

    /**
     * JSON of the ticket the app stored under "eventbrite_attendee" in the private "app_demoapp"
     * preferences, or an empty string if none is stored.
     */
    private static String savedTicket() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_demoapp", 0).getString("eventbrite_attendee", "");
    }

    /**
     * Blocks on the call and returns the message of the RuntimeException it fails with; an empty
     * observable also throws from first(), so its message is returned too. An AssertionError,
     * which is an Error and not caught here, reports a call that emitted.
     */
    private static String error(Observable<?> call) {
        try {
            call.toBlocking().first();
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        throw new AssertionError("the call did not fail");
    }
}
