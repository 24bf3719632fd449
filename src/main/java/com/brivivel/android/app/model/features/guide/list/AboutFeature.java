/*
 * The "about" feature, which reads its about entries from the items property.
 */
package com.brivivel.android.app.model.features.guide.list;

import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.AboutItem;

import java.util.List;

public class AboutFeature extends Feature implements HasItems<AboutItem> {
    public List<AboutItem> items;

    /**
     * Returns the field itself, so a missing property comes back as null, not as an empty list.
     */
    @Override
    public List<AboutItem> getItems() {
        return items;
    }
}
