/*
 * Drives account and profile screens of the running app against the shared replacement server:
 * email login, signup and its field checks, social logins, password reset, terms pages, badge
 * editing, the send-message gate, log out and the demo request form. Each test starts the app
 * through AppTest, works the screens by their texts and view ids, and then checks both the shown
 * fragment and the server's backend maps (profiles, badges, devices, pins, uploads). The social
 * sign-in result comes from system properties named social.person.<network>.<field>, which
 * signedIn writes and signedOut clears. Because these properties and the server outlive one test,
 * tests clear them in finally blocks and give new accounts System.nanoTime() ids.
 */
package com.brivivel.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.PoweredByBrivivelFragment;
import com.brivivel.android.app.fragments.RequestADemoFragment;
import com.brivivel.android.app.fragments.SendMessageFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseLoginFragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep1Fragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep2Fragment;
import com.brivivel.android.app.fragments.profile.SignupFragment;
import com.brivivel.android.app.fragments.settings.AppSettingsFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.fragments.settings.SocialPanelFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import okio.Okio;

import stubserver.Backend;
import stubserver.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Accounts and profile from the app's start. */
public class AccountJobsTest extends AppTest {

    /** Test classes of another Robolectric sandbox point the app at their own server; the sign-in stand-in keeps logins per process. */
    @Before
    public void pointAppAtThisServerSignedOut() {
        // The server is shared per JVM, so each test first makes the app send its requests here
        // before any activity starts.
        ReplacementServer.pointAppAt(server);
        // Clears the googleplus person and logs out every initialized network, so a Google+ login
        // in any test finds no signed-in person unless that test sets one.
        signedOut("googleplus");
    }

    /**
     * The first attempt goes through loginAs, which waits for the content to leave LoginFragment;
     * with bad credentials it never does, so the wait runs all its rounds before the alert is
     * read.
     */
    @Test
    public void emailLoginExplainsWrongCredentialsThenOpensAccountSettings() {
        Activity main = startApp();
        loginAs(main, "nobody@example.com", "x");
        assertEquals("Incorrect email or password", alertMessage());
        enter(main, R.id.email_edit_text, "alice@example.com");
        enter(main, R.id.password_edit_text, "wrong");
        // On the login form the submit button shares the signup form's sign_up_button id.
        main.findViewById(R.id.sign_up_button).performClick();
        settle();
        assertEquals("Incorrect email or password", alertMessage());
        assertTrue(content(main) instanceof LoginFragment);
        enter(main, R.id.password_edit_text, "alice-secret");
        main.findViewById(R.id.sign_up_button).performClick();
        settle();
        assertTrue(content(main) instanceof AppSettingsFragment);
        assertTrue(texts(main).contains("alice@example.com"));
    }

    /**
     * Logs in from an event's MainActivity after the login fragment's metadata helper is swapped
     * for one that reports a single-event app.
     */
    @Test
    public void aSingleEventAppLoginOpensTheBadgeOfTheEventAttendee() throws Exception {
        MainActivity main = openEvent("ev-main");
        openLeftMenu(main);
        click(main, "Log in or create an account");
        // The signup screen's menu item switches the content to the login form, whose fragment is
        // the one patched below.
        Shadows.shadowOf(main).clickMenuItem(R.id.login_menu_item);
        settle();
        // Reflection replaces the private helper on the shown BaseLoginFragment. It must run after
        // the login form is content and before the submit click, or the app decides with its own
        // helper.
        Field metadata = BaseLoginFragment.class.getDeclaredField("mAppMetadataHelper");
        metadata.setAccessible(true);
        metadata.set(content(main), new AppMetadataHelper(main, new ObjectMapper()) {
            @Override
            public boolean isSingle() {
                return true;
            }
        });
        enter(main, R.id.email_edit_text, "alice@example.com");
        enter(main, R.id.password_edit_text, "alice-secret");
        main.findViewById(R.id.sign_up_button).performClick();
        // Opening the badge takes more than one settle, so this polls until EventBadgeSettings is
        // content.
        await(() -> content(main) instanceof EventBadgeSettings);
        assertTrue(content(main) instanceof EventBadgeSettings);
        assertTrue(texts(main).contains("Alice Archer"));
    }

