package com.brivivel.android.app.rest;

import com.fasterxml.jackson.databind.JsonNode;

import retrofit.http.GET;
import retrofit.http.Path;

import rx.Observable;

/**
 * App builder backend (endpoint in RestApiModule). Answers are {"result": {...}}.
 */
public interface BuilderClient {

    /**
     * Answers {"result": {"social_settings": SocialSettings}}.
     */
    @GET("/apps/{appId}/social_settings")
    Observable<JsonNode> socialSettings(@Path("appId") String appId);

    /**
     * Answers {"result": {"common_settings": CommonSettings}}.
     */
    @GET("/apps/{appId}/common_settings")
    Observable<JsonNode> commonSettings(@Path("appId") String appId);
}
