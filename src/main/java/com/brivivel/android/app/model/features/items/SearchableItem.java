/*
 * The texts an item is searched by; the implementations here may put nulls in the list.
 */
package com.brivivel.android.app.model.features.items;

import java.util.List;

public interface SearchableItem {
    List<String> searchBy();
}
