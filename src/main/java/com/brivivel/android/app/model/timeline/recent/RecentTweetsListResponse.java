package com.brivivel.android.app.model.timeline.recent;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.List;

import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

/**
 * items are tweets in the JSON form of the Twitter REST API (created_at, text, user, ...).
 */
public class RecentTweetsListResponse {

    @JsonDeserialize(contentUsing = StatusDeserializer.class)
    public List<Status> items;

    /**
     * Status is an interface, so each tweet is read by twitter4j from its JSON text.
     */
    public static class StatusDeserializer extends JsonDeserializer<Status> {
        @Override
        public Status deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            String json = p.readValueAsTree().toString();
            try {
                return TwitterObjectFactory.createStatus(json);
            } catch (TwitterException e) {
                throw ctxt.mappingException(e.getMessage());
            }
        }
    }
}
