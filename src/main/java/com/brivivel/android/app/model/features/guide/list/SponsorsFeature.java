/*
 * The "sponsors" feature, which reads its entries from the sponsors property rather than from
 * items.
 */
package com.brivivel.android.app.model.features.guide.list;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Sponsor;

import java.util.List;

public class SponsorsFeature extends Feature implements HasItems<Sponsor>, BookmarkableFeature<Sponsor> {
    public List<Sponsor> sponsors;

    @Override
    public List<Sponsor> getItems() {
        return sponsors;
    }

    /**
     * Returns the same list object as getItems, so every listed sponsor can be bookmarked, and a
     * missing property gives null from both methods.
     */
    @Override
    public List<Sponsor> getBookmarkableItems() {
        return sponsors;
    }
}
