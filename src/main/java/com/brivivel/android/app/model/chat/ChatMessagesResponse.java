package com.brivivel.android.app.model.chat;

import com.brivivel.android.app.data.Streamable;

import java.util.Collections;
import java.util.List;

/**
 * One page of chat messages; cursor is the next page, "0" after the last.
 */
public class ChatMessagesResponse implements Streamable<Message> {

    public String cursor;
    public List<Message> items;

    /**
     * A last page without messages.
     */
    public static ChatMessagesResponse empty() {
        ChatMessagesResponse response = new ChatMessagesResponse();
        response.cursor = "0";
        response.items = Collections.emptyList();
        return response;
    }

    @Override
    public String getCursor() {
        return cursor;
    }

    @Override
    public List<Message> getItems() {
        return items;
    }
}
