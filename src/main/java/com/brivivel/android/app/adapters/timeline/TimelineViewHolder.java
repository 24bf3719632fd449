package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;

/**
 * Holder of one timeline card. The card is shown beside an icon of its type; a click on the card
 * goes to onClick, which does nothing unless a card overrides it.
 */
public abstract class TimelineViewHolder implements View.OnClickListener {

    protected final BaseSocialContentAdapter mBaseSocialContentAdapter;
    private ImageView mTypeIconImageView;

    public TimelineViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        mBaseSocialContentAdapter = baseSocialContentAdapter;
    }

    public BaseSocialContentAdapter getBaseSocialContentAdapter() {
        return mBaseSocialContentAdapter;
    }

    /**
     * Builds the row: the type icon (hidden when showTypeIcon is false) and the card from
     * inflateView, then injects this holder's views and keeps the holder as the row's tag.
     */
    View createView(LayoutInflater inflater, ViewGroup parent, boolean showTypeIcon) {
        View root = inflater.inflate(R.layout.timeline_item, parent, false);
        ViewGroup cardContainer = (ViewGroup) root.findViewById(R.id.card_container);
        View card = inflateView(inflater, cardContainer);
        cardContainer.addView(card);
        card.setOnClickListener(this);

        mTypeIconImageView = (ImageView) root.findViewById(R.id.type_icon_image_view);
        mTypeIconImageView.setVisibility(showTypeIcon ? View.VISIBLE : View.GONE);

        ButterKnife.inject(this, root);
        root.setTag(this);
        return root;
    }

    /**
     * The type icon is set after the bind, because a card may choose it from the entry.
     */
    void bind(TimeLineItem entry, Context context) {
        bindView(entry, context);
        mTypeIconImageView.setImageResource(getTypeIconResource());
    }

    protected abstract void bindView(TimeLineItem entry, Context context);

    protected abstract View inflateView(LayoutInflater inflater, ViewGroup parent);

    protected abstract int getTypeIconResource();

    @Override
    public void onClick(View v) {
    }
}
