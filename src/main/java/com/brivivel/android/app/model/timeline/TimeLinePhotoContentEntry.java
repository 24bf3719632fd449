package com.brivivel.android.app.model.timeline;

/**
 * attrs.url is the image, attrs.title its caption.
 */
public class TimeLinePhotoContentEntry extends AbstractTimeLineContentEntry {

    public PhotoAttrs attrs;

    public static class PhotoAttrs {
        public String title;
        public String url;
    }
}
