package com.brivivel.android.app.model.config;

/**
 * The app config snapshot. version is the snapshot version sent back when asking for a newer one.
 */
public class AppStageConfig {
    public int version;
    public ConfigDetails data;
}
