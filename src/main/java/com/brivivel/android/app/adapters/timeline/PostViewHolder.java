/*
 * Shows a text post inside the shared content card. inflateView adds the message layout to the
 * card's content frame. bindView lets the base class bind the card first, then sets the text and
 * the hidden overlay. mPost, replaced on each bind, supplies the id for item actions, the id,
 * revision and text for editing, and the id for opening the post's details.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.EditMessageFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.model.timeline.TimeLinePostContentEntry;

public class PostViewHolder extends ContentViewHolder {

    @InjectView(R.id.message_text_view) TextView message;
    @InjectView(R.id.hidden_layout) View hiddenLayout;
    private TimeLinePost mPost;

    public PostViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    public void bindView(TimeLineItem entry, final Context context) {
        // The base card is bound before the post fields are read.
        super.bindView(entry, context);

        mPost = (TimeLinePost) entry;
        final TimeLinePostContentEntry content = mPost.entry;

        message.setText(content.attrs.text);

        // A null hidden field throws NullPointerException here.
        if(content.hidden.status) {
            hiddenLayout.setVisibility(View.VISIBLE);
        } else {
            hiddenLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        final View root = super.inflateView(inflater, parent);
        final ViewGroup container = (ViewGroup) root.findViewById(R.id.content_frame);
        inflater.inflate(R.layout.timeline_message, container, true);
        return root;
    }

    @Override
    protected String getCurrentItemId() {
        return mPost.id;
    }

    @Override
    protected EditMessageFragment buildEditFragment() {
        // No image URI is passed; only the post id, revision and text go to the editor.
        return EditMessageFragment.newInstance(null, mPost.id, mPost.rev, mPost.entry.attrs.text);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_message;
    }

    @Override
    public void onClick(View v) {
        getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity()
                .switchContent(PostDetailsFragment.newInstance(mPost.id, false));
    }
}
