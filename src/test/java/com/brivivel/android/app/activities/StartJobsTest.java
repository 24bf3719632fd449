/*
 * Drives the app through Robolectric from the splash screen onward: each test builds activities,
 * lets queued work run with settle or await, and then checks dialogs, toasts, started intents, the
 * fragment in the content area and menu rows. Some state lives outside the test instance.
 * PlayServicesShadow.status is a static field that one test changes and must restore. The
 * access-code test expects a correct password to be remembered across later launches. The
 * analytics test reads the events the KeenClient recorded for app id demoapp, in the order they
 * were sent.
 */
package com.brivivel.android.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.AppTest;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.fragments.PoweredByBrivivelFragment;
import com.brivivel.android.app.fragments.settings.AppSettingsFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.fragments.slidingmenu.NotificationCenterFragment;
import com.brivivel.android.app.fragments.slidingmenu.SearchFragment;
import com.brivivel.android.app.model.AppInfo;
import com.brivivel.android.app.model.features.base.Feature;
import com.google.android.gms.common.ConnectionResult;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.PlayServicesShadow;
import io.keen.client.android.KeenClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Play Services dialog, access-code gate, main screen, left menu, search, notification center, analytics. */
public class StartJobsTest extends AppTest {

    @Test
    public void playServicesProblemDialogCancelGoesOnToTheApp() {
        // The status is static, so it must be set before the splash is built to decide what the
        // Play Services check sees; the finally block puts SUCCESS back so later tests in the same
        // run do not get the missing-services dialog.
        PlayServicesShadow.status = ConnectionResult.SERVICE_MISSING;
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            settle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Google Play Services missing", Shadows.shadowOf(dialog).getTitle().toString());
            assertEquals("Install", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            // While the dialog is showing, the splash must not have moved on yet; startup
            // continues only after the dialog is dismissed.
            assertNull(Shadows.shadowOf(splash).peekNextStartedActivity());
            // The negative button skips installing, and the app should still reach MainActivity.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            settle();
            assertTrue(next(splash) instanceof MainActivity);
        } finally {
            PlayServicesShadow.status = ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void accessCodeGateWrongCancelHelpAndTheConfiguredPassword() {
        ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
        // Password protection is switched on in the loaded settings before settle lets the gate
        // dialog appear; the later launches in this test also expect the gate and read its
        // password and email from this same object.
        AppInfo.Settings settings = first.get().mAppMetadataHelper.getAppSettings();
        settings.passwordProtection = true;
        settle();
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        passwordField(gate).setText("sesame");
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password shows the login-failed toast, compared against the app's own string
        // resource.
        assertEquals(first.get().getString(R.string.toast_login_failed_psw), ShadowToast.getTextOfLatestToast());
        // no password is built in: one made from the app id opens nothing
        passwordField(gate).setText("demoappdemo");
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No activity is started, so the test can keep pressing buttons on the same gate dialog.
        assertNull(Shadows.shadowOf(first.get()).peekNextStartedActivity());
        // Cancelling the gate finishes the splash instead of opening the app.
        gate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(first.get().isFinishing());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle();
        // The neutral button is the help choice; the started intent carries the email intent in
        // EXTRA_INTENT, which must be ACTION_SEND to the settings email.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        Intent email = Shadows.shadowOf(splash).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(settings.email, email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle();
        gate = ShadowAlertDialog.getLatestAlertDialog();
        // The password from the settings opens the gate and leads to MainActivity.
        passwordField(gate).setText(settings.password);
        gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(next(splash) instanceof MainActivity);
        // remembered: the next start asks no more
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle();
        assertTrue(next(splash) instanceof MainActivity);
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsAndEachFirstPressToasts() {
        Activity main = startApp();
        // Counting from here ignores toasts shown during startup.
        int toasts = ShadowToast.shownToastCount();
        main.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        // After settle, the second press is treated as a first press again: it toasts and does not
        // finish, which is why the count rises by two.
        settle();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        // A press straight after a toasting press exits.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void leftMenuFeaturesByPriorityHeaderAndAccountEntries() {
        Activity main = startApp();
        ListView menu = (ListView) main.findViewById(R.id.menu_list_view);
        List<String> features = new ArrayList<>();
        // Only Feature rows are kept, so header and account rows in the same list are skipped.
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i) instanceof Feature) features.add(((Feature) menu.getItemAtPosition(i)).name);
        }
        // The list must match exactly, so both the set of features and their order are checked.
        assertEquals(Arrays.asList("Events", "Enter Event Code", "About", "Help"), features);
        login(main);
        openLeftMenu(main);
        // Once logged in, the sign-up prompt no longer appears in the menu.
        assertFalse(texts(main).contains("Log in or create an account"));
        main.findViewById(R.id.account_settings_container).performClick();
        // The fragment swap is not immediate, so the test waits for it before asserting.
        await(() -> content(main) instanceof AppSettingsFragment);
        assertTrue(content(main) instanceof AppSettingsFragment);
        openLeftMenu(main);
        main.findViewById(R.id.powered_by_brivivel_button).performClick();
        settle();
        assertTrue(content(main) instanceof PoweredByBrivivelFragment);

        // Inside an event, the menu header shows a Back to events entry and the user's name and
        // company, which load later, so the test waits for the name first.
        MainActivity event = openEvent("ev-main");
        openLeftMenu(event);
        await(() -> texts(event).contains("Alice Archer"));
        assertTrue(texts(event).containsAll(Arrays.asList("Back to events", "Alice Archer", "Acme Corp")));
        event.findViewById(R.id.avatar_image_view).performClick();
        await(() -> content(event) instanceof EventBadgeSettings);
        assertTrue(content(event) instanceof EventBadgeSettings);
    }

