package com.brivivel.android.app.model.notifications;

import com.brivivel.android.app.data.Streamable;

import java.util.Collections;
import java.util.List;

/**
 * One page of notifications; cursor is the next page, "0" after the last.
 */
public class NotificationListResponse implements Streamable<Notification> {

    public String cursor;
    public List<Notification> items;

    /**
     * A last page without items.
     */
    public static NotificationListResponse empty() {
        NotificationListResponse response = new NotificationListResponse();
        response.cursor = "0";
        response.items = Collections.emptyList();
        return response;
    }

    @Override
    public String getCursor() {
        return cursor;
    }

    @Override
    public List<Notification> getItems() {
        return items;
    }
}
