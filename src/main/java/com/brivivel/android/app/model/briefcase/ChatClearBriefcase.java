package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The conversation with the badge attrs.badge was cleared up to the message whose id is
 * attrs.version.
 */
public class ChatClearBriefcase extends Briefcase<ChatClearBriefcase.ChatClearAttrs> {

    public static class ChatClearAttrs {
        public String badge;
        public String version;
    }

    public ChatClearBriefcase() {
    }

    public ChatClearBriefcase(String badgeId, String lastMessageId) {
        super("chat.clear", "chat.clear_" + badgeId, null, true, new ChatClearAttrs());
        attrs.badge = badgeId;
        attrs.version = lastMessageId;
    }

    @JsonIgnore
    public String getBadgeId() {
        return attrs.badge;
    }
}
