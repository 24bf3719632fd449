package com.brivivel.android.app.model.chat;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.model.profile.Badge;

import java.util.Date;

/**
 * A chat message from the badge entry.fromBadge to the badge entry.toBadge. Ids order messages:
 * a newer message has a greater id (compared as strings).
 */
public class Message implements Identifiable {

    public String id;
    public MessageEntry entry;

    public static class MessageEntry {
        public Badge fromBadge;
        public Badge toBadge;
        public String text;
        public Date createdAt;
    }

    @Override
    public String getId() {
        return id;
    }
}
