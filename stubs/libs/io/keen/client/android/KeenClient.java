// Stand-in for the Keen IO Android client (io.keen.client.android.KeenClient): keeps added events in memory.
package io.keen.client.android;

import android.content.Context;

import io.keen.client.android.exceptions.KeenException;
import io.keen.client.android.exceptions.KeenInitializationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeenClient {

    private static KeenClient sClient;

    private final Map<String, List<Map<String, Object>>> mEvents = new HashMap<>();
    private Map<String, Object> mGlobalProperties = new HashMap<>();

    /**
     * Ignores its arguments and sends nothing, whereas the Keen IO client uses the project id and
     * keys to post events to its API.
     */
    public static void initialize(Context context, String projectId, String writeKey, String readKey)
            throws KeenInitializationException {
        sClient = new KeenClient();
    }

    public static KeenClient client() {
        return sClient;
    }

    public synchronized void setGlobalProperties(Map<String, Object> globalProperties) {
        mGlobalProperties = globalProperties;
    }

    /**
     * Stores the event, with the global properties added, under its collection.
     */
    public synchronized void addEvent(String eventCollection, Map<String, Object> event) throws KeenException {
        Map<String, Object> stored = new HashMap<>(mGlobalProperties);
        stored.putAll(event);
        List<Map<String, Object>> collection = mEvents.get(eventCollection);
        if (collection == null) {
            collection = new ArrayList<>();
            mEvents.put(eventCollection, collection);
        }
        collection.add(stored);
    }

    /**
     * Events added to the collection so far, oldest first.
     */
    public synchronized List<Map<String, Object>> getEvents(String eventCollection) {
        List<Map<String, Object>> collection = mEvents.get(eventCollection);
        return collection == null ? new ArrayList<>() : new ArrayList<>(collection);
    }
}
