package com.brivivel.android.app.model.notifications;

import com.brivivel.android.app.data.CursorPage;

import java.util.Collections;

/**
 * One page of notifications; cursor is the next page, "0" after the last.
 */
public class NotificationListResponse extends CursorPage<Notification> {

    /**
     * A last page without items.
     */
    public static NotificationListResponse empty() {
        NotificationListResponse response = new NotificationListResponse();
        response.cursor = "0";
        response.items = Collections.emptyList();
        return response;
    }
}
