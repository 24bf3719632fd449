package com.brivivel.android.app.model.timeline;

import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A single photo. The timeline shows photos in TimeLineDisplayGroups.
 */
@JsonTypeName("photo")
public class TimeLinePhoto extends UserTimelineContent {

    public TimeLinePhotoContentEntry entry;

    @Override
    public TimeLinePhotoContentEntry getContent() {
        return entry;
    }

    @Override
    public EntryType getTimeLineType() {
        return EntryType.PHOTO;
    }
}
