package com.brivivel.android.app.model.timeline.quickpoll;

import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;

import java.util.List;

/**
 * A quick poll with up to five options. voted is the chosen option counted from 1 (0 when not
 * voted), votedAt the vote time in milliseconds (0 when there is no vote to thank for).
 * isPublic polls may show their results.
 */
public class QuickPollEntry extends AbstractTimeLineContentEntry {
    public String question;
    public List<String> options;
    public boolean isPublic;
    public int voted;
    public long votedAt;
}
