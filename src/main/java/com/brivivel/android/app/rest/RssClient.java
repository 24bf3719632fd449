package com.brivivel.android.app.rest;

import com.brivivel.android.app.model.rss.RssFeedResponse;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

/**
 * Feed-to-JSON service (endpoint in RestApiModule): loads the RSS feed at url as
 * {"responseData": {"feed": RssFeed}}, at most num entries.
 */
public interface RssClient {

    @GET("/ajax/services/feed/load?v=1.0")
    Observable<RssFeedResponse> getRssFeed(@Query("q") String url, @Query("num") int num);
}
