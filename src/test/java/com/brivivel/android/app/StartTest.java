/*
 * Drives the app from a cold start and from an event, checking that the main screen opens with the
 * events list, that the left menu shows its expected entries, and that each feature entry opens a
 * new content fragment. openEveryFeature walks the menu list by position. It skips rows whose item
 * is not a Feature, opens the menu before each click, and checks that the content fragment
 * changed. It returns the names it opened, so the tests can require the expected ones among them.
 */
package com.brivivel.android.app;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.model.features.base.Feature;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.StartApp;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void splashOpensMainWithTheMenu() {
        Activity main = startApp();
        assertTrue(main instanceof MainActivity);
        assertTrue(content(main) instanceof EventsListFragment);
        openLeftMenu(main);
        assertTrue(StartApp.visibleTexts(main.findViewById(R.id.left_menu))
                .containsAll(Arrays.asList("Log in or create an account", "Events", "Enter Event Code", "About", "Help")));
        // containsAll lets the menu hold further features besides the listed ones without failing
        // the test.
        assertTrue(openEveryFeature(main).containsAll(Arrays.asList("Events", "Enter Event Code", "About", "Help")));
    }

    @Test
    public void everyEventMenuEntryOpensItsScreen() {
        assertTrue(openEveryFeature(openEvent("ev-main")).containsAll(Arrays.asList("Timeline", "Attendees",
                "Schedule", "Speakers", "Sponsors", "Exhibitors", "About", "Venue Map", "Exhibit Map", "News",
                "Twitter", "Welcome Page")));
    }

    /** Opens each feature of the left menu in turn; the names of those opened. */
    private static List<String> openEveryFeature(Activity main) {
        ListView menu = (ListView) main.findViewById(R.id.menu_list_view);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            // Rows that are not Feature items are skipped, so the returned list holds feature
            // names only.
            if (!(menu.getItemAtPosition(i) instanceof Feature)) continue;
            Fragment before = content(main);
            openLeftMenu(main);
            clickRow(menu, i);
            // assertNotSame compares identity, so it passes only if a different fragment instance
            // now fills the content area.
            assertNotSame(before, content(main));
            opened.add(((Feature) menu.getItemAtPosition(i)).name);
        }
        return opened;
    }
}
