package com.brivivel.android.app.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JsonUtils {

    /**
     * Reads a String[] from either an array or a single value, so "gold" and ["gold"] both give
     * {"gold"}. Objects and arrays inside the array are skipped.
     */
    public static class SafeStringArrayDeserializer extends JsonDeserializer<String[]> {
        @Override
        public String[] deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            if (!p.isExpectedStartArrayToken()) {
                return new String[]{p.getValueAsString()};
            }
            List<String> values = new ArrayList<>();
            JsonToken token;
            while ((token = p.nextToken()) != JsonToken.END_ARRAY) {
                if (token == JsonToken.START_OBJECT || token == JsonToken.START_ARRAY) {
                    p.skipChildren();
                } else {
                    values.add(p.getValueAsString());
                }
            }
            return values.toArray(new String[values.size()]);
        }
    }
}
