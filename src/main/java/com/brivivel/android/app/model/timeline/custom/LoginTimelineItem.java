package com.brivivel.android.app.model.timeline.custom;

import com.brivivel.android.app.model.timeline.TimeLineItem;

import java.util.Date;

/**
 * Asks the user to log in. date is when it was first shown.
 */
public class LoginTimelineItem implements TimeLineItem {

    private final Date mDate;

    public LoginTimelineItem(Date date) {
        mDate = date;
    }

    @Override
    public EntryType getTimeLineType() {
        return EntryType.LOGIN;
    }

    @Override
    public String getId() {
        return "login";
    }

    @Override
    public Date getTimeStamp() {
        return mDate;
    }
}
