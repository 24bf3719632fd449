/*
 * Gives the item list of a feature or schedule day; the implementations here return one of their
 * list fields as is.
 */
package com.brivivel.android.app.model.features;

import java.util.List;

public interface HasItems<T> {
    List<T> getItems();
}
