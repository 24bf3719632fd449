/*
 * Matches the feed service's answer shape, with the feed nested inside responseData.
 */
package com.brivivel.android.app.model.rss;

public class RssFeedResponse {

    public static class ResponseData {
        public RssFeed feed;
    }

    public ResponseData responseData;
}