    /**
     * Signs up with a fresh email and checks that the server stored the profile with the typed
     * password.
     */
    @Test
    public void signupCreatesProfileAndOpensBadgeSettings() {
        Activity main = openSignup();
        // The nanoTime suffix keeps the email unused on the shared server, even when this test
        // runs again.
        String email = "signup-" + System.nanoTime() + "@example.com";
        signup(main, email, "secret1", "secret1");
        assertTrue(content(main) instanceof EventBadgeSettings);
        assertEquals("secret1", server.backend.profiles.values().stream()
                .filter(p -> email.equals(p.email)).findFirst().get().password);
    }

    /**
     * Each row fills all three fields and reads the error of one field. signupError clears every
     * field's error afterwards, so the next row cannot read a stale one.
     */
    @Test
    public void signupFieldChecks() {
        Activity main = openSignup();
        assertEquals("Please enter your email here", signupError(main, "", "secret1", "secret1", R.id.email_edit_text));
        assertEquals("Email address is not valid", signupError(main, "alice.example.com", "secret1", "secret1", R.id.email_edit_text));
        assertEquals("Password can not be empty", signupError(main, "a@b", "", "", R.id.password_edit_text));
        // "12345" has five characters and fails the length check; the next row's six-character
        // password gets past it to the match check.
        assertEquals("Password is too short", signupError(main, "a@b", "12345", "12345", R.id.password_edit_text));
        assertEquals("Passwords don't match", signupError(main, "a@b", "123456", "123457", R.id.password_repeat_edit_text));
        // No invalid row leaves the signup screen.
        assertTrue(content(main) instanceof SignupFragment);
    }

