package com.brivivel.android.app.persistance;

import android.content.SharedPreferences;

import com.brivivel.android.app.model.config.AppStageConfig;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

/**
 * Keeps the app stage config as JSON in the current event's preferences.
 */
@Singleton
public class PersistanceManager {

    protected static final String APP_CONFIG = "app_config";

    @Inject SharedPreferences mSharedPreferences;
    @Inject ObjectMapper      mMapper;

    /**
     * Null when nothing is stored or the stored JSON can no longer be read.
     */
    public synchronized AppStageConfig getAppConfig() {
        String json = mSharedPreferences.getString(APP_CONFIG, null);
        if (json == null) {
            return null;
        }
        try {
            return mMapper.readValue(json, AppStageConfig.class);
        } catch (Exception e) {
            Timber.e(e, "can not read saved config");
            return null;
        }
    }

    public synchronized void saveApplicationConfig(AppStageConfig config) {
        try {
            mSharedPreferences.edit().putString(APP_CONFIG, mMapper.writeValueAsString(config)).apply();
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Version of the stored config, 0 when none is stored.
     */
    public int getCurrentApplicationVersion() {
        AppStageConfig config = getAppConfig();
        return config == null ? 0 : config.version;
    }
}
