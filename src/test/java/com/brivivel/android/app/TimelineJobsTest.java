/*
 * Exercises the event timeline against the replacement server: card kinds and order, paging and
 * refresh, text and photo posts, edits, replies, likes, hiding, reporting, polls, recent cards and
 * ads. Each test acts through the UI, then checks what the list shows and the records in
 * server.backend and server.storage. The helpers turn list rows into labels so cards can be found
 * by text, pull in older pages while a label is missing, and loop settle() until a value arrives.
 * Backend records that a test alters are put back in finally blocks, so later tests see the
 * fixture data.
 */
package com.brivivel.android.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.AttendeeFragment;
import com.brivivel.android.app.fragments.EditMessageFragment;
import com.brivivel.android.app.fragments.LikesListFragment;
import com.brivivel.android.app.fragments.PhotoDetailsFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.fragments.SendMessageFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.guide.NewsDetailsFragment;
import com.brivivel.android.app.fragments.guide.PagerFragment;
import com.brivivel.android.app.fragments.guide.SponsorDetailsFragment;
import com.brivivel.android.app.fragments.guide.TweetDetailsFragment;
import com.brivivel.android.app.fragments.profile.SignupFragment;
import com.brivivel.android.app.model.ads.Advertisement;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import io.keen.client.android.KeenClient;
import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TimelineJobsTest extends AppTest {

    @Test
    public void timelineShowsEveryCardKindNewestFirstWithoutHiddenOnes() {
        MainActivity main = openEvent("ev-main");
        position(main, "Welcome everyone to Demo Conference! Share your photos here.");
        List<TimeLineItem> items = items(main);
        // The EnumSet gathers the kinds seen, so each listed kind needs only one card somewhere in
        // the list.
        EnumSet<TimeLineItem.EntryType> types = EnumSet.noneOf(TimeLineItem.EntryType.class);
        for (int i = 0; i < items.size(); i++) {
            types.add(items.get(i).getTimeLineType());
            // Each timestamp must be no later than the one above it, so equal times pass and the
            // list reads newest first.
            if (i > 0) assertFalse(items.get(i).getTimeStamp().after(items.get(i - 1).getTimeStamp()));
        }
        assertTrue(types.containsAll(EnumSet.of(TimeLineItem.EntryType.POST, TimeLineItem.EntryType.PHOTO,
                TimeLineItem.EntryType.QUICK_POLL_QUESTION, TimeLineItem.EntryType.RECENT_ATTENDEES,
                TimeLineItem.EntryType.RECENT_NEWS, TimeLineItem.EntryType.RECENT_TWEETS, TimeLineItem.EntryType.LOGIN,
                TimeLineItem.EntryType.SPONSOR_ADS_SIMPLE, TimeLineItem.EntryType.SPONSOR_ADS_GALLERY,
                TimeLineItem.EntryType.SPONSOR_ADS_SESSION)));
        List<String> labels = labels(main);
        assertTrue(labels.contains("See you all tomorrow!"));
        assertFalse(labels.contains("Draft notes, hidden by their owner."));
        assertFalse(labels.contains("Day three surprise"));
        assertTrue(texts(main).contains("Log in or create your profile to post, like and reply."));
    }

    @Test
    public void refreshBringsAllNewerPostsPagingBringsOlderAndNewItemsButtonCounts() throws Exception {
        // Posts are made through the app's provider logged in on another event, so they are on the
        // backend before the activity starts.
        SocialProvider carol = provider("ev-hidden", "carol@example.com", "carol-secret");
        // A whitespace-only post is sent first, making it the oldest; later it must never appear
        // as a card, even once older pages are loaded.
        first(carol.timelineCreatePost("   "));
        for (int i = 1; i <= 25; i++) first(carol.timelineCreatePost("Summit note " + i));
        ActivityController<MainActivity> controller = eventController("ev-hidden");
        MainActivity main = controller.get();
        ListView list = list(main);
        // With 25 notes on the backend the first load shows 20, so the oldest, note 1, is not yet
        // in the list.
        assertEquals(20, notes(main));
        assertFalse(labels(main).contains("Summit note 1"));

        // Scrolling to the last row and dragging the finger upward from y 300 to 100 asks for the
        // older page, bringing the count to 25.
        list.setSelection(list.getCount() - 1);
        settle();
        drag(list, 300, 100);
        waitFor(true, () -> labels(main).contains("Summit note 1"));
        assertEquals(25, notes(main));
        assertFalse(labels(main).contains("   "));

        list.setSelection(0);
        settle();
        // Twenty-five more notes are made while the list is at the top; one pull to refresh must
        // bring all of them, not just a page, so the count reaches 50 with note 50 first.
        for (int i = 26; i <= 50; i++) first(carol.timelineCreatePost("Summit note " + i));
        pullToRefresh(main.findViewById(R.id.swipe_layout));
        waitFor(50, () -> notes(main));
        assertEquals("Summit note 50", label(items(main).get(0)));

        // Away from the top, pausing and resuming reloads the list; the new items button then
        // counts the single unseen note.
        list.setSelection(6);
        settle();
        first(carol.timelineCreatePost("Summit note 51"));
        controller.pause().resume();
        waitFor(51, () -> notes(main));
        TextView button = (TextView) main.findViewById(R.id.new_items_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("New 1 item", button.getText().toString());
        button.performClick();
        assertEquals(View.INVISIBLE, button.getVisibility());
    }

    @Test
    public void textPostIsCreatedAndSharedToTheTickedNetwork() {
        MainActivity main = loggedIn("carol@example.com", "carol-secret");
        main.findViewById(R.id.send_message).performClick();
        settle();
        assertTrue(content(main) instanceof SendMessageFragment);
        // The property is set only around the checkbox click and cleared in finally, so no later
        // test runs with it.
        System.setProperty("social.person.linkedin.id", "li-3003");
        try {
            main.findViewById(R.id.linked_in_checkbox).performClick();
            settle();
        } finally {
            System.clearProperty("social.person.linkedin.id");
        }
        ((EditText) main.findViewById(R.id.message_edit_text)).setText("Carol's text post");
        // Sending goes through the activity's options menu item.
        Shadows.shadowOf(main).clickMenuItem(R.id.send_send_send);
        settle();
        assertEquals("Message sent!", ShadowToast.getTextOfLatestToast());
        assertTrue(content(main) instanceof TimeLineFragment);
        // The owner is read from the backend record, showing the post was made with the logged-in
        // user's identity.
        assertEquals("a-carol", contentWith("Carol's text post").owner);
        // The social network manager is found as a fragment by its tag; each network keeps the
        // messages posted to it, so only the ticked one may hold the text.
        SocialNetworkManager networks = (SocialNetworkManager) main.getSupportFragmentManager()
                .findFragmentByTag(SocialManagerUtils.SN_MANAGER_TAG);
        assertTrue(networks.getLinkedInSocialNetwork().postedMessages.contains("Carol's text post"));
        assertFalse(networks.getTwitterSocialNetwork().postedMessages.contains("Carol's text post"));
        waitFor(true, () -> labels(main).contains("Carol's text post"));
    }

    @Test
    public void photoIsPickedCroppedUploadedAndPosted() throws Exception {
        MainActivity main = loggedIn("alice@example.com", "alice-secret");
        main.findViewById(R.id.send_photo).performClick();
        settle();
        // Dialog item 1 leads to a chooser intent for a result, which the test answers with a
        // file.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // The picked file is a real 64x48 PNG in the external cache dir, so the app can read what
        // the chooser returns.
        File picked = new File(main.getExternalCacheDir(), "gallery.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picked);
        Shadows.shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();

        // After the pick, the app starts a crop on the picked file's uri and names an output uri
        // in EXTRA_OUTPUT; the test writes a 48x48 PNG there and returns it.
        ShadowActivity.IntentForResult crop = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", new File(cropped.getPath()));
        Shadows.shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        settle();
        assertTrue(content(main) instanceof SendMessageFragment);
        assertTrue(texts(main).contains("Add Caption"));

        ((EditText) main.findViewById(R.id.message_edit_text)).setText("Alice's booth photo");
        Shadows.shadowOf(main).clickMenuItem(R.id.send_send_send);
        settle();
        assertEquals("Photo sent!", ShadowToast.getTextOfLatestToast());
        Backend.Content photo = contentWith("Alice's booth photo");
        assertEquals("a-alice", photo.owner);
        // The photo url is the server's base url followed by a storage path; removing the base
        // gives the key into server.storage.uploads, e.g. base plus /p.png yields /p.png.
        String path = photo.url.substring(server.url().length());
        assertTrue(server.storage.uploads.containsKey(path));
        // Equal byte counts show that the cropped file, not the 64x48 pick, was uploaded.
        assertTrue(server.storage.uploads.get(path).length == new File(cropped.getPath()).length());
        waitFor(true, () -> labels(main).contains("Alice's booth photo"));
    }

    @Test
    public void ownPostIsEditedAndBlankTextIsRefused() {
        MainActivity main = loggedIn("alice@example.com", "alice-secret");
        String text = "Lost a blue umbrella near the Cafe.";
        // position pulls in older pages if the post is not on the first one, and row scrolls it
        // into view.
        View row = row(list(main), position(main, text));
        row.findViewById(R.id.moreButton).performClick();
        settle();
        clickPopup(main, "Edit");
        assertTrue(content(main) instanceof EditMessageFragment);
        EditText edit = (EditText) main.findViewById(R.id.message_edit_text);
        assertEquals(text, edit.getText().toString());
        // A whitespace-only edit is refused with a toast right away, so no settle is needed before
        // checking it.
        edit.setText("  ");
        Shadows.shadowOf(main).clickMenuItem(R.id.send_send_send);
        assertEquals("Message is empty", ShadowToast.getTextOfLatestToast());
        edit.setText(text + " Found it!");
        Shadows.shadowOf(main).clickMenuItem(R.id.send_send_send);
        settle();
        assertEquals("Message edited!", ShadowToast.getTextOfLatestToast());
        Backend.Content post = contentWith(text + " Found it!");
        assertTrue(content(main) instanceof TimeLineFragment);
        // The edit is reverted through the app's provider with the record's id and rev, so later
        // tests still find the original text.
        first(SharedServer.provide(SocialProvider.class, "ev-main").timelineEditPost(post.id, post.rev, text));
    }

    @Test
    public void threadShowsPostAndRepliesNewestFirstTakesAReplyAndItsEditAndRefetchesOnPush() {
        SocialProvider carol = provider("ev-hidden", "carol@example.com", "carol-secret");
        // The first element of the emitted array is used as the new post's id for the replies and
        // the like below.
        String postId = first(carol.timelineCreatePost("Summit thread"))[0];
        for (int i = 1; i <= 10; i++) first(carol.replyTo(postId, "Summit reply " + i));
        MainActivity main = openEvent("ev-hidden");
        clickRow(list(main), position(main, "Summit thread"));
        assertTrue(content(main) instanceof PostDetailsFragment);
        shown(main, "Summit thread", "no likes");
        ListView replies = list(main);
        // Replies are listed newest first, so with ten replies row 1 holds reply 10.
        assertEquals("Summit reply 10", text(replies, 1));

        ((EditText) main.findViewById(R.id.comment_edit_text)).setText("Summit reply 11");
        main.findViewById(R.id.sendButton).performClick();
        settle();
        assertEquals("a-carol-summit", contentWith("Summit reply 11").owner);
        // The sent reply becomes the newest and takes row 1.
        assertEquals("Summit reply 11", text(replies, 1));

        // With reply 11 added, rows 1 to 4 hold replies 11, 10, 9 and 8; tapping row 4 and
        // choosing dialog item 0 puts reply 8 in the box and turns the send button into Edit.
        row(replies, 4).findViewById(R.id.reply_layout).performClick();
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        assertEquals(4, replies.getFirstVisiblePosition());
        EditText box = (EditText) main.findViewById(R.id.comment_edit_text);
        assertEquals("Summit reply 8", box.getText().toString());
        assertEquals("Edit", ((TextView) main.findViewById(R.id.sendButton)).getText().toString());
        box.setText("Summit reply 8, edited");
        main.findViewById(R.id.sendButton).performClick();
        settle();
        assertEquals("Summit reply 8, edited", text(replies, 4));
        assertEquals("a-carol-summit", contentWith("Summit reply 8, edited").owner);

        // The like is made on the backend behind the screen; the local broadcast with the post id
        // plus "/like" makes the thread fetch again and show one like and one badge.
        first(carol.like(postId));
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent("COM.BRIVIVEL.LIKE_REPLY_UPDATE").putExtra("itemId", postId + "/like"));
        waitFor(true, () -> texts(main).contains("1 like"));
        assertEquals(1, ((android.view.ViewGroup) main.findViewById(R.id.likeBadgesLayout)).getChildCount());
    }

    @Test
    public void postIsLikedOnItsCardAndUnlikedInItsThread() {
        MainActivity main = loggedIn("alice@example.com", "alice-secret");
        String text = "Dinner plans anyone?";
        Backend.Content post = contentWith(text);
        View row = row(list(main), position(main, text));
        row.findViewById(R.id.likeButton).performClick();
        settle();
        // The backend holds the like after one settle, while the card's count may need more
        // rounds, hence waitFor.
        assertTrue(post.likes.contains("a-alice"));
        waitFor("1", () -> ((TextView) row(list(main), position(main, text)).findViewById(R.id.likes_count_text_view)).getText().toString());

        clickRow(list(main), position(main, text));
        assertTrue(texts(main).contains("1 like"));
        // A not-checked-in attendee has the unlike refused; finally restores the flag so other
        // tests see the fixture state.
        Backend.Attendee alice = server.backend.attendees.get("a-alice");
        alice.checkedIn = false;
        try {
            main.findViewById(R.id.likeButton).performClick();
            settle();
        } finally {
            alice.checkedIn = true;
        }
        // The refused unlike leaves the like in place.
        assertTrue(post.likes.contains("a-alice"));
        // a refused unlike leaves the button working
        main.findViewById(R.id.likeButton).performClick();
        settle();
        assertFalse(post.likes.contains("a-alice"));
        waitFor(true, () -> texts(main).contains("no likes"));
    }

    @Test
    public void likersListShowsMeFirstLikesAndUnlikesFromItsMenuAndOpensTheirActivity() throws Exception {
        MainActivity main = loggedIn("carol@example.com", "carol-secret");
        clickRow(list(main), position(main, "Welcome everyone to Demo Conference! Share your photos here."));
        main.findViewById(R.id.likeBadgesLayout).performClick();
        settle();
        assertTrue(content(main) instanceof LikesListFragment);
        ListView likers = list(main);
        // The logged-in user is listed first, ahead of the earlier liker.
        assertEquals(java.util.Arrays.asList("Carol Chen", "Bob Brennan"), names(likers));
        // a refresh whose thread fetch fails keeps the list, and later updates still come
        Backend.Content welcome = contentWith("Welcome everyone to Demo Conference! Share your photos here.");
        // Removing the post from the backend makes the refresh's thread fetch fail; it is put back
        // in finally before anything else is checked.
        server.backend.contents.remove(welcome.id);
        try {
            pullToRefresh(main.findViewById(R.id.swipe_layout));
            settle();
        } finally {
            server.backend.contents.put(welcome.id, welcome);
        }
        assertEquals(java.util.Arrays.asList("Carol Chen", "Bob Brennan"), names(likers));

        Backend.Attendee carol = server.backend.attendees.get("a-carol");
        carol.checkedIn = false;
        try {
            // While not checked in, the like menu item shows a "Can not dislike" dialog instead of
            // unliking.
            Shadows.shadowOf(main).clickMenuItem(R.id.like);
            settle();
            assertEquals("Can not dislike", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            carol.checkedIn = true;
        }
        // The menu item toggles: the first click removes the user from the likers, the second puts
        // them back at the front.
        Shadows.shadowOf(main).clickMenuItem(R.id.like);
        waitFor(java.util.Arrays.asList("Bob Brennan"), () -> names(likers));
        Shadows.shadowOf(main).clickMenuItem(R.id.like);
        waitFor(java.util.Arrays.asList("Carol Chen", "Bob Brennan"), () -> names(likers));
        assertTrue(contentWith("Welcome everyone to Demo Conference! Share your photos here.").likes.contains("a-carol"));

        // Row 1 is the other liker, whose activity screen opens.
        clickRow(likers, 1);
        assertTrue(content(main) instanceof AttendeeActivityFragment);
    }

    @Test
    public void photoViewerShowsCaptionAndCountsOwnerHidesAndUnhidesOthersReport() {
        MainActivity main = loggedIn("alice@example.com", "alice-secret");
        // The photo is created through the app's provider with an image url on the replacement
        // server, then awaited in the list.
        first(SharedServer.provide(SocialProvider.class, "ev-main").timelineCreatePhoto("Alice at the gate", server.url() + "/images/gate.png"));
        waitFor(true, () -> labels(main).contains("Alice at the gate"));
        Backend.Content photo = contentWith("Alice at the gate");

        tapCard(row(list(main), position(main, "Alice at the gate")));
        assertTrue(content(main) instanceof PhotoDetailsFragment);
        shown(main, "Alice at the gate", "Alice Archer");
        main.findViewById(R.id.more).performClick();
        settle();
        // For its owner the viewer's more menu offers Hide, then Unhide; each flips the backend
        // hidden flag.
        clickPopup(main, "Hide");
        assertTrue(photo.hidden);
        main.findViewById(R.id.more).performClick();
        settle();
        clickPopup(main, "Unhide");
        assertFalse(photo.hidden);

        main.onBackPressed();
        settle();
        // Another user's photo offers Mark as Inappropriate instead, which adds the reporter's p-
        // id to the backend reports, while owners are recorded by a- id.
        tapCard(row(list(main), position(main, "Our booth")));
        shown(main, "Our booth", "0 likes", "Carol Chen");
        main.findViewById(R.id.more).performClick();
        settle();
        clickPopup(main, "Mark as Inappropriate");
        assertTrue(contentWith("Our booth").reports.contains("p-alice"));
    }

    @Test
    public void cardMenuHidesAndUnhidesOwnPostAndReportsOthers() {
        MainActivity main = loggedIn("alice@example.com", "alice-secret");
        String own = "Slides from the keynote are in the session page.";
        Backend.Content post = contentWith(own);
        row(list(main), position(main, own)).findViewById(R.id.moreButton).performClick();
        settle();
        // Hiding an own post sets the backend flag and opens a "Content Hidden" dialog; the card
        // stays in the list with its hidden layout shown.
        clickPopup(main, "Hide");
        assertTrue(post.hidden);
        assertEquals("Content Hidden", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        waitFor(View.VISIBLE, () -> row(list(main), position(main, own)).findViewById(R.id.hidden_layout).getVisibility());
        row(list(main), position(main, own)).findViewById(R.id.moreButton).performClick();
        settle();
        clickPopup(main, "Unhide");
        assertFalse(post.hidden);

        String other = "Room 2 is full, the talk is streamed in the Main Hall.";
        row(list(main), position(main, other)).findViewById(R.id.moreButton).performClick();
        settle();
        clickPopup(main, "Mark as Inappropriate");
        assertTrue(contentWith(other).reports.contains("p-alice"));
    }

    @Test
    public void pollRefusesAVoteWithNothingPickedThenVotesThanksAndShowsResults() {
        MainActivity main = loggedIn("carol@example.com", "carol-secret");
        String question = "Which track are you most excited about?";
        Backend.Content poll = contentWith(question);
        View card = row(list(main), position(main, question));
        // Voting with no option chosen records nothing and shows an "Error" dialog.
        card.findViewById(R.id.vote_button).performClick();
        settle();
        assertFalse(poll.votes.containsKey("p-carol"));
        assertEquals("Error", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Picking item_2 then voting stores 2 as the first element of the user's vote array.
        card.findViewById(R.id.item_2).performClick();
        settle();
        card.findViewById(R.id.vote_button).performClick();
        settle();
        assertEquals(2, poll.votes.get("p-carol")[0]);
        // The position is looked up again after voting; the card there becomes the thanks card,
        // and show results turns it back into the question card.
        int position = position(main, question);
        assertEquals(TimeLineItem.EntryType.QUICK_POLL_THANKS, ((TimeLineItem) list(main).getItemAtPosition(position)).getTimeLineType());
        row(list(main), position).findViewById(R.id.show_results).performClick();
        settle();
        assertEquals(TimeLineItem.EntryType.QUICK_POLL_QUESTION, ((TimeLineItem) list(main).getItemAtPosition(position)).getTimeLineType());
    }

    @Test
    public void recentCardsOpenTheirItemsAndTheirFeatures() {
        MainActivity main = openEvent("ev-main");
        // row is called only to scroll the card into view; label falls back to the item id, so
        // "recent.attendees" finds it.
        row(list(main), position(main, "recent.attendees"));
        assertTrue(texts(main).contains("3 People Joined"));
        // click taps the shown text, here an attendee on the card, opening that attendee's
        // activity.
        click(main, "Bob Brennan");
        assertTrue(content(main) instanceof AttendeeActivityFragment);
        main.onBackPressed();
        settle();
        // The card's own button opens the full attendees feature.
        row(list(main), position(main, "recent.attendees")).findViewById(R.id.button).performClick();
        settle();
        assertTrue(content(main) instanceof AttendeeFragment);
        main.onBackPressed();
        settle();

        row(list(main), position(main, "recent.news"));
        click(main, "See the News stream");
        assertTrue(content(main) instanceof PagerFragment);
        main.onBackPressed();
        settle();
        View news = row(list(main), position(main, "recent.news"));
        ((android.support.v4.view.ViewPager) news.findViewById(R.id.pager)).getChildAt(0).performClick();
        settle();
        assertTrue(content(main) instanceof NewsDetailsFragment);
        main.onBackPressed();
        settle();

        View tweets = row(list(main), position(main, "recent.tweets"));
        ((android.support.v4.view.ViewPager) tweets.findViewById(R.id.pager)).getChildAt(0).performClick();
        settle();
        assertTrue(content(main) instanceof TweetDetailsFragment);
        main.onBackPressed();
        settle();
        // After going back the tweets card is still in view, so its link text is clicked without
        // scrolling.
        click(main, "See the full Twitter stream");
        assertTrue(content(main) instanceof PagerFragment);
    }

    @Test
    public void anAdSentWithoutEntitiesShowsWithItsTargetFromTheGuide() {
        ObjectNode banner = null;
        // The banner is found among the backend's ad JSON nodes by id; removing its entities makes
        // the server send the ad without them, and finally puts them back.
        for (ObjectNode ad : server.backend.ads) if (ad.get("id").asText().equals("ad-banner")) banner = ad;
        JsonNode entities = banner.remove("entities");
        try {
            MainActivity main = openEvent("ev-main");
            View ad = row(list(main), position(main, "Initech is hiring"));
            // The sponsor name still shows, so it is taken from the guide rather than from the ad.
            assertEquals("Initech", ((TextView) ad.findViewById(R.id.text1)).getText().toString());
        } finally {
            banner.set("entities", entities);
        }
    }

    @Test
    public void adsOpenTheirTargetOpenAndReportTheirLinkHideAndReportImpressions() throws Exception {
        MainActivity main = openEvent("ev-main");
        int position = position(main, "Initech is hiring");
        View ad = row(list(main), position);
        // The test waits 3.5 seconds of real time before settling; only after that is a view event
        // for the banner expected among the Keen events.
        Thread.sleep(3500);
        settle();
        assertTrue(keen("ads.view").contains("ad-banner"));

        // The button starts a browser intent on the ad's page on the replacement server and
        // records an action event.
        ad.findViewById(R.id.button).performClick();
        Intent browser = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(server.url() + "/pages/acme.html", browser.getDataString());
        assertTrue(keen("ads.action").contains("ad-banner"));

        // Tapping the sponsor area opens the sponsor's guide details.
        ad.findViewById(R.id.sponsor_layout).performClick();
        settle();
        assertTrue(content(main) instanceof SponsorDetailsFragment);
        assertTrue(texts(main).contains("Initech"));
        main.onBackPressed();
        settle();

        row(list(main), position(main, "Initech is hiring")).findViewById(R.id.moreButton).performClick();
        settle();
        clickPopup(main, "Hide");
        // A hidden ad leaves the list, unlike a hidden post, which stays with its hidden layout.
        waitFor(false, () -> labels(main).contains("Initech is hiring"));
    }

    @Test
    public void loginCardOpensProfileCreation() {
        MainActivity main = openEvent("ev-main");
        click(main, "Log in or create your profile to post, like and reply.");
        settle();
        assertTrue(content(main) instanceof SignupFragment);
    }

    // --- helpers ---

    private static <T> T first(rx.Observable<T> call) {
        // Blocks until the Observable emits its first item; an empty stream or an error makes the
        // call throw.
        return call.toBlocking().first();
    }

    /** The app's social provider for the event, logged in as that user (the app's own device). */
    private static SocialProvider provider(String eventId, String email, String password) {
        SocialProvider social = SharedServer.provide(SocialProvider.class, eventId);
        // The login is awaited before returning, so any call made next runs as that user.
        first(social.login(email, password));
        return social;
    }

    private static MainActivity loggedIn(String email, String password) {
        // Always uses ev-main; after login the Timeline is opened again from the left menu.
        MainActivity main = openEvent("ev-main");
        loginAs(main, email, password);
        openLeftMenu(main);
        click(main, "Timeline");
        return main;
    }

    private static ActivityController<MainActivity> eventController(String eventId) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        BaseAppActivity.putArgs(intent, "demoapp", eventId);
        // setup() takes the activity through create, start and resume; returning the controller
        // lets a test pause and resume it later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    private Backend.Content contentWith(String text) {
        // The first record whose text matches exactly is returned; none fails the test at once
        // instead of giving null.
        for (Backend.Content c : server.backend.contents.values()) if (text.equals(c.text)) return c;
        throw new AssertionError("no content " + text);
    }

    private static ListView list(Activity main) {
        return (ListView) main.findViewById(R.id.list);
    }

    private static List<TimeLineItem> items(Activity main) {
        ListView list = list(main);
        List<TimeLineItem> items = new ArrayList<>();
        // Starting at the header count skips header rows, so index 0 of the result is the first
        // card.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) items.add((TimeLineItem) list.getItemAtPosition(i));
        return items;
    }

    /** A post's text, a photo group's first title, a poll's question, an ad's caption, else the id. */
    private static String label(TimeLineItem item) {
        if (item instanceof TimeLinePost) return ((TimeLinePost) item).entry.attrs.text;
        if (item instanceof TimeLineDisplayGroup) return ((TimeLineDisplayGroup) item).entry.get(0).entry.attrs.title;
        if (item instanceof QuickPollTimeLineItem) return ((QuickPollTimeLineItem) item).entry.question;
        if (item instanceof Advertisement) return ((Advertisement) item).attrs.caption;
        // Items of other kinds, such as the recent cards and the login card, are found by their
        // id.
        return item.getId();
    }

    private static List<String> labels(Activity main) {
        List<String> labels = new ArrayList<>();
        for (TimeLineItem item : items(main)) labels.add(label(item));
        return labels;
    }

    private static int notes(Activity main) {
        int notes = 0;
        for (String label : labels(main)) if (label.startsWith("Summit note ")) notes++;
        return notes;
    }

    /** The list position (header included) of the item with that label; older pages are loaded while it is missing. */
    private static int position(Activity main, String label) {
        ListView list = list(main);
        // At most three older pages are pulled in, each by scrolling to the last row and dragging
        // up; if the label is still missing the assert fails listing every label.
        for (int i = 0; i < 3 && !labels(main).contains(label); i++) {
            list.setSelection(list.getCount() - 1);
            settle();
            drag(list, 300, 100);
            settle();
        }
        int index = labels(main).indexOf(label);
        assertTrue("no " + label + " in " + labels(main), index >= 0);
        // Labels exclude headers, so the header count is added back: with one header and the label
        // at index 4, the position is 5.
        return index + list(main).getHeaderViewsCount();
    }

    /** Scrolls the row to the top and gives its shown view. */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        settle();
        // The child is picked by offset from the first visible row, so it is right even when the
        // list cannot scroll the row to the top, as near the end.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps a timeline card outside its buttons. */
    private static void tapCard(View row) {
        ((android.view.ViewGroup) row.findViewById(R.id.card_container)).getChildAt(0).performClick();
        settle();
    }

    private static String text(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.message)).getText().toString();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row of a likers list is an Attendee; the name is read from its badge.
            names.add(((com.brivivel.android.app.model.attendee.Attendee) list.getItemAtPosition(i)).badge.attrs.name);
        }
        return names;
    }

    /** A finger drag from y0 to y1 over the view, slow enough to end without a fling. */
    private static void drag(View view, int y0, int y1) {
        // All events share the down time t; moves are 100 ms apart and the up comes at t plus 2000
        // ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Integer steps from y0 to y1: with 300 and 100, i = 1 gives 300 + (-200)*1/10 = 280,
            // and i = 10 gives 100.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, y1, 0));
        settle();
    }

    /** Clicks the item with that title in the shown popup menu. */
    private static void clickPopup(Activity activity, String title) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // Windows are scanned from the last one added, so the newest popup wins over older windows
        // with the same title.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View item = find(windows.get(i), title);
            if (item != null) {
                // Climbs from the found view to the row whose parent is an AdapterView, so the
                // click goes through the adapter with its position and id as a tap on that row
                // would.
                for (View v = item; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                    if (v.getParent() instanceof android.widget.AdapterView) {
                        android.widget.AdapterView<?> menu = (android.widget.AdapterView<?>) v.getParent();
                        int position = menu.getPositionForView(v);
                        menu.performItemClick(v, position, menu.getItemIdAtPosition(position));
                        settle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** Ad ids of the Keen events of that action. */
    private static List<String> keen(String action) {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> event : KeenClient.client().getEvents("demoapp")) {
            // Only events whose action equals the argument count; their adId values are collected
            // in order.
            if (action.equals(event.get("action"))) ids.add((String) event.get("adId"));
        }
        return ids;
    }

    /** Lets the app work until the value is the expected one. */
    private static <T> void waitFor(T expected, Callable<T> value) {
        try {
            // Up to 15 settle rounds run while the value differs, then assertEquals reports the
            // last value; an exception from the callable becomes an AssertionError, while an
            // assert failure passes through unchanged.
            for (int i = 0; i < 15 && !expected.equals(value.call()); i++) settle();
            assertEquals(expected, value.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void shown(Activity main, String... texts) {
        // The message holds every shown text, so a failure reports what was on screen.
        assertTrue(texts(main).toString(), texts(main).containsAll(java.util.Arrays.asList(texts)));
    }
}
