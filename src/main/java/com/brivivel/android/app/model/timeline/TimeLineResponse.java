package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.data.CursorPage;

/**
 * One page of the timeline; cursor is the next page, "0" after the last.
 */
public class TimeLineResponse extends CursorPage<AbstractTimeLineContentItem> {
}
