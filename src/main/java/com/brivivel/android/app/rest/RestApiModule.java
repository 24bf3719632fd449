/*
 * Dagger module that supplies single, shared Retrofit clients for the main API, an RSS feed
 * service and the builder hub, each turning JSON into objects with the injected Jackson
 * ObjectMapper. Each base URL can be replaced at run time through a system property. complete =
 * false lets the module depend on bindings it does not provide itself, such as the ObjectMapper
 * and the app stage id, and library = true lets some of its providers go unused.
 */
package com.brivivel.android.app.rest;

import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.JacksonConverter;

@Module(
        complete = false,
        library = true
)
public class RestApiModule {

    @Provides
    @Singleton
    public RestClient provideClient(final ObjectMapper objectMapper,
                                @AppStageId final String appStageId) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("api.url", "https://api.eventapp.example/v4/"))
                .setRequestInterceptor((RequestInterceptor.RequestFacade request) -> {
                    request.addHeader("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>");
                    // The signature is computed again on each request from the fixed string "app."
                    // plus the injected stage id.
                    String signature = Utils.sign("app." + appStageId);
                    request.addHeader("x-kitapps-application-signature", signature);
                })
                .setConverter(new JacksonConverter(objectMapper))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        return restAdapter.create(RestClient.class);
    }

    @Provides
    @Singleton
    public RssClient provideRssClient(final ObjectMapper objectMapper) {
        // The feed client sends no auth headers and logs full request and response bodies, unlike
        // the other two clients, which log at the basic level.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("feed.url", "https://ajax.googleapis.com"))
                .setConverter(new JacksonConverter(objectMapper))
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        return restAdapter.create(RssClient.class);
    }

    @Provides
    @Singleton
    public BuilderClient provideBuilderClient(final ObjectMapper objectMapper) {
        String endpoint = "production".equals("staging") ? "hub-staging" : "hub";
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("hub.url", "https://" + endpoint + ".eventapp.example"))
                .setConverter(new JacksonConverter(objectMapper))
                .setRequestInterceptor((RequestInterceptor.RequestFacade request) -> {
                    request.addHeader("Authorization", "Basic <BASIC_AUTH_CREDENTIALS>");
                })
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        return restAdapter.create(BuilderClient.class);
    }

}
