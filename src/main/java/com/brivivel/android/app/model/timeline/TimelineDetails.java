package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.attendee.Attendee;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A post or photo with its likes and replies. attrs holds "text" for a post, "url" and "title"
 * for a photo.
 */
public class TimelineDetails {

    public String id;
    public Attendee owner;
    public Map<String, String> attrs;
    public Date createdAt;
    public Hidden hidden;
    public boolean isLiked;
    public boolean isReplied;
    public List<Like> likes;
    public List<Reply> replies;

    public static class Like {
        public String ownerId;
        public Attendee owner;
        public Hidden hidden;
    }

    public static class Reply {
        public String id;
        public String rev;
        public String ownerId;
        public Attendee owner;
        public String text;
        public Date createdAt;
        public Hidden hidden;
    }
}
