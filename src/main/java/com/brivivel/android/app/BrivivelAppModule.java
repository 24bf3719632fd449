package com.brivivel.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.rest.RestApiModule;
import com.brivivel.android.app.rpc.RpcApiClient;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.fasterxml.jackson.databind.util.ISO8601Utils;
import com.squareup.okhttp.OkHttpClient;

import dagger.Module;
import dagger.Provides;

import java.text.FieldPosition;
import java.util.Date;

import javax.inject.Singleton;

/**
 * What one app (app id) shares across its activities. The app stage id is "s_" + app id.
 */
@Module(
        includes = RestApiModule.class,
        library = true
)
public class BrivivelAppModule {

    private final BaseBrivivelApplication mApplication;
    private final String mAppId;

    public BrivivelAppModule(BaseBrivivelApplication application, String appId) {
        mApplication = application;
        mAppId = appId;
    }

    @Provides
    Context provideContext() {
        return mApplication;
    }

    @Provides
    @AppId
    String provideAppId() {
        return mAppId;
    }

    @Provides
    @AppStageId
    String provideAppStageId() {
        return "s_" + mAppId;
    }

    @Provides
    @Singleton
    @ForApplication
    SharedPreferences provideAppPreferences() {
        return mApplication.getSharedPreferences("app_" + mAppId, Context.MODE_PRIVATE);
    }

    /**
     * Ignores unknown properties; dates are ISO-8601 strings in UTC, e.g.
     * "2026-12-16T10:00:00.000Z".
     */
    @Provides
    @Singleton
    public ObjectMapper provideObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        // models are written by their fields; their getters compute views of them
        mapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
        mapper.setDateFormat(new ISO8601DateFormat() {
            @Override
            public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
                return toAppendTo.append(ISO8601Utils.format(date, true));
            }
        });
        return mapper;
    }

    @Provides
    @Singleton
    OkHttpClient provideOkHttpClient() {
        return new OkHttpClient();
    }

    @Provides
    @Singleton
    RpcApiClient provideRpcApiClient(OkHttpClient httpClient, ObjectMapper mapper) {
        return new RpcApiClient(httpClient, mapper, System.getProperty("api.url", BuildConfig.SERVER_URL) + "rpc");
    }
}
