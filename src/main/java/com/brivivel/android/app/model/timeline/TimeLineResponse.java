package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.data.Streamable;

import java.util.List;

/**
 * One page of the timeline; cursor is the next page, "0" after the last.
 */
public class TimeLineResponse implements Streamable<AbstractTimeLineContentItem> {

    public String cursor;
    public List<AbstractTimeLineContentItem> items;

    @Override
    public String getCursor() {
        return cursor;
    }

    @Override
    public List<AbstractTimeLineContentItem> getItems() {
        return items;
    }
}
