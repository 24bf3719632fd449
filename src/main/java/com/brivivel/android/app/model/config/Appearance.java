package com.brivivel.android.app.model.config;

/**
 * The header look of an application: a banner image and a logo shown over it.
 */
public class Appearance {
    public Image banner;
    public Image logo;
}
