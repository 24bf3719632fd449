package com.brivivel.android.app.data;

import java.util.List;

/**
 * One page of a cursor-paged response; cursor is the next page, "0" after the last.
 */
public class CursorPage<I extends Identifiable> implements Streamable<I> {

    public String cursor;
    public List<I> items;

    @Override
    public String getCursor() {
        return cursor;
    }

    @Override
    public List<I> getItems() {
        return items;
    }
}
