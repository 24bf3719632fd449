package com.brivivel.android.app.model.attendee;

import com.brivivel.android.app.data.CursorPage;
import com.brivivel.android.app.model.AttendeeActivityItem;

/**
 * One page of an attendee's activity; cursor is the next page, "0" after the last.
 */
public class AttendeeActivityItemsResponse extends CursorPage<AttendeeActivityItem> {
}