    /**
     * Signing up with an email the server already holds shows a dialog whose positive button opens
     * the login form with that email filled in.
     */
    @Test
    public void signupWithUsedEmailOffersLogIn() {
        Activity main = openSignup();
        signup(main, "carol@example.com", "secret1", "secret1");
        AlertDialog dialog = shownDialog();
        assertEquals("This email address is already registered, sign up with a different email or login.",
                Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(content(main) instanceof LoginFragment);
        assertEquals("carol@example.com", ((EditText) main.findViewById(R.id.email_edit_text)).getText().toString());
    }

    /**
     * The LinkedIn person maps to the seeded profile p-carol, so the login reaches account
     * settings and stores the network's metadata JSON in that profile's settings.
     */
    @Test
    public void socialLoginSavesMetadataAndOpensAccountSettings() {
        // The properties must be set before the button is clicked; the finally block removes them
        // so later tests see no LinkedIn person.
        signedIn("linkedin", "li-3003", "Carol Chen", "carolc");
        try {
            Activity main = openSignup();
            click(main, "LinkedIn");
            settle();
            assertTrue(content(main) instanceof AppSettingsFragment);
            // The metadata is kept as a JSON string, so the check looks for the serialized
            // nickname pair.
            assertTrue(server.backend.profiles.get("p-carol").settings.get("linkedin_metadata").contains("\"nickname\":\"carolc\""));
            assertTrue(texts(main).contains("carolc"));
        } finally {
            signedOut("linkedin");
        }
    }

    /**
     * A nanoTime Twitter id matches no profile, so the app treats the person as new and pre-fills
     * the badge name from the network's name.
     */
    @Test
    public void newSocialPersonGoesToBadgeSettingsWithTheirName() {
        // A null nickname sets no nickname property.
        signedIn("twitter", "tw-" + System.nanoTime(), "Tess Tweed", null);
        try {
            Activity main = openSignup();
            click(main, "Twitter");
            settle();
            assertTrue(content(main) instanceof EventBadgeSettings);
            assertEquals("Tess Tweed", ((EditText) main.findViewById(R.id.name_edit_text)).getText().toString());
        } finally {
            signedOut("twitter");
        }
    }

    @Test
    public void failedSocialLoginsAlertAndGiveTheFormBack() {
        Activity main = openSignup();
        click(main, "Google+");
        assertEquals("no signed-in person for googleplus", alertMessage());
        // After a failure the progress overlay must be hidden again so the form can be used.
        assertFalse(busy(main));

        signedIn("twitter", "tw-" + System.nanoTime(), "Una Known", null);
        try {
            // The deviceId stored in the app's "app_demoapp" preferences keys the server's device
            // record; with the record removed, the request for the user's social data fails.
            server.backend.devices.remove(RuntimeEnvironment.getApplication().getSharedPreferences("app_demoapp", 0).getString("deviceId", null));
            click(main, "Twitter");
            settle();
            assertEquals("Can not request user social data", alertMessage());
            assertTrue(content(main) instanceof SignupFragment);
            assertFalse(busy(main));
        } finally {
            signedOut("twitter");
        }
    }

    /**
     * After logging in with Twitter only, the Email row of account settings opens the signup form.
     * Submitting it adds the email to that same Twitter profile instead of creating a new one.
     */
    @Test
    public void connectEmailToTheCurrentProfile() {
        String id = "tw-" + System.nanoTime();
        signedIn("twitter", id, "Ed Email", null);
        try {
            Activity main = openSignup();
            click(main, "Twitter");
            settle();
            openLeftMenu(main);
            click(main, "Account settings");
            assertTrue(content(main) instanceof AppSettingsFragment);
            click(main, "Email");
            assertTrue(content(main) instanceof SignupFragment);
            String email = "connect-" + System.nanoTime() + "@example.com";
            signup(main, email, "secret5", "secret5");
            assertTrue(content(main) instanceof AppSettingsFragment);
            assertTrue(texts(main).contains(email));
            // The profile is found by its Twitter id, which proves the email went onto the
            // existing profile.
            Backend.Profile profile = server.backend.profiles.values().stream().filter(p -> id.equals(p.social.get("twitter"))).findFirst().get();
            assertEquals(email, profile.email);
        } finally {
            signedOut("twitter");
        }
    }

    /**
     * Requests a reset code, enters it with a new password, and then logs in with that new
     * password.
     */
    @Test
    public void resetPasswordInTwoStepsThenLogIn() {
        Backend.Profile profile = account();
        Activity main = openSignup();
        Shadows.shadowOf(main).clickMenuItem(R.id.login_menu_item);
        settle();
        // "Forgot Password?" is a clickable span inside a TextView, not a view of its own, so it
        // is tapped through clickSpan.
        clickSpan(main, R.id.forgot_password_text_view, "Forgot Password?");
        assertTrue(content(main) instanceof ResetPasswordStep1Fragment);
        enter(main, R.id.email_edit_text, profile.email);
        main.findViewById(R.id.request_reset_code_button).performClick();
        settle();
        assertTrue(content(main) instanceof ResetPasswordStep2Fragment);
        // The server's pins map, keyed by email, holds the code it issued in step 1.
        enter(main, R.id.reset_code, server.backend.pins.get(profile.email));
        enter(main, R.id.new_password, "new-secret");
        enter(main, R.id.repeat, "new-secret");
        main.findViewById(R.id.reset_password_button).performClick();
        settle();
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // A successful reset returns to the signup screen, so the login form has to be opened
        // again from its menu item.
        assertTrue(content(main) instanceof SignupFragment);
        Shadows.shadowOf(main).clickMenuItem(R.id.login_menu_item);
        settle();
        enter(main, R.id.email_edit_text, profile.email);
        enter(main, R.id.password_edit_text, "new-secret");
        main.findViewById(R.id.sign_up_button).performClick();
        settle();
        assertTrue(content(main) instanceof AppSettingsFragment);
    }

    @Test
    public void termsAndPrivacyPagesFromAssets() throws Exception {
        Activity main = openSignup();
        clickSpan(main, R.id.sign_up_info_text_view, "TOS");
        assertEquals("file:///android_asset/terms.html", Shadows.shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Back returns from the web view to the signup screen so the second link can be tapped.
        main.onBackPressed();
        settle();
        clickSpan(main, R.id.sign_up_info_text_view, "Privacy Policy");
        assertEquals("file:///android_asset/privacy_policy.html", Shadows.shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(asset(main, "privacy_policy.html").contains("Privacy Policy"));

        // loginAs opens the left menu itself, starting from the current screen.
        loginAs(main, "alice@example.com", "alice-secret");
        click(main, "Terms of Service");
        assertTrue(content(main) instanceof WebViewFragment);
        assertEquals(asset(main, "terms.html"), Shadows.shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data);
    }

    /**
     * An empty name and a whitespace-only name give two different messages, and neither leaves the
     * badge screen.
     */
    @Test
    public void badgeNameIsRequired() {
        Activity main = newProfileInBadgeSettings();
        Shadows.shadowOf(main).clickMenuItem(R.id.submit);
        settle();
        assertEquals("Please enter your name", alertMessage());
        enter(main, R.id.name_edit_text, "   ");
        Shadows.shadowOf(main).clickMenuItem(R.id.submit);
        settle();
        assertEquals("Profile is empty", alertMessage());
        assertTrue(content(main) instanceof EventBadgeSettings);
    }

    /**
     * Picks an image, answers the crop request, submits the badge, and checks that the cropped
     * file's bytes were uploaded and linked as the badge icon.
     */
    @Test
    public void badgeIsCreatedWithAPickedCroppedUploadedAvatar() throws Exception {
        Activity main = newProfileInBadgeSettings();
        enter(main, R.id.name_edit_text, "Nina New");
        enter(main, R.id.company_edit_text, "Initech");
        main.findViewById(R.id.avatar_image_view).performClick();
        settle();
        // Item 1 of the avatar dialog starts an activity for result, and the test answers it with
        // a 64x48 PNG in the external cache.
        Shadows.shadowOf(shownDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(main).getNextStartedActivityForResult();
        File picked = new File(main.getExternalCacheDir(), "avatar.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picked);
        Shadows.shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();
        // After the pick the app starts a crop for result; its EXTRA_OUTPUT uri is where the test
        // writes the 48x48 cropped image.
        ShadowActivity.IntentForResult crop = Shadows.shadowOf(main).getNextStartedActivityForResult();
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", new File(cropped.getPath()));
        Shadows.shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        settle();
        Shadows.shadowOf(main).clickMenuItem(R.id.submit);
        settle();
        Backend.Badge badge = server.backend.badges.values().stream()
                .filter(b -> b.attrs != null && "Nina New".equals(b.attrs.path("name").asText())).findFirst().get();
        assertEquals("Initech", badge.attrs.path("company").asText());
        // The icon attribute is the server URL plus a storage path; removing the URL prefix gives
        // the key of the upload.
        String path = badge.attrs.path("icon").asText().substring(server.url().length());
        // Equal lengths show that the cropped file, not the 64x48 pick, was uploaded.
        assertEquals(new File(cropped.getPath()).length(), server.storage.uploads.get(path).length);
        assertTrue(content(main) instanceof EventsListFragment);
    }

    /**
     * The first Twitter tap fails with no person, the second connects, and the third disconnects.
     * The Email tap is then refused because email is the profile's only remaining login.
     */
    @Test
    public void socialNetworkIsConnectedAndDisconnectedButNotTheLastLogin() {
        Backend.Profile profile = account();
        String id = "tw-" + System.nanoTime();
        signedIn("twitter", id, "Sam Social", "samsocial");
        try {
            Activity main = startApp();
            loginAs(main, profile.email, profile.password);
            // Removing only the id leaves name and nickname set but gives the sign-in no person.
            System.clearProperty("social.person.twitter.id");
            click(main, "Twitter"); // no one signs in: the panel comes back
            settle();
            assertEquals("SN connect/disconnect error", alertMessage());
            assertTrue(texts(main).contains("Twitter"));
            // The id is restored so the next tap signs in, connects Twitter to the profile and
            // shows the nickname.
            System.setProperty("social.person.twitter.id", id);
            click(main, "Twitter");
            settle();
            assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
            assertEquals(id, profile.social.get("twitter"));
            assertTrue(texts(main).contains("samsocial"));
            // Tapping the connected network again disconnects it and removes its entry from the
            // profile's social map.
            click(main, "Twitter");
            settle();
            assertNull(profile.social.get("twitter"));
            click(main, "Email");
            settle();
            assertEquals("Can not disconnect last Social Network.", alertMessage());
            // The brivivel entry, which is the email login, remains after the refusal.
            assertEquals(profile.email, profile.social.get("brivivel"));
        } finally {
            signedOut("twitter");
        }
    }

    /**
     * The badge is written straight into the backend before login: Twitter connected on the
     * profile, and disable_twitter false so the badge's Twitter switch starts checked.
     */
    @Test
    public void perBadgeSocialSwitchMessagingSwitchAndBadgeCount() throws Exception {
        Backend.Profile profile = account();
        profile.social.put("twitter", "tw-" + System.nanoTime());
        Backend.Badge badge = new Backend.Badge();
        badge.id = "b-" + profile.id;
        badge.rev = "1";
        badge.profile = profile.id;
        badge.attrs = new ObjectMapper().createObjectNode().put("name", "Bea Badge");
        badge.settings.put("disable_twitter", false);
        server.backend.badges.put(badge.id, badge);
        Activity main = startApp();
        loginAs(main, profile.email, profile.password);
        // "1" is the badge count shown next to Profiles in account settings.
        assertTrue(texts(main).containsAll(Arrays.asList("Profiles", "1")));
        ((Switch) ((ViewGroup) main.findViewById(R.id.private_messages_container)).getChildAt(1)).toggle();
        settle();
        assertEquals("true", profile.settings.get("disable_messaging"));

        click(main, "Profiles");
        click(main, "Bea Badge");
        assertTrue(content(main) instanceof EventBadgeSettings);
        // In the badge screen the Twitter switch is child 2 of its row.
        Switch twitter = (Switch) ((ViewGroup) main.findViewById(R.id.twitter_switch)).getChildAt(2);
        assertTrue(twitter.isChecked());
        twitter.toggle();
        // a changed profile arrives before saving: the switch keeps the toggle
        profile.settings.put("disable_messaging", "false");
        // Every SocialPanelFragment's private data facade refetches the profile and blocks until
        // the first value. This delivers a changed profile while the toggle is still unsaved.
        for (Fragment panel : content(main).getChildFragmentManager().getFragments()) {
            if (panel instanceof SocialPanelFragment) {
                Field data = SocialPanelFragment.class.getDeclaredField("mReactiveDataFacade");
                data.setAccessible(true);
                ((ReactiveDataFacade) data.get(panel)).updateProfile().toBlocking().first();
            }
        }
        settle();
        // The unsaved toggle survives the refresh.
        assertFalse(twitter.isChecked());
        Shadows.shadowOf(main).clickMenuItem(R.id.submit);
        settle();
        // Submitting saves the toggled switch as disable_twitter true on the badge.
        assertEquals(Boolean.TRUE, badge.settings.get("disable_twitter"));
    }

    /**
     * The seeded email account has two badges; the list shows each with its event count and opens
     * either of them or an empty new one.
     */
    @Test
    public void badgesListShowsMyBadgesWithEventCountsAndOpensThem() {
        Activity main = startApp();
        loginAs(main, "alice@example.com", "alice-secret");
        click(main, "Profiles");
        assertTrue(content(main) instanceof BadgesListFragment);
        assertTrue(texts(main).containsAll(Arrays.asList("Alice Archer", "1 event", "Alice A.", "0 events")));
        click(main, "Alice A.");
        assertTrue(content(main) instanceof EventBadgeSettings);
        assertEquals("Freelance", ((EditText) main.findViewById(R.id.company_edit_text)).getText().toString());
        // Back from the badge screen returns to the list so that "Add new profile" can be tapped.
        main.onBackPressed();
        settle();
        click(main, "Add new profile");
        assertTrue(content(main) instanceof EventBadgeSettings);
        assertEquals("", ((EditText) main.findViewById(R.id.name_edit_text)).getText().toString());
    }

    /**
     * A logged-out tap on send message shows a dialog whose positive button opens signup. After a
     * login, a newly opened event goes straight to the message form.
     */
    @Test
    public void gateAsksLoggedOutUsersToSignUpThenLetsThemPost() {
        MainActivity event = openEvent("ev-main");
        event.findViewById(R.id.send_message).performClick();
        settle();
        AlertDialog dialog = shownDialog();
        assertEquals("Create a Profile or Login", Shadows.shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(content(event) instanceof SignupFragment);
        Shadows.shadowOf(event).clickMenuItem(R.id.login_menu_item);
        settle();
        enter(event, R.id.email_edit_text, "alice@example.com");
        enter(event, R.id.password_edit_text, "alice-secret");
        event.findViewById(R.id.sign_up_button).performClick();
        settle();
        // The event is opened again so that its MainActivity starts with the logged-in account.
        event = openEvent("ev-main");
        event.findViewById(R.id.send_message).performClick();
        settle();
        assertTrue(content(event) instanceof SendMessageFragment);
    }

    /**
     * Logs in with a Facebook person whose server profile is restricted, then checks that the gate
     * refuses posting and keeps the timeline.
     */
    @Test
    public void gateRestrictsBannedProfiles() {
        signedIn("facebook", "fb-4004", "Dan Drake", null);
        try {
            Activity main = openSignup();
            click(main, "Facebook");
            settle();
        } finally {
            // The Facebook person is cleared right after the login, so the later steps do not
            // depend on it.
            signedOut("facebook");
        }
        MainActivity event = openEvent("ev-main");
        event.findViewById(R.id.send_message).performClick();
        settle();
        assertEquals("Profile Restricted", Shadows.shadowOf(shownDialog()).getTitle().toString());
        assertTrue(content(event) instanceof TimeLineFragment);
    }

    /**
     * Confirming log out finishes main, removes the device record on the server, clears the stored
     * attendee of the event, and starts main again logged out.
     */
    @Test
    public void logOutClearsTheAccountAndRestartsMainLoggedOut() {
        Activity main = startApp();
        loginAs(main, "alice@example.com", "alice-secret");
        // The device id is read before log out so the server record can be checked afterwards.
        String device = RuntimeEnvironment.getApplication().getSharedPreferences("app_demoapp", 0).getString("deviceId", null);
        openEvent("ev-main");
        click(main, "Log Out");
        AlertDialog dialog = shownDialog();
        assertEquals("Are you sure you want to log out?", Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(main.isFinishing());
        assertNull(server.backend.devices.get(device));
        List<Attendee> stored = new ArrayList<>();
        // The facade is taken from SharedServer for the event; its first attendee update must be a
        // single null, which shows no attendee is stored for the event.
        SharedServer.provide(ReactiveDataFacade.class, "ev-main").getMyAttendeeUpdates().first().subscribe(stored::add);
        settle();
        assertEquals(Collections.singletonList(null), stored);
        // next builds the activity that the log out started from main.
        Activity restarted = next(main);
        openLeftMenu(restarted);
        assertTrue(texts(restarted).contains("Log in or create an account"));
        MainActivity event = openEvent("ev-main");
        event.findViewById(R.id.send_message).performClick();
        settle();
        assertEquals("Create a Profile or Login", Shadows.shadowOf(shownDialog()).getTitle().toString());
    }

    /**
     * Walks to the demo form, checks three field errors, then sends a valid request and reads it
     * from the server hub.
     */
    @Test
    public void requestADemoFromThePoweredByScreen() {
        Activity main = startApp();
        openLeftMenu(main);
        click(main, "Powered by");
        assertTrue(content(main) instanceof PoweredByBrivivelFragment);
        click(main, "Request a demo");
        assertTrue(content(main) instanceof RequestADemoFragment);
        assertEquals("Please enter your name", demoError(main, " ", "x@y", "1", R.id.name_edit_text));
        assertEquals("Please enter email", demoError(main, "Ann", " ", "1", R.id.email_edit_text));
        assertEquals("Please enter valid email", demoError(main, "Ann", "ann.example.com", "1", R.id.email_edit_text));
        String name = "Ann Demo " + System.nanoTime();
        // A valid form returns no error; the call is used only to fill and submit it.
        demoError(main, name, "ann@example.com", "555-0100", R.id.name_edit_text);
        // The third value is empty because the form has no input for it.
        assertTrue(server.hub.demoRequests.contains(Arrays.asList(name, "ann@example.com", "", "555-0100")));
        assertTrue(texts(main).contains("Thank you! We will contact you soon."));
    }

    /**
     * Fills and submits the demo form, then returns the error text of one field, or null if it has
     * none. The error is cleared afterwards so the next call does not read it again.
     */
    private static String demoError(Activity main, String name, String email, String phone, int field) {
        enter(main, R.id.name_edit_text, name);
        enter(main, R.id.email_edit_text, email);
        enter(main, R.id.phone_edit_text, phone);
        main.findViewById(R.id.submit_button).performClick();
        settle();
        CharSequence error = ((EditText) main.findViewById(field)).getError();
        ((EditText) main.findViewById(field)).setError(null);
        return error == null ? null : error.toString();
    }

    /** A new email account on the server. */
    private Backend.Profile account() {
        // The nanoTime id gives each call an unused id, email and password. The brivivel social
        // entry is what makes the email a login of the profile.
        Backend.Profile profile = new Backend.Profile();
        profile.id = "p-acc-" + System.nanoTime();
        profile.email = profile.id + "@example.com";
        profile.password = "secret-" + profile.id;
        profile.social.put("brivivel", profile.email);
        server.backend.profiles.put(profile.id, profile);
        return profile;
    }

    /**
     * Signs up a fresh email, which lands on the badge screen of a profile with no badge fields
     * filled in yet.
     */
    private Activity newProfileInBadgeSettings() {
        Activity main = openSignup();
        signup(main, "badge-" + System.nanoTime() + "@example.com", "secret8", "secret8");
        assertTrue(content(main) instanceof EventBadgeSettings);
        return main;
    }

    /** The person the sign-in stand-in gives for a network. */
    private static void signedIn(String network, String id, String name, String nickname) {
        // The properties are read per network. A null nickname leaves any earlier nickname
        // property in place, which only signedOut removes.
        System.setProperty("social.person." + network + ".id", id);
        System.setProperty("social.person." + network + ".name", name);
        if (nickname != null) System.setProperty("social.person." + network + ".nickname", nickname);
    }

    private static void signedOut(String network) {
        // Removes all three properties that signedIn may have set for this network.
        for (String field : new String[]{"id", "name", "nickname"}) System.clearProperty("social.person." + network + "." + field);
        // Builds a manager with null arguments only to reach the initialized networks, and logs
        // each one out so no session carries over into the next test.
        for (SocialNetwork sn : SocialNetworkManager.Builder.from(null).twitter(null, null).googlePlus().facebook()
                .linkedIn(null, null, null).build().getInitializedSocialNetworks()) {
            sn.logout();
        }
    }

    /**
     * Starts the app and opens signup from the left menu, failing at once if another screen comes
     * up.
     */
    private Activity openSignup() {
        Activity main = startApp();
        openLeftMenu(main);
        click(main, "Log in or create an account");
        assertTrue(content(main) instanceof SignupFragment);
        return main;
    }

    /**
     * The three fields are filled before the submit click, and settle lets the server's answer
     * reach the screen.
     */
    private static void signup(Activity main, String email, String password, String repeat) {
        enter(main, R.id.email_edit_text, email);
        enter(main, R.id.password_edit_text, password);
        enter(main, R.id.password_repeat_edit_text, repeat);
        main.findViewById(R.id.sign_up_button).performClick();
        settle();
    }

    /**
     * Fills and submits signup, reads one field's error, then clears the errors of all three
     * fields so the next check starts clean.
     */
    private static String signupError(Activity main, String email, String password, String repeat, int field) {
        signup(main, email, password, repeat);
        CharSequence error = ((EditText) main.findViewById(field)).getError();
        for (int id : new int[]{R.id.email_edit_text, R.id.password_edit_text, R.id.password_repeat_edit_text}) {
            ((EditText) main.findViewById(id)).setError(null);
        }
        return error == null ? null : error.toString();
    }

    /** Taps the link part of a text, as Utils.clickify made it. */
    private static void clickSpan(Activity main, int textView, String part) {
        // The text must be a Spanned whose part carries a ClickableSpan. If the part is missing or
        // has no span, the array index fails.
        TextView view = (TextView) main.findViewById(textView);
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(part);
        // Calling onClick on the span runs the same code as a tap on that part of the text.
        text.getSpans(at, at + part.length(), ClickableSpan.class)[0].onClick(view);
        settle();
    }

    /**
     * Reads the whole asset into a byte array and decodes it as UTF-8 so it can be compared with
     * the page's text.
     */
    private static String asset(Activity main, String name) throws IOException {
        try (InputStream in = main.getAssets().open(name)) {
            return new String(Okio.buffer(Okio.source(in)).readByteArray(), "UTF-8");
        }
    }

    /** Whether the screen's progress layout covers its form. */
    private static boolean busy(Activity main) {
        // The last child of progress_layout is the overlay; isShown is true only if it and all its
        // parents are visible.
        ViewGroup layout = (ViewGroup) main.findViewById(R.id.progress_layout);
        return layout.getChildAt(layout.getChildCount() - 1).isShown();
    }

    /**
     * setText replaces the field's text, so a value left by an earlier step never remains.
     */
    private static void enter(Activity main, int field, String text) {
        ((EditText) main.findViewById(field)).setText(text);
    }

    /**
     * The latest dialog must still be showing. A dialog already dismissed fails here even if no
     * newer one was created.
     */
    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no dialog shown", dialog != null && dialog.isShowing());
        return dialog;
    }

    /**
     * Dismissing the dialog means a later shownDialog passes only if the app shows a new one.
     */
    private static String alertMessage() {
        AlertDialog dialog = shownDialog();
        String message = Shadows.shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }
}
