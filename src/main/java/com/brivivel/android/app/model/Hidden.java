package com.brivivel.android.app.model;

/**
 * Hidden state of a piece of content, an ad or a briefcase entry. "by" tells who hid it, e.g.
 * "owner".
 */
public class Hidden {
    public boolean status;
    public String by;
}
