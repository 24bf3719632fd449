package com.brivivel.android.app.model.timeline.quickpoll;

import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Shows the question until a vote has been made, then the thanks card.
 */
@JsonTypeName("poll")
public class QuickPollTimeLineItem extends AbstractTimeLineContentItem {

    public QuickPollEntry entry;

    @Override
    public QuickPollEntry getContent() {
        return entry;
    }

    @Override
    public EntryType getTimeLineType() {
        return entry.votedAt != 0 ? EntryType.QUICK_POLL_THANKS : EntryType.QUICK_POLL_QUESTION;
    }
}
