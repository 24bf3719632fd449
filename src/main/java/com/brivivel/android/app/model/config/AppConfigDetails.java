package com.brivivel.android.app.model.config;

/**
 * Config of an application. single is true when the application is one event.
 */
public class AppConfigDetails extends ConfigDetails {
    public boolean single;
    public Ticketing ticketing;
    public Appearance appearance;

    @Override
    public AppStageType getType() {
        return AppStageType.application;
    }

    @Override
    public boolean isSingle() {
        return single;
    }
}
