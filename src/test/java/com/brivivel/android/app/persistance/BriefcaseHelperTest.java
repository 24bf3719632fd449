/*
 * Checks that briefcase entries written with saveLocal are read back by isBookmarked and
 * isInMySchedule. The helper is built directly rather than injected, so its preferences and mapper
 * fields must be filled before the first save.
 */
package com.brivivel.android.app.persistance;

import com.brivivel.android.app.BrivivelAppModule;
import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BriefcaseHelperTest {

    @Test
    public void savedBookmarksAndScheduleAreReadBack() {
        BriefcaseHelper briefcases = new BriefcaseHelper();
        // Preferences named app from the Robolectric application hold the stored entries.
        briefcases.mSharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("app", 0);
        // The mapper comes from the app module, so entries are written and read with the app's own
        // mapper configuration.
        briefcases.mMapper = new BrivivelAppModule(BrivivelApplication.getApp(RuntimeEnvironment.getApplication()), "demoapp")
                .provideObjectMapper();
        Speaker speaker = new Speaker();
        speaker.id = "sp1";
        Session session = new Session();
        session.id = "s1";

        // Both entries belong to event e1; their ids sp1 and s1 match the speaker and session, so
        // the lookups can find them.
        briefcases.saveLocal(new FollowBriefcase("e1", "sp1", FollowBriefcase.FollowType.speaker, true));
        briefcases.saveLocal(new ScheduleBriefcase("e1", "s1", 15, true));
        assertTrue(briefcases.isBookmarked(speaker));
        assertTrue(briefcases.isInMySchedule(session));

        // the same bookmark saved again replaces the first one; unbookmarking stores it hidden
        briefcases.saveLocal(new FollowBriefcase("e1", "sp1", FollowBriefcase.FollowType.speaker, false));
        // Three saves leave two entries: the second follow for sp1 replaced the first, and the
        // schedule entry stays.
        assertEquals(2, briefcases.loadFromStorage().size());
        assertFalse(briefcases.isBookmarked(speaker));
        assertTrue(briefcases.isInMySchedule(session));
    }
}
