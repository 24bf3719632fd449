/*
 * A feature whose items carry ids and can be bookmarked by the user.
 */
package com.brivivel.android.app.model.features;

import com.brivivel.android.app.data.Identifiable;

import java.util.List;

public interface BookmarkableFeature<T extends Identifiable> {
    List<T> getBookmarkableItems();
}
