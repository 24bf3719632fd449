/*
 * Feeds the timeline ListView from a list of TimeLineItem and gives each entry type its own view
 * type, so rows are recycled only between cards of the same kind. On first use, getView builds a
 * row through createViewHolder and TimelineViewHolder.createView. Later calls reuse the holder
 * kept in the row's tag, and the item is bound every time. swap replaces the list and redraws.
 */
package com.brivivel.android.app.adapters.timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivivel.android.app.adapters.timeline.ads.AdsViewHolder;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The timeline list: one view type per TimeLineItem.EntryType, each shown by its own card holder.
 */
public class TimeLineAdapter extends BaseSocialContentAdapter {

    /**
     * Passed to each new row's createView, where it shows or hides the type icon.
     */
    private final boolean mShowTypeIcons;
    private List<TimeLineItem> mItems = new ArrayList<>();

    /**
     * @param showTypeIcons whether each card is shown beside the icon of its type
     */
    public TimeLineAdapter(SocialProvider socialProvider, ObjectMapper mapper, boolean showTypeIcons,
                           SocialAdapterContainer socialAdapterContainer, ReactiveDataFacade reactiveDataFacade,
                           FlowUtils flowUtils) {
        super(socialProvider, flowUtils, socialAdapterContainer, reactiveDataFacade);
        mShowTypeIcons = showTypeIcons;
    }

    public List<TimeLineItem> getItems() {
        return mItems;
    }

    public void swap(List<TimeLineItem> items) {
        // The list is kept as given, not copied; a later change to it shows only after the next
        // notifyDataSetChanged.
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public TimeLineItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an item across swaps.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Every EntryType counts as a view type, even one with no holder, so each ordinal returned
        // by getItemViewType stays below this count.
        return TimeLineItem.EntryType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // E.g. an entry of the enum's third constant gets view type 2.
        return getItem(position).getTimeLineType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TimeLineItem item = getItem(position);
        final TimelineViewHolder holder;
        // A recycled view always comes from the same view type, so its holder fits the item.
        if (convertView == null) {
            holder = createViewHolder(item.getTimeLineType());
            convertView = holder.createView(LayoutInflater.from(parent.getContext()), parent, mShowTypeIcons);
        } else {
            holder = (TimelineViewHolder) convertView.getTag();
        }
        // Binding on every call is needed because a reused row still shows its previous item.
        holder.bind(item, parent.getContext());
        return convertView;
    }

    /**
     * Maps each entry type to a new holder; the three sponsor ads types share AdsViewHolder, which
     * is given the type.
     */
    private TimelineViewHolder createViewHolder(TimeLineItem.EntryType type) {
        switch (type) {
            case POST:
                return new PostViewHolder(this);
            case PHOTO:
                return new PhotosViewHolder(this);
            case QUICK_POLL_QUESTION:
                return new PollQuestionTimeLineViewHolder(this);
            case QUICK_POLL_THANKS:
                return new PollThanksTimeLineViewHolder(this);
            case STORY:
                return new StoryViewHolder(this);
            case RECENT_ATTENDEES:
                return new RecentAttendeesViewHolder(this);
            case RECENT_TWEETS:
                return new RecentTwitterViewHolder(this);
            case RECENT_NEWS:
                return new RecentNewsViewHolder(this);
            case LOGIN:
                return new TimelineLoginViewHolder(this);
            case MAP:
                return new MapViewHolder(this);
            case SPONSOR_ADS_SIMPLE:
            case SPONSOR_ADS_GALLERY:
            case SPONSOR_ADS_SESSION:
                return new AdsViewHolder(this, type);
            default:
                // An EntryType added without a case here makes getView throw for any item of that
                // type.
                throw new IllegalArgumentException("No view for timeline type " + type);
        }
    }
}
