/*
 * One about entry with an id, a title, HTML content and a priority map, found in searches by its
 * title and content.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.model.features.HasPriority;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One entry of the about list. content is HTML.
 */
public class AboutItem implements SearchableItem, HasPriority {
    public String id;
    public String title;
    public String content;
    public Map<String, Double> priority;

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    /**
     * Arrays.asList keeps nulls, so an entry without a title gives a list whose first element is
     * null.
     */
    @Override
    public List<String> searchBy() {
        return Arrays.asList(title, content);
    }
}
