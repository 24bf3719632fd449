/*
 * Sends analytics events to Keen.io for user actions such as installs, sessions, views, likes,
 * check-ins and ad views. initializeKeen must run once before any report. It sets up the static
 * client with keys from resources, attaches platform and build as global properties, and only on
 * success sets the shared active flag. Each public report method passes alternating key/value
 * strings to sendReport. sendReport lays them over per-event defaults and adds the event to the
 * collection named by the injected app id, logging any error instead of throwing it.
 */
package com.brivivel.android.app.keen;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.model.ads.Advertisement;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.utils.Utils;

import io.keen.client.android.KeenClient;
import io.keen.client.android.exceptions.KeenException;
import io.keen.client.android.exceptions.KeenInitializationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

@Singleton
public class KeenHelper {
    /**
     * Keys shared by several reports: action names the kind of event, and the others describe its
     * subject.
     */
    private static final String OWNER = "owner";
    private static final String TARGET = "target";
    private static final String OBJECT_ID = "objectId";
    private static final String OBJECT_TYPE = "objectType";
    private static final String ACTION = "action";

    /**
     * Static so that the one-time initialization is seen by every instance; while it is false,
     * sendReport drops events without logging.
     */
    private static boolean isActive = false;

    /**
     * Read at report time for the stored profileId and, for ads, the deviceId.
     */
    @ForApplication
    @Inject
    SharedPreferences prefs;
    @AppId @Inject String appId;
    @EventId @Inject String eventId;

    public static void initializeKeen(Context context) {
        try {
            KeenClient.initialize(context,
                    context.getString(R.string.keen_project_id),
                    context.getString(R.string.keen_write_key),
                    context.getString(R.string.keen_read_key));

            // set global properties
            KeenClient.client().setGlobalProperties(new HashMap<String, Object>() {{
                put("platform", "Android");
                put("build", "2.4.2");
            }});

            // Set last, so a failed initialize leaves the flag false and turns every later report
            // into a no-op.
            isActive = true;
        } catch (KeenInitializationException e) {
            Timber.e(e, "Keen initialization error");
        }
    }

    /**
     * Built fresh for each event so the current profile id is used; event falls back to "" when
     * eventId is null, and profile falls back to "" when none is stored.
     */
    private Map<String, Object> getDynamicDefaults() {
        Map<String, Object> defaults = new HashMap<>(8);
        defaults.put("event", (eventId != null) ? eventId : "");
        defaults.put("profile", prefs.getString("profileId", ""));
        return defaults;
    }

    /**
     * Arguments must come in an even count, alternating key then value. For example,
     * ("action","like","objectId","p7") adds action=like and objectId=p7 on top of event and
     * profile. A pair with a null key or value is skipped, and a key equal to a default replaces
     * that default.
     */
    private void sendReport(String... paramsKeyValues) {
        if (isActive) {
            Map<String, Object> defaults = getDynamicDefaults();

            for (int i = 0; i < paramsKeyValues.length; i += 2) {
                String key = paramsKeyValues[i];
                String value = paramsKeyValues[i + 1];
                if (key != null && value != null)
                    defaults.put(key, value);
            }

            try {
                // appId names the event collection, so all reports of one app are stored together.
                KeenClient.client().addEvent(appId, defaults);
            } catch (KeenException e) {
                Timber.e(e, "Keen.io addEvent error. params: %s", Arrays.toString(paramsKeyValues));
            }
        }
    }

    /*
       User
     */

    public void reportInstall() {
        sendReport(ACTION, "install");
    }

    public void reportSession() {
        sendReport(ACTION, "session");
    }

    /*
        Tabs and segments
     */

    public void reportFeature(Feature tab) {
        sendReport(ACTION, "root", OBJECT_ID, tab.id, OBJECT_TYPE, tab.type);
    }

    public void reportObjectDetails(String tabId, String objectType, String id) {
        sendReport(ACTION, "details", OBJECT_ID, id, OBJECT_TYPE, objectType, "parentId", tabId);
    }

    public void reportFavorite(String objectId, int reminder) {
        // sendReport takes only strings, so the reminder number is sent as text; for example, 15
        // becomes "15".
        sendReport(ACTION, "favorite", OBJECT_ID, objectId, "reminder", Integer.toString(reminder));
    }

    /*
        Profile
     */

    public void reportProfileCreated() {
        sendReport(ACTION, "profile");
    }

    public void reportMadePost(String post) {
        sendReport(ACTION, "post", OBJECT_ID, post);
    }

    public void reportMadePhoto(String id) {
        sendReport(ACTION, "photo", OBJECT_ID, id);
    }

    public void reportChatSend(String msgId) {
        sendReport(ACTION, "chat", OBJECT_ID, msgId);
    }

    /*
        Posts
     */

    public void reportLike(String postId) {
        sendReport(ACTION, "like", OBJECT_ID, postId);
    }

    public void reportReply(String postId) {
        sendReport(ACTION, "reply", OBJECT_ID, postId);
    }

    public void reportCheckin(String completelySeparateEventId, boolean isFirstTime) {
        // firstTime is sent as the text "true" or "false".
        sendReport(ACTION, "checkin", OBJECT_ID, completelySeparateEventId, "firstTime", Boolean.toString(isFirstTime));
    }

    public void reportCheckout(String id) {
        sendReport(ACTION, "checkout", OBJECT_ID, id);
    }

    public void reportViewTimeline() {
        sendReport(ACTION, "view", TARGET, "timeline");
    }

    public void reportViewActivityScreenOf(String ownerId) {
        sendReport(ACTION, "view", TARGET, "activity", OWNER, ownerId);
    }

    public void reportViewContentScreenOf(String ownerId, String contentType) {
        sendReport(ACTION, "view", TARGET, "content", OWNER, ownerId, "content", contentType);
    }

    public void reportAdsView(Advertisement ad, String myAttendeeId) {
        reportAds(ad, myAttendeeId, "ads.view");
    }

    public void reportAdsAction(Advertisement ad, String myAttendeeId) {
        reportAds(ad, myAttendeeId, "ads.action");
    }

    private void reportAds(Advertisement ad, String myAttendeeId, String action) {
        // Can be null when no deviceId is stored; sendReport then drops the device pair.
        String deviceId = prefs.getString("deviceId", null);
        // adChecksum joins the ad id and the device id with a bar; for example, id a1 and device
        // d9 give "a1|d9".
        sendReport(ACTION, action, "attendee", myAttendeeId, "device", deviceId,
                "adId", ad.id,
                "adType", ad.type,
                "targetId", ad.targetId,
                "adChecksum", ad.id + "|" + deviceId,
                "targetType", Utils.nullSafe(() -> ad.entities.target.getType()));
    }
}