    @Test
    public void searchFindsEveryKindInSectionsAndOpensDetails() {
        MainActivity main = openEvent("ev-main");
        openLeftMenu(main);
        main.findViewById(R.id.search).performClick();
        await(() -> content(main) instanceof SearchFragment);
        assertTrue(content(main) instanceof SearchFragment);
        ((EditText) main.findViewById(R.id.search_src_text)).setText("design");
        await(() -> rows(main) == 8);
        ListView list = (ListView) main.findViewById(R.id.list);
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Section headers are TextView rows and results are model objects, so each row is
            // recorded as the header text or as the item's simple class name.
            found.add(item instanceof TextView ? ((TextView) item).getText().toString() : item.getClass().getSimpleName());
        }
        // Headers and results alternate: a Schedule header and one Session, a second Schedule
        // header with a Track, then Speakers with a Speaker and People with an Attendee, so row 7
        // is the Attendee result.
        assertEquals(Arrays.asList("Schedule", "Session", "Schedule", "Track", "Speakers", "Speaker", "People", "Attendee"), found);
        clickRow(list, 7);
        await(() -> texts(main).contains("Carol Chen"));
        assertTrue(content(main) instanceof AttendeeActivityFragment);
        assertTrue(texts(main).contains("Carol Chen"));
    }

    @Test
    public void notificationCenterListsOpensAndClearsStories() {
        MainActivity main = openEvent("ev-main");
        login(main);
        // The center fills asynchronously, so the wait needs both the fragment and at least three
        // rows.
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_notifications);
        await(() -> content(main) instanceof NotificationCenterFragment && rows(main) >= 3);
        assertTrue(content(main) instanceof NotificationCenterFragment);
        ListView list = (ListView) main.findViewById(R.id.list);
        int stories = list.getCount();
        assertTrue(stories >= 3);
        clickRow(list, 0);
        // Opening a story starts a new activity showing the post, and the list then holds one row
        // fewer.
        assertTrue(content(next(main)) instanceof PostDetailsFragment);
        assertEquals(stories - 1, list.getCount());
        Shadows.shadowOf(main).clickMenuItem(1);
        // The list is expected to empty after the menu click, but not at once, so the test waits
        // for a count of zero.
        await(() -> list.getCount() == 0);
        assertEquals(0, list.getCount());
    }

    @Test
    public void analyticsReachTheKeenClientWithTheirProperties() {
        Activity main = startApp();
        // Events are read per app id; the first two recorded are the install event, carrying
        // platform and build, and the session start.
        List<Map<String, Object>> events = KeenClient.client().getEvents("demoapp");
        assertEquals(Arrays.asList("install", "Android", "2.4.2", "session"),
                Arrays.asList(events.get(0).get("action"), events.get(0).get("platform"), events.get(0).get("build"), events.get(1).get("action")));
        openLeftMenu(main);
        click(main, "About");
        events = KeenClient.client().getEvents("demoapp");
        // After About is tapped, the newest event is a root action naming that feature's id and
        // type.
        Map<String, Object> root = last(events);
        assertEquals(Arrays.asList("root", "f-app-about", "about"), Arrays.asList(root.get("action"), root.get("objectId"), root.get("objectType")));
        openEvent("ev-main");
        // The timeline view event for the opened event is logged some time later, so the test
        // waits until the newest event targets the timeline.
        await(() -> "timeline".equals(last(KeenClient.client().getEvents("demoapp")).get("target")));
        events = KeenClient.client().getEvents("demoapp");
        Map<String, Object> view = last(events);
        assertEquals(Arrays.asList("view", "timeline", "ev-main"), Arrays.asList(view.get("action"), view.get("target"), view.get("event")));
    }

    /**
     * Throws on an empty list; it is only called after events have been recorded.
     */
    private static Map<String, Object> last(List<Map<String, Object>> events) {
        return events.get(events.size() - 1);
    }

    /**
     * Finds the password field by walking the dialog's view tree from its decor view and taking
     * the first EditText.
     */
    private static EditText passwordField(AlertDialog dialog) {
        return (EditText) firstEditText(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first in child order: returns the view itself when it is an EditText, and null when a
     * leaf or an empty group holds none; the ViewGroup check in the loop condition keeps non-group
     * views out of the loop.
     */
    private static View firstEditText(View view) {
        if (view instanceof EditText) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
