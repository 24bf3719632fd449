/*
 * Drives the app's people screens end to end under Robolectric against a stub backend reached
 * through server.backend. It covers attendee lists and follows, an attendee's activity page with
 * its story, chat and Twitter actions, conversations, chat sending, push and reminder
 * notifications, and bookmark syncing. Most tests open event "ev-main", sometimes log in, navigate
 * by clicking views or menu items, wait for expected text, and then assert on the shown fragment,
 * the list rows, the local briefcases or the backend records. Tests that change shared backend
 * collections undo those changes, most of them in finally blocks, so later tests see the fixture
 * data again.
 */
package com.brivivel.android.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.AttendeeFragment;
import com.brivivel.android.app.fragments.ChatFragment;
import com.brivivel.android.app.fragments.ConverstationsFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.fragments.bookmarks.BookmarksFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.gcm.GcmIntentService;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.briefcase.ChatReadBriefcase;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.receivers.ReminderReceiver;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import io.keen.client.android.KeenClient;
import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Attendees, profiles, conversations, chat, push, bookmarks. */
public class PeopleJobsTest extends AppTest {

    /**
     * Reaches the attendee list from the left menu, then checks that a long press on a row stores
     * a follow and a plain click opens that attendee's activity page.
     */
    @Test
    public void attendeesListFollowAndOpen() {
        MainActivity main = openEvent("ev-main");
        openLeftMenu(main);
        click(main, "Attendees");
        await(() -> texts(main).contains("Bob Brennan"));
        assertTrue(content(main) instanceof AttendeeFragment);
        List<String> shown = texts(main);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Alice Archer", "Bob Brennan", "Carol Chen")));
        // This fixture attendee must be left out, so the list cannot simply show every attendee
        // the backend holds.
        assertFalse(shown.contains("Dan Drake"));

        // A long press is the follow gesture here. Exactly one FollowBriefcase for target "a-bob"
        // must appear, and it must not be hidden, which the sync test below treats as an active
        // follow.
        row(main, "Bob Brennan").performLongClick();
        // The follow is stored after the gesture returns, so the test waits for the briefcase
        // before counting it.
        await(() -> !main.getBriefcaseHelper().getBriefcasesByType(FollowBriefcase.class).isEmpty());
        List<FollowBriefcase> follows = main.getBriefcaseHelper().getBriefcasesByType(FollowBriefcase.class);
        assertEquals(1, follows.size());
        assertEquals("a-bob", follows.get(0).attrs.targetId);
        assertFalse(follows.get(0).isBriefcaseHidden());

        // A plain click on the same row opens the page, which must show the attendee's name,
        // company and story text.
        row(main, "Bob Brennan").performClick();
        await(() -> texts(main).contains("Dinner plans anyone?"));
        assertTrue(content(main) instanceof AttendeeActivityFragment);
        assertTrue(texts(main).toString(), texts(main).containsAll(Arrays.asList("Bob Brennan", "Globex", "Dinner plans anyone?")));
    }

