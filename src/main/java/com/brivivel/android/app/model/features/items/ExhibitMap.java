/*
 * Pageable item for one exhibit-map image. Its page title is the about text, and its page
 * arguments carry the crop URL of the photo's origin under the key "BaseQueryFragment.PARAM_ARG".
 */
package com.brivivel.android.app.model.features.items;

import android.content.Context;
import android.os.Bundle;

import com.brivivel.android.app.model.config.Image;
import com.brivivel.android.app.utils.Utils;

import java.util.Map;

public class ExhibitMap implements PagenableItem {

    public Image photo;
    public String id;
    public String about;
    public String type;
    public Map<String, Double> priority;

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    @Override
    public String getPageTitle(Context context) {
        return about;
    }

    /**
     * Dereferences photo and photo.origin, so this throws when either one is null.
     */
    private Bundle createArgs() {
        return Utils.fromStringPair("BaseQueryFragment.PARAM_ARG", photo.origin.cropUrl);
    }

    @Override
    public Bundle getArgs() {
        // Wraps createArgs in Utils.nullSafe with an empty Bundle as the fallback value, for a
        // missing photo or origin.
        return Utils.nullSafe(this::createArgs, new Bundle());
    }

    @Override
    public String toString() {
        return "ExhibitMap{" +
                "photo='" + photo + '\'' +
                ", about='" + about + '\'' +
                ", type='" + type + '\'' +
                ", id='" + id + '\'' +
                '}';
    }
}
