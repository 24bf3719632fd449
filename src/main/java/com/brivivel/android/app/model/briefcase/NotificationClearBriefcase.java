/*
 * Records that one notification was cleared, as a briefcase entry kept with its event id and
 * always created active.
 */
package com.brivivel.android.app.model.briefcase;

/**
 * Marks the notification attrs.notification of an event as cleared.
 */
public class NotificationClearBriefcase extends Briefcase<NotificationClearBriefcase.NotificationClearAttrs> {

    public static class NotificationClearAttrs {
        public String notification;
    }

    public NotificationClearBriefcase() {
    }

    public NotificationClearBriefcase(String eventId, String notificationId) {
        // The id uses only the notification id and not the event, so notification n7 gives
        // "notification.clear_n7" in every event, and clearing it again replaces the earlier
        // entry.
        super("notification.clear", "notification.clear_" + notificationId, eventId, true, new NotificationClearAttrs());
        attrs.notification = notificationId;
    }
}
