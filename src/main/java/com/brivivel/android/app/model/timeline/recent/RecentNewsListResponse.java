/*
 * One answer of recent news entries, each wrapping one RSS entry.
 */
package com.brivivel.android.app.model.timeline.recent;

import java.util.List;

public class RecentNewsListResponse {
    public List<RecentNewsEntry> items;
}