    /**
     * Logs in, opens a-bob's activity page and drives each of its actions in turn, pressing back
     * between steps so the page is on top again before the next button is looked up.
     */
    @Test
    public void attendeeActivityStoryMessageTwitterAndOwnSettings() {
        MainActivity main = openEvent("ev-main");
        login(main);
        main.switchContent(AttendeeActivityFragment.newInstance("a-bob"));
        await(() -> texts(main).contains("Follow") && texts(main).contains("Dinner plans anyone?"));
        // Only rows whose item is an AbstractStory open post details, so the loop clicks the first
        // such row and stops.
        ListView list = (ListView) main.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof AbstractStory) {
                clickRow(list, i);
                break;
            }
        }
        assertTrue(content(main) instanceof PostDetailsFragment);
        main.onBackPressed();
        settle();

        // The send-message button must lead to the chat with a-bob, which shows the fixture reply.
        main.findViewById(R.id.send_message_button).performClick();
        await(() -> texts(main).contains("Great, see you there."));
        assertTrue(content(main) instanceof ChatFragment);
        assertTrue(texts(main).contains("Great, see you there."));
        main.onBackPressed();
        settle();

        // Both properties are set before the Twitter button is used and cleared in finally, so no
        // other test sees them.
        System.setProperty("social.person.twitter.id", "tw-9001");
        System.setProperty("social.person.twitter.name", "Alice Archer");
        // The SocialNetworkManager fragment is found by its tag. The friends list on its Twitter
        // network is what the asserts below read and what finally cleans up.
        SocialNetwork twitter = ((SocialNetworkManager) main.getSupportFragmentManager()
                .findFragmentByTag(SocialManagerUtils.SN_MANAGER_TAG)).getTwitterSocialNetwork();
        try {
            View button = main.findViewById(R.id.twitter_button);
            assertTrue(texts(main).contains("Follow"));
            button.performClick();
            settle();
            // The first click opens a choice dialog. Item 1 followed by the positive button must
            // turn the label from "Follow" to "Following" and add "tw-1002" to the friends list.
            Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            settle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> texts(main).contains("Following"));
            assertTrue(twitter.friends.contains("tw-1002"));
            assertTrue(texts(main).contains("Following"));

            button.performClick();
            settle();
            // A second click reopens the dialog. Item 0 must start an activity for the attendee's
            // Twitter profile URL, read from the next started intent.
            Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            assertEquals("https://twitter.com/bobbrennan", Shadows.shadowOf(main).getNextStartedActivity().getDataString());
        } finally {
            System.clearProperty("social.person.twitter.id");
            System.clearProperty("social.person.twitter.name");
            twitter.friends.remove("tw-1002");
            twitter.logout();
            server.backend.profiles.get("p-alice").social.remove("twitter");
            server.backend.profiles.get("p-alice").settings.remove("twitter_metadata");
        }

        // The profile container in the left menu opens the logged-in user's profile, and its menu
        // item 1 must lead to EventBadgeSettings.
        openLeftMenu(main);
        main.findViewById(R.id.profile_container).performClick();
        settle();
        assertTrue(texts(main).contains("Alice Archer"));
        Shadows.shadowOf(main).clickMenuItem(1);
        await(() -> content(main) instanceof EventBadgeSettings);
        assertTrue(content(main) instanceof EventBadgeSettings);
    }

    /**
     * The conversation list must hold one row per other person, two in the fixture, each showing
     * the latest message and an unread mark until that chat is opened.
     */
    @Test
    public void conversationsLatestPerPersonWithUnreadMarks() {
        MainActivity main = openEvent("ev-main");
        login(main);
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_conversations);
        await(() -> texts(main).contains("Carol Chen"));
        assertEquals(2, ((ListView) main.findViewById(R.id.list)).getCount());
        assertTrue(texts(main).toString(), texts(main).containsAll(Arrays.asList("Bob Brennan", "Carol Chen", "Loved your question at the keynote.")));
        // The expected preview comes from the backend. The loop overwrites latest on each match,
        // so it ends on the last message in list order that b-bob sent or received. With three
        // such messages, the third one wins.
        Backend.Message latest = null;
        for (Backend.Message m : server.backend.messages) if (m.from.equals("b-bob") || m.to.equals("b-bob")) latest = m;
        assertEquals(latest.text, ((TextView) row(main, "Bob Brennan").findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, row(main, "Bob Brennan").findViewById(R.id.new_messages).getVisibility());

        // Opening the chat and going back must clear the mark only on that row, while the other
        // conversation keeps its mark.
        click(main, "Bob Brennan");
        await(() -> content(main) instanceof ChatFragment);
        main.onBackPressed();
        await(() -> texts(main).contains("Carol Chen"));
        assertEquals(View.GONE, row(main, "Bob Brennan").findViewById(R.id.new_messages).getVisibility());
        assertEquals(View.VISIBLE, row(main, "Carol Chen").findViewById(R.id.new_messages).getVisibility());
    }

    /**
     * Opens the chat from the conversation list, sends a message, checks the read marker and the
     * analytics event, then clears the chat.
     */
    @Test
    public void chatFetchSendReadMarkAndClear() {
        MainActivity main = openEvent("ev-main");
        login(main);
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_conversations);
        await(() -> texts(main).contains("Bob Brennan"));
        click(main, "Bob Brennan");
        await(() -> texts(main).contains("Great, see you there."));
        assertTrue(texts(main).toString(), texts(main).contains("Great, see you there."));
        // Opening the chat stores a ChatReadBriefcase for badge b-bob. Only the first stored one
        // is checked.
        List<ChatReadBriefcase> read = main.getBriefcaseHelper().getBriefcasesByType(ChatReadBriefcase.class);
        assertEquals("b-bob", read.get(0).attrs.badge);

        EditText field = (EditText) main.findViewById(R.id.message_edit_text);
        field.setText("Want to grab lunch?");
        main.findViewById(R.id.send_button).performClick();
        // Sending both empties the field and adds the text to the list, so the test waits for
        // both.
        await(() -> field.length() == 0 && texts(main).contains("Want to grab lunch?"));
        // The sent message is taken as the last backend message, so nothing else may be appended
        // while the test runs.
        Backend.Message sent = server.backend.messages.get(server.backend.messages.size() - 1);
        // Joining sender, recipient and text with "/" checks all three in one assert.
        assertEquals("b-alice/b-bob/Want to grab lunch?", sent.from + "/" + sent.to + "/" + sent.text);
        assertTrue(texts(main).contains("Want to grab lunch?"));
        // After sending, the marker's last field must equal the new message's id, so the user's
        // own message does not count as unread.
        assertEquals(sent.id, main.getBriefcaseHelper().getBriefcasesByType(ChatReadBriefcase.class).get(0).attrs.last);
        Map<String, Object> reported = null;
        // The analytics events recorded for "demoapp" are scanned for action "chat". The last
        // match must carry the sent id as objectId.
        for (Map<String, Object> event : KeenClient.client().getEvents("demoapp")) if ("chat".equals(event.get("action"))) reported = event;
        assertEquals(sent.id, reported.get("objectId"));

        // Menu item 1 on the chat screen clears the conversation, leaving zero rows. The sent
        // message is then removed from the backend so later tests see only the fixture messages.
        Shadows.shadowOf(main).clickMenuItem(1);
        await(() -> !texts(main).contains("Want to grab lunch?"));
        assertFalse(texts(main).contains("Want to grab lunch?"));
        assertEquals(0, ((ListView) main.findViewById(R.id.list)).getCount());
        server.backend.messages.remove(sent);
    }

    @Test
    public void pushAnnouncementReplyAndChatPostNotificationsThatOpenTheirTarget() {
        Activity main = startApp();
        login(main);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // push takes key and value pairs, so this delivers default="Doors open at 9" and
        // announcement="an-1". The notification is then looked up by tag "an-1" under the
        // announcement id.
        push("default", "Doors open at 9", "announcement", "an-1");
        Notification announcement = Shadows.shadowOf(manager).getNotification("an-1", GcmIntentService.ANNOUNCEMENT_NOTIFICATION_ID);
        assertEquals("Doors open at 9", Shadows.shadowOf(announcement).getContentText());
        assertTrue(open(announcement) instanceof MainActivity);

        // Finds the backend's reply story addressed to p-alice. Its object is a path whose second
        // "/" segment keys backend contents: for an object "a/b" the content is "b".
        Backend.Story reply = null;
        for (Backend.Story s : server.backend.stories) if (s.recipient.equals("p-alice") && s.verb.equals("reply")) reply = s;
        push("default", "Bob Brennan replied to your post", "notify", reply.object);
        Notification replied = Shadows.shadowOf(manager).getNotification(reply.object, GcmIntentService.ANNOUNCEMENT_NOTIFICATION_ID);
        assertEquals("Bob Brennan replied to your post", Shadows.shadowOf(replied).getContentText());
        Activity thread = open(replied);
        assertTrue(content(thread) instanceof PostDetailsFragment);
        Backend.Content bobsReply = server.backend.contents.get(reply.object.split("/")[1]);
        String said = bobsReply.text;
        // The reply's text is edited and the same push is sent again, and the already open thread
        // must show the edited text. finally restores the text so other tests see the fixture.
        bobsReply.text = said + " Edited.";
        try {
            push("default", "Bob Brennan replied to your post", "notify", reply.object);
            await(() -> texts(thread).contains(said + " Edited."));
            assertTrue(texts(thread).contains(said + " Edited."));
        } finally {
            bobsReply.text = said;
        }

        // Places a read marker for b-bob at the message with this text before the chat push
        // arrives.
        for (Backend.Message m : server.backend.messages) {
            if (m.text.equals("Hi Alice, are you presenting today?")) {
                ((BaseAppActivity) main).getBriefcaseHelper().saveLocal(new ChatReadBriefcase("b-bob", m.id));
            }
        }
        // A chat push carries chat="m-1" and f="b-bob". Its notification is tagged by the sender
        // badge under the chat id, and its title must be the sender's name.
        push("default", "Bob Brennan: See you there", "chat", "m-1", "f", "b-bob");
        Notification chat = Shadows.shadowOf(manager).getNotification("b-bob", GcmIntentService.CHAT_NOTIFICATION_ID);
        assertEquals("Bob Brennan", Shadows.shadowOf(chat).getContentTitle());
        Activity chatScreen = open(chat);
        assertTrue(content(chatScreen) instanceof ChatFragment);
        assertTrue(texts(chatScreen).contains("Bob Brennan"));
        // A reply typed on the screen the notification opened must reach b-bob. It is removed from
        // the backend afterwards.
        EditText field = (EditText) chatScreen.findViewById(R.id.message_edit_text);
        field.setText("On my way");
        chatScreen.findViewById(R.id.send_button).performClick();
        await(() -> field.length() == 0);
        Backend.Message sent = server.backend.messages.get(server.backend.messages.size() - 1);
        assertEquals("b-alice/b-bob/On my way", sent.from + "/" + sent.to + "/" + sent.text);
        server.backend.messages.remove(sent);
    }

    /**
     * Checks which push kinds produce a notification, what text they show, and that each
     * notification opens its own target, ending with two session reminders.
     */
    @Test
    public void pushKindsTextsAndEachNotificationItsOwnTarget() {
        Activity main = startApp();
        login(main);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message_type of "deleted_messages" must produce no notification, even though an
        // announcement id is given.
        push("message_type", "deleted_messages", "announcement", "an-2");
        assertNull(Shadows.shadowOf(manager).getNotification("an-2", GcmIntentService.ANNOUNCEMENT_NOTIFICATION_ID));

        // Collects b-bob's messages in list order and marks the second-to-last as read, so only
        // the last one is new. The expected content text is the push text after its first ": ",
        // and the later colon stays.
        List<Backend.Message> bob = new ArrayList<>();
        for (Backend.Message m : server.backend.messages) if (m.from.equals("b-bob") || m.to.equals("b-bob")) bob.add(m);
        ((BaseAppActivity) main).getBriefcaseHelper().saveLocal(new ChatReadBriefcase("b-bob", bob.get(bob.size() - 2).id));
        push("default", "Bob Brennan: Great: see you there.", "chat", "m-2", "f", "b-bob");
        Notification bobChat = Shadows.shadowOf(manager).getNotification("b-bob", GcmIntentService.CHAT_NOTIFICATION_ID);
        assertEquals("Great: see you there.", Shadows.shadowOf(bobChat).getContentText());
        // A chat push from another sender with no default text still gets its own notification
        // under tag b-carol. The earlier b-bob notification must still open a screen showing its
        // sender.
        push("chat", "m-3", "f", "b-carol");
        assertNotNull(Shadows.shadowOf(manager).getNotification("b-carol", GcmIntentService.CHAT_NOTIFICATION_ID));
        assertTrue(opensShowing(bobChat, "Bob Brennan"));

        // Adds a like story for p-alice on the content with this text, then sends both a reply
        // push and a like push. The reply notification must still open its own post, not the
        // like's target. finally removes the like story.
        Backend.Content slides = null;
        for (Backend.Content c : server.backend.contents.values()) if ("Slides from the keynote are in the session page.".equals(c.text)) slides = c;
        Backend.Story like = story("story-like-slides", slides.id);
        try {
            Backend.Story reply = null;
            for (Backend.Story s : server.backend.stories) if (s.recipient.equals("p-alice") && s.verb.equals("reply")) reply = s;
            push("default", "Bob Brennan replied", "notify", reply.object);
            push("default", "Carol Chen likes your post", "notify", like.object);
            assertTrue(opensShowing(Shadows.shadowOf(manager).getNotification(reply.object, GcmIntentService.ANNOUNCEMENT_NOTIFICATION_ID),
                    "Welcome everyone to Demo Conference! Share your photos here."));
        } finally {
            server.backend.stories.remove(like);
        }

        // Schedules two reminders a day ahead (86400000 ms is 24 hours), each passing 15 as the
        // last argument. The loop hands each scheduled alarm's saved intent straight to a new
        // ReminderReceiver instead of waiting for the time to pass.
        Application app = RuntimeEnvironment.getApplication();
        Date later = new Date(System.currentTimeMillis() + 86400000L);
        ReminderReceiver.setAlarm(app, "demoapp", "ev-main", "s-keynote", "Opening Keynote", later, 15);
        ReminderReceiver.setAlarm(app, "demoapp", "ev-main", "s-rx", "Reactive Apps in Practice", later, 15);
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            new ReminderReceiver().onReceive(app, Shadows.shadowOf(alarm.operation).getSavedIntent());
        }
        // The keynote reminder is looked up by tag "reminder_" plus the session id, and tapping it
        // must show the session title.
        assertTrue(opensShowing(Shadows.shadowOf(manager).getNotification("reminder_s-keynote", 465), "Opening Keynote"));
    }

    @Test
    public void notificationsArePagedByCursor() {
        MainActivity main = openEvent("ev-main");
        login(main);
        // The first backend story's target is used as the content for 12 extra like stories (i
        // runs from 10 to 21).
        String post = server.backend.stories.get(0).target;
        List<Backend.Story> added = new ArrayList<>();
        try {
            for (int i = 10; i < 22; i++) added.add(story("story-page-" + i, post));
            // Counts every ev-main story for p-alice, including the added ones. At most 20 rows
            // are expected: 27 stories give 20 rows and 17 give 17.
            int alices = 0;
            for (Backend.Story s : server.backend.stories) if (s.recipient.equals("p-alice") && s.event.equals("ev-main")) alices++;
            int shown = Math.min(alices, 20);
            Shadows.shadowOf(main).clickMenuItem(R.id.menu_notifications);
            await(() -> rows(main) >= shown);
            // The exact assert after waiting for at least that many also fails if the screen shows
            // more than one page's worth.
            assertEquals(shown, rows(main));
        } finally {
            server.backend.stories.removeAll(added);
        }
    }

    /** A story for Alice: Carol likes the content. */
    private Backend.Story story(String id, String content) {
        // The story is appended to the backend list at once, with object and target both set to
        // the content id. Callers must remove it themselves.
        Backend.Story s = new Backend.Story();
        s.id = id;
        s.event = "ev-main";
        s.recipient = "p-alice";
        s.actor = "a-carol";
        s.verb = "like";
        s.object = content;
        s.target = content;
        s.createdAt = new Date();
        server.backend.stories.add(s);
        return s;
    }

    /**
     * Tests the conversation adapter directly with hand-built messages, without the backend.
     */
    @Test
    public void unreadMarkFollowsTheReadMarkerAndTheOpponentIsTheOtherSide() {
        MainActivity main = openEvent("ev-main");
        // The read marker for b-bob sits at "0000000050". The ids all have the same width, so
        // string order matches numeric order.
        main.getBriefcaseHelper().saveLocal(new ChatReadBriefcase("b-bob", "0000000050"));
        // Both badges in this list count as the user's own. getOponent must return whichever side
        // is not in the list, whether that side sent or received.
        List<String> mine = Arrays.asList("b-alice", "b-alice-2");
        Message read = message("0000000050", "b-bob", "b-alice");
        Message newer = message("0000000051", "b-alice-2", "b-bob");
        Message carol = message("0000000010", "b-carol", "b-alice");
        assertEquals("b-bob", ConverstationsFragment.getOponent(read, mine).id);
        assertEquals("b-bob", ConverstationsFragment.getOponent(newer, mine).id);
        assertEquals("b-carol", ConverstationsFragment.getOponent(carol, mine).id);
        ConverstationsFragment.ConversationsAdapter adapter =
                new ConverstationsFragment.ConversationsAdapter(main, mine, main.getBriefcaseHelper());
        adapter.swap(Arrays.asList(read, newer, carol));
        // Expected marks per message: id 50 equals b-bob's marker, so none. Id 51 is newer than
        // 50, so shown. The b-carol message has no marker, so it is shown even though its id 10 is
        // lower.
        int[] dots = {View.GONE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < dots.length; i++) {
            // Each row is built with no recycled view and a fresh ListView as parent.
            assertEquals(dots[i], adapter.getView(i, null, new ListView(main)).findViewById(R.id.new_messages).getVisibility());
        }
    }

    @Test
    public void bookmarksByEventTheirItemsAndSync() throws Exception {
        MainActivity main = openEvent("ev-main");
        login(main);
        // A local follow for a-bob is saved before bookmarks open. The bookmark list shows the
        // event's title as a row.
        main.getBriefcaseHelper().saveLocal(new FollowBriefcase("ev-main", "a-bob", FollowBriefcase.FollowType.attendee, true));
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_bookmarks);
        await(() -> texts(main).contains("Demo Conference 2026"));
        // The device id is read from the "app_demoapp" preferences. Removing its backend record
        // makes the next refresh fail with the alert checked below, and finally restores the
        // owner.
        String device = main.getSharedPreferences("app_demoapp", 0).getString("deviceId", null);
        String owner = server.backend.devices.remove(device);
        try {
            pullToRefresh(main.findViewById(R.id.swipe_layout)); // fails, and the next pull syncs
            settle();
            assertEquals("Can not update bookmarks", String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        } finally {
            server.backend.devices.put(device, owner);
        }
        pullToRefresh(main.findViewById(R.id.swipe_layout));
        // After the second pull, the follow must be on the backend under owner "p-alice", keyed by
        // a key that joins the event and the target id.
        await(() -> server.backend.briefcases.containsKey("p-alice")
                && server.backend.briefcases.get("p-alice").containsKey("follow_ev-main_a-bob"));
        assertTrue(server.backend.briefcases.get("p-alice").containsKey("follow_ev-main_a-bob"));
        // Opening the event shows a "People" section. Clicking the attendee row must start
        // ModalEventActivity, carrying the AttendeeActivityFragment class name as an extra.
        click(main, "Demo Conference 2026");
        await(() -> texts(main).contains("Bob Brennan"));
        assertTrue(content(main) instanceof BookmarksFragment);
        assertTrue(texts(main).toString(), texts(main).containsAll(Arrays.asList("People", "Bob Brennan")));
        row(main, "Bob Brennan").performClick();
        Intent details = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ModalEventActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(AttendeeActivityFragment.class.getName(), details.getStringExtra(ModalEventActivity.PARAM_FRAGMENT_CLASS));
    }

    /**
     * Checks that sync uploads local follows, downloads server follows, and keeps whichever copy
     * of the same follow has the newer timestamp.
     */
    @Test
    public void bookmarkSyncUploadsLocalTakesServerEntriesAndKeepsTheNewerCopy() {
        MainActivity main = openEvent("ev-main");
        BriefcaseHelper briefcases = main.getBriefcaseHelper();
        // The provider writes straight to the backend, bypassing the local store, so the entries
        // it saves exist only on the server until sync.
        SocialProvider provider = SharedServer.provide(SocialProvider.class, "ev-main");
        FollowBriefcase local = new FollowBriefcase("ev-main", "sp-ada", FollowBriefcase.FollowType.speaker, true);
        briefcases.saveLocal(local);
        provider.briefcaseSave(new FollowBriefcase("ev-main", "spo-acme", FollowBriefcase.FollowType.sponsor, true)).toBlocking().single();
        // The first sync must merge both sides into two follows. With no login, the local one is
        // stored under owner "device:" plus the device id.
        briefcases.sync().toBlocking().single();
        assertEquals(2, briefcases.getBriefcasesByType(FollowBriefcase.class).size());
        String owner = "device:" + main.getSharedPreferences("app_demoapp", 0).getString("deviceId", null);
        assertTrue(server.backend.briefcases.get(owner).containsKey(local.id));

        // On the server, an unfollow of sp-ada 1000 ms newer than the local follow must win. For
        // spo-acme, a fresh local follow beats a server unfollow with timestamp 1. So after sync
        // only sp-ada is hidden, which the loop asserts, using the target id as the failure
        // message.
        FollowBriefcase removedLater = new FollowBriefcase("ev-main", "sp-ada", FollowBriefcase.FollowType.speaker, false);
        removedLater.timestamp = local.timestamp + 1000;
        provider.briefcaseSave(removedLater).toBlocking().single();
        FollowBriefcase older = new FollowBriefcase("ev-main", "spo-acme", FollowBriefcase.FollowType.sponsor, false);
        older.timestamp = 1;
        briefcases.saveLocal(new FollowBriefcase("ev-main", "spo-acme", FollowBriefcase.FollowType.sponsor, true));
        provider.briefcaseSave(older).toBlocking().single();
        briefcases.sync().toBlocking().single();
        for (FollowBriefcase follow : briefcases.getBriefcasesByType(FollowBriefcase.class)) {
            assertEquals(follow.attrs.targetId, follow.attrs.targetId.equals("sp-ada"), follow.isBriefcaseHidden());
        }
    }

    @Test
    public void bookmarkEventsStopRetryingAFailingLoad() {
        // Loading the event list first ensures the device id exists in both the preferences and
        // the backend, as asserted. Its removal then makes bookmark loads fail.
        SharedServer.provide(SocialProvider.class, null).eventList().toBlocking().single();
        Application app = RuntimeEnvironment.getApplication();
        String device = app.getSharedPreferences("app_demoapp", 0).getString("deviceId", null);
        assertTrue(server.backend.devices.containsKey(device));
        server.backend.devices.remove(device);
        MainActivity main = openEvent("ev-main");
        main.getBriefcaseHelper().saveLocal(new FollowBriefcase("ev-main", "a-bob", FollowBriefcase.FollowType.attendee, true));
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_bookmarks);
        // Waits for at least four sync alerts, settles again, and expects exactly four, so the
        // retries must stop rather than go on alerting.
        await(() -> syncAlerts() >= 4);
        settle();
        assertEquals(4, syncAlerts());
    }

    /**
     * Counts the shown AlertDialogs whose message is the bookmark-sync failure text. Other dialogs
     * are ignored.
     */
    private static int syncAlerts() {
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.AlertDialog
                    && "Can not sync bookmarks".equals(String.valueOf(Shadows.shadowOf((android.app.AlertDialog) dialog).getMessage()))) n++;
        }
        return n;
    }

    /**
     * Builds an unsaved chat message whose text is "text " plus its id and whose creation time is
     * now.
     */
    private static Message message(String id, String from, String to) {
        Message message = new Message();
        message.id = id;
        message.entry = new Message.MessageEntry();
        message.entry.fromBadge = badge(from);
        message.entry.toBadge = badge(to);
        message.entry.text = "text " + id;
        message.entry.createdAt = new Date();
        return message;
    }

    /**
     * The badge's name equals its id, so the tests can compare opponents by id.
     */
    private static Badge badge(String id) {
        Badge badge = new Badge();
        badge.id = id;
        badge.attrs = new Attributes();
        badge.attrs.name = id;
        return badge;
    }

    /** GCM's delivery of a message: the broadcast to GcmBroadcastReceiver, which starts GcmIntentService. */
    private static void push(String... extras) {
        // Extras are read as key and value pairs, so the count must be even, or extras[i + 1]
        // throws.
        Application app = RuntimeEnvironment.getApplication();
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) gcm.putExtra(extras[i], extras[i + 1]);
        // After the ordered broadcast, the main looper is idled so the receiver runs. The service
        // it started is then built from that intent and run by hand.
        app.sendOrderedBroadcast(gcm, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class,
                Shadows.shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // Settles up to 20 times until the service stops itself. If it has not stopped, the method
        // returns anyway.
        for (int i = 0; i < 20 && !Shadows.shadowOf(service).isStoppedBySelf(); i++) settle();
    }

    /** Whether the screen a tap on the notification opens comes to show text. */
    private static boolean opensShowing(Notification notification, String text) {
        // Returns the final check instead of asserting, so the caller's assertTrue reports the
        // failure.
        Activity opened = open(notification);
        await(() -> texts(opened).contains(text));
        return texts(opened).contains(text);
    }

    /** The screen a tap on the notification opens. */
    private static Activity open(Notification notification) {
        // The content intent's saved intent names the target class. That class is loaded by name
        // and set up with the same intent, and a ClassNotFoundException is rethrown unchecked.
        Intent intent = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        try {
            Activity started = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            settle();
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The row (a list's child) showing text. */
    private static View row(Activity activity, String text) {
        // Fails with every text on screen when nothing shows the text. Otherwise it climbs from
        // the matching view until its parent is an AdapterView, which makes that view the list
        // row.
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) fail("no \"" + text + "\" in " + texts(activity));
        while (!(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
        return view;
    }
}
