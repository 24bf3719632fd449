package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.attendee.Attendee;

import java.util.Date;

/**
 * The data of one piece of timeline content: who made it and when, its likes and replies (counts,
 * and whether the current user liked or replied), and whether it is hidden.
 */
public abstract class AbstractTimeLineContentEntry {
    public String id;
    public Attendee owner;
    public Date createdAt;
    public Hidden hidden;
    public int likes;
    public int replies;
    public boolean isLiked;
    public boolean isReplied;
}
