/*
 * Shows a list of replies in reverse list order, with each row showing the owner's avatar, the
 * reply text, the owner's name and a relative post time. The base adapter is given the
 * comments_item layout and the ReplyViewHolder class. Clicks on the avatar and on the reply body
 * are forwarded, with position and reply, to an optional ReplyActionListener.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

public class RepliesAdapter extends ImmutableListCustomViewAdapter<TimelineDetails.Reply, RepliesAdapter.ReplyViewHolder> {

    /**
     * May be null, in which case both click handlers do nothing.
     */
    public final ReplyActionListener mListener;

    public RepliesAdapter(Context context, List<TimelineDetails.Reply> replies, ReplyActionListener listener) {
        super(context, R.layout.comments_item, replies,
                ReplyViewHolder.class);
        mListener = listener;
    }

    @Override
    protected void bindView(ReplyViewHolder holder, final TimelineDetails.Reply item, final int position, View view, ViewGroup viewGroup) {
        Utils.loadAvatarOrDefault(getContext(), item.owner.badge.attrs.icon, holder.icon);
        holder.message.setText(item.text);
        holder.author.setText(item.owner.badge.attrs.name);
        // createdAt is turned into epoch milliseconds and shown relative to now.
        holder.time.setText(Utils.getRelativeTimeSpanString(item.createdAt.getTime()));

        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // position is the displayed position; with 5 replies, displayed position 0 is
                    // index 4 of the list passed to the constructor.
                    mListener.onIconClicked(position, item);
                }
            }
        });

        holder.replyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTextClicked(position, item);
                }
            }
        });
    }

    /**
     * Overriding to display last items first
     */
    @Override
    public TimelineDetails.Reply getItem(int position) {
        // Maps a displayed position to the mirrored index: with a count of 5, position 0 reads
        // index 4 and position 4 reads index 0.
        return super.getItem(getCount() - position - 1);
    }

    public interface ReplyActionListener {
        public void onIconClicked(int replyPos, TimelineDetails.Reply reply);

        public void onTextClicked(int replyPos, TimelineDetails.Reply reply);
    }

    public static class ReplyViewHolder {
        @InjectView(R.id.icon)
        ImageView icon;
        @InjectView(R.id.message)
        TextView message;
        @InjectView(R.id.author)
        TextView author;
        @InjectView(R.id.post_time_text_view)
        TextView time;
        @InjectView(R.id.reply_layout)
        View replyLayout;

        public ReplyViewHolder() {
        }
    }
}
