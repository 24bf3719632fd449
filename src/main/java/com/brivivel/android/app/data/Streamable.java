package com.brivivel.android.app.data;

import java.util.List;

/**
 * One page of a cursor-paged list: its items and the cursor of the next page ("0" after the last).
 */
public interface Streamable<I extends Identifiable> {
    String getCursor();

    List<I> getItems();
}
