/*
 * A map from string keys to numeric priorities, which the features, pages and items return
 * straight from their priority field.
 */
package com.brivivel.android.app.model.features;

import java.util.Map;

public interface HasPriority {
    Map<String, Double> getPriority();
}
