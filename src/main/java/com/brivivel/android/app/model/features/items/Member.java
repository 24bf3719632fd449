package com.brivivel.android.app.model.features.items;

/**
 * A speaker item read from the "member" type.
 */
public class Member extends Speaker {
}
