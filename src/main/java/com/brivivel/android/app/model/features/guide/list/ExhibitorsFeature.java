/*
 * The "exhibitors" feature, which reads its entries from the exhibitors property rather than from
 * items.
 */
package com.brivivel.android.app.model.features.guide.list;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Exhibitor;

import java.util.List;

public class ExhibitorsFeature extends Feature implements HasItems<Exhibitor>, BookmarkableFeature<Exhibitor> {
    public List<Exhibitor> exhibitors;

    @Override
    public List<Exhibitor> getItems() {
        return exhibitors;
    }

    /**
     * Returns the same list object as getItems, so every listed exhibitor can be bookmarked, and a
     * missing property gives null from both methods.
     */
    @Override
    public List<Exhibitor> getBookmarkableItems() {
        return exhibitors;
    }
}
