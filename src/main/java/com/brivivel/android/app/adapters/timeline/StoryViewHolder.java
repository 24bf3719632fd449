/*
 * Shows an AbstractStory as one sentence built from the actor's badge name, the verb and the
 * target's kind, beside the actor's avatar and a relative time. bindView also records whether the
 * story is a reply, and TimelineViewHolder.bind uses that right after to pick the type icon.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhotoContentEntry;
import com.brivivel.android.app.utils.Utils;

/**
 * Card of an attendee's activity list telling that the attendee liked or replied to a post or a
 * photo, e.g. "Ann Smith liked a photo".
 */
public class StoryViewHolder extends TimelineViewHolder {

    @InjectView(R.id.badge_icon) ImageView mBadgeIcon;
    @InjectView(R.id.text) TextView mTextView;
    @InjectView(R.id.time_text_view) TextView mTimeTextView;
    private boolean mIsReply;

    public StoryViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    protected void bindView(TimeLineItem entry, Context context) {
        AbstractStory story = (AbstractStory) entry;
        // Only the verb "reply" counts as a reply; any other verb, including null, is shown as
        // "liked".
        mIsReply = "reply".equals(story.entry.verb);
        String name = Utils.nullSafe(() -> story.entry.actor.badge.attrs.name);
        // A null target fails instanceof, so it reads as "post"; e.g. verb "like" on a post gives
        // "<name> liked a post".
        String target = story.entry.target instanceof TimeLinePhotoContentEntry ? "photo" : "post";
        mTextView.setText(String.format("%s %s a %s", name, mIsReply ? "replied to" : "liked", target));
        Utils.loadAvatarOrDefault(context, Utils.nullSafe(() -> story.entry.actor.badge.attrs.icon), mBadgeIcon);
        mTimeTextView.setText(Utils.getRelativeTimeSpanString(story.getTimeStamp().getTime()));
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.timeline_story, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        // This is valid only after bindView has set mIsReply for the current entry.
        return mIsReply ? R.drawable.ic_timeline_icon_comment_active : R.drawable.ic_timeline_icon_like_active;
    }
}
