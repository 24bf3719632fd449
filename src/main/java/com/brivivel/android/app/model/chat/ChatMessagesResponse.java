package com.brivivel.android.app.model.chat;

import com.brivivel.android.app.data.CursorPage;

import java.util.Collections;

/**
 * One page of chat messages; cursor is the next page, "0" after the last.
 */
public class ChatMessagesResponse extends CursorPage<Message> {

    /**
     * A last page without messages.
     */
    public static ChatMessagesResponse empty() {
        ChatMessagesResponse response = new ChatMessagesResponse();
        response.cursor = "0";
        response.items = Collections.emptyList();
        return response;
    }
}
