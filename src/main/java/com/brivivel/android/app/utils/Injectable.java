package com.brivivel.android.app.utils;

/**
 * Marker for classes that get field injection from the activity's object graph.
 */
public interface Injectable {
}
