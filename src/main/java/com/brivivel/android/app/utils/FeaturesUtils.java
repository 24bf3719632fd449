/*
 * Maps a feature to the drawable shown for it in menus and lists. The feature's icon name is used
 * first, then its type. A fixed set of names has its own drawables, and anything else, null
 * included, gets the launcher icon.
 */
package com.brivivel.android.app.utils;

import android.content.Context;
import android.text.TextUtils;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.base.Feature;

public class FeaturesUtils {

    /**
     * The drawable for the feature's icon name, or for its type when it has no icon name. Names
     * without a drawable of their own get the launcher icon.
     */
    public static int getIconResource(Context context, Feature feature) {
        // An empty icon falls back to the type, so icon "" with type "map" gives the red map pin.
        String name = TextUtils.isEmpty(feature.icon) ? feature.type : feature.icon;
        // A switch on a null String throws NullPointerException, so a feature with neither name
        // returns here first.
        if (name == null) {
            return R.drawable.ic_launcher;
        }
        switch (name) {
            case "timeline":
                return R.drawable.ic_timeline_icon_message;
            case "attendees":
                return R.drawable.ic_timeline_icon_recent_people;
            case "badges":
                return R.drawable.ic_action_attendee_settings;
            case "event_code":
                return R.drawable.ic_action_checkin_starts_in;
            case "eventbrite":
                return R.drawable.ic_event_card_eventbrite;
            case "schedule":
                return R.drawable.ic_sponsored_session;
            case "speakers":
                return R.drawable.placeholder_speakers;
            case "sponsors":
                return R.drawable.placeholder_sponsors;
            case "exhibitors":
            // Both exhibitor names share one drawable, as do "about" and "webview" below.
            case "exhibitMap":
                return R.drawable.placeholder_exhibitors;
            case "map":
                return R.drawable.ic_map_pin_red;
            case "news":
                return R.drawable.ic_timeline_icon_recent_news;
            case "twitter":
                return R.drawable.ic_timeline_icon_twitter;
            case "about":
            case "webview":
                return R.drawable.ic_sponsored_document;
            default:
                return R.drawable.ic_launcher;
        }
    }
}
