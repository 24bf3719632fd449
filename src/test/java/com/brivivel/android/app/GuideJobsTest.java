/*
 * Robolectric tests of an opened event's guide: schedule, sessions, speakers, sponsors,
 * exhibitors, about pages, maps, news, a Twitter feed, a web page and dashboards. Other tests
 * check the rules behind these screens: search matching, session order and headers, reminder
 * alarms and the handling of missing items. Most tests open event "ev-main" with openEvent and
 * pick a feature from the left menu by name with openFeature. They act through helpers that find a
 * view by its text and climb to a clickable or long-clickable parent, settling the main looper
 * after each action. Expected dates come from today(), the current day's 00:00 UTC, from which the
 * seeded schedule counts its days, so results do not depend on the run date. The Twitter test
 * changes system properties and the Twitter server's tweets, and undoes all of it in a finally
 * block.
 */
package com.brivivel.android.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.fragments.WebViewFeatureFragment;
import com.brivivel.android.app.fragments.guide.AboutListFragment;
import com.brivivel.android.app.fragments.guide.MapFragment;
import com.brivivel.android.app.fragments.guide.MapListFragment;
import com.brivivel.android.app.fragments.guide.NewTweetFragment;
import com.brivivel.android.app.fragments.guide.NewsDetailsFragment;
import com.brivivel.android.app.fragments.guide.PagerFragment;
import com.brivivel.android.app.fragments.guide.PlaceFragment;
import com.brivivel.android.app.fragments.guide.SpeakerDetailsFragment;
import com.brivivel.android.app.fragments.guide.SponsorDetailsFragment;
import com.brivivel.android.app.fragments.guide.MapFiltersFragment;
import com.brivivel.android.app.fragments.guide.TweetDetailsFragment;
import com.brivivel.android.app.fragments.schedule.ScheduleFilteredByTracksFragment;
import com.brivivel.android.app.fragments.schedule.ScheduleTracksFragment;
import com.brivivel.android.app.fragments.schedule.SessionFragment;
import com.brivivel.android.app.fragments.slidingmenu.SearchFragment;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.receivers.ReminderReceiver;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import host.StartApp;
import rx.Observable;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.Twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class GuideJobsTest extends AppTest {

    /**
     * Milliseconds in one day, 86,400,000, used to step from today() to later days.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * The schedule opens on day 0's tab. Search filters that day's sessions, the next button moves
     * to day 1, and My Schedule is empty until a session is added.
     */
    @Test
    public void scheduleHasDayTabsSearchAndOpensSessions() {
        MainActivity main = openEvent("ev-main");
        openFeature(main, "Schedule");
        assertTrue(texts(main).contains(dayTitle(0)));
        // The search keeps the keynote and hides the day's other sessions.
        search(main, "Keynote");
        assertTrue(texts(main).contains("Opening Keynote"));
        assertFalse(texts(main).contains("Reactive Apps in Practice"));
        press(main, R.id.next_button);
        assertTrue(texts(main).contains(dayTitle(1)));
        click(main, "My Schedule");
        assertTrue(texts(main).contains("My Schedule is empty"));
        click(main, "Full Schedule");
        // Tapping a session row opens its SessionFragment.
        tap(main, "Scaling the Backend");
        assertTrue(content(main) instanceof SessionFragment);
        assertTrue(texts(main).contains("Scaling the Backend"));
    }

    /**
     * A session shows its room, track and speakers. Long-pressing a speaker follows them, the
     * files button offers downloads, and long-pressing the title adds the session to the schedule.
     */
    @Test
    public void sessionShowsItsDetailsSpeakersAndFiles() {
        MainActivity main = openEvent("ev-main");
        openFeature(main, "Schedule");
        tap(main, "Reactive Apps in Practice");
        List<String> texts = texts(main);
        assertTrue(texts.containsAll(Arrays.asList("Reactive Apps in Practice", "Room 2", "Development",
                "Linus Park", "Grace Holloway")));
        longPress(main, "Grace Holloway");
        // only() asserts exactly one FollowBriefcase exists, so the long-press added a single
        // bookmark for that speaker in ev-main.
        FollowBriefcase grace = only(main.getBriefcaseHelper().getBriefcasesByType(FollowBriefcase.class));
        assertEquals("ev-main", grace.event);
        assertEquals("sp-grace", grace.attrs.targetId);

        press(main, R.id.files_button);
        click(main, "Code samples");
        // The first request queued with the DownloadManager must point at the file's address on
        // the server.
        DownloadManager.Request request = Shadows.shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals(server.url() + "/pages/slides.html", Shadows.shadowOf(request).getUri().toString());
        assertEquals("Start downloading Code samples, please check you downloads.", ShadowToast.getTextOfLatestToast());

        longPress(main, "Reactive Apps in Practice");
        // Choosing "No alert" still adds the session to the schedule briefcase, only without a
        // reminder.
        tap(main, "No alert");
        assertEquals("s-rx", only(main.getBriefcaseHelper().getBriefcasesByType(ScheduleBriefcase.class)).attrs.session);
        tap(main, "Linus Park");
        assertTrue(content(main) instanceof SpeakerDetailsFragment);
    }

    /**
     * A session added with a 15-minute alert appears in My Schedule and sets an alarm, and the
     * alarm's notification opens the session in ModalEventActivity. Removing the session empties
     * My Schedule again.
     */
    @Test
    public void myScheduleKeepsASessionWhoseReminderOpensIt() {
        MainActivity main = openEvent("ev-main");
        openFeature(main, "Schedule");
        longPress(main, "Scaling the Backend");
        tap(main, "15 min");
        click(main, "My Schedule");
        assertFalse(texts(main).contains("My Schedule is empty"));
        // The session is on day 1, so My Schedule shows that day's title.
        assertTrue(texts(main).contains(dayTitle(1)));
        Menu menu = Shadows.shadowOf(main).getOptionsMenu();
        int searchItems = 0;
        // Counts the visible search items, so My Schedule must not add a second search action to
        // the menu.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getItemId() == R.id.action_search && menu.getItem(i).isVisible()) searchItems++;
        assertEquals(1, searchItems);
        // Search inside My Schedule covers only kept sessions: "keynote" finds nothing, while
        // "scaling" finds the kept one despite the case.
        search(main, "keynote");
        assertTrue(texts(main).contains("My Schedule is empty"));
        search(main, "scaling");
        assertFalse(texts(main).contains("My Schedule is empty"));

        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Worked out: day 1's 00:00 UTC plus 9*60+30-15 = 555 minutes gives 09:15 UTC, a 09:30
        // start less the chosen 15 minutes.
        assertEquals(today() + DAY + TimeUnit.MINUTES.toMillis(9 * 60 + 30 - 15), alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        settle();
        Notification notification = Shadows.shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("reminder_s-scale", 465);
        assertEquals("Scaling the Backend in 15 minutes.", Shadows.shadowOf(notification).getContentText());
        // The intent saved in the notification is launched into a new ModalEventActivity to see
        // where it leads.
        Intent opens = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        Activity modal = Robolectric.buildActivity(ModalEventActivity.class, opens).setup().get();
        settle();
        assertTrue(content(modal) instanceof SessionFragment);
        assertTrue(texts(modal).contains("Scaling the Backend"));

        longPress(main, "Scaling the Backend");
        // Long-pressing a kept session now offers removal, and "Yes" removes it.
        tap(main, "Yes");
        assertTrue(texts(main).contains("My Schedule is empty"));
    }

    /**
     * The tracks screen lists "All" followed by the tracks, without "Workshops". Choosing two
     * tracks and pressing menu item 1 shows their sessions, each once.
     */
    @Test
    public void tracksFilterTheScheduleListingEachSessionOnce() {
        MainActivity main = openEvent("ev-main");
        openFeature(main, "Schedule");
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_filter);
        settle();
        assertTrue(content(main) instanceof ScheduleTracksFragment);
        assertEquals(Arrays.asList("All", "Business", "Design", "Development"), texts(main).subList(0, 4));
        assertFalse(texts(main).contains("Workshops"));
        tap(main, "Business");
        tap(main, "Development");
        // Menu item 1 closes the filter screen here, as it does for the map filters below.
        Shadows.shadowOf(main).clickMenuItem(1);
        settle();
        assertTrue(content(main) instanceof ScheduleFilteredByTracksFragment);
        // The expected list has no repeats, even for a session in both chosen tracks.
        assertEquals(Arrays.asList("Opening Keynote", "Reactive Apps in Practice", "Scaling the Backend",
                "Founders Panel"), sessionTitles((StickyListHeadersListView) main.findViewById(R.id.list)));
    }

    /**
     * Long-pressing Linus follows him, tapping Grace opens her details, and her sessions button
     * leads to a session.
     */
    @Test
    public void speakersListDetailsAndBookmark() {
        MainActivity main = openEvent("ev-main");
        openFeature(main, "Speakers");
        longPress(main, "Linus Park");
        settle();
        FollowBriefcase linus = only(main.getBriefcaseHelper().getBriefcasesByType(FollowBriefcase.class));
        assertEquals("sp-linus", linus.attrs.targetId);
        assertEquals("ev-main", linus.event);
        tap(main, "Grace Holloway");
        assertTrue(content(main) instanceof SpeakerDetailsFragment);
        assertTrue(texts(main).containsAll(Arrays.asList("Grace Holloway", "Navy Labs", "grace@speakers.example.com")));
        press(main, R.id.sessions_button);
        tap(main, "Scaling the Backend");
        assertTrue(content(main) instanceof SessionFragment);
    }

    /**
     * The website, email and phone buttons of a sponsor each start an outside activity.
     */
    @Test
    public void sponsorDetailsOpenWebsiteMailAndPhone() {
        MainActivity main = openEvent("ev-main");
        openFeature(main, "Sponsors");
        tap(main, "Globex");
        assertTrue(content(main) instanceof SponsorDetailsFragment);
        longPress(main, "Globex");
        settle();
        assertEquals("spo-globex", only(main.getBriefcaseHelper().getBriefcasesByType(FollowBriefcase.class)).attrs.targetId);
        press(main, R.id.website_button);
        // The website opens the server's page acme.html, checked through the started intent's
        // data.
        assertEquals(server.url() + "/pages/acme.html", Shadows.shadowOf(main).getNextStartedActivity().getDataString());
        press(main, R.id.email_button);
        // The started intent carries the mail intent under EXTRA_INTENT, as a chooser does, and
        // the address is the first EXTRA_EMAIL entry.
        Intent mail = Shadows.shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello@globex.example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        press(main, R.id.phone_button);
        Intent dial = Shadows.shadowOf(main).getNextStartedActivity();
        // The phone button dials rather than calls, passing the number unchanged after "tel:".
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 555 0202", dial.getDataString());
    }

    /**
     * Exhibitors are grouped under category headers such as Hardware and Software, and a
     * long-press follows an exhibitor.
     */
    @Test
    public void exhibitorsListDetailsAndBookmark() {
        MainActivity main = openEvent("ev-main");
        openFeature(main, "Exhibitors");
        assertTrue(texts(main).containsAll(Arrays.asList("Hardware", "RoboWorks", "Software", "Cloudy Skies")));
        longPress(main, "Cloudy Skies");
        settle();
        assertEquals("ex-cloud", only(main.getBriefcaseHelper().getBriefcasesByType(FollowBriefcase.class)).attrs.targetId);
        tap(main, "Bean There");
        assertTrue(texts(main).containsAll(Arrays.asList("Bean There", "booth@coffee.example.com", "+1 555 0303")));
    }

    /**
     * About items open NewsDetailsFragment, which renders the item's HTML into the WebView through
     * loadDataWithBaseURL.
     */
    @Test
    public void aboutListOpensItsItems() {
        MainActivity main = openEvent("ev-main");
        openFeature(main, "About");
        assertTrue(content(main) instanceof AboutListFragment);
        tap(main, "Wi-Fi");
        assertTrue(content(main) instanceof NewsDetailsFragment);
        assertTrue(texts(main).contains("Wi-Fi"));
        assertTrue(Shadows.shadowOf((WebView) main.findViewById(R.id.web_view))
                .getLastLoadDataWithBaseURL().data.contains("password welcome2026"));
    }

    /**
     * The venue map puts all five places on the map as markers and moves the camera, and filtering
     * by Food leaves one marker. The map's list view follows and opens places, and Exhibit Map
     * pages through floors.
     */
    @Test
    public void mapShowsMarkersPlacesGroupsAndExhibitMaps() {
        MainActivity main = openEvent("ev-main");
        openFeature(main, "Venue Map");
        assertTrue(content(main) instanceof MapFragment);
        assertEquals(5, map(main).getMarkers().size());
        assertNotNull(map(main).getCameraUpdate());
        // Opens the map's filter screen; ticking Food and pressing menu item 1 returns to the map
        // showing only that group.
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_filter);
        settle();
        tap(main, "Food");
        Shadows.shadowOf(main).clickMenuItem(1);
        settle();
        assertTrue(content(main) instanceof MapFragment);
        assertEquals(1, map(main).getMarkers().size());

        // Reopens the map from the left menu before switching to its list.
        openFeature(main, "Venue Map");
        press(main, R.id.list_button);
        assertTrue(content(main) instanceof MapListFragment);
        longPress(main, "Cafe");
        settle();
        assertEquals("ev-main", only(main.getBriefcaseHelper().getBriefcasesByType(FollowBriefcase.class)).event);
        tap(main, "Cafe");
        assertTrue(content(main) instanceof PlaceFragment);
        assertTrue(texts(main).contains("3 Quay Street"));

        openFeature(main, "Exhibit Map");
        assertTrue(texts(main).contains("Ground floor"));
        press(main, R.id.next_button);
        assertTrue(texts(main).contains("First floor"));
    }

    /**
     * The news feed shows headers and items, and a tap opens an item with its HTML body.
     */
    @Test
    public void newsFeedAndDetails() {
        MainActivity main = openEvent("ev-main");
        openFeature(main, "News");
        assertTrue(texts(main).containsAll(Arrays.asList("Conference news", "Cafe opens early", "Registration is open")));
        click(main, "Cafe opens early");
        assertTrue(content(main) instanceof NewsDetailsFragment);
        assertTrue(texts(main).contains("Cafe opens early"));
        assertTrue(Shadows.shadowOf((WebView) main.findViewById(R.id.web_view))
                .getLastLoadDataWithBaseURL().data.contains("The Cafe opens at 8:00 tomorrow"));
    }

    /**
     * Without a connected account, starring only shows a toast. After Bob signs in, the feed
     * refreshes and new tweets start with the hashtag. Star, retweet and reply then reach the
     * server, and empty or too-long replies fail with a dialog.
     */
    @Test
    public void twitterFeedTweetDetailsAndNewTweets() throws Exception {
        MainActivity main = openEvent("ev-main");
        openFeature(main, "Twitter");
        assertTrue(texts(main).containsAll(Arrays.asList("Official", "Don't forget to check in with the app")));
        click(main, "Don't forget to check in with the app");
        assertTrue(content(main) instanceof TweetDetailsFragment);
        assertTrue(texts(main).containsAll(Arrays.asList("Don't forget to check in with the app", "@democonf")));
        press(main, R.id.star);
        assertEquals("Please connect tweeter", ShadowToast.getTextOfLatestToast());

        // Bob's Twitter identity is given through system properties before the sign-in button is
        // pressed; the finally block clears them.
        System.setProperty("social.person.twitter.id", "tw-1002");
        System.setProperty("social.person.twitter.name", "Bob Brennan");
        System.setProperty("social.person.twitter.token", "bob-token");
        System.setProperty("social.person.twitter.secret", "bob-secret");
        // The SocialNetworkManager fragment is found by its tag so the test can check, and later
        // log out, the Twitter connection.
        SocialNetwork twitter = ((SocialNetworkManager) main.getSupportFragmentManager()
                .findFragmentByTag(SocialManagerUtils.SN_MANAGER_TAG)).getTwitterSocialNetwork();
        Twitter.Tweet tweet = tweet("Don't forget to check in with the app");
        Twitter.Tweet fresh = new Twitter.Tweet();
        try {
            openLeftMenu(main);
            click(main, "Log in or create an account");
            press(main, R.id.twitter_button); // Bob signs in with Twitter
            assertTrue(twitter.isConnected());
            openFeature(main, "Twitter");
            press(main, R.id.next_button);
            // The new tweet is added to the server after the page opened, so only a refresh can
            // show it.
            fresh.id = 99999;
            fresh.user = "bobbrennan";
            fresh.text = "Doors open in ten minutes #DemoConf";
            fresh.createdAt = new Date();
            server.twitter.tweets.put(fresh.id, fresh);
            // The second pager page's fragment is found by the tag FragmentPagerAdapter gives
            // position 1, so that page's own swipe layout is pulled.
            View page = ((PagerFragment) content(main)).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
            pullToRefresh(page.findViewById(R.id.swipe_layout));
            assertEquals("#DemoConf", ((TextView) main.findViewById(R.id.title_text_view)).getText().toString());
            assertTrue(texts(main).contains(fresh.text));
            Shadows.shadowOf(main).clickMenuItem(1);
            settle();
            // A tweet composed from the feed starts with the lower-case hashtag and a trailing
            // space.
            assertEquals("#democonf ", ((EditText) main.findViewById(R.id.message_edit_text)).getText().toString());
            main.onBackPressed();
            settle();
            click(main, "Don't forget to check in with the app");
            press(main, R.id.star);
            // With Bob connected, the star marks the tweet as favorited by the server's own user,
            // and one retweet raises its count to 1.
            assertTrue(tweet.favoritedBy.contains(server.twitter.me));
            press(main, R.id.retweet);
            assertEquals(1, tweet.retweetCount);
            press(main, R.id.reply);
            assertTrue(content(main) instanceof NewTweetFragment);
            ((EditText) main.findViewById(R.id.message_edit_text)).append("See you at the keynote");
            Shadows.shadowOf(main).clickMenuItem(R.id.send_send_send);
            settle();
            assertEquals("Successfully posted", ShadowToast.getTextOfLatestToast());
            // The reply text starts with a mention of the tweet's author, so the posted tweet
            // reads "@democonf See you at the keynote".
            assertEquals(server.twitter.me, tweet("@democonf See you at the keynote").user);
            press(main, R.id.reply);
            // Two bad replies: an empty text and 150 "x" characters built from a char array of
            // NULs; each shows "Unknown error" and leaves the compose screen open.
            for (String text : new String[]{"", new String(new char[150]).replace('\0', 'x')}) {
                ((EditText) main.findViewById(R.id.message_edit_text)).setText(text);
                Shadows.shadowOf(main).clickMenuItem(R.id.send_send_send);
                settle();
                assertTrue(StartApp.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Unknown error"));
            }
            assertTrue(content(main) instanceof NewTweetFragment);
            // For a tweet id the server lacks, nothing is loaded, so reply keeps the details
            // screen.
            main.switchContent(TweetDetailsFragment.newInstance("999999"));
            settle();
            press(main, R.id.reply); // nothing loaded to reply to
            assertTrue(content(main) instanceof TweetDetailsFragment);
        } finally {
            // Undoes every change: the added tweet, the properties, the connection, the favorite,
            // the retweet count and any tweet posted as the server's user.
            server.twitter.tweets.remove(fresh.id);
            System.clearProperty("social.person.twitter.id");
            System.clearProperty("social.person.twitter.name");
            System.clearProperty("social.person.twitter.token");
            System.clearProperty("social.person.twitter.secret");
            twitter.logout();
            tweet.favoritedBy.remove(server.twitter.me);
            tweet.retweetCount = 0;
            server.twitter.tweets.values().removeIf(t -> t.user.equals(server.twitter.me));
        }
    }

    /**
     * First tweet on the server whose text equals text exactly; an AssertionError is thrown when
     * none does.
     */
    private Twitter.Tweet tweet(String text) {
        for (Twitter.Tweet t : server.twitter.tweets.values()) {
            if (t.text.equals(text)) return t;
        }
        throw new AssertionError("no tweet " + text);
    }

    /**
     * On the web page feature, go_back is enabled after a followed link. Back, forward and refresh
     * each call the WebView once, and share sends the current URL.
     */
    @Test
    public void webPageGoesBackForwardSharesAndRefreshes() {
        MainActivity main = openEvent("ev-main");
        openFeature(main, "Welcome Page");
        assertTrue(content(main) instanceof WebViewFeatureFragment);
        WebView web = (WebView) main.findViewById(R.id.web_view);
        assertEquals(server.url() + "/pages/welcome.html", Shadows.shadowOf(web).getLastLoadedUrl());
        ShadowWebView page = Shadows.shadowOf(web);
        // Two history entries and a finished load callback make going back possible, which enables
        // go_back.
        page.pushEntryToHistory(server.url() + "/pages/welcome.html");
        page.pushEntryToHistory(server.url() + "/pages/help.html"); // a link followed
        page.performSuccessfulPageLoadClientCallbacks();
        assertTrue(main.findViewById(R.id.go_back).isEnabled());
        press(main, R.id.go_back);
        assertEquals(1, page.getGoBackInvocations());
        press(main, R.id.go_forward);
        assertEquals(1, page.getGoForwardInvocations());
        press(main, R.id.go_share);
        assertEquals(web.getUrl(), Shadows.shadowOf(main).getNextStartedActivity().getDataString());
        press(main, R.id.go_refresh);
        assertEquals(1, Shadows.shadowOf(web).getReloadInvocations());
    }

    /**
     * Dashboard menu items are hidden inside an event and shown on the app's main screen; both the
     * grid and the list form list About, Help and Buy Tickets first.
     */
    @Test
    public void dashboardsOpenFeaturesAndBuyTickets() {
        MainActivity event = openEvent("ev-main");
        assertFalse(Shadows.shadowOf(event).getOptionsMenu().findItem(R.id.menu_guide_dashboard).isVisible());
        assertFalse(Shadows.shadowOf(event).getOptionsMenu().findItem(R.id.menu_guide_dashboard_list).isVisible());
        MainActivity main = (MainActivity) startApp();
        assertTrue(Shadows.shadowOf(main).getOptionsMenu().findItem(R.id.menu_guide_dashboard).isVisible());
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_guide_dashboard);
        settle();
        assertEquals(Arrays.asList("About", "Help", "Buy Tickets"), texts(main).subList(0, 3));
        click(main, "Buy Tickets");
        assertEquals("https://www.eventbrite.com/e/eb-7001", Shadows.shadowOf(main).getNextStartedActivity().getDataString());
        click(main, "About");
        assertTrue(content(main) instanceof AboutListFragment);
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_guide_dashboard_list);
        settle();
        assertEquals(Arrays.asList("About", "Help", "Buy Tickets"), texts(main).subList(0, 3));
        click(main, "Help");
        assertTrue(content(main) instanceof WebViewFeatureFragment);
    }

    // Rules behind the screens above

    @Test
    public void searchMatchesWhateverTheCaseOfTheQuery() {
        // match ignores surrounding spaces and case. RxUtils.search takes a stream of queries and
        // a stream of item streams, and for "KEYNOTE" its first result list is just the session.
        Session session = new Session();
        session.title = "Opening Keynote";
        assertTrue(SearchFragment.match(" keynote ", session));
        assertFalse(SearchFragment.match("closing", session));
        List<Session> found = RxUtils.search(Observable.just("KEYNOTE"), Observable.just(Observable.just(session)))
                .flatMap(Observable::toList).toBlocking().first();
        assertEquals(Collections.singletonList(session), found);

        MainActivity main = openEvent("ev-main");
        openFeature(main, "Speakers");
        // The same case-blind search in the speakers list keeps Grace and drops the other
        // speakers.
        search(main, "Grace");
        assertTrue(texts(main).contains("Grace Holloway"));
        assertFalse(texts(main).contains("Ada Quinn"));
    }

    @Test
    public void sessionListsSortByStartThenPriorityAndHeadTheirSections() {
        MainActivity main = openEvent("ev-main");
        openFeature(main, "Schedule");
        StickyListHeadersListView day = listHolding(main, "Opening Keynote");
        assertEquals(Arrays.asList("Opening Keynote", "Reactive Apps in Practice", "Designing for Small Screens"),
                sessionTitles(day));
        search(main, "design");
        // After searching "design", the first row of the day's list is created with
        // R.drawable.border as its background.
        assertEquals(R.drawable.border, Shadows.shadowOf(day.getAdapter().getView(0, null, day).getBackground()).getCreatedFromResId());

        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // 1:30 EDT and 1:30 EST on the night the clocks go back: 5:30 and 6:30 UTC
            Session first = new Session(), second = new Session();
            first.startTime = first.endTime = new Date(1793511000000L);
            second.startTime = second.endTime = new Date(1793514600000L);
            SessionsAdapter adapter = new SessionsAdapter(main, Arrays.asList(first, second), "ev-main",
                    SessionsAdapter.Mode.SCHEDULE_FEATURE, main.getHelperRepository());
            // Header ids are the start times in minutes after 00:00 UTC: 5*60+30 = 330 and 6*60+30
            // = 390, so the two local 1:30 starts fall in separate sections.
            assertEquals(330, adapter.getHeaderId(0));
            assertEquals(390, adapter.getHeaderId(1));
        } finally {
            // The default time zone is put back so other tests keep theirs.
            TimeZone.setDefault(zone);
        }
    }

    /**
     * setAlarm's last argument is minutes before the start. A, at 60 minutes before a start two
     * hours away, is due in one hour. B, at 180 minutes, would lie an hour in the past, so only
     * A's alarm is scheduled, and cancelling "s-a" leaves none.
     */
    @Test
    public void remindersFireBeforeTheStartAndCanBeCancelled() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long start = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2);
        ReminderReceiver.setAlarm(app, "demoapp", "ev-main", "s-a", "A", new Date(start), 60);
        ReminderReceiver.setAlarm(app, "demoapp", "ev-main", "s-b", "B", new Date(start), 180);
        ShadowAlarmManager.ScheduledAlarm alarm = only(alarms.getScheduledAlarms());
        assertEquals(start - TimeUnit.HOURS.toMillis(1), alarm.triggerAtTime);
        ReminderReceiver.cancel(app, "s-a");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * A sponsor passed to the fragment is shown even though the guide lacks it. An id with neither
     * a guide entry nor a passed sponsor gives a page without the website button, and an unknown
     * tweet id gives a toast.
     */
    @Test
    public void detailsShowAPassedSponsorAndSurviveAMissingTweet() {
        MainActivity main = openEvent("ev-main");
        Sponsor sponsor = new Sponsor();
        sponsor.id = "spo-elsewhere";
        sponsor.company = "Elsewhere Ltd";
        sponsor.profile = "<p>Not in this guide.</p>";
        main.switchContent(SponsorDetailsFragment.newInstance(sponsor.id, sponsor));
        settle();
        assertTrue(texts(main).contains("Elsewhere Ltd"));
        // neither in the guide nor passed: no buttons that would open nothing
        main.switchContent(SponsorDetailsFragment.newInstance("spo-gone"));
        settle();
        assertFalse(texts(main).contains("Website"));

        main.switchContent(TweetDetailsFragment.newInstance("999999"));
        settle();
        assertEquals("Can't load the tweet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filtersOfAMissingFeatureCloseOnDone() {
        MainActivity main = openEvent("ev-main");
        main.switchContent(MapFiltersFragment.newInstance("f-gone", "Gone", new ArrayList<>(), false));
        settle();
        Shadows.shadowOf(main).clickMenuItem(1);
        settle();
        assertFalse(content(main) instanceof MapFiltersFragment);
        main.switchContent(ScheduleTracksFragment.newInstance("f-gone"));
        settle();
        Shadows.shadowOf(main).clickMenuItem(1);
        settle();
        assertFalse(content(main) instanceof ScheduleTracksFragment);
    }

    // Test helpers

    private static void openFeature(Activity main, String name) {
        // Scans the menu rows for a Feature with exactly this name and clicks the first match; an
        // AssertionError is thrown if there is none.
        ListView menu = (ListView) main.findViewById(R.id.menu_list_view);
        openLeftMenu(main);
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i) instanceof Feature && name.equals(((Feature) menu.getItemAtPosition(i)).name)) {
                clickRow(menu, i);
                return;
            }
        }
        throw new AssertionError("no feature " + name);
    }

    /** Types query into the action bar's search, as a user does. */
    private static void search(Activity activity, String query) {
        // If the search action is not already a SearchView, clicking it expands it; the first
        // SearchView in the window then gets the query without submitting.
        View item = activity.findViewById(R.id.action_search);
        if (!(item instanceof SearchView)) item.performClick();
        settle();
        first(activity.getWindow().getDecorView(), SearchView.class).setQuery(query, false);
        settle();
    }

    /**
     * Depth-first search from v, itself included, returning the first view of the given type or
     * null; the loop condition stops at views that are not ViewGroups.
     */
    private static <V extends View> V first(View v, Class<V> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the view; ButterKnife takes the next click only after the main looper has run. */
    private static void press(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Long-presses the row showing text, then lets its animations end. */
    private static void longPress(Activity activity, String text) {
        // Climbs from the view showing text to its first long-clickable ancestor; if there is
        // none, the climb leaves the view tree and fails with an exception.
        View v = find(activity.getWindow().getDecorView(), text);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        settle();
    }

    /** Taps the shown view holding text: its first clickable parent. */
    private static void tap(Activity activity, String text) {
        // Fails with the list of visible texts when the text is not shown, then climbs to the
        // first clickable ancestor.
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + texts(activity));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        settle();
        settle();
    }

    /** The session list showing a row with text. */
    private static StickyListHeadersListView listHolding(Activity activity, String text) {
        // Climbs from the row text to the enclosing StickyListHeadersListView, so the text must be
        // inside one.
        View v = find(activity.getWindow().getDecorView(), text);
        while (!(v instanceof StickyListHeadersListView)) v = (View) v.getParent();
        return (StickyListHeadersListView) v;
    }

    /** Titles of the sessions the list holds, scrolled to or not. */
    private static List<String> sessionTitles(StickyListHeadersListView list) {
        // Every item is cast to Session, so the list must hold nothing else.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((Session) list.getItemAtPosition(i)).title);
        }
        return titles;
    }

    /**
     * The callback writes into a one-element array because a lambda can capture only effectively
     * final locals. The map is returned only if getMapAsync called back before returning;
     * otherwise the result is null.
     */
    private static GoogleMap map(Activity activity) {
        GoogleMap[] map = new GoogleMap[1];
        first(activity.getWindow().getDecorView(), MapView.class).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /**
     * Asserts that the list has exactly one element and returns it.
     */
    private static <T> T only(List<T> list) {
        assertEquals(1, list.size());
        return list.get(0);
    }

    /** Today 00:00 UTC, from which the seed's days count. */
    private static long today() {
        // Integer division drops the elapsed part of the current day, leaving a multiple of DAY;
        // for example, 1.5 days after the epoch gives one day's milliseconds.
        return System.currentTimeMillis() / DAY * DAY;
    }

    /**
     * Formats today() plus day days with FORMAT_UTC, so the title matches the UTC-based seed
     * whatever the default time zone.
     */
    private static String dayTitle(int day) {
        return DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), today() + day * DAY,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_UTC);
    }
}
