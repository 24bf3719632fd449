package com.brivivel.android.app.utils;

import android.content.Context;

import com.brivivel.android.app.model.AppInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

/**
 * The build-time application metadata, read once from assets/config.json. A missing or unreadable
 * file is logged and reads as empty metadata.
 */
@Singleton
public class AppMetadataHelper {

    private static final String CONFIG_FILE = "config.json";

    private final AppInfo mAppInfo;

    @Inject
    public AppMetadataHelper(Context context, ObjectMapper mapper) {
        AppInfo appInfo;
        try {
            InputStream is = context.getAssets().open(CONFIG_FILE);
            try {
                appInfo = mapper.readValue(is, AppInfo.class);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            Timber.e(e, "can not read app metadata from assets");
            appInfo = new AppInfo();
        }
        mAppInfo = appInfo;
    }

    /**
     * The locally stored icon of the given app.
     */
    public static File getFileForIcon(String appId, Context context) {
        return new File(context.getFilesDir(), "icon_" + appId + ".png");
    }

    public String getApplicationName() {
        return mAppInfo.name;
    }

    /**
     * Null when the app has no splash image of its own.
     */
    public String getSplashUrl() {
        return mAppInfo.splashUrl;
    }

    public boolean isSingle() {
        return mAppInfo.single;
    }

    public boolean isSocial() {
        return mAppInfo.social;
    }

    /**
     * Null when the app has no access settings.
     */
    public AppInfo.Settings getAppSettings() {
        return mAppInfo.settings;
    }
}
