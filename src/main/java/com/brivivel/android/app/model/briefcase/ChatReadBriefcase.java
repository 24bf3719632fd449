package com.brivivel.android.app.model.briefcase;

/**
 * Id of the last read message of the conversation with the badge attrs.badge.
 */
public class ChatReadBriefcase extends Briefcase<ChatReadBriefcase.ChatReadAttrs> {

    public static class ChatReadAttrs {
        public String badge;
        public String last;
    }

    public ChatReadBriefcase() {
    }

    public ChatReadBriefcase(String badgeId, String lastMessageId) {
        super("chat.read", "chat.read_" + badgeId, null, true, new ChatReadAttrs());
        attrs.badge = badgeId;
        attrs.last = lastMessageId;
    }
}
