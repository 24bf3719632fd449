/*
 * The "exhibitMap" feature reads its maps from the maps property and hands that list out unchanged
 * as its items.
 */
package com.brivivel.android.app.model.features.guide.page;

import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.ExhibitMap;

import java.util.List;

/**
 * Each map is one page.
 */
public class ExhibitMapFeature extends Feature implements HasItems<ExhibitMap> {
    public List<ExhibitMap> maps;

    /**
     * Returns null when the JSON has no maps property.
     */
    @Override
    public List<ExhibitMap> getItems() {
        return maps;
    }
}
