/*
 * Content of a post: the shared entry data plus the post text in attrs.text.
 */
package com.brivivel.android.app.model.timeline;

public class TimeLinePostContentEntry extends AbstractTimeLineContentEntry {

    public PostAttrs attrs;

    public static class PostAttrs {
        public String text;
    }
}
